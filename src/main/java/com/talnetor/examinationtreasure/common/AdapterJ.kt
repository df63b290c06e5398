/*
 * Lets Java callers supply the bind and type callbacks as one subclass of an abstract listener,
 * whose methods are passed to Adapter as method references.
 */
package com.talnetor.examinationtreasure.common

class AdapterJ<T>(bean: MutableList<T>, listener: OnBindListener<T>, idArray: Array<Int>) : Adapter<T>(bean, listener::onBind, idArray, listener::getTyped) {
    abstract class OnBindListener<T> {
        abstract fun onBind(holder: Adapter.Holder, list: List<@JvmSuppressWildcards T>, position: Int)

        open fun getTyped(t: T): Int = 0
    }
}
