/*
 * Forwards a click on one exam option to the pager adapter, along with everything the adapter
 * needs to update that option's row. Each instance is bound at construction to one page model, one
 * option view and its option data, plus a group, a text view and an image view. onClick passes all
 * of these on together with the clicked view.
 */
package com.talnetor.examinationtreasure.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.view.OptionView;

/**
 * 选项事件
 */
public final class ExamOptionClickListener implements View.OnClickListener {
    private final ExamPagerAdapter adapter;
    private final Model.ExamPagerModel pagerModel;
    private final OptionView optionView;
    private final Model.Option option;
    private final Group group;
    private final TextView textView;
    private final ImageView imageView;

    public ExamOptionClickListener(
            ExamPagerAdapter adapter,
            Model.ExamPagerModel pagerModel,
            OptionView optionView,
            Model.Option option,
            Group group,
            TextView textView,
            ImageView imageView) {
        this.adapter = adapter;
        this.pagerModel = pagerModel;
        this.optionView = optionView;
        this.option = option;
        this.group = group;
        this.textView = textView;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View v) {
        // All selection handling stays in the adapter. This listener only hands over the captured
        // references, in the order selectOption takes them.
        adapter.selectOption(pagerModel, optionView, option, group, textView, imageView, v);
    }
}
