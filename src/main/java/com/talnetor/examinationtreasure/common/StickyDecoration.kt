/*
 * Spaces and decorates a grouped grid. tags runs parallel to the adapter, and entries marked isTag
 * are group headers. getItemOffsets spaces each non-header cell by its column within its own
 * group. onDrawOver paints a pinned bar with the group name of the first visible item and pushes
 * it up when the next group arrives. It requires a GridLayoutManager.
 */
package com.talnetor.examinationtreasure.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.base.Model
import kotlin.math.max

class StickyDecoration(
        private val tags: List<Model.Tag>,
        private val tagHeight: Float,
        private val mSpacing: Float
) : RecyclerView.ItemDecoration() {

    private val mPaint by lazy {
        Paint().apply {
            color = ContextCompat.getColor(MyApplication.appContext, R.color.colorDefCheckedBackground)
        }
    }
    private val mTextPaint: TextPaint by lazy {
        TextPaint().apply {
            color = ContextCompat.getColor(MyApplication.appContext, R.color.weakBlack)
            textSize = MyApplication.appContext.resources.getDimension(R.dimen.sp14)
            isAntiAlias = true
        }
    }
    private val mLeftMargin by lazy {
        MyApplication.appContext.resources.getDimension(R.dimen.dp17)
    }

    /**
     * The column math assumes six columns, so this must match the grid's span count.
     */
    private var mSpanCount: Int = 6

    /**
     * Gives the index within the group. With headers at 0 and 5, i=7 gives 7-5-1=1. With no
     * earlier header, indexOfLast is -1, so the result is i.
     */
    private fun getPosition(i: Int): Int {
        return i - tags.subList(0, i).indexOfLast { it.isTag } - 1
    }


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (tags[adapterPosition].isTag) {
            return
        }
        val position = getPosition(adapterPosition)
        val column = position % mSpanCount
        // Neighbouring cells share exactly mSpacing. With spacing 12, column 0 gets 12 left and 2
        // right, and column 1 gets 10 left and 4 right.
        val spaceLeft = (mSpacing - column * mSpacing / mSpanCount).toInt()
        val spaceRight = ((column + 1) * mSpacing / mSpanCount).toInt()
        outRect.left = spaceLeft
        outRect.right = spaceRight
        // This uses the raw adapter position, so only the first six items overall get a top inset.
        if (adapterPosition < mSpanCount) {
            outRect.top = mSpacing.toInt()
        }
        outRect.bottom = mSpacing.toInt()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val itemCount = state.itemCount
        val left = parent.left + parent.paddingLeft
        val right = parent.right - parent.paddingRight

        val layoutManager = parent.layoutManager as  GridLayoutManager
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstPosition == -1) {
            return
        }
        val firstHolder = parent.findViewHolderForLayoutPosition(firstPosition)
        val itemView = firstHolder!!.itemView
        val name = tags[firstPosition].tagContent

        val nextPosition = firstPosition + 1
        val bottom: Int = itemView.bottom
        // This is the bar's bottom edge: at least tagHeight, or lower if the first item starts
        // further down.
        var max = max(tagHeight, itemView.top.toFloat())
        // 下一项属于另一分组时，标签随其上推
        if (nextPosition < itemCount && tags[nextPosition].tagContent != name) {
            // For example, with tagHeight 40 and bottom 30, the bar spans -10 to 30 and slides out
            // as the item leaves.
            if (bottom < max) {
                max = bottom.toFloat()
            }
        }
        c.drawRect(left.toFloat(), max - tagHeight, right.toFloat(), max, mPaint)
        val fontMetrics = mTextPaint.fontMetrics
        // This baseline centres the font's full height inside the bar.
        val y = max - (tagHeight - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.bottom
        c.drawText(name, left + mLeftMargin, y, mTextPaint)
    }
}
