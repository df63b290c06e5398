/*
 * Shows the image drawable cropped to a circle. onMeasure shrinks the view to a square whose side
 * is the smaller content dimension and stores half of it as radius. onDraw turns the drawable into
 * a bitmap and wraps it in a BitmapShader, scaled so the bitmap's shorter side matches the
 * diameter. It then fills a circle of that radius inside the padding.
 */
package com.talnetor.libbielibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * 圆形图片
 */
class CircleImage @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0): AppCompatImageView(context, attributeSet, defStyleAttr) {
    /**
     * Half the square content side; onMeasure sets it and onDraw reads it.
     */
    private var radius:Int = 0

    /**
     *  透视矩阵代理:调整伸缩变化
     */
    private val mMatrix by lazy { Matrix() }

    /**
     *  画笔代理
     */
    private val mPaint by lazy { Paint(ANTI_ALIAS_FLAG) }


    private fun toBitmap(drawable: Drawable):Bitmap{
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        // Drawables without an intrinsic size report -1, so each side is kept at least 1 pixel
        // before rasterizing at that size.
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // super.onDraw is not called, so only the circle is painted, and nothing is drawn while
        // the drawable is null.
        getDrawable()?.let {
            val bitmap = toBitmap(it)
            //构建着色器
            val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            //先确定缩放系数
            val scale = (radius shl 1) * 1.0f / min(bitmap.height, bitmap.width)
            //对系数进行处理
            mMatrix.setScale(scale, scale)
            //设置偏移量:(这里的偏移量是控件到边框的间距)
            mMatrix.postTranslate(paddingLeft.toFloat(), paddingTop.toFloat())
            //设置着色器的矩阵变化
            shader.setLocalMatrix(mMatrix)
            mPaint.shader = shader
            //绘制
            canvas.drawCircle(paddingLeft + radius .toFloat(), paddingTop + radius.toFloat(), radius.toFloat(), mPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = min(
                measuredWidth - paddingLeft - paddingRight,
                measuredHeight - paddingTop - paddingBottom
        )
        radius = size shr 1
        // Example: a measured 300×200 with padding 10 on each side gives content side 180, radius
        // 90 and a 200×200 view.
        setMeasuredDimension(size + paddingLeft + paddingRight, size + paddingTop + paddingBottom)
    }
}
