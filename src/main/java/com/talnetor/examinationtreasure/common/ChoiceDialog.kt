/*
 * Wraps an AlertDialog built from a custom layout with a title and two text buttons. The
 * constructor inflates the view, fills the texts, wires each button to hide the dialog before
 * running its callback, and applies bold styling. show() and the private dismiss() share a hide
 * flag, so repeated calls do nothing. The dialog is hidden rather than dismissed, so one instance
 * can be shown again.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.R

class ChoiceDialog @JvmOverloads constructor(
        context: Context,
        viewParent: ViewGroup,
        private val windowWidth: Int,
        positiveContent: String, negativeContent: String,
        private var positiveClick: (() -> Unit)? = null,
        private var negativeClick: (() -> Unit)? = null,
        title: String = "",
        boldType: Int = 0
) {

    private val dialog: AlertDialog
    /**
     * True while the dialog is off screen. It starts true so that the first show() displays and
     * styles the window.
     */
    private var hide: Boolean = true
    private val titleView: TextView
    private val positiveView: TextView
    private val negativeView: TextView

    companion object {
        const val BOLD_POSITIVE = 1
        const val BOLD_NEGATIVE = 2
        const val BOLD_BOTH = 4
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.double_selection_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(view).create()
        // Back presses and outside taps cannot close it, so the only way out is one of the two
        // buttons.
        dialog.setCancelable(false)
        titleView = view.findViewById(R.id._dialog_title)
        titleView.text = title
        positiveView = view.findViewById(R.id._dialog_positive)
        negativeView = view.findViewById(R.id._dialog_negative)
        positiveView.text = positiveContent
        negativeView.text = negativeContent
        //自定义按钮：点击后先隐藏dialog，再回调
        positiveView.setOnClickListener {
            dismiss()
            positiveClick?.invoke()
        }
        negativeView.setOnClickListener {
            dismiss()
            negativeClick?.invoke()
        }
        // Any value other than 0, 1 or 2 bolds both buttons, so BOLD_BOTH and 3 behave the same.
        when (boldType) {
            0 -> Unit
            BOLD_POSITIVE -> positiveView.typeface = Typeface.DEFAULT_BOLD
            BOLD_NEGATIVE -> negativeView.typeface = Typeface.DEFAULT_BOLD
            else -> {
                positiveView.typeface = Typeface.DEFAULT_BOLD
                negativeView.typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    /**
     * An empty argument leaves that button's current text unchanged.
     */
    fun setButtonText(positiveText: String = "", negativeText: String = "") {
        if (!TextUtils.isEmpty(positiveText)) positiveView.text = positiveText
        if (!TextUtils.isEmpty(negativeText)) negativeView.text = negativeText
    }

    /**
     * The negative callback is the first parameter. The defaults are empty lambdas, and passing
     * null makes that button only hide the dialog.
     */
    fun setClickListener(negativeClick: (() -> Unit)? = {}, positiveClick: (() -> Unit)? = {},) {
        this.positiveClick = positiveClick
        this.negativeClick = negativeClick
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    private fun dismiss() {
        if (hide) return
        dialog.hide()
        hide = true
    }

    fun show() {
        // The window is sized and styled only on an actual transition to visible.
        if (hide) {
            dialog.show()

            val window = dialog.window ?: return
            val layoutParams = window.attributes
            // This is 72% of the given width, truncated: 1080 gives 777.
            layoutParams.width = (windowWidth * 0.72f).toInt()
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
            window.setDimAmount(0.0f)
        }
        hide = false
    }
}
