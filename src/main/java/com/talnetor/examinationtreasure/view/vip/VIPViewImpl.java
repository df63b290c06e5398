/*
 * Builds a plan picker. initWidget sets a white-tinted back button and appends a first item to a
 * LinearLayout. When a VIPPresenter, created in initData with this screen as its view, delivers
 * data to setData, a grey heading, one row per plan and a closing item are appended to that same
 * container. Rows share one layout and differ by a top, middle or bottom background chosen by
 * position; the first plan is preselected and its price is copied into the summary money text.
 */
package com.talnetor.examinationtreasure.view.vip;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.view.VIPModel;
import com.talnetor.examinationtreasure.view.VIPPresenter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class VIPViewImpl extends Activity implements IVIPView {
    private VIPPresenter presenter;
    /**
     * Pixel size of R.dimen.dp35, used as the back icon's height and, scaled by 0.7, as its width.
     */
    private int bound;
    /**
     * Pixel size of R.dimen.dp15, used for heading padding and for title padding when a plan has
     * no date.
     */
    private int dp15;
    private LinearLayout childViewParent;
    private TextView money;
    /**
     * Fills one inflated plan row and appends it to childViewParent, so rows appear in call order;
     * only a selected row shows its check icon and writes its price to the summary view.
     */
    private void initType2(View view, VIPModel.Request.ResultListBean resultListBean, boolean selected, @DrawableRes int backgroundResource) {
        TextView title = view.findViewById(R.id._item_title);
        TextView timeLimit = view.findViewById(R.id._time_limit);
        TextView price = view.findViewById(R.id._money);
        ImageView select = view.findViewById(R.id._select);
        view.setBackgroundResource(backgroundResource);
        // For a money value of 30, the row and, if selected, the summary read ￥30.
        String priceString = String.format("￥%s", resultListBean.money);
        price.setText(priceString);
        select.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            money.setText(priceString);
        }
        childViewParent.addView(view);
        //标题
        title.setText(resultListBean.member_name);
        // A plan without a date hides the time-limit line and gives the title 15dp padding on
        // every side.
        if (TextUtils.isEmpty(resultListBean.member_date)) {
            timeLimit.setVisibility(View.GONE);
            title.setPadding(dp15, dp15, dp15, dp15);
        } else {
            timeLimit.setText(resultListBean.member_date);
        }
    }


    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // getDimensionPixelSize converts the dimensions to whole pixels once, for reuse.
        bound = getResources().getDimensionPixelSize(R.dimen.dp35);
        dp15 = getResources().getDimensionPixelSize(R.dimen.dp15);
        return super.initArgs(bundle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip;
    }

    @Override
    protected void initWidget() {
        TextView back = findViewById(R.id._background_view);
        TextView open = findViewById(R.id._open);
        childViewParent = findViewById(R.id._child_view_parent);
        // Looked up before any plan row is attached; rows reuse the _money id, so a later lookup
        // through the Activity could land on a row's price instead.
        money = findViewById(R.id._money);
        View view = getLayoutInflater().inflate(R.layout.vip_item_type_1, childViewParent, false);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back);
        if (drawable != null) {
            // Wrapped so DrawableCompat can apply the white tint on older API levels as well.
            Drawable backIcon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(backIcon, ContextCompat.getColor(this, R.color.white));
            // setCompoundDrawables draws with the bounds as given, so they must be set; with bound
            // at 105 px the icon is 73 by 105, the int cast dropping the .5.
            backIcon.setBounds(0, 0, (int) (bound * 0.7D), bound);
            back.setCompoundDrawables(backIcon, null, null, null);
        }
        view.findViewById(R.id._select).setOnClickListener((v) -> {
        });
        open.setOnClickListener(openVipClick);

        //返回
        back.setOnClickListener((v) -> {
            finish();
        });
        // Views from setData are appended after whatever the container already holds.
        childViewParent.addView(view);
    }

    private View.OnClickListener openVipClick=(v -> {

    });
    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void initData() {
        // The presenter gets this screen as its IVIPView, which is how setData, showIToast and the
        // request callbacks can be reached.
        presenter = new VIPPresenter(this);
        presenter.getData();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setData(VIPModel.Request result) {
        List<VIPModel.Request.ResultListBean> resultList = result.resultList;
        int size = resultList.size();
        // An empty list adds nothing, not even the heading or the closing item.
        if (size == 0) return;
        {
            //加入顶部标题
            TextView textView = new TextView(this);
            // -2 is LayoutParams.WRAP_CONTENT, for both width and height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            textView.setLayoutParams(layoutParams);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            textView.setTextColor(Color.parseColor("#848484"));
            textView.setText("开通会员等级");
            // Indents the heading 15dp from the left and leaves 15dp below it, with no top or
            // right padding.
            textView.setPadding(dp15, 0, 0, dp15);
            childViewParent.addView(textView);
        }
        LayoutInflater inflater = getLayoutInflater();
        // A single plan gets only the bottom background and is selected.
        if (size == 1) {
            VIPModel.Request.ResultListBean resultListBean = resultList.get(0);
            View view = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
            initType2(view, resultListBean, true, R.drawable.vip_bottom_bg);
        } else if (size == 2) {
            // With two plans, the first gets the top background and is selected, and the second
            // gets the bottom one.
            for (int i = 0; i < size; i++) {
                int resId = i == 0 ? R.drawable.vip_top_bg_layer : R.drawable.vip_bottom_bg;
                VIPModel.Request.ResultListBean resultListBean = resultList.get(i);
                View view = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
                initType2(view, resultListBean, i == 0, resId);
            }
        } else {//size>2
            // With three or more plans, the first gets top, the last bottom and all between
            // middle; for example, four plans give top, mid, mid, bottom, with only the first
            // selected.
            int resId;
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    resId = R.drawable.vip_top_bg_layer;
                } else if (i == size - 1) {
                    resId = R.drawable.vip_bottom_bg;
                } else {
                    resId = R.drawable.vip_mid_bg;
                }
                VIPModel.Request.ResultListBean resultListBean = resultList.get(i);
                View view = inflater.inflate(R.layout.vip_item_type_2, childViewParent, false);
                initType2(view, resultListBean, i == 0, resId);
            }
        }
        // Appended last, below every plan row.
        View view = inflater.inflate(R.layout.vip_item_type_3_wechat, childViewParent, false);
        childViewParent.addView(view);
    }
    @Override
    public void showIToast(String msg) {
        // Delegates to the base Activity's short toast.
        showShortToast(msg);
    }
    @Override
    public void beginRequest() {

    }

    @Override
    public void endRequest() {

    }
}
