/*
 * Builds a two-button AlertDialog that cannot be cancelled, from an inflated layout; each button
 * first dismisses the dialog and then runs its stored callback. The dismissed flag tracks whether
 * the dialog is showing: show opens the window only while the flag is true and then clears it,
 * dismissDialog closes it only while the flag is false, and dismiss always closes it. The click
 * listeners read the callback fields when clicked, so callbacks replaced later through
 * setCallbacks take effect.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.ViewIds

class DoubleSelectionDialog @JvmOverloads constructor(context: Context,
                                                 viewParent: ViewGroup, private val width: Int, positiveContent: String, negativeContent: String,
                                                 positiveClick: () -> Unit = NoOpAction, negativeClick: () -> Unit = NoOpAction,
                                                 title:String = "", boldButton: Int = 0) {

    private val positiveButton: TextView
    private val negativeButton: TextView
    private val dialog: AlertDialog
    /**
     * Starts true because nothing is showing yet; show needs it true and dismissDialog needs it
     * false.
     */
    private var dismissed = true
    private val titleView:TextView
    /**
     * Nullable and mutable so the handlers can be swapped after the listeners are attached.
     */
    private var positiveClick: (() -> Unit)?
    private var negativeClick: (() -> Unit)?

    init {
        val root = LayoutInflater.from(context).inflate(LayoutIds.double_selection_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(root).create()
        // Back presses and outside touches cannot close it, so the flag only changes through the
        // buttons, dismiss or show.
        dialog.setCancelable(false)
        titleView = root.findViewById(ViewIds._dialog_title)
        titleView.text = title

        this.positiveClick = positiveClick
        this.negativeClick = negativeClick
        positiveButton = root.findViewById(ViewIds._dialog_positive)
        negativeButton = root.findViewById(ViewIds._dialog_negative)
        positiveButton.text = positiveContent
        negativeButton.text = negativeContent
        // Dismissing first sets the flag to true, so a callback that calls show again reopens the
        // dialog.
        positiveButton.setOnClickListener {
            dismissDialog()
            this.positiveClick?.invoke()
        }
        negativeButton.setOnClickListener {
            dismissDialog()
            this.negativeClick?.invoke()
        }
        // 1: positive bold, 2: negative bold, any other non-zero value: both bold
        if (boldButton != 0){
            when(boldButton){
                2 ->  negativeButton.typeface = Typeface.DEFAULT_BOLD
                1 ->  positiveButton.typeface = Typeface.DEFAULT_BOLD
                else -> {
                    positiveButton.typeface = Typeface.DEFAULT_BOLD
                    negativeButton.typeface = Typeface.DEFAULT_BOLD
                }
            }
        }
    }

    companion object

    /**
     * Default for both callbacks, so a click with no handler given only closes the dialog.
     */
    object NoOpAction:()->Unit{
        override fun invoke() { }
    }

    private fun dismissDialog() {
        // Makes a repeated button dismiss a no-op; flipping from false sets the flag back to true.
        if(dismissed) return
        dialog.dismiss()
        dismissed = !dismissed
    }

    fun dismiss() {
        dialog.dismiss()
        dismissed = true
    }

    fun setTitle(title: String){
        titleView.text = title
    }

    fun setButtonTexts(positiveText: String, negativeText: String){
        // Empty text keeps the current label, so one button can be relabelled alone.
        if (!TextUtils.isEmpty(positiveText)){
            positiveButton.text = positiveText
        }
        if (!TextUtils.isEmpty(negativeText)){
            negativeButton.text = negativeText
        }
    }

    /**
     * Takes the negative callback first, the reverse of the constructor's order.
     */
    fun setCallbacks(negativeClick: () -> Unit, positiveClick: () -> Unit){
        this.positiveClick = positiveClick
        this.negativeClick = negativeClick
    }

     fun show() {
        if(dismissed) {
            dialog.show()
            val window = dialog.window
            window?.let {
                val wAttr = window.attributes
                // The window gets 72% of the stored width, e.g. 1000 gives 720.
                wAttr.width = (width * .72f).toInt()
                window.attributes = wAttr
                window.setBackgroundDrawableResource(DrawableIds.dialog_verify_background)
                window.setDimAmount(0f)
            } ?: return
        }
        // Also reached when the dialog is already showing, which leaves the flag false.
        dismissed = false
    }
}
