/*
 * Builds a dialog showing a swipeable image pager with a row of indicator dots beneath it. The
 * Builder inflates the layout, fills the pager from the source array, starts at the given index,
 * keeps the highlighted dot in step with the selected page, and dismisses the dialog when an image
 * is tapped. create() keeps the built dialog and gives its window a custom background.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.talnetor.examinationtreasure.R;

public class ImagePageDialog extends AlertDialog {

    protected ImagePageDialog(@NonNull Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {
        private ViewPager pager;
        private LinearLayout linearLayout;
        private AlertDialog dialog;
        /**
         * Index of the dot currently highlighted, switched off by onPageSelected before the new
         * one is lit.
         */
        int oldIndex;

        Builder(@NonNull Context context) {
            super(context);
        }

        public Builder(@NonNull Context context, ViewGroup parent, String[] strings, int index) {
            this(context);
            oldIndex = index;// old index
            View root = LayoutInflater.from(context).inflate(R.layout.dialog_page, parent, false);
            this.pager = root.findViewById(R.id.dialog_page);
            linearLayout = root.findViewById(R.id.dialog_page_indicator);
            // The adapter's tap callback dismisses the dialog field, which is assigned only in
            // create(), so the dialog must come from this builder's create for taps to close it.
            ImagePageAdapter adapter = new ImagePageAdapter(context, strings);
            this.pager.setAdapter(adapter);
            this.pager.setCurrentItem(index);
            adapter.notifyDataSetChanged();
            this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Dot indices match page positions because exactly one dot is added per
                    // source.
                    linearLayout.getChildAt(oldIndex).setBackgroundResource(R.drawable.disable_indicator);
                    linearLayout.getChildAt(position).setBackgroundResource(R.drawable.enable_indicator);
                    oldIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // 回调
            adapter.setObserver(data -> dialog.dismiss());
            // 底部指示器
            int dp10 = context.getResources().getDimensionPixelOffset(R.dimen.dp10);
            int dp5 = context.getResources().getDimensionPixelOffset(R.dimen.dp5);
            // One dp5-square dot with a dp10 right margin per image; only the dot at the starting
            // index begins highlighted.
            for (int i = 0; i < strings.length; i++) {
                View view = new View(context);
                view.setBackgroundResource(i != index ? R.drawable.disable_indicator : R.drawable.enable_indicator);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp5, dp5);
                lp.setMargins(0, 0, dp10, 0);
                view.setLayoutParams(lp);
                linearLayout.addView(view);
            }

            // The inflated root layout, not the ViewPager field, becomes the dialog's content.
            setView(root);
        }

        @Override
        public AlertDialog create() {
            // Kept so the image tap callback can dismiss this dialog.
            dialog = super.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.dialog_bg);
            }
            return dialog;
        }
    }

}
