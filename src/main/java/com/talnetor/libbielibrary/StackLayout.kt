/*
 * Stacks fragment pages as full-size child containers and animates each push, pop and clear
 * between the top two children. push adds a container tagged with its transition flags, adds the
 * fragment through the FragmentManager and prepares two AnimationTasks. onLayout starts those
 * tasks once the new child is in place. pop reads the tag back to run the reverse motion before
 * removing the top fragment. runningAnimations, animating, pendingTransition and pendingInfo are
 * shared between these paths, so fragmentManager must be set before push is called.
 */
package com.talnetor.libbielibrary

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import java.util.LinkedList
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.math.absoluteValue

class StackLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attr, defStyleAttr) {

    /**
     * Fragments in the same order as the stacked child views.
     */
    private val fragmentLink = LinkedList<BaseFragment>()
    /**
     * Largest corner radius, in pixels, given to a StackChildLayout while it scales or slides
     * vertically.
     */
    private val maxCornerRadius = context.resources.run { getDimension(Dimens.popUpTextXPadding) }
    /**
     * Set by push and posted later by onLayout, which fills in the view once the new child is laid
     * out.
     */
    private lateinit var inRunnable: AnimationTask
    private lateinit var outRunnable: AnimationTask
    /**
     * Set only by pop and cleared in its completion callback; onLayout and clearStack hold off
     * while it is true.
     */
    @Volatile
    private var animating = false
    /**
     * Final rectangle of the last transition; onLayout uses its to-values to place the top child
     * after the animation ends.
     */
    private var pendingInfo: AnimatorInformationSet? = null
    /**
     * True from push until the incoming animation's callback, and tells onLayout to start the pair
     * of push animations.
     */
    private var pendingTransition = false
    /**
     * Raised by 2 for each started pair and lowered by each task as it finishes; pops are queued
     * while it is above zero.
     */
    private var runningAnimations = 0
    private var repeatClear = false
    val isAnimating
        get() = animating

    /**
     * Ignores null, so once a manager is set it cannot be cleared.
     */
    var fragmentManager: FragmentManager? = null
        set(value) {
            value?.let {
                field = value
            }
        }

