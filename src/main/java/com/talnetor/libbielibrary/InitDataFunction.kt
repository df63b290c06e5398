/*
 * Wraps a fragment's initData call as a no-argument function value.
 */
package com.talnetor.libbielibrary

internal class InitDataFunction(private val fragment: BaseFragment): () -> Unit {
    override fun invoke() {
        fragment.initData()
    }

}
