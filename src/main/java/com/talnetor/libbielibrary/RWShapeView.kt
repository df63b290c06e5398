/*
 * Draws a round badge holding either a tick or a cross, using one stroke paint whose color follows
 * the error state. Styled attributes set the stroke width, the color, error mode, an optional
 * background fill and whether the outline circle is hidden. onMeasure stores the full view size
 * for the background clip, and onDraw fits the mark into the largest square left after padding.
 * setError switches the mark, resets the stroke color and redraws.
 */
package com.talnetor.libbielibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RWShapeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)

    : View(context, attrs, defStyleAttr) {

    private val strokePaint =  Paint(Paint.ANTI_ALIAS_FLAG)
    private var isError: Boolean = false
    private var invisibleCircle = false
    private var strokeColor = 0
    private var backgroundColor = 0
    private val path = Path()
    private val bounds = RectF()

    init {
           // Without XML attributes the view keeps a fixed color and a 5px stroke, with default
           // caps and joins.
           if (attrs != null) {
               val typedArray = context.obtainStyledAttributes(attrs, Styleable.RWShapeView)
               val strokeWidth = typedArray.getDimension(Styleable.RWShapeView_rwshape_stroke_width, 5.0f)
               isError = typedArray.getBoolean(Styleable.RWShapeView_rwshape_is_error, false)
               invisibleCircle =
                   typedArray.getBoolean(Styleable.RWShapeView_rwshape_invisible_circle, false)
               // Int.MAX_VALUE marks an unset color, so the default then depends on the error
               // flag.
               strokeColor =
                   typedArray.getColor(Styleable.RWShapeView_rwshape_stroke_color, Int.MAX_VALUE)
               if (Int.MAX_VALUE == strokeColor) {
                   strokeColor =
                       if (isError) Color.parseColor("#D81B60") else Color.parseColor("#347FEF")
               }
               // 0 means no background; onDraw then skips the clip and fill.
               backgroundColor =
                   typedArray.getColor(Styleable.RWShapeView_rwshape_background_color, 0)
               strokePaint.apply {
                   style = Paint.Style.STROKE
                   this.strokeWidth = strokeWidth
                   strokeCap = Paint.Cap.ROUND
                   strokeJoin = Paint.Join.ROUND
               }
               typedArray.recycle()
           } else {
               strokeColor = Color.parseColor("#888888")
               strokePaint.style = Paint.Style.STROKE
               strokePaint.strokeWidth = 5.0f
           }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // The fill is clipped to an oval over the whole measured view, not just the padded square.
        if (backgroundColor != 0){
            path.addOval(bounds, Path.Direction.CW)
            canvas.clipPath(path)
            canvas.drawColor(backgroundColor)
        }
        val startX = paddingLeft
        // Side of the square is the smaller padded dimension, e.g. a 100x60 view with no padding
        // gives 60.
        val size = (measuredWidth - paddingLeft - paddingRight).coerceAtMost(
            measuredHeight - paddingTop - paddingBottom)
        // without left padding, align the square to the right edge
        val realStartX = if (0 == startX && size < measuredWidth) measuredWidth - size - 3 - paddingRight else startX
        strokePaint.color = strokeColor
        if (!invisibleCircle) {
            // Insetting by half the stroke keeps the whole outline inside the square.
            val halfStroke: Float = strokePaint.strokeWidth / 2
            canvas.drawOval(
                RectF(
                    realStartX + halfStroke, paddingTop + halfStroke,
                    (realStartX + size) - halfStroke, paddingTop + size - halfStroke
                ), strokePaint
            )
        }
        path.reset()
        with(path) {
            if (isError) {
                // The two cross strokes run between 32.5% and 67.5% of the side on both axes.
                val near = .325f * size
                val far = .675f * size
                moveTo(realStartX + near, paddingTop + near)
                lineTo(realStartX + far, paddingTop + far)
                moveTo(realStartX + near, paddingTop + far)
                lineTo(realStartX + far, paddingTop + near)
            } else {
                // For size 100 at the origin the tick runs from (25,50) down to (42.5,67.5), then
                // up to (75,35).
                val shortStroke = 1f * size * .175f
                val tickY = ((size shr 1) + paddingTop).toFloat()
                val tickX = (realStartX + (size shr 2)).toFloat()
                moveTo(tickX, tickY)
                lineTo(tickX + shortStroke, tickY + shortStroke)
                lineTo(realStartX + .75f * size, paddingTop + .35f * size)
            }
        }
        canvas.drawPath(path, strokePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // Full size including padding; used only as the oval clip for the background.
        bounds.set(0f,0f,widthSize.toFloat(),heightSize.toFloat())
    }

    fun setError(error: Boolean) {
        isError = error
        // Replaces any stroke color that was set in XML.
        strokeColor = if (isError) Color.parseColor("#D81B60") else Color.parseColor("#347FEF")
        invalidate()
    }
}
