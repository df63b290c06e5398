/*
 * Colors the status bar and sets its icons dark or light across Android versions. setLightMode
 * handles icon color: from 6.0 it uses platform flags, and on 4.4 to 5.x it uses two reflection
 * helpers, setting the bar color only if one of them succeeds. setBackgroundColor sets only the
 * color. Below 5.0 it fakes a colored bar with a tagged view on the decor view and pushes the
 * content down by the bar height. Its tags let repeated calls replace that view and margin instead
 * of stacking them.
 */
package com.talnetor.examinationtreasure.common;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarColorTool {
    /**
     * Sets or clears a bit in a per-window flags field, with the bit value read from a static
     * field; both fields are found by reflection. For example, flags 0b0101 with bit 0b0010 become
     * 0b0111 for dark and 0b0101 for light. Where the fields do not exist, the lookup throws and
     * false is returned.
     */
    private static boolean FlymeSetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            activity.getWindow().setAttributes(lp);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Calls the window's setExtraFlags by reflection. The looked-up flag is passed as the second
     * argument every time and as the first only in dark mode. Returns false if the window is null
     * or any reflective step throws, so setLightMode then tries the other helper.
     */
    private static boolean MIUISetStatusBarLightMode(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // android6.0及以上同时设置系统的状态栏模式
                    if (darkmode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        // Writing 0 clears every system UI flag on the decor view, not only the
                        // light-status-bar one.
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Places a plain view of bar height at the top of the decor view, so its color shows through
     * the translucent bar.
     */
    private static void addFakeStatusBarView(Activity activity, int statusBarColor, int statusBarHeight) {
        ViewGroup contentView;
        contentView = (ViewGroup) activity.getWindow().getDecorView();
        View statusBarView;
        statusBarView = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        lp.gravity = Gravity.TOP;
        statusBarView.setLayoutParams(lp);
        statusBarView.setBackgroundColor(statusBarColor);
        // 标记假状态栏，便于之后查找移除
        statusBarView.setTag(64);
        contentView.addView(statusBarView);
    }

    /**
     * The string tag means the margin is added only once per child, so later calls change nothing,
     * even with another height. The tag replaces any tag the child had, and the cast requires
     * FrameLayout params.
     */
    private static void addMarginTopToContentChild(View mContentChild, int statusBarHeight) {
        if (mContentChild == null) {
            return;
        }
        if (!"tag_margin_added".equals(mContentChild.getTag())) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    mContentChild.getLayoutParams();
            lp.topMargin += statusBarHeight;
            mContentChild.setLayoutParams(lp);
            mContentChild.setTag( "tag_margin_added");
        }
    }
    private static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform has no such dimen, so the app's dp20 dimension
        // is used instead. Either value is converted to pixels.
        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        // 获取状态栏高度的资源id
        if (identifier <= 0) {
            identifier = R.dimen.dp20;
        }
        return activity.getResources().getDimensionPixelSize(identifier);
    }

    private static void removeFakeStatusBarViewIfExists(Activity activity) {
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        View fakeStatusBarView = contentView.findViewWithTag(64);
        if (fakeStatusBarView != null) {
            contentView.removeView(fakeStatusBarView);
        }
    }

    /**
     * Sets only the bar color. Below 4.4 neither branch runs and nothing changes.
     */
    public static void setBackgroundColor(final Activity activity, int color) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0及以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            // Resetting visibility to 0 clears the layout-fullscreen and light-status-bar flags,
            // so calling this after setLightMode on 6.0+ undoes the dark icons.
            window.getDecorView().setSystemUiVisibility(0);
            ViewGroup contentView = window.findViewById(android.R.id.content);
            View mContentChild = contentView.getChildAt(0);
            if (mContentChild != null) {
                mContentChild.setFitsSystemWindows(false);
                ViewCompat.requestApplyInsets(mContentChild);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4
            // A translucent bar lets content slide underneath it, which the fake view and the top
            // margin below make up for. Any earlier fake view is removed first.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = window.findViewById(android.R.id.content);
            View mContentChild = contentView.getChildAt(0);
            int statusBarHeight=getStatusBarHeight(activity);
            removeFakeStatusBarViewIfExists(activity);
            addFakeStatusBarView(activity, color, statusBarHeight);
            addMarginTopToContentChild(mContentChild, statusBarHeight);
            if (mContentChild != null) {
                mContentChild.setFitsSystemWindows(false);
            }
        }
    }

    public static void setLightMode(Activity activity, int barColor,boolean blackFont) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android 6.0以上版本直接使用Google提供官方方法
            Window window = activity.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            View decorView = window.getDecorView();
            // Layout-fullscreen lets content draw behind the bar, and the light-status-bar bit
            // asks for dark icons.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags = flags | (blackFont ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);// 如果是白底黑字或其他
            decorView.setSystemUiVisibility(flags);
            activity.getWindow().setStatusBarColor(barColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean success;
            success = MIUISetStatusBarLightMode(activity, blackFont);
            // || skips the second helper when the first has succeeded. If both fail, the bar color
            // is left as it was.
            success = success || FlymeSetStatusBarLightMode(activity, blackFont);
            if (success) {// MIUI或Flyme设置成功后再设置状态栏颜色
                // Below 5.0 the color goes through the fake-view path; on 5.x the window takes it
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    setBackgroundColor(activity, barColor);
                } else {
                    activity.getWindow().setStatusBarColor(barColor);
                }
            }
        }
    }
}
