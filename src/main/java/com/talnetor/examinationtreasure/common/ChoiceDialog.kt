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
        private var pCLick: (() -> Unit)? = null,
        private var nClick: (() -> Unit)? = null,
        title: String = "",
        boldType: Int = 0
) {

    private val dialog: AlertDialog
    private var hide: Boolean = true
    private val titleView: TextView
    private val pView: TextView
    private val nView: TextView

    companion object {
        const val BOLD_POSITIVE = 1
        const val BOLD_NEGATIVE = 2
        const val BOLD_BOTH = 4
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.double_selection_dialog, viewParent, false)
        dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.setCancelable(false)
        titleView = view.findViewById(R.id._dialog_title)
        titleView.text = title
        pView = view.findViewById(R.id._dialog_positive)
        nView = view.findViewById(R.id._dialog_negative)
        pView.text = positiveContent
        nView.text = negativeContent
        //自定义按钮：点击后先隐藏dialog，再回调
        pView.setOnClickListener {
            dismiss()
            pCLick?.invoke()
        }
        nView.setOnClickListener {
            dismiss()
            nClick?.invoke()
        }
        when (boldType) {
            0 -> Unit
            BOLD_POSITIVE -> pView.typeface = Typeface.DEFAULT_BOLD
            BOLD_NEGATIVE -> nView.typeface = Typeface.DEFAULT_BOLD
            else -> {
                pView.typeface = Typeface.DEFAULT_BOLD
                nView.typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    fun setButtonText(positiveText: String = "", negativeText: String = "") {
        if (!TextUtils.isEmpty(positiveText)) pView.text = positiveText
        if (!TextUtils.isEmpty(negativeText)) nView.text = negativeText
    }

    fun setClickListener(nClick: (() -> Unit)? = {}, pCLick: (() -> Unit)? = {},) {
        this.pCLick = pCLick
        this.nClick = nClick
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
        if (hide) {
            dialog.show()

            val window = dialog.window ?: return
            val layoutParams = window.attributes
            layoutParams.width = (windowWidth * 1.0f * 0.72f).toInt()
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(R.drawable.dialog_verify_background)
            window.setDimAmount(0.0f)
        }
        hide = false
    }
}
