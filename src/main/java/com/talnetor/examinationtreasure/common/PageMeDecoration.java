/*
 * Adds the given spacing above items at positions 0, 3, 6 and every third one after, leaving other
 * offsets at the defaults from super.
 */
package com.talnetor.examinationtreasure.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PageMeDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public PageMeDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position % 3 == 0) {
            outRect.top = spacing;
        }
    }
}