    /**
     * Drives one view from the from-values to the to-values of info, either by scale or by layout
     * rectangle. A background Timer advances progress, and the task reposts itself on the UI
     * thread every 8 ms to apply it. callback runs once after the last frame.
     */
    private inner class AnimationTask(val info: AnimatorInformationSet, var callback: (() -> Unit)? = null) : Runnable {
        /**
         * Nominal frame length in ms; it is also the progress step per timer tick before the
         * slowdown.
         */
        private val interval = 8.3333F
        private var timer: Timer? = null
        /**
         * Starts one step in, so the first frame already shows a little movement.
         */
        private var progress = interval

        override fun run() {
            // The timer is created on the first run only; later reposts reuse the same progress.
            if (timer == null) {
                timer = Timer().also {
                    it.schedule(timerTask {
                        // The timer stops once progress passes the duration; the UI side clamps to
                        // 1 separately.
                        val percent = progress / info.duration.toFloat()
                        if (percent > 1F) {
                            timer!!.cancel()
                            timer!!.purge()
                            timer = null
                        }
                        // slow down towards the end of the animation
                        val actualInterval = if (percent <= 0.8F) {
                            interval
                        } else {
                            // Ramps from 0.4 at 80% to 1 at 95%. For example, at 90% it gives 0.8,
                            // and the step is 8.3333 - 8.3333*0.9*0.8*0.95 ≈ 2.63 instead of 8.33.
                            val quadPercent = (percent - 0.7F) / 0.25F
                            val quadPercentAdj = if (quadPercent > 1.0F) 1.0F else quadPercent
                            interval - interval * percent * (quadPercentAdj * 0.950F)
                        }
                        progress += actualInterval
                    }, 0, interval.toLong())
                }
            }

            // With duration 1, the first run already gives a value above 1, so the change is
            // applied in a single frame.
            var percent = progress / info.duration.toFloat()
            if (percent > 1F) {
                percent = 1F
            }

            // Scale mode ignores the rectangles and only sets scaleX/scaleY around the view's
            // pivot.
            if (info.isScale) {
                val portion = info.toScale - info.fromScale
                val scale = info.fromScale + portion * percent
                // A shrinking view gains corners from 0 to max and a growing view loses them. At
                // 50%, the radius is half the max either way.
                val cornerRadius = if (info.fromScale > info.toScale) {
                    maxCornerRadius - (maxCornerRadius * (1F - percent))
                } else {
                    maxCornerRadius * (1F - percent)
                }
                info.view?.let {
                    if (it is StackChildLayout) {
                        it.setRadius(cornerRadius)
                    }
                    it.scaleX = scale
                    it.scaleY = scale
                }
            } else {
                // Each edge is interpolated on its own. For example, with a width of 1080 the
                // lower page's left edge goes from 0 to -540.
                val diffLeft = info.toLeft - info.fromLeft
                val diffTop = info.toTop - info.fromTop
                val diffRight = info.toRight - info.fromRight
                val diffBottom = info.toBottom - info.fromBottom

                val left = interpolate(info.fromLeft, diffLeft, percent)
                val top = interpolate(info.fromTop, diffTop, percent)
                val right = interpolate(info.fromRight, diffRight, percent)
                val bottom = interpolate(info.fromBottom, diffBottom, percent)

                info.view?.let {
                    it.layout(left, top, right, bottom)
                }
                info.view?.let {
                    // Rounds corners only for a pure vertical move where left and right stay fixed
                    // and top and bottom both change.
                    if (diffLeft == 0 && diffRight == 0 && diffTop.absoluteValue > 0 && diffBottom.absoluteValue > 0) {
                        // top to bottom
                        if (it is StackChildLayout && info.canClip) {
                            // A view moving up gains rounded corners and a view moving down loses
                            // them.
                            val cornerRadius = if (info.fromTop > info.toTop) {
                                maxCornerRadius - (maxCornerRadius * (1F - percent))
                            } else {
                                maxCornerRadius * (1F - percent)
                            }
                            it.setRadius(cornerRadius)
                        }
                    }
                }
            }

            // Reposts until the clamped percent reaches 1, so the last frame is drawn at exactly
            // the target.
            if (percent < 1F) {
                postDelayed(this, interval.toLong())
            } else {
                runningAnimations -= 1

                // The callback is delayed 48 ms and nulled after use, so it can run only once.
                if (callback != null) {
                    postDelayed({
                        callback?.invoke()
                        callback = null
                    }, 48)
                }
                if (repeatClear) {
                    repeatClear = false
                    clearStack()
                }
                // Starts one queued pop per finished animation once none are left running; the pop
                // itself adds two more.
                if (runningAnimations == 0 && pendingPops > 0) {
                    pendingPops -= 1
                    pop()
                }
            }
        }
    }

