/*
 * Draws an answer-option bubble: a white circle with a letter, or, after setStatus, a grey circle
 * with the letter, a blue circle with a tick, or a red circle with a cross. setStatus stores the
 * status as bit flags in statusBits. Bit 0x1 marks that a status was set, and 0x8, 0x2 or 0x4
 * selects grey, correct or wrong. onDraw tests these bits to pick a branch and centers everything
 * on half the measured height. onMeasure derives the view size and circle radius from the text
 * size.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.experimental.and
import kotlin.experimental.or

class OptionsView@JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,defStyleAttrs: Int = 0):View(context, attributeSet, defStyleAttrs){
    private val paint = Paint(ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Drawn inside the circle in the default and grey states. It stays "A" unless the
     * optionContent attribute is set.
     */
    var text: String = "A"
    private val textBounds = Rect()

    /**
     * Set in onMeasure from the text size and used for every circle in onDraw.
     */
    private var radius = 0f
    private var strokeWidth = 0f

    //是否设置了状态
    private var statusBits: Byte = 0

    //状态信息对应的状态值
    private val statusValues = arrayOf<Byte>(0x8,0x2,0x4)


    init {
        val defTextSize = resources.getDimension(R.dimen.optionsDefSize)
        strokeWidth = resources.getDimension(R.dimen.optionsDefStrokeWidth)
        paint.color = Color.BLACK
        attributeSet?.let {
            // Each attribute read falls back to a resource default. The stroke default is the
            // resource value already stored in strokeWidth.
            val ta = context.obtainStyledAttributes(it, R.styleable.OptionsView)
            val textSizePx = ta.getDimension(R.styleable.OptionsView_textSize, defTextSize)
            val strokeWidthPx = ta.getDimension(R.styleable.OptionsView_stroke, strokeWidth)
            text = ta.getString(R.styleable.OptionsView_optionContent)?: text
            paint.textSize = textSizePx
            strokeWidth = strokeWidthPx
            ta.recycle()
        }?: apply {
            paint.textSize = defTextSize
        }
    }
    override fun onDraw(canvas: Canvas) {
        val circleCenter = (measuredHeight / 2).toFloat()
        // Drawing correct or wrong needs bit 0x1 set and the grey bit 0x8 clear. The values 0x3
        // and 0x5 pass; 0x9 and the initial 0 go to the else branch.
        if (statusBits and 0x1 != 0.toByte() && statusBits and 0x8 == 0.toByte()) {
            path.reset()
            // Masking with 0xf and then 0xfe clears bit 0x1, leaving 0x2 for correct or 0x4 for
            // wrong.
            when (statusBits and 0xf and 0xfe.toByte()) {
                0x2.toByte() -> {
                    //绘制蓝色圆
                    paint.color = ContextCompat.getColor(context, R.color.blue)
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        circleCenter,
                        circleCenter,
                        radius,
                        paint
                    )
                    //绘制正确符号
                    paint.color = Color.WHITE
                    paint.style = Paint.Style.STROKE
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.strokeWidth = strokeWidth
                    val height = measuredHeight
                    val shortStrokeRate = 0.175f
                    val endXRate = 0.75f
                    // Example for height 60 and no padding: the tick runs from (15, 30) to (25.5,
                    // 40.5), then up to (45, 21).
                    val startX = (height shr 2) + paddingLeft
                    val startY = (height shr 1) + paddingTop
                    path.moveTo(startX.toFloat(), startY.toFloat())
                    path.lineTo(
                        (startX + height * shortStrokeRate),
                        (startY + height * shortStrokeRate)
                    )
                    path.lineTo(
                        height * endXRate + paddingLeft,
                        height * (shortStrokeRate * 2) + paddingTop
                    )

                }
                0x4.toByte() -> {
                    //绘制红色圆
                    paint.color = ContextCompat.getColor(context, R.color.red)
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(
                        circleCenter,
                        circleCenter,
                        radius,
                        paint
                    )
                    //绘制X符号
                    paint.color = Color.WHITE
                    paint.style = Paint.Style.STROKE
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.strokeWidth = strokeWidth
                    val height = measuredHeight
                    val ltRate = 0.325f
                    val brRate = 0.675f
                    // Example for height 60 and no padding: the strokes are (19.5, 19.5)–(40.5,
                    // 40.5) and (19.5, 40.5)–(40.5, 19.5), crossing at (30, 30).
                    path.moveTo(paddingLeft + height * ltRate, paddingTop + height * ltRate)
                    path.lineTo(paddingLeft + height * brRate, (paddingTop + height * brRate))
                    path.moveTo(paddingLeft + height * ltRate, paddingTop + height * brRate)
                    path.lineTo(paddingLeft + height * brRate, paddingTop + height * ltRate)
                }
                else ->{
                   // Any other masked value returns without drawing anything.
                   return
                }
            }
            canvas.drawPath(path, paint)
        }else{
            //默认颜色
            paint.color = if (statusBits and 0x8 != 0.toByte()) Color.parseColor("#D6D6D6") else Color.WHITE
            paint.style = Paint.Style.FILL
            canvas.drawCircle(
                circleCenter,
                circleCenter,
                radius,
                paint
            )
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            canvas.drawCircle(
                circleCenter,
                circleCenter,
                radius,
                paint
            )
            paint.style = Paint.Style.FILL
            val fm = paint.fontMetrics
            paint.getTextBounds(text, 0, text.length, textBounds)
            // Subtracting the midpoint of the text bounds horizontally, and of the font metrics
            // vertically, centers the glyphs on the circle center.
            val start = //居中位移
                 circleCenter - textBounds.left / 2 - textBounds.right / 2
            val y  = //居中位移
                circleCenter  - fm.bottom / 2 - fm.top / 2
            canvas.drawText(text, start, y, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defMargin = resources.getDimension(R.dimen.optionsDefMargin)
        val textSize = paint.textSize.toInt()
        val doubleMargin = (defMargin * 2).toInt()
        val size = textSize + doubleMargin
        // Example: textSize 40 and defMargin 10 give doubleMargin 20, size 60, radius 30 - 2 = 28
        // and an 80×60 view. The measure specs are not consulted.
        radius = (size shr 1) - defMargin * 0.2f
        setMeasuredDimension(size + doubleMargin, size)
    }

    /**
     * 设置状态
     *
     * 0:灰色
     *
     * 1:正确
     *
     * 2:错误
     */
    fun setStatus(status:Int){
        // status indexes statusValues, so only 0, 1 and 2 are accepted and other values throw.
        // ORing in 0x1 marks that a status was set, giving 0x9, 0x3 or 0x5.
        this.statusBits = (statusValues[status] or 0x1.toByte()).toByte()
        invalidate()
    }

    companion object
}
