/*
 * Draws an image scaled to the view width inside a rounded rectangle with the configured radius,
 * over a fill color. When the image comes from attributes, onMeasure turns it into a bitmap,
 * caches it and sets the height so the image keeps its aspect ratio. Otherwise onDraw falls back
 * to the view's current drawable. onDraw scales the bitmap, paints it through a clamped shader and
 * clips to the rounded rectangle, so it depends on onMeasure having set the view size first.
 */
package com.talnetor.libbielibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView

class RoundedImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    private var fillColor: Int = Color.WHITE
    private val bounds: RectF = RectF()
    private val clipPath:Path = Path()
    private var radius: Float = 0f
    private var imageDrawable: Drawable? = null
    private val paint:Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Set only in onMeasure when an attribute image exists; onDraw checks isInitialized before
     * reading it.
     */
    private lateinit var bitmapSrc: Bitmap

    init {
        if(attrs != null) {
            val ta = resources.obtainAttributes(attrs, Styleable.RoundedImage)
            radius = ta.getDimension(Styleable.RoundedImage_radius, 0f)
            fillColor = ta.getColor(Styleable.RoundedImage_round_rect_img_color, 0)
            imageDrawable = ta.getDrawable(Styleable.RoundedImage_round_rect_img)
            ta.recycle()
        }
    }

    private fun toBitmap(drawable: Drawable): Bitmap {
        return if (drawable is BitmapDrawable) drawable.bitmap else {
            // Drawables with no intrinsic size report -1, so each side is forced to at least 1 for
            // createBitmap.
            val w: Int = drawable.intrinsicWidth.coerceAtLeast(1)
            val h: Int = drawable.intrinsicHeight.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0,0, w, h)
            drawable.draw(canvas)
            bitmap
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val image = if(this::bitmapSrc.isInitialized) {
            bitmapSrc
        } else drawable?.let { toBitmap(it) } ?: kotlin.run {
            Log.e("TAG", "drawable is null.")
            requestLayout()
            return
        }
        val w = image.width
        val h = image.height
        // Only the width sets the scale, e.g. a 200px-wide image in a 400px view is doubled on
        // both axes.
        val scale = viewWidth / w.toFloat()
        val matrix = Matrix().apply {
            postScale(scale, scale)
        }
        val source = Bitmap.createBitmap(image, 0, 0, w, h, matrix, false)
        // CLAMP repeats the edge pixels wherever the bounds extend past the scaled bitmap.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val startX = paddingLeft.toFloat()
        val startY = paddingTop.toFloat()
        // The bounds start after the left and top padding and span the full measured size.
        bounds.set(startX, startY, startX + viewWidth, startY + viewHeight)
        clipPath.apply {
            addRoundRect(bounds, radius, radius, Path.Direction.CW)
            canvas.clipPath(this)
        }
        // The fill is drawn inside the clip first, so it shows through transparent pixels of the
        // image.
        canvas.drawColor(fillColor)
        canvas.drawRect(bounds, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // the height follows the aspect ratio of the configured image
        imageDrawable?.run {
            val bitmap = toBitmap(this)
            val h = bitmap.height
            val scale = viewWidth / bitmap.width.toFloat()
            // e.g. a 200x100 image in a 400px-wide view gives a scale of 2 and a height of 200.
            viewHeight = (h * scale).toInt()
            bitmapSrc = bitmap
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY))
    }
}