    /**
     * Number of pops requested while animations were running.
     */
    private var pendingPops = 0
    /**
     * Animates the top page away and the one below back in, then removes the top fragment and its
     * container in the callback. Returns the top child's tag flags, 0 when nothing is popped, or
     * 134217728 when the pop is queued.
     */
    fun pop(): Int {
        // The bottom page is never popped.
        if (childCount == 1 || animating) {
            return 0
        }
        val topFlags = getChildAt(childCount - 1).tag as Int
        // A tag of 0 marks the container added by clearStack, which pop leaves in place.
        if (topFlags == 0) {
            return topFlags
        }
        if (runningAnimations > 0) {
            // queued until the running animations are finished
            pendingPops += 1
            return 134217728
        }

        val upperInfo: AnimatorInformationSet
        val lowerInfo: AnimatorInformationSet
        val width = measuredWidth
        val height = measuredHeight

        // the transition kind is kept in the bits 0x7000000 of the child's tag
        when (topFlags and 0x7000000) {
            // Reverse of the horizontal push: the top page slides right by one width while the
            // lower one slides back from half a width off the left.
            0x1000000 -> {
                upperInfo = AnimatorInformationSet(
                    fromRight = width, fromBottom = height,
                    toLeft = width, toRight = 2 * width, toBottom = height
                )

                lowerInfo = AnimatorInformationSet(
                    fromLeft = -(width shr 1), fromRight = width shr 1, fromBottom = height,
                    toRight = width, toBottom = height
                )
            }
            // The top page slides down by one height while the lower page scales from 0.9 back to
            // 1.
            0x2000000 -> {
                upperInfo = AnimatorInformationSet(
                    fromRight = width, fromBottom = height,
                    toTop = height, toRight = width, toBottom = 2 * height
                )

                lowerInfo = AnimatorInformationSet(
                    toRight = width, toBottom = height,
                    isScale = true, fromScale = 0.9f, toScale = 1.0f
                )
            }
            // Reverse of the sheet push. With a height of 2000, padding is 1860, so the top page
            // moves from top 140 down to 3860, off the bottom.
            0x4000000 -> {
                val padding = (height * 0.930f).toInt()
                upperInfo = AnimatorInformationSet(
                    fromTop = height - padding,
                    fromRight = width, fromBottom = height + height - padding,
                    toTop = height + padding,
                    toRight = width, toBottom = 2 * height + padding
                )

                lowerInfo = AnimatorInformationSet(
                    toRight = width, toBottom = height,
                    isScale = true, fromScale = 0.9f, toScale = 1.0f
                )
            }
            else -> {
                // Flags with no known transition bit get a single-frame animation that keeps both
                // pages full size.
                upperInfo = AnimatorInformationSet(fromRight = width, fromBottom = height,
                    toRight = width, toBottom = height,
                    duration = 1)
                lowerInfo = AnimatorInformationSet(fromRight = width, fromBottom = height,
                    toRight = width, toBottom = height,
                    duration = 1)
            }
        }
        // After the pop, onLayout places the new top child at lowerInfo's full-size end rectangle.
        pendingInfo = lowerInfo
        upperInfo.view = getChildAt(childCount - 1)
        lowerInfo.view = getChildAt(childCount - 2)

        animating = true
        runningAnimations += 2
        // The lower task has no callback; all cleanup waits for the upper task.
        post(AnimationTask(lowerInfo))
        post(AnimationTask(upperInfo) {
            removeViewAt(childCount - 1)
            val lastFragment = fragmentLink.removeLast()
            val transaction = fragmentManager!!.beginTransaction()
            transaction.remove(lastFragment)
            transaction.commit()
            animating = false

            // Makes visible again the child that onLayout hid during a push of three or more
            // pages.
            if (fragmentLink.size > 1) {
                if (childCount > 1) { // avoid index out of bound of last-but-2 view.
                    val lastButSecondFragment = fragmentLink.removeLast()
                    // show the child that was hidden below the previous one.
                    getChildAt(childCount - 2).visibility = View.VISIBLE
                    fragmentLink.add(lastButSecondFragment)
                }
            }
            // The fragment now on top is resumed, because push paused it.
            fragmentLink.last.onResume()
            // The delayed layout runs after animating is cleared, so onLayout is no longer
            // skipped.
            postDelayed({
                requestLayout()
            }, 50)
        })
        return topFlags
    }

