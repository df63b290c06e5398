/*
 * Shows a swipeable set of HTML question analyses for one exam type and year. startActivity passes
 * the type, year, title and two booleans as extras. initArgs copies the booleans and subscribes to
 * LEVEL_FINISH_AFTERNOON to close the screen. initWidget sets up the toolbar and the ViewPager
 * with HtmlDetailAdapter, and initData picks a display flag and has DetailsPresenter fill the
 * adapter. onDestroy releases the presenter and the event subscription.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.presenter.DetailsPresenter;

import org.jetbrains.annotations.Nullable;

public class ExamQuestionsAnalysisViewImpl extends Activity implements IExamQuestionsAnalysisView {

    private boolean showExplain, notExists;
    private HtmlDetailAdapter detailAdapter;
    private DetailsPresenter presenter;

    private final String className = ExamQuestionsAnalysisViewImpl.class.getSimpleName();

    public static void startActivity(Context context, int type, int year_id,
                                     String title, boolean showExplain, boolean notExists) {
        Intent intent = new Intent(context, ExamQuestionsAnalysisViewImpl.class);
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type).putExtra("yearId", year_id)
                .putExtra("title", title)
                .putExtra("showExplain", showExplain)
                .putExtra("notExists", notExists);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_html;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        Bundle extra = getIntent().getExtras();
        // Without extras the booleans stay false and no finish event is registered.
        if (extra == null) return super.initArgs(bundle);

        init(extra);

        /**
         * register some events
         */
        EventBus eventBus = EventBus.getInstance();
        // The subscription is registered under the class's simple name, the same key that
        // onDestroy unregisters.
        eventBus.register(className, eventBus.obtain(Constants.LEVEL_FINISH_AFTERNOON, (Object[] objects) -> {
            finish();
            return null;
        }));
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        // presenter.initData calls back into setData, which needs detailAdapter to exist already
        // from initWidget.
        presenter = new DetailsPresenter(this);

        int flag;
        Intent intent = getIntent();
        boolean isTourist = MyApplication.getConfigPreferences().getBoolean("isTourist", false);

        // The checks run in order and the first match wins. showExplain or a true isFirstLaunch
        // shows everything. Otherwise tourists get the login prompt and a null isFirstLaunch gives
        // the network message. The rest get nothing in debug mode or when notExists is set, and
        // the VIP prompt otherwise. For example, a non-tourist with isFirstLaunch false, notExists
        // false and debug off gets FLAG_TO_PAY.
        if (showExplain || (MyApplication.isFirstLaunch != null && MyApplication.isFirstLaunch)) {
            flag = DetailsModelImpl.FLAG_DISPLAY_ALL;
        } else if (isTourist) {
            flag = DetailsModelImpl.FLAG_TO_LOGIN;
        } else if (MyApplication.isFirstLaunch == null) {
            flag = DetailsModelImpl.FLAG_NOT_FOUND_NETWORK;
        } else {
            flag = (MyApplication.debugMode || notExists) ? DetailsModelImpl.FLAG_NONE : DetailsModelImpl.FLAG_TO_PAY;
        }

        // A missing type or yearId extra defaults to 0.
        presenter.initData(intent.getIntExtra("type", 0), intent.getIntExtra("yearId", 0), flag);
    }

    @Override
    protected void initWidget() {
        ViewPager viewPager = findViewById(R.id._pager);
        Toolbar toolbar = findViewById(R.id._toolbar);
        TextView title = findViewById(R.id._item_title);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        detailAdapter = new HtmlDetailAdapter();
        viewPager.setAdapter(detailAdapter);

        /**
         * set title
         */
        Intent intent = getIntent();
        title.setText(intent.getStringExtra("title"));

        /**
         * set status bar color
         */
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    @Override
    public void notifyDataChanged() {
        detailAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onDestroy() {
        // The presenter is released and the event key unregistered before the base class tears
        // down.
        presenter.onDestroy();
        EventBus.getInstance().unregister(className);
        super.onDestroy();
    }

    /**
     * init target data
     */
    private void init(Bundle extra) {
        showExplain = extra.getBoolean("showExplain");
        notExists = extra.getBoolean("notExists");
    }

    @Override
    public void setData(String[] arr) {
        detailAdapter.setData(this, arr);
    }

}
