/*
 * Shows a drawable in an image view whose matrix can be pinch-zoomed, double-tap-zoomed and
 * dragged, with the image kept against the view borders or centered. Once a layout pass finds a
 * drawable, notifyChangeImage records the sizes, derives the fit scale and its multiples, and
 * centers the image. Each touch event goes first to the double-tap detector, then to the drag
 * logic, then to the scale detector. Every change is post-multiplied onto the shared mMatrix,
 * followed by a border check and assignment to imageMatrix. AutoScaleRunnable moves the matrix
 * toward a target scale by reposting itself, and isAutoScale blocks new double taps meanwhile.
 */
package com.talnetor.examinationtreasure.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr), View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    init {
        setOnTouchListener(this)
        // The MATRIX scale type is what makes the later imageMatrix assignments position the
        // drawable.
        scaleType = ImageView.ScaleType.MATRIX
    }

    private var mDrawable: Drawable? = null
    private var mDrawableWidth = 0
    private var mDrawableHeight = 0

    private var mHeight = 0
    private var mWidth = 0

    /**
     * The fit scale from initImageViewSize; every other limit is a multiple of it, so all limits
     * stay zero until a drawable has been measured.
     */
    private var mInitScale = 0f
    /** 超过这个限制，不能再继续放大了，但是能够再缩小 */

    private var mMaxOverflowScale = 0f
  /** 在这个限制的基础上是比较完美的视觉体验 */

    private var mMaxScale = 0f
    /** 双击放大时的目标比例 */
    private var mMidScale = 0f

    /**
     * The touch slop in pixels, which isMoveAction uses to decide when finger movement becomes a
     * drag.
     */
    private val mTouchSlop : Int = ViewConfiguration.get(context).scaledTouchSlop
    private var mMinScale = 0f

    private var mLastX = 0f

    private var mLastY = 0f

    /**
     * When the pointer count differs from the previous event, the drag anchor is reset, so adding
     * or lifting a finger does not turn the jump in the centroid into a translation.
     */
    private var mLastPointCount = 0

    private var isCheckTopAndBottom: Boolean = false


    private var isCheckLeftAndRight: Boolean = false

    private var isCanDrag = false
    /**
     * True while an AutoScaleRunnable chain is running; only onDoubleTap checks it.
     */
    private var isAutoScale = false
    /** 缩放手势识别器 */
    private val scaleGestureDetector = ScaleGestureDetector(context, this)
    /** 双击手势识别器 */
    private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val scale : Float
            if (isAutoScale) {
                return true
            }

            val x = e.x
            val y = e.y

            // Toggles around the tap point: below mMidScale it zooms to mMidScale, otherwise back
            // to mInitScale. With init 0.5 and mid 1.0, a tap at 0.5 goes to 1.0 and a tap at 1.0
            // returns to 0.5.
            if (getMatrixScale() < mMidScale) {
                scale = mMidScale
            } else {
                scale = mInitScale
            }
            isAutoScale = true
            postDelayed(AutoScaleRunnable(scale,x,y),16)
            imageMatrix = mMatrix

            return true
        }
    })


    /**
     * 自由放大和缩小
     */
    private inner class AutoScaleRunnable(val mTargetScale: Float, val x: Float, val y: Float) : Runnable {
        /** 这个是放大的梯度和缩小的梯度 */
        private val bigger = 1.1f
        private val small = 0.9f

        /** 每一步实际使用的缩放比例 */
        private var tempScale = 0f

        // Chooses a per-step factor of 1.1 when the image must grow and 0.9 when it must shrink.
        init {
            val currentScale = getMatrixScale()
            if (mTargetScale != currentScale) {
                tempScale = if (currentScale < mTargetScale) {
                    bigger
                } else {
                    small
                }
            }
        }

        override fun run() {
            mMatrix.postScale(tempScale, tempScale, x, y)
            checkBorderWhenScale()
            imageMatrix = mMatrix
            val currentScale = getMatrixScale()
            // 表示暂时未达到目标并且还在进行缩放操作
            if ((tempScale > 1.0f && currentScale < mTargetScale) || (tempScale < 1.0f && currentScale > mTargetScale)) {
                postDelayed(this, 16)
            } else {
                // 已达到或超过目标，修正到目标比例
                val scale = mTargetScale / currentScale
                mMatrix.postScale(scale,scale,x,y)
                checkBorderWhenScale()
                imageMatrix = mMatrix
                isAutoScale = false
            }
        }
    }

    /**
     * The single matrix shared by every gesture. All changes are post-multiplied onto it, so the
     * order of translate and scale calls determines the result.
     */
    private val mMatrix : Matrix  by lazy {
        Matrix()
    }


    /**
     * Runs after any scale. On an axis where the image is at least as large as the view, it pulls
     * a gapped edge back to the border. On an axis where the image is smaller, it centers the
     * image instead.
     */
    private fun checkBorderWhenScale() {

        val rectF = getRectF(mMatrix)

        var deltaX = 0f
        var deltaY = 0f

        val width = mWidth
        val height = mHeight

        if (rectF.height() >= height) {
            if (rectF.top > 0) {
                deltaY = -rectF.top
            }

            if (rectF.bottom < height) {
                deltaY = height - rectF.bottom
            }
        }

        if (rectF.width() >= width) {
            if (rectF.left > 0) {
                deltaX = -rectF.left
            }

            if (rectF.right < width) {
                deltaX = width - rectF.right
            }
        }

        if (rectF.width() < width) {
            // Centers a narrow image. For a view width of 1000 and a rect from 100 to 700, deltaX
            // = 500 - 700 + 300 = 100, which moves the rect to 200..800.
            deltaX = width / 2 - rectF.right + rectF.width() / 2
        }

        if (rectF.height() < height) {
            deltaY = height / 2 - rectF.bottom + rectF.height() / 2
        }
        mMatrix.postTranslate(deltaX, deltaY)

    }
 /** 初始化时把图片移动到中心位置，并按初始比例缩放 */
    private fun moveToCenter() {
        // Moves the drawable's center onto the view center, then scales around the view center so
        // that the center stays put.
        val deltaX = mWidth / 2f - mDrawableWidth / 2
        val deltaY = mHeight / 2f - mDrawableHeight / 2

        mMatrix.postTranslate(deltaX, deltaY)
        mMatrix.postScale(mInitScale, mInitScale, mWidth / 2f, mHeight / 2f)
        imageMatrix = mMatrix
    }


    /**
     * Runs after a drag and clamps only the axes that onTouch flagged. Because of the else-if, a
     * gap at the top takes precedence over one at the bottom, and a gap at the left over one at
     * the right.
     */
    private fun checkBorderWhenTranslate() {
        val rectF = getRectF(mMatrix)
        var deltaX = 0f
        var deltaY = 0f

        val width = mWidth
        val height = mHeight

        if (isCheckTopAndBottom) {
            if (rectF.top > 0) {
                deltaY = -rectF.top
            } else if (rectF.bottom < height) {
                deltaY = height - rectF.bottom
            }
        }

        if (isCheckLeftAndRight) {

            if (rectF.left > 0) {
                deltaX = -rectF.left
            } else if (rectF.right < width) {
                deltaX = width - rectF.right
            }
        }
        mMatrix.postTranslate(deltaX, deltaY)

    }
 /** 获取当前的缩放比例 */
    private fun getMatrixScale() :Float {
        val  values = FloatArray(9)
        mMatrix.getValues(values)
        // Reads only MSCALE_X; every postScale here passes equal x and y factors, so this value
        // stands for both axes.
        return values[Matrix.MSCALE_X]
    }
    /**
     * 根据当前图片的Matrix获取图片的范围 和 将会与Boderview的位置做比较（主要是用于控制边界，防止出白边）
     */

    private fun getRectF(matrix: Matrix) : RectF{
        // Maps the drawable's intrinsic bounds through the matrix to get its on-screen rectangle
        // in view coordinates.
        val rectF = RectF()
        rectF.set(0f,0f,mDrawableWidth.toFloat(),mDrawableHeight.toFloat())
         matrix.mapRect(rectF)
        return rectF
    }

    /**
     * 当第一次显示图片的时候，使得图片适应当前ImageView
     */
    private fun initImageViewSize() {

        // An image that is only too wide uses the width ratio, and one that is only too tall uses
        // the height ratio. Otherwise the smaller ratio wins. For a 1080x1920 view and a 2160x1000
        // drawable, the first branch gives 0.5, so the limits are 3.0 overflow, 2.0 max, 1.0 mid
        // and 0.25 min.
        mInitScale = if (mDrawableWidth > mWidth && mDrawableHeight < mHeight) {
            mWidth * 1.0f / mDrawableWidth
        } else if (mDrawableWidth < mWidth && mDrawableHeight > mHeight) {
            mHeight * 1.0f / mDrawableHeight
        } else {
            Math.min(mHeight * 1.0f / mDrawableHeight, mWidth * 1.0f / mDrawableWidth)
        }
        mMaxOverflowScale = mInitScale * 6
        mMaxScale = mInitScale * 4
        mMidScale = mInitScale * 2
        mMinScale = mInitScale * 0.5f

    }

    /**
     * 通过触摸的 x y 来判断是否移动了
     */
    private fun isMoveAction(dx : Double, dy : Double) : Boolean {
      // Euclidean distance against the slop; dx 6 and dy 8 give 10.
      return  Math.sqrt((dx * dx + dy * dy)) > mTouchSlop
    }

    /**
     * 当给ImageView填充图片或者设置背景的时候回调，因为这样ImageView才有宽高
     */

    fun notifyChangeImage() {
         mHeight = height
         mWidth = width
        // With no drawable yet, mDrawable stays null, so the next global layout tries again.
        val drawable = drawable?: return
        mDrawable = drawable
        mDrawableWidth = drawable.intrinsicWidth
        mDrawableHeight = drawable.intrinsicHeight
        initImageViewSize()
        mMatrix.reset()
        moveToCenter()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and removing on detach keep the listener paired with the window
        // lifetime.
        viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        /**
         *  表示继续接受监听
         */
        return true
    }

    override fun onGlobalLayout() {
        // Once a drawable has been captured, later layouts do not reinitialize the matrix.
        if (mDrawable != null) {
            return
        }
        notifyChangeImage()


    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {

        // Snaps back after a pinch. Below mInitScale it animates back around the view center;
        // above mMaxScale it animates back to mMaxScale around the last focus point.
        val currentScale = getMatrixScale()
        if (currentScale < mInitScale) {
            postDelayed(AutoScaleRunnable(mInitScale,mWidth / 2f,mHeight / 2f),16)
        }
        if (currentScale > mMaxScale) {
            postDelayed(AutoScaleRunnable(mMaxScale,detector.focusX,detector.focusY),16)
        }
    }
    @SuppressLint("ClickableViewAccessibility")

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // An event consumed by the double-tap detector skips the drag and scale handling.
        if (mGestureDetector.onTouchEvent(event)) { return true}
        var x = 0f
        var y = 0f

        val pointCount = event.pointerCount

        // Averages all pointers, so a multi-finger drag follows their centroid.
        for (i in 0 until pointCount) {
            x += event.getX(i)
            y += event.getY(i)
        }
        x /= pointCount
        y /= pointCount

        if (mLastPointCount != pointCount) {
            isCanDrag  = false
            mLastX = x
            mLastY = y
        }

        mLastPointCount = pointCount

        var dx : Float
        var dy : Float
        val rectF = getRectF(mMatrix)
        when(event.action) {

            MotionEvent.ACTION_DOWN -> {
                // When the image exceeds the view in either dimension, a ViewPager parent is told
                // not to intercept, so the drag pans the image instead of paging. The 0.01 margin
                // absorbs float rounding at the fit scale.
                if (rectF.width().toDouble() > (mWidth + 0.01)
                        || rectF.height() > (mHeight + 0.01)) {
                    if (parent is ViewPager) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                }
        }
            MotionEvent.ACTION_MOVE -> {
                if (rectF.width().toDouble() > (mWidth + 0.01)
                        || rectF.height() > (mHeight + 0.01)) {
                    if (parent is ViewPager) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                }

                dx  = x - mLastX
                dy = y - mLastY

                if (!isCanDrag) {
                    isCanDrag = isMoveAction(dx.toDouble(),dy.toDouble())
                }
                if (isCanDrag) {

                    val rect = getRectF(mMatrix)

                    isCheckLeftAndRight = true
                    isCheckTopAndBottom = true

                    // 如果宽度小于ImageView的宽度，不允许横向移动
                    if (rect.width() < mWidth) {
                        isCheckLeftAndRight = false
                        dx = 0f
                    }

                    if (rect.height() < mHeight) {
                        isCheckTopAndBottom = false
                        dy = 0f
                    }
                    mMatrix.postTranslate(dx,dy)
                    checkBorderWhenTranslate()
                    imageMatrix = mMatrix

                }
                // The anchor stays at the down position until the drag starts, so the slop is
                // compared with the distance from it; then it follows every event.
                if (isCanDrag) {
                    mLastX = x
                    mLastY = y
                }
            }
            MotionEvent.ACTION_UP -> {
                // Resetting the count makes the next down re-anchor the drag.
                mLastPointCount = 0
            }
        }
        // Every event that is not a double tap reaches the scale detector, and its result is
        // returned.
        return scaleGestureDetector.onTouchEvent(event)

    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var scale = detector.scaleFactor
        var  currentScale = getMatrixScale() * scale

        // 表示不能继续放大操作
        if (currentScale >= mMaxOverflowScale && scale > 1.0f) return true

        // 已经缩小到最小限制，不能继续缩小
        if (currentScale <= mMinScale && scale < 1.0f ) return true

        // 缩小到初始化的时候，控制渐近缩小效果
        if (currentScale <= mInitScale && scale < 1.0f) {
            // Halves the shrink below the initial scale; a factor of 0.9 becomes 0.95.
            scale += (1.0f - scale) / 2
        }

        // 放大到最大的时候，控制渐近放大的效果
        if (currentScale >= mMaxScale && scale > 1.0f) {
            // Keeps a fifth of the growth above mMaxScale; a factor of 1.1 becomes 1.02.
            scale += (1.0f - scale) * 0.8f
        }

        mMatrix.postScale(scale,scale,detector.focusX,detector.focusY)
        checkBorderWhenScale()
        imageMatrix = mMatrix

       return  true
    }


}
