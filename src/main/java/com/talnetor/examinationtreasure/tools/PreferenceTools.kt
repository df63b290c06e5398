/*
 * Property delegate that reads and writes one SharedPreferences entry from MyApplication's config
 * preferences, falling back to a default when the key is absent.
 */
package com.talnetor.examinationtreasure.tools

import android.content.SharedPreferences
import com.talnetor.examinationtreasure.MyApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class PreferenceTools<T>(val key: String, val def: T) : ReadWriteProperty<Any?, T> {

    private val preferences: SharedPreferences by lazy { MyApplication.getConfigPreferences() }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // Looks the key up in the full preferences map, so a missing key yields def.
        return preferences.all[key] as T ?: def
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preferences.edit()
        // Only types SharedPreferences can store are accepted, and any other value throws before
        // anything is written. Sets are assumed to hold strings.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> throw IllegalArgumentException("can not save this type")
        }
        editor.apply()
    }
}
