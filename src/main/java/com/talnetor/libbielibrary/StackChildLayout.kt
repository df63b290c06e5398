package com.talnetor.libbielibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout

/**
 * The holder of one page in StackLayout; its corners are rounded by the given radius while a page
 * slides or scales in or out.
 */
class StackChildLayout(context: Context) : FrameLayout(context) {
    private val clipPath = Path()
    private val bounds = RectF()
    private var radius = 0F

    fun setRadius(r: Float) {
        radius = r
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (radius > 0F) {
            clipPath.reset()
            bounds.set(0F, 0F, width.toFloat(), height.toFloat())
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
            canvas.clipPath(clipPath)
        }
        super.dispatchDraw(canvas)
    }
}
