package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The loading veil that BaseFragment lays over a page: a spinner and a title; while it shows,
 * the page below takes no touches.
 */
class LoadingView(context: Context) : LinearLayout(context) {
    private val titleView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(0x66000000)
        isClickable = true
        addView(ProgressBar(context))
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 15F
        addView(titleView)
        visibility = View.GONE
    }

    fun show(title: String) {
        titleView.text = title
        visibility = View.VISIBLE
        bringToFront()
    }

    fun hide() {
        visibility = View.GONE
    }
}
