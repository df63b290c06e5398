/*
 * Draws a horizontal progress bar. A rounded track fills the whole view, then a rounded bar in the
 * foreground color grows from the left edge to a width of progress divided by max, times the
 * width. XML attributes set color, max, progress and corner radius, and setProgress redraws with
 * the new value.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

class LinearProgress@JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0):View(context, attributeSet, defStyleAttr){
    private val bgPaint = Paint(ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(ANTI_ALIAS_FLAG)
    private val bgRect = RectF()
    private val progressRect = RectF()
    private var max = 100f
    private var progress = 0f
    /**
     * Corner radius for both track and bar. The 12.5 default is used as raw pixels, with no dp
     * conversion.
     */
    private var radius = 12.5f

    init {
        //默认背景色
        var defBgColor = Color.parseColor("#F5F5F5")
        var progressColor = Color.RED

        attributeSet?.let {
            val ta = resources.obtainAttributes(it, R.styleable.LinearProgress)
            progressColor = ta.getColor(R.styleable.LinearProgress_foreColor, Color.RED)
            max = ta.getFloat(R.styleable.LinearProgress_max, 100f)
            progress = ta.getFloat(R.styleable.LinearProgress_progress, 0f)
            radius = ta.getDimension(R.styleable.LinearProgress_linearProgressRadius, 12.5f)
            (background as? ColorDrawable)?.apply {
                defBgColor = color
            }
            ta.recycle()
        }
        bgPaint.color = defBgColor
        progressPaint.color = progressColor
    }

    override fun onDraw(canvas: Canvas) {
        //绘制背景
        canvas.drawRoundRect(bgRect, radius, radius, bgPaint)
        //绘制进度
        val progressWidth = measuredWidth * 1f * (progress / max)
        progressRect.set(0f, 0f, progressWidth, measuredHeight.toFloat())
        canvas.drawRoundRect(progressRect, radius, radius, progressPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The track rectangle is refreshed on each measure, so onDraw uses the latest measured
        // size.
        bgRect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
    }

    fun setForeColor(@ColorInt color: Int) {
        // Takes effect on the next draw; no redraw is requested here.
        progressPaint.color = color
    }

    fun setMax(max: Float) {
        this.max = max
    }

    fun setProgress(p: Float) {
        progress = p
        invalidate()
    }
}
