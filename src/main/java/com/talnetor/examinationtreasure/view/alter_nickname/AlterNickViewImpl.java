/*
 * Nickname editing screen that is started for a result. The static starters put a title and hint
 * into the intent extras, initArgs reads them back, and initWidget shows them in the toolbar and
 * as the input hint. Tapping the save menu item with non-empty text hides the keyboard and hands
 * the text to AlterPresenter, which answers through the IAlterView callbacks. alterSuccess returns
 * the new nickname as the "nickname" extra with RESULT_OK and closes the screen, and showProgress
 * and hideProgress share the one dialog field.
 */
package com.talnetor.examinationtreasure.view.alter_nickname;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.presenter.AlterPresenter;

import org.jetbrains.annotations.Nullable;

public class AlterNickViewImpl extends com.talnetor.examinationtreasure.base.Activity implements IAlterView {

    private String title;
    private String hint;
    private AlterPresenter presenter;
    private EditText content;
    private ConstraintLayout parent;
    /**
     * Holds the most recent progress dialog. Each showProgress call creates a new one, so
     * hideProgress dismisses only the latest.
     */
    private AlertDialog dialog;

    private void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // peekDecorView returns null while the window's decor has not been created, and then there
        // is no window token to hide the keyboard from.
        View v = getWindow().peekDecorView();
        if (null != v && null != manager) {
            manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    //写入参数
    private static void setIntent(Intent intent, String title, String hint) {
        // The keys "title" and "hint" must match the ones that initArgs reads.
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putString("hint", hint);
        intent.putExtras(arg);
    }

    //跳转Activity
    public static void startActivityForResult(Activity activity, String title, String hint, int requestCode) {
        Intent intent = new Intent(activity, AlterNickViewImpl.class);
        setIntent(intent, title, hint);
        activity.startActivityForResult(intent, requestCode);
    }

    //跳转Fragment
    public static void startActivityForResult(Fragment fragment, String title, String hint, int requestCode) {
        // The intent is built from the fragment's context and started through the fragment itself,
        // not through its host activity.
        Intent intent = new Intent(fragment.getContext(), AlterNickViewImpl.class);
        setIntent(intent, title, hint);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alter;
    }

    @Override
    public void alterSuccess(String newNick) {
        // Reuses the launching intent, so the caller's title and hint extras travel back along
        // with the new nickname.
        setResult(Activity.RESULT_OK, getIntent().putExtra("nickname", newNick));
        finish();
    }

    @Override
    public void hideProgress() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        Bundle args = getIntent().getExtras();
        // Without extras, title and hint stay null and true is returned without consulting the
        // base class.
        if (args == null) return true;
        title = args.getString("title");
        hint = args.getString("hint");
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new AlterPresenter(this);
    }

    @Override
    protected void initWidget() {
        parent = findViewById(R.id._parent);
        Toolbar toolbar = findViewById(R.id._toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);
        content = findViewById(R.id._content);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The default title is hidden because toolbar_title shows the passed title instead;
            // the up arrow still reaches onOptionsItemSelected.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleView.setText(title);
        content.setHint(hint);

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alter_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final String nickname = content.getText().toString();
        // Blank input, or any other item such as the up arrow, skips the save and falls through to
        // the base handling.
        if (!TextUtils.isEmpty(nickname) && item.getItemId() == R.id._save) {
            hideSoftInput();
            presenter.alterName(nickname);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgress() {
        dialog = createProgressDialog(parent);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            Point point = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(point);
            // Sizes the dialog as a square 30% of the screen width once it is shown: a
            // 1080-pixel-wide display gives 324 by 324.
            int size = (int) (point.x * 0.3);
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = size;
            params.width = size;
            window.setAttributes(params);
        }
    }

    @Override
    public void showToast(String msg) {
        // Messages go through the KtToJavaExt singleton rather than a Toast built here.
        KtToJavaExt.getInstance().toast(msg);
    }
}
