package com.talnetor.libbielibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        AppHost.resetStatics();
        activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        activity.setTheme(com.talnetor.examinationtreasure.R.style.AppTheme);
        parent = new FrameLayout(activity);
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void loadingDialogShowsAgainAfterDismiss() {
        LoadingDialog loading = new LoadingDialog(activity, parent, MyApplication.screenWidth, "请稍等");
        loading.show();
        loading.dismiss();
        loading.show();
        assertEquals((int) (MyApplication.screenWidth * 0.33F), shown().getWindow().getAttributes().width);
    }

    @Test
    public void doubleSelectionDialogShowsAgainAfterDismiss() {
        DoubleSelectionDialog choice = new DoubleSelectionDialog(activity, parent, MyApplication.screenWidth, "确定", "取消");
        choice.show();
        choice.dismiss();
        choice.show();
        assertEquals((int) (MyApplication.screenWidth * 0.72F), shown().getWindow().getAttributes().width);
    }
}
