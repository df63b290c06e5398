/*
 * Draws a back control: a stroked chevron arrow followed by a bold text label, both in one
 * foreground color. The constructor reads color, stroke width and label from XML attributes, or
 * falls back to resource defaults. onMeasure sizes the view from the label's text bounds. onDraw
 * puts the arrow at the left padding and the text after it, both centered on half the measured
 * height. setText requests a new measure and a redraw, while setForegroundColor only redraws.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import kotlin.math.max

class BackView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?=null, defStyleAttr:Int=0):View(context, attributeSet, defStyleAttr){
    private val textPaint = Paint(ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(ANTI_ALIAS_FLAG)
    private val arrowPath = Path()
    private val textBounds = Rect()
    /**
     * Used only in onMeasure: it is added twice to the measured height when the height mode is not
     * EXACTLY.
     */
    private val  defPadding = resources.getDimensionPixelSize(R.dimen.backViewDefPadding)
    /**
     * Gap between the arrow's right end and the start of the text; onMeasure also counts it in the
     * measured width.
     */
    private val  defMargin = resources.getDimensionPixelSize(R.dimen.backViewDefMargin)

    private var text: String
    init {
        val defColor = ContextCompat.getColor(context, R.color.backViewDefaultColor)
        val defWidth = resources.getDimension(R.dimen.backWidth)
        if (attributeSet == null){
            textPaint.color = defColor
            strokePaint.color = defColor
            strokePaint.strokeWidth = defWidth
            text = "返回"
        }else{
            // Resources.obtainAttributes reads the raw XML attributes without theme or style
            // defaults. The same foregroundColor attribute colors both paints, and recycle has to
            // come after the last read.
            val ta = resources.obtainAttributes(attributeSet, R.styleable.BackView)
            textPaint.color = ta.getColor(R.styleable.BackView_foregroundColor, defColor)
            strokePaint.color = ta.getColor(R.styleable.BackView_foregroundColor, defColor)
            strokePaint.strokeWidth = ta.getDimension(R.styleable.BackView_strokeWidth, defWidth)
            text = ta.getString(R.styleable.BackView_text) ?: "返回"
            ta.recycle()
        }
        textPaint.style = Paint.Style.FILL
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeJoin = Paint.Join.ROUND
        textPaint.textSize = resources.getDimension(R.dimen.backTextSize)
    }
    override fun onDraw(canvas: Canvas) {

        val fm = textPaint.fontMetrics
        val backTextSize = textPaint.textSize
        // The arrow is one text size tall and centered on half the measured height.
        val arrowTop = (measuredHeight / 2).toFloat() - backTextSize / 2
        val start = paddingLeft.toFloat()
        arrowPath.reset()
        // The chevron runs from the upper arm end to the tip at the left padding, then to the
        // lower arm end. With textSize 40, paddingLeft 10 and c as half the height, the points are
        // (28.8, c-20), (10, c) and (28.8, c+20).
        arrowPath.moveTo(backTextSize * 0.47f + start, arrowTop)
        arrowPath.lineTo(start, backTextSize * 0.5f + arrowTop)
        arrowPath.lineTo(backTextSize * 0.47f + start, backTextSize + arrowTop)
        canvas.drawPath(arrowPath, strokePaint)

        //drawText
        textPaint.style = Paint.Style.FILL
        textPaint.typeface = Typeface.DEFAULT_BOLD
        // fm.top is negative, so subtracting half of fm.top and fm.bottom centers the font's
        // extent vertically and puts the baseline below the center.
        val textY = (measuredHeight / 2).toFloat() - fm.top / 2 - fm.bottom / 2
        // The text starts where the arrow's arms end, plus defMargin.
        canvas.drawText(text, start + 0.47f * backTextSize + defMargin, textY, textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //计算最小宽高 = padding + 文字宽高
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        var height = textBounds.height()
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // With an EXACTLY height, the larger of the text height and the given size is used. In
        // other modes the spec's size is ignored.
        if (mode == MeasureSpec.EXACTLY) {
            height = max(height,parentHeight)
        }
        val width = defMargin + 0.47f * height + (paddingLeft + paddingRight + textBounds.width())
        // Example: text bounds 50×20, defMargin 8, defPadding 6, no padding and AT_MOST height
        // give width 8+9.4+50=67.4, truncated to 67, and height 20+12=32. With EXACTLY 48, the
        // height is 48 and no padding is added.
        setMeasuredDimension(width.toInt(), if (mode != MeasureSpec.EXACTLY) height + paddingTop + paddingBottom + (defPadding shl 1) else height)
    }

    fun setForegroundColor(@ColorInt color:Int){
        textPaint.color = color
        strokePaint.color = color
        invalidate()
    }

    fun setText(text: String){
        this.text = text
        // The label width changes the measured width, so layout is requested before redrawing.
        requestLayout()
        invalidate()
    }
}
