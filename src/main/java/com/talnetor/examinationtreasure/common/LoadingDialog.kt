/*
 * Shows a loading dialog from a custom layout that cannot be cancelled. It is sized to a third of
 * the given width and has no dim behind it. A shared hide flag makes show() and dismiss() do
 * nothing when repeated, and hide() is used so the same instance can be shown again.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.R

class LoadingDialog @JvmOverloads constructor(
        context: Context,
        viewParent: ViewGroup,
        private val windowWidth: Int,
        title: String = ""
) {

    private var hide: Boolean = true
    private val dialog: AlertDialog
    private val titleView: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.setCancelable(false)
        titleView = view.findViewById(R.id._dialog_title)
        // An empty title keeps whatever text the layout defines.
        if (title.isNotEmpty()) {
            titleView.text = title
        }
    }

    fun dismiss() {
        if (hide) return
        dialog.hide()
        hide = true
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun show() {
        if (hide) {
            dialog.show()

            val window = dialog.window ?: return
            val layoutParams = window.attributes
            // This is 33% of the width, truncated: 1080 gives 356.
            layoutParams.width = (windowWidth * 0.33f).toInt()
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(R.drawable.loading_dialog_background)
            window.setDimAmount(0.0f)
        }
        hide = false
    }
}
