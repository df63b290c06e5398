/*
 * Shared click listener that ignores every click it receives.
 */
package com.talnetor.libbielibrary

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
