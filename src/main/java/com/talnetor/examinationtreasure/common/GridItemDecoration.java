/*
 * Spaces a six-column grid whose items are grouped by runs of equal tags, starting each group on a
 * new row under a header band that shows its tag. The constructor scans the models once to record
 * each group's start, its first-row positions and the span that stretches its last item to the
 * row's end. getItemOffsets reads these tables and installs the span lookup on first use, onDraw
 * paints headers above first rows, and onDrawOver pins the topmost group's header.
 */
package com.talnetor.examinationtreasure.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TreeSet;

public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final int defaultMargin, tagMargin, textSize, windowWidth, totalCount, bottomCount;
    /**
     * Positions in a group's first row; they get tagMargin on top and draw the header band above
     * them.
     */
    private final TreeSet<Integer> headPaddingSet = new TreeSet<>();
    private final List<? extends GridItemModel> gridModels;
    /**
     * groupFootWidget maps each group's last position to its span; offsetList maps a position to
     * its group's start, and a missing key such as 0 reads back as 0, which is right for the first
     * group.
     */
    private final SparseIntArray groupFootWidget = new SparseIntArray(), offsetList = new SparseIntArray();
    private final Paint mPaint;
    private final TextPaint mTextPaint;
    private GridLayoutManager.SpanSizeLookup sizeLookup;

    public GridItemDecoration(int defaultMargin, int tagMargin, int textSize, int windowWidth, List<? extends GridItemModel> models) {
        this.defaultMargin = defaultMargin;
        this.tagMargin = tagMargin;
        this.textSize = textSize;
        this.windowWidth = windowWidth;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#F7F7F7"));
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.gridModels = models;
        totalCount = models.size();
        TreeSet<Integer> groupStarts = new TreeSet<>();
        groupStarts.add(0);
        headPaddingSet.add(0);
        for (int i = 0; i < 6; i++) {
            headPaddingSet.add(i);
            if (i >= totalCount - 1 || !models.get(i).getTag().equals(models.get(i + 1).getTag())) {
                break;
            }
        }
        for (int i = 1; i < totalCount; i++) {
            String currentTag = models.get(i).getTag();
            boolean equalsBefore = currentTag.equals(models.get(i - 1).getTag());
            if (!equalsBefore && groupStarts.size() > 0) {
                int lastPosition = i - 1;
                // Pads the closing item to the row's end: a group starting at 0 and ending at 7
                // gives (7 - 0) % 6 = 1, so item 7 spans 6 - 1 = 5 columns and the next group
                // starts on a fresh row.
                groupFootWidget.put(lastPosition, (6 - (lastPosition - groupStarts.last()) % 6));
            }
            // A tag change at a position not already in a first row starts a new group; up to six
            // positions from here are marked as its first row, stopping where the tag changes.
            if (!headPaddingSet.contains(i) && !equalsBefore) { // 标签头，需要留一格
                groupStarts.add(i);
                for (int j = 0; j < 6; j++) {
                    headPaddingSet.add(i + j);
                    if (i + j >= totalCount - 1 || !currentTag.equals(models.get(i + j + 1).getTag())) {
                        break;
                    }
                }
            }
            offsetList.put(i, groupStarts.last());
        }
        // Items in the last group's final row: for 20 items with the last group starting at 12 it
        // is 8 % 6 = 2.
        bottomCount = ((totalCount - groupStarts.last()) % 6);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() <= 0) return;
        // Created and installed once, on the first call, and needs the RecyclerView to use a
        // GridLayoutManager.
        if (sizeLookup == null) {
            sizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = groupFootWidget.indexOfKey(position);
                    if (index >= 0) {
                        return groupFootWidget.valueAt(index);
                    }
                    return 1;
                }
            };
            GridLayoutManager gridLayoutManager = ((GridLayoutManager) parent.getLayoutManager());
            if (gridLayoutManager == null) {
                throw new NullPointerException();
            }
            gridLayoutManager.setSpanSizeLookup(sizeLookup);
        }
        int position = parent.getChildAdapterPosition(view);
        int offset = (position - offsetList.get(position)) % 6;
        int span;
        outRect.top = headPaddingSet.contains(position) ? tagMargin : defaultMargin; // 上分割线
        // With margin m and column k = offset, left is m - m*k/6 and right is (m + m*k)/6, so
        // every gap between neighbours and at both edges sums to m and all cells get equal width;
        // for m = 12, column 0 gets 12 and 2, column 5 gets 2 and 12.
        outRect.left = defaultMargin - (defaultMargin * offset) / 6; // 左分割线
        int index = groupFootWidget.indexOfKey(position);
        if (index >= 0) {
            span = groupFootWidget.valueAt(index);
            // (windowWidth - 7m) / 6 is one cell's content width, so this inset keeps a stretched
            // closing item as wide as a single cell; with width 1080, m = 12 and span 5 it is 60 +
            // 166 * 4 = 724.
            outRect.right = defaultMargin * span + (windowWidth - defaultMargin * 7) / 6 * (span - 1);
        } else {
            outRect.right = (defaultMargin + defaultMargin * offset) / 6; // 右边界
        }
        if (totalCount - bottomCount < position) {
            outRect.bottom = defaultMargin; // 下边界
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int offsetY;
        for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            // Each first-row item paints the band in the tagMargin space above it, 10 pixels in
            // from both ends, with the tag text at defaultMargin, centred by the font metrics.
            if (headPaddingSet.contains(position)) {
                c.drawRect(new RectF(0, (offsetY = (view.getTop() - tagMargin + 10)), windowWidth, view.getTop() - 10), mPaint);
                mTextPaint.setTextSize(textSize);
                mTextPaint.setColor(Color.parseColor("#7C7C7C"));
                Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                c.drawText(gridModels.get(position).getTag(), defaultMargin, (int) ((offsetY + ((view.getTop() - 10) - offsetY >> 1) - fontMetrics.top / 2 - fontMetrics.bottom / 2)), mTextPaint);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildCount() <= 0) return;
        View child = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(child);
        String currentTag = gridModels.get(position).getTag();
        int offsetY = 0;
        int endOffsetY = offsetY + tagMargin - 20;
        int borderIndex = position + 6 + 1;
        // If another tag appears within the next six positions, the band's bottom is capped at the
        // first visible item's bottom plus 10, so the next header pushes the pinned one up as it
        // scrolls in.
        if (borderIndex < totalCount - 1) {
            for (int i = position + 1; i < borderIndex; i++) {
                if (!currentTag.equals(gridModels.get(i).getTag())) {
                    endOffsetY = Math.min(child.getBottom() + 10, endOffsetY);
                    break;
                }
            }
        }
        c.drawRect(new RectF(0, offsetY, windowWidth, endOffsetY), mPaint);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.parseColor("#7C7C7C"));
        int baseLine = (int) (offsetY + ((endOffsetY - offsetY) >> 1) - fontMetrics.top / 2 - fontMetrics.bottom / 2);
        c.drawText(currentTag, defaultMargin, baseLine, mTextPaint);
    }
}
