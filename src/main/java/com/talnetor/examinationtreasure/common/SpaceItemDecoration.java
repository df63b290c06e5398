package com.talnetor.examinationtreasure.common;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid of spanCount columns; with includeEdge the outer
 * edges get the same spacing too.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final float spacing;
    private final boolean includeEdge;

    public SpaceItemDecoration(int spanCount, float spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        if (includeEdge) {
            outRect.left = (int) (spacing - column * spacing / spanCount);
            outRect.right = (int) ((column + 1) * spacing / spanCount);
            if (position < spanCount) {
                outRect.top = (int) spacing;
            }
            outRect.bottom = (int) spacing;
        } else {
            outRect.left = (int) (column * spacing / spanCount);
            outRect.right = (int) (spacing - (column + 1) * spacing / spanCount);
            if (position >= spanCount) {
                outRect.top = (int) spacing;
            }
        }
    }
}
