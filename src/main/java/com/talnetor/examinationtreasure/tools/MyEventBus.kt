/*
 * Keeps a single shared map of observer Configurations keyed by an owner key, each holding
 * callbacks keyed by an event mark. postEvent runs every callback whose mark matches, across all
 * registered Configurations, and collects the results.
 */
package com.talnetor.examinationtreasure.tools

class MyEventBus
private constructor() {

    companion object {
        val INSTANCE: MyEventBus by lazy { MyEventBus() }
    }

    private val mHandler: HashMap<Int, Configuration> = hashMapOf()

    fun obtain(mark: Int, obs: (Any) -> Any) =
            Configuration(mark, obs)

    // Results come back in HashMap iteration order, so callers must not rely on their ordering; no
    // match yields an empty array.
    fun postEvent(mark: Int, obj: Any = "") =
            mHandler.map {
                it.value.mRegisters
                        .filter { mark == it.key }
                        .map { it.value(obj) }
            }.flatMap { it }.toTypedArray()

    fun registerObserver(msg: Configuration, key: Int) {
        // Registering again under the same key replaces the earlier Configuration.
        mHandler[key] = msg
    }

    fun unregisterObserver(key: Int) {
        mHandler.remove(key)
    }


    class Configuration(mark: Int, obs: (Any) -> Any) {
        val mRegisters: HashMap<Int, (Any) -> Any> = hashMapOf(mark to obs)
        var obs = arrayListOf(obs)

        fun addBus(mark: Int, obs: (Any) -> Any) {
            mRegisters[mark] = obs
        }
    }
}
