/*
 * Wraps a non-cancelable AlertDialog that shows a title and an OK button, which closes the dialog
 * and then runs an optional callback. A dismissed flag makes show() open the dialog only when it
 * is closed, and makes dismissDialog() do nothing when it is already closed.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.ViewIds

class TipsDialog @JvmOverloads constructor(context: Context,
                                            viewParent: ViewGroup,
                                            private val width: Int,
                                            hideCallback: () -> Unit, title: String) {

    /**
     * Starts true, so the first show() opens the dialog.
     */
    private var dismissed = true
    private val dialog: AlertDialog
    private val titleView:TextView
    private val okButton: TextView
    private var hideCallback: (() -> Unit)?
    init {
        val root = LayoutInflater.from(context).inflate(LayoutIds.tips_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(root).create()
        // Back presses and outside taps are ignored, so the OK button is the only way to close it
        // here.
        dialog.setCancelable(false)
        titleView = root.findViewById(ViewIds._dialog_title)
        okButton = root.findViewById(ViewIds._dialog_ok)
        titleView.text = title
        this.hideCallback = hideCallback
        okButton.setOnClickListener {
            dismissDialog()
            // Read from the field, so a callback later replaced by setHideCallback, or cleared to
            // null, takes effect.
            this.hideCallback?.invoke()
        }
    }

    private fun dismissDialog() {
        if(dismissed) return
        dialog.dismiss()
        dismissed = true
    }

    fun show() {
        if(dismissed) {
            dialog.show()
            dialog.window?.apply {
                val wAttr = this.attributes
                // Uses 72% of the passed width; for example, 1000 gives 720.
                wAttr.width = (width * .72f).toInt()
                this.attributes = wAttr
                this.setBackgroundDrawableResource(DrawableIds.dialog_verify_background)
                this.setDimAmount(0f)
            } ?: return
        }
        dismissed = false
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setHideCallback(callback: (() -> Unit)?) {
        hideCallback = callback
    }
}