    /**
     * transFlag must contain one of the transition bits 0x1000000, 0x2000000 or 0x4000000; it is
     * stored as the child's tag for pop. The 0x10000000 bit also drops the page below once the
     * animation ends.
     */
    fun push(fragment: BaseFragment, transFlag: Int) {
        pendingTransition = true
        require(transFlag and 0x7000000 != 0 && this.fragmentManager != null)
        // Each page gets its own container with a fresh id, so the fragment transaction can target
        // it.
        val stackChild: FrameLayout = StackChildLayout(context)
        val stackChildId = generateViewId()
        stackChild.tag = transFlag
        this.addView(stackChild)
        stackChild.id = stackChildId
        // swallow clicks so they don't reach the views below
        stackChild.setOnClickListener { }

        var transaction = fragmentManager!!.beginTransaction()
        // A fragment that is already added is removed in its own committed transaction before it
        // is added to the new container.
        if (fragment.isAdded) {
            transaction.remove(fragment)
            transaction.commit()
            transaction = fragmentManager!!.beginTransaction()
        }
        transaction.add(stackChildId, fragment)
        transaction.commit()

        // Taken before adding, so it is the page being covered, or null for the first push.
        val lastFragment: BaseFragment? = if (fragmentLink.isEmpty()) null else fragmentLink.last()
        fragmentLink.add(fragment)

        // the page's view must exist before the page is measured (and, for the first page, before initData)
        fragmentManager!!.executePendingTransactions()
        // Only the first page skips the animation.
        if (childCount == 1) {
            // the first page has no animation
            fragment.initData()
            return
        }

        val lowerInfo: AnimatorInformationSet
        val upperInfo: AnimatorInformationSet
        val width = measuredWidth
        val height = measuredHeight

        when (transFlag and 0x7000000) {
            // The lower page slides left by half a width while the new page slides in from the
            // right edge.
            0x1000000 -> {
                lowerInfo = AnimatorInformationSet(
                    fromRight = width, fromBottom = height,
                    toLeft = -(width shr 1), toRight = width shr 1, toBottom = height
                )

                upperInfo = AnimatorInformationSet(
                    fromLeft = width, fromRight = 2 * width, fromBottom = height,
                    toRight = width, toBottom = height
                )
            }
            // canClip is false here, so the page sliding up from below keeps square corners.
            0x2000000 -> {
                lowerInfo = AnimatorInformationSet(isScale = true, fromScale = 1f, toScale = 0.90f)
                upperInfo = AnimatorInformationSet(
                    fromTop = height, fromRight = width, fromBottom = 2 * height,
                    toRight = width, toBottom = height,
                    canClip = false
                )
            }
            // The new page stops as a sheet short of the top. With a height of 2000, its top goes
            // from 2000 to 140, leaving the scaled lower page visible above it.
            0x4000000 -> {
                lowerInfo = AnimatorInformationSet(isScale = true, fromScale = 1f, toScale = 0.90f)
                val padding = (height * 0.930f).toInt()
                upperInfo = AnimatorInformationSet(
                    fromTop = height, fromRight = width, fromBottom = 2 * height,
                    toTop = height - padding, toRight = width, toBottom = height + height - padding
                )
            }
            else -> {
                // Unknown transition bits fall back to an instant, full-size change.
                lowerInfo = AnimatorInformationSet(fromRight = width, fromBottom = height,
                    toRight = width, toBottom = height,
                    duration = 1)
                upperInfo = AnimatorInformationSet(fromRight = width, fromBottom = height,
                    toRight = width, toBottom = height,
                    duration = 1)
            }
        }

        pendingInfo = upperInfo
        // The covered page is paused before its animation starts and is resumed by pop.
        lastFragment?.onPause()

        // The tasks are only stored here; onLayout posts them after addView's layout pass, when
        // both child views are known.
        outRunnable = AnimationTask(lowerInfo)
        inRunnable = AnimationTask(upperInfo) {
            fragment.initData()
            // Clearing this returns onLayout to plain placement of the top child.
            pendingTransition = false
            postDelayed({
                stackChild.requestLayout()
            }, 50)
            // 0x10000000: the previous fragment is removed once the new one is shown
            if (transFlag and 0x10000000 == 0x10000000) {
                // The removes take the new page and the page under it off the list, then the new
                // page is put back on top alone.
                val last = fragmentLink.removeLast()
                val lastButSecond = fragmentLink.removeLast()
                val popTransaction = fragmentManager!!.beginTransaction()
                popTransaction.remove(lastButSecond)
                popTransaction.commit()
                // The old page's container sits directly below the new one at this point.
                removeViewAt(childCount - 2)
                fragmentLink.add(last)
                // With more than two pages left, the child hidden by onLayout is now second from
                // the top and is shown again.
                if (fragmentLink.size > 2) {
                    val hiddenChild = getChildAt(childCount - 2)
                    hiddenChild.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Truncates toward zero. For example, from -540 with diff 540 at 0.3 gives -378.
     */
    private fun interpolate(from: Int, diff: Int, percent: Float): Int {
        return (diff * 1.0F * percent + from).toInt()
    }

    /**
     * Keeps only the first fragment by moving it into a new container (tag 0) on top, then
     * animates that container in over the old top page. Every container in between, and every
     * fragment other than the first and last, is removed at once.
     */
    fun clearStack() {
        if (childCount == 1) {
            return
        }
        // While pop is animating, retries every 155 ms and forces animating off before the retry.
        if (isAnimating) {
            postDelayed({
                animating = false
                clearStack()
            }, 155)
            return
        }
        // The old top child stays until the new container has finished animating in over it.
        val topChild = getChildAt(getChildCount() - 1)
        val newStackChild = FrameLayout(context)
        val newStackChildId = generateViewId()
        newStackChild.tag = 0
        addView(newStackChild)
        newStackChild.id = newStackChildId
        // swallow clicks so they don't reach the views below
        newStackChild.setOnClickListener { }

        val firstFragment = fragmentLink.first
        val lastFragment = fragmentLink.last
        val removeTransaction = fragmentManager!!.beginTransaction()
        removeTransaction.remove(firstFragment)
        // commitNow removes the first fragment synchronously, so it can be re-added to the new
        // container in the next transaction.
        removeTransaction.commitNow()
        removeViewAt(0)
        val addTransaction = fragmentManager!!.beginTransaction()
        addTransaction.add(newStackChildId, firstFragment)
        addTransaction.commit()
        // remove every fragment between the first and the last one
        val iterator = fragmentLink.iterator()
        // Skips the first fragment and, through the inner hasNext check, the last one, which the
        // callback removes after the animation.
        if (iterator.hasNext()) {
            iterator.next()
            while (iterator.hasNext()) {
                val fragment = iterator.next()
                if (iterator.hasNext()) {
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.remove(fragment)
                    transaction.commit()
                }
            }
        }
        // With n children at this point, n-2 removals from index 0 leave exactly the old top child
        // and the new container.
        if (getChildCount() != 2) {
            for (i in 1 until getChildCount() - 1) {
                removeViewAt(0)
            }
        }
        fragmentLink.clear()
        fragmentLink.add(firstFragment)
        // The old top page shrinks to 0.9 behind the incoming container.
        val out = AnimatorInformationSet(
            view = topChild,
            isScale = true,
            fromScale = 1.0f,
            toScale = 0.9f
        )
        // Bottom is fixed at height while top moves from height to 0, so the page grows upward
        // from a zero-height strip. The corner radius stays unchanged because the bottom edge does
        // not move.
        val `in` = AnimatorInformationSet(
            fromTop = height,
            fromRight = width,
            fromBottom = height,
            toRight = width,
            toBottom = height,
            view = newStackChild
        )
        runningAnimations += 2
        post(AnimationTask(out))
        post(AnimationTask(`in`) {
            val transaction = fragmentManager!!.beginTransaction()
            transaction.remove(lastFragment)
            transaction.commit()
            // The page under the cleared stack is dropped only now, after the new container covers
            // it.
            removeView(topChild)
            // InitDataFunction wraps the first fragment and is run 100 ms after the clear
            // finishes.
            val fragmentFunction: () -> Unit = InitDataFunction(firstFragment)
            postDelayed(fragmentFunction, 100)
        })
    }

    /**
     * Lays out only the top child, or starts a pending push animation. Lower children keep their
     * previous bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (childCount == 0 || animating) {
            return
        }
        // Runs on the layout pass that follows push's addView; this is where the stored tasks get
        // their views and start.
        if (childCount > 1 && pendingTransition) {
            // now we know which two child we should perform inRunnable and outRunnable upon.
            val firstChild = getChildAt(childCount - 2)
            val secondChild = getChildAt(childCount - 1)

            // The third child from the top is hidden with GONE while the top two animate, and is
            // shown again by pop or by the 0x10000000 cleanup.
            if (childCount >= 3) {
                // hide the child below the two animating ones.
                val top = fragmentLink.removeLast()
                val lastButSecond = fragmentLink.removeLast()

                getChildAt(childCount - 3).visibility = View.GONE
                fragmentLink.add(lastButSecond)
                fragmentLink.add(top)
            }
            outRunnable.info.view = firstChild
            inRunnable.info.view = secondChild
            post(outRunnable)
            post(inRunnable)
            // Counted after posting; the tasks run later on the UI thread and lower the count as
            // they finish.
            runningAnimations += 2
        } else {
            // Defaults to filling this layout. With several children, the last transition's end
            // rectangle is used, such as the raised sheet of a 0x4000000 push.
            var actualLeft = 0
            var actualTop = 0
            var actualRight = right - left
            var actualBottom = bottom - top

            val topChild = if (childCount == 1) {
                getChildAt(0)
            } else {
                getChildAt(childCount - 1).also {
                    pendingInfo?.let {
                        actualLeft = it.toLeft
                        actualRight = it.toRight
                        actualTop = it.toTop
                        actualBottom = it.toBottom
                    }
                }
            }
            // A single child is always laid out to fill the layout.
            topChild.layout(actualLeft, actualTop, actualRight, actualBottom)
        }
    }

    /**
     * Every child is measured at exactly this layout's size, whatever mode the incoming specs use.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)

        for (i in 0 until childCount) {
            getChildAt(i).measure(widthSpec, heightSpec)
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Start and end bounds in pixels relative to this layout, plus a duration in ms. When isScale
     * is set, only fromScale and toScale are used. canClip turns off corner rounding for vertical
     * moves; view may be filled in after creation.
     */
    private data class AnimatorInformationSet(
        val fromLeft: Int = 0,
        val fromTop: Int = 0,
        val fromRight: Int = 0,
        val fromBottom: Int = 0,
        val toLeft: Int = 0,
        val toTop: Int = 0,
        val toRight: Int = 0,
        val toBottom: Int = 0,
        val duration: Long = 285,
        var view: View? = null,
        val isScale: Boolean = false,
        val fromScale: Float = 0f,
        val toScale: Float = 0f,
        val canClip: Boolean = true
    )

    companion object
}
