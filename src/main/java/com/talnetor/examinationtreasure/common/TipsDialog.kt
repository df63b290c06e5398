/*
 * Wraps a non-cancelable AlertDialog from dialog_tips with a rounded background, optional content
 * text and a confirm button; show and dismiss keep isShowing in step.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R

class TipsDialog @JvmOverloads constructor(
    context: Context,
    viewGroup: ViewGroup,
    content: String? = null,
    onClick: View.OnClickListener? = null
) {
    var isShowing = false
    private val dialog: AlertDialog

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tips, viewGroup, false)
        dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_round_white_bg)
        // A listener supplied by the caller replaces the default dismiss. That caller must then
        // call dismiss itself to close the dialog and reset isShowing.
        val closeClickListener = onClick ?: View.OnClickListener { dismiss() }
        dialogView.findViewById<View>(R.id.dialog_confirm).setOnClickListener(closeClickListener)
        // With null content, the text from the layout is left as it is.
        content?.let { dialogView.findViewById<TextView>(R.id.dialog_content).text = it }
    }

    fun dismiss() {
        dialog.dismiss()
        isShowing = false
    }

    fun show() {
        dialog.show()
        val window = dialog.window
        if (window != null) {
            val layoutParams = window.attributes
            // Width is 65% of MyApplication.screenWidth, set after show(), so 1080 gives 702.
            layoutParams.width = (MyApplication.screenWidth * 0.65f).toInt()
            window.attributes = layoutParams
        }
        isShowing = true
    }


}
