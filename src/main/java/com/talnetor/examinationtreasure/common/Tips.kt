/*
 * Wraps a non-cancelable AlertDialog built from tips_dialog with a title and an OK button. The
 * hide flag tracks visibility so that repeated show or dismiss calls do nothing. Pressing OK hides
 * the dialog and then runs the hide callback, which setOnHideCallback can replace or clear.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.R

class Tips @JvmOverloads constructor(
    context: Context,
    viewParent: ViewGroup,
    private val windowWidth: Int,
    hideCallback: () -> Unit = {},
    title: String = ""
) {
    private val dialog: AlertDialog
    private val titleView: TextView
    private var hide = true
    private var onHideCallback: (() -> Unit)?

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.tips_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.setCancelable(false)
        titleView = dialogView.findViewById<TextView>(R.id._dialog_title)
        titleView.text = title
        onHideCallback = hideCallback
        dialogView.findViewById<View>(R.id._dialog_ok).setOnClickListener {
            this.dismiss()
            onHideCallback?.invoke()
        }

    }

    private fun dismiss() {
        if (hide) return
        // hide() keeps the dialog, so the same instance can be shown again.
        dialog.hide()
        hide = true
    }

    fun setOnHideCallback(onHideCallback: (() -> Unit)?) {
        this.onHideCallback = onHideCallback
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun show() {
        if (!hide) return
        dialog.show()
        val window = dialog.window ?: return
        val layoutParams = window.attributes
        // Width is set after show() to 72% of the width passed in, so 1080 gives 777. If the
        // dialog has no window, show returns early and hide stays true.
        layoutParams.width = (windowWidth * 0.72f).toInt()
        window.attributes = layoutParams
        window.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
        window.setDimAmount(0f)
        hide = false
    }
}
