package com.talnetor.libbielibrary;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * The activity that hosts a stack of BaseFragment pages. onCreate runs initWindow, sets the
 * layout, then initWidget and initData. Pages are opened through openPage, which hands them to
 * pushFragment; a back press is offered to the top page first (interceptDestroy, then its
 * onBackPressed) and then goes to handleBack.
 */
public abstract class Activity extends AppCompatActivity {
    // status-bar text styles carried in the page flags
    private static final int STATUS_BAR_DARK_TEXT = 0x100000;
    private static final int STATUS_BAR_LIGHT_TEXT = 0x200000;

    protected abstract int getLayoutId();

    protected void initWindow() {
    }

    protected void initWidget() {
    }

    protected void initData() {
    }

    protected abstract void pushFragment(BaseFragment fragment, int flags);

    public abstract AppInfo getAppInfo();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(getLayoutId());
        initWidget();
        initData();
    }

    public void openPage(BaseFragment fragment, int flags) {
        pushFragment(fragment, flags);
    }

    /**
     * 0x100000: dark text for a light status bar; 0x200000: light text for a dark one.
     */
    public void setStatusBarStyle(int style) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if ((style & STATUS_BAR_DARK_TEXT) != 0) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if ((style & STATUS_BAR_LIGHT_TEXT) != 0) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Leaves the activity; a stack of pages overrides it to close its top page.
     */
    protected void handleBack() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = topPage();
        if (page != null) {
            if (page.interceptDestroy()) {
                return;
            }
            page.onBackPressed();
        }
        handleBack();
    }

    @Nullable
    private BaseFragment topPage() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) {
                return (BaseFragment) fragments.get(i);
            }
        }
        return null;
    }
}
