/*
 * Draws a horizontal progress bar as two rounded rectangles: a light grey background covering the
 * measured size, and a foreground whose width is progress/max of that width. Colour, max and
 * progress come from XML attributes, defaulting to red, 100 and 0, and can be changed by the
 * setters.
 */
package com.talnetor.examinationtreasure.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.talnetor.examinationtreasure.CustomStyleables
import com.talnetor.examinationtreasure.R
import kotlin.jvm.JvmOverloads

class LinearProgress @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val forePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backRectF = RectF()
    private val foreRectF = RectF()
    /**
     * The same corner radius is used for both rectangles.
     */
    private val radius = 12.5f
    private var max = 100f
    private var progress = 0f

    init {
        var foreColor = Color.RED
        attrs?.run {
            val array = resources.obtainAttributes(this, CustomStyleables.LinearProgress)
            foreColor = array.getColor(R.styleable.LinearProgress_foreColor, Color.RED)
            max = array.getFloat(R.styleable.LinearProgress_max, 100f)
            progress = array.getFloat(R.styleable.LinearProgress_progress, 0f)
            array.recycle()
        }
        // The background colour is fixed and not read from attributes.
        backPaint.color = Color.parseColor("#F5F4F4")
        forePaint.color = foreColor
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(backRectF, radius, radius, backPaint)
        // With width 400, progress 30 and max 100, the foreground runs from 0 to 120.
        foreRectF.set(0f, 0f, measuredWidth * 1f * (progress / max), measuredHeight.toFloat())
        canvas.drawRoundRect(foreRectF, radius, radius, forePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The background rectangle is sized here so it follows each new measurement.
        backRectF.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
    }

    /**
     * Does not redraw, so the new colour appears at the next draw, for example after setProgress.
     */
    fun setForeColor(color: Int) {
        forePaint.color = color
    }

    /**
     * Also takes effect only at the next draw.
     */
    fun setMax(max: Float) {
        this.max = max
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }
}
