/*
 * Sends blocking OkHttp requests to paths under Constants.BASE_URL through one shared, lazily
 * built client with a 10-second connect timeout. Parameter maps are turned into JSON by Gson,
 * Base64-encoded by getJson and posted, and the raw response text is returned. asyncRequest runs
 * this on a background thread and decodes the reply into the requested class on the UI thread.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Base64
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync

@Suppress("BlockingMethodInNonBlockingContext")
object NetBuild {
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.build()
    }

    /**
     * Returns the body text, "null" when there is no body, and "nil" when the call throws, so
     * callers see failures as strings rather than exceptions.
     */
    private fun getJson(body: String,
                        url: String,
                        base: Boolean = true): String {
        var payload = body
        if (base) {
            val encoded = Base64.encodeToString(body.toByteArray(), Base64.DEFAULT)
            // Base64.DEFAULT wraps its output with line breaks, and removing them keeps the posted
            // body on one line.
            payload = encoded.replace("\n", "")
        }
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val requestBody = RequestBody.create(mediaType, payload)
        val builder = Request.Builder()
        builder.url(Constants.BASE_URL + url)
        builder.post(requestBody)
        val request = builder.build()
        return try {
            client.newCall(request).execute().body()?.string() ?: "null"
        } catch (e: Exception) {
            "nil"
        }
    }

    fun <T> asyncRequest(succeed: (T) -> (Unit),
                         dict: MutableMap<String, String>,
                         clazz: Class<T>, url: String, failed: () -> Unit) {

        doAsync {
            val json = getJson(Gson().toJson(dict), url)
            // Decoding and both callbacks run on the UI thread after the blocking call has
            // finished in the background.
            uiThread {
                if (json.isEmpty() || json == "null" || json == "nil") {
                    failed()
                } else {
                    succeed(Gson().fromJson(json, clazz))
                }
            }
        }
    }

    /**
     * Performs a blocking GET on every read, so it must not be read from the main thread. It
     * yields "nil" for a missing body and "nil_e" on an exception.
     */
    val version: String
        get() {
            val request = Request.Builder()
                    .url(Constants.BASE_URL + "s102")
                    .get()
                    .build()
            return try {
                client.newCall(request).execute().body()?.string() ?: "nil"
            } catch (e: Exception) {
                logE("request version exception : $e")
                "nil_e"
            }
        }

    fun syncRequest(dict: MutableMap<String, String>, url: String): String {
        return getJson(Gson().toJson(dict), url)
    }
}
