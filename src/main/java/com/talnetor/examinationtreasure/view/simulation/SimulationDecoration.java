/*
 * Spaces a two-column RecyclerView grid. Even positions get a wide left edge and odd ones a wide
 * right edge, each with half the middle gap on the inner side.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnetor.examinationtreasure.R;

public class SimulationDecoration extends RecyclerView.ItemDecoration {

    private int mid;//中部间隔
    private int edge;//两侧边缘宽度
    private int interval;//元素间的上下距离
    private int len;

    public SimulationDecoration(Context context) {

        mid = context.getResources().getDimensionPixelOffset(R.dimen.dp15);
        // For example, if dp15 resolves to 45 px, edge is 103, interval is 27 and each inner side
        // gets 22.
        edge = (int) (mid * 2.3);
        interval = (mid / 5) * 3;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        //获得view在父RecyclerView中所占的位置
        int position = parent.getChildAdapterPosition(view);
        // The item whose adapter position equals the value from setLength gets no added offsets;
        // len starts at 0.
        if (position == len) {
            return;
        }

        if ((position % 2) == 0) { // item 左边沿
            outRect.left = edge;
            outRect.right = mid / 2;
        } else { // item 右边沿
            outRect.left = mid / 2;
            outRect.right = edge;
        }
        // Only the first row, positions 0 and 1, gets top spacing, so the gaps between rows come
        // from bottom offsets alone.
        if (position < 2) { // item 上边沿
            outRect.top = interval;
        }

        outRect.bottom = interval;
    }

    public void setLength(int len) {
        this.len = len;
    }
}
