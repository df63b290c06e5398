/*
 * Draws grade headers for a RecyclerView list of TableSubject rows. getItemOffsets reserves a
 * tagHeight band above each row whose grade differs from the row before it, onDraw writes the
 * grade into those bands, and onDrawOver paints a pinned header for the first visible row's grade.
 * All three index data by adapter position, so data must follow the adapter's order and keep rows
 * of one grade together.
 */
package com.talnetor.examinationtreasure.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.bean.TableSubject

class SubjectDecoration(val data: List<TableSubject>) : RecyclerView.ItemDecoration() {

    private val tagHeight = MyApplication.appContext.resources.getDimension(R.dimen.dp45)
    private val mPaint =
        Paint().apply { color = ContextCompat.getColor(MyApplication.appContext, R.color.default_background) }
    private val mTextPaint = TextPaint()
    private val leftPadding = MyApplication.appContext.resources.getDimension(R.dimen.dp17)
    private val textSize = MyApplication.appContext.resources.getDimension(R.dimen.sp16)

    init {
        mTextPaint.apply {
            this.textSize = this@SubjectDecoration.textSize
            this.color = ContextCompat.getColor(MyApplication.appContext, R.color.weakBlack)
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Position 0 always gets a band, and later rows get one only where the grade changes:
        // grades A, A, B give offsets tagHeight, 0, tagHeight.
        val position = parent.getChildAdapterPosition(view)
        val top =
            if (position == 0) tagHeight.toInt()
            else if (data[position].grade == data[position - 1].grade) 0 else tagHeight.toInt()
        outRect.top = top
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        for (i in 1 until childCount) {
            val view = parent.getChildAt(i)
            val top = view.top.toFloat()
            val viewPosition = (parent.layoutManager as LinearLayoutManager).getPosition(view)
            val currentSubject = data[viewPosition]
            // Only rows that start a new grade have a reserved band, and the label goes in the
            // space from underTop down to the row's top.
            if (viewPosition > 0 && currentSubject.grade != data[viewPosition - 1].grade) {
                val left = (parent.left + parent.paddingLeft).toFloat()
                val underTop = top - tagHeight
                val fontMetrics = mTextPaint.fontMetrics
                // This centres the text in the band. For example, top 200 and tagHeight 45 give a
                // midpoint of 177.5, and a font top of -17 with a bottom of 5 gives a baseline of
                // 177.5 - 2.5 + 8.5 = 183.5.
                val baseLine = underTop + (top - underTop) / 2 - fontMetrics.bottom / 2 - fontMetrics.top / 2
                c.drawText(currentSubject.grade, left + leftPadding, baseLine, mTextPaint)
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val itemCount = state.itemCount
        val firstVisibleItemPosition =
            (parent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // NO_POSITION means no row is laid out, so there is no grade to pin.
        if (firstVisibleItemPosition == -1) return
        val itemView = parent.findViewHolderForAdapterPosition(firstVisibleItemPosition)?.itemView
            ?: return
        val subject = data[firstVisibleItemPosition]
        val bottom = itemView.bottom.toFloat()
        val top: Float
        var underTop = 0.0f + tagHeight
        // the sticky header stays at the top unless the next item starts a new grade and pushes it up
        if (firstVisibleItemPosition + 1 >= itemCount || data[firstVisibleItemPosition+1].grade == subject.grade || bottom >= underTop) {
            top = underTop
            underTop = top - tagHeight
        } else {
            top = bottom
            underTop = bottom - tagHeight
        }
        val left = (parent.left + parent.paddingLeft).toFloat()
        val right = (parent.right - parent.paddingRight).toFloat()

        // The band is filled first so rows scrolling beneath the pinned header stay covered.
        c.drawRect(left, underTop, right, top, mPaint)
        val fontMetrics = mTextPaint.fontMetrics
        val baseLine = underTop + (top - underTop) / 2 - fontMetrics.bottom / 2 - fontMetrics.top / 2
        c.drawText(subject.grade, left + leftPadding, baseLine, mTextPaint)
    }
}
