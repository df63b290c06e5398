/*
 * Supplies a base Fragment that inflates the layout a subclass chooses, renders it in software and
 * appends a LoadingView overlay. It also offers helpers for toasts, modal dialogs, hiding the soft
 * keyboard, dp conversion and page navigation. Hooks run in order: initArgs on attach, but only
 * when arguments exist, then initWidget once the view and overlay are built. mRoot, set in
 * onCreateView, is shared by the toast, dialog and keyboard helpers. Pages opened through
 * openNewPage can receive a NotifyObserver, which notifyBeforeView calls with a command code.
 */
package com.talnetor.libbielibrary;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    /**
     * Null until onCreateView returns, so makeToast and showModal must only be called after the
     * view exists.
     */
    protected View mRoot;

    private LoadingView loadingView;
    /**
     * One toast is reused, so a new message replaces the text instead of queuing another toast.
     */
    private Toast toast;
    /**
     * Created on the first showModal and reused afterwards; later calls only change its title.
     */
    private TipsDialog tipsDialog;
    private NotifyObserver notifyObserver;

    protected abstract int layoutId();

    protected void initArgs(@NonNull Bundle bundle) {
    }

    protected void initWidget(@NonNull View root) {
    }

    public boolean interceptDestroy() {
        return false;
    }

    protected void beforeDestroy() {
    }

    public void initData() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (null != bundle) {
            initArgs(bundle);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View root = getLayoutInflater().inflate(layoutId(), container, false);
        disableHardware(root);
        ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingView = new LoadingView(root.getContext());
        loadingView.setLayoutParams(viewParams);
        // A scroll view holds a single child, so the overlay goes into that child with a height
        // taken from the activity's AppInfo. Without an activity or AppInfo no overlay is added,
        // though loadingView is still created.
        if (root instanceof NestedScrollView || root instanceof ScrollView) {
            Activity activity = (Activity) getActivity();
            AppInfo appInfo = activity == null ? null : activity.getAppInfo();
            if (appInfo != null) {
                // The scroll view's only child must be a ViewGroup, or this cast throws
                // ClassCastException.
                ViewGroup rootView = (ViewGroup) ((ViewGroup) root).getChildAt(0);
                viewParams.height = appInfo.getHeight();
                loadingView.setLayoutParams(viewParams);
                rootView.addView(loadingView);
            }
        } else
            ((ViewGroup) root).addView(loadingView);
        mRoot = root;
        // initWidget runs after the overlay is attached, so subclasses see the final hierarchy.
        initWidget(root);
        return root;
    }

    protected void disableHardware(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    protected void enableHardware(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void makeToast(String message) {
        if (toast == null)
            toast = Toast.makeText(mRoot.getContext(), message, Toast.LENGTH_SHORT);
        else
            toast.setText(message);
        toast.show();
    }

    protected int dp2px(int dp) {
        // Scales by densityDpi over the 160 dpi baseline, multiplying first to keep precision;
        // e.g. 10 dp at 480 dpi gives 10*480/160 = 30 px.
        float px = dp * getResources().getDisplayMetrics().densityDpi;
        px = px / 160;
        return Math.round(px);
    }

    protected void hideSoftInput() {
        if (mRoot == null) return;
        InputMethodManager imm = (InputMethodManager) mRoot.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onBackPressed() {
        // Only runs the beforeDestroy hook; any navigation is left to the caller.
        beforeDestroy();
    }

    public void finishSelf() {
        ((Activity) getActivity()).onBackPressed();
    }

    public TipsDialog showModal(String title, int width) {
        if (tipsDialog == null) {
            tipsDialog = new TipsDialog(
                    mRoot.getContext(), (ViewGroup) mRoot, width, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                @Override
                public kotlin.Unit invoke() {
                    return null;
                }
            }, title);
        } else tipsDialog.setTitle(title);
        tipsDialog.show();
        return tipsDialog;
    }

    protected void showLoading(final String title) {
        // If the overlay is not built yet, one retry is posted for 1000 ms later on the calling
        // thread's looper; if it is still null then, the title is dropped.
        if (loadingView != null)
            loadingView.show(title);
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingView != null) loadingView.show(title);
                }
            }, 1000);
    }

    public void hideLoading() {
        // Hides after 256 ms via the overlay's own queue, so onCreateView must have run first.
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.hide();
            }
        }, 256);
    }

    public void setNotifyObserver(NotifyObserver observer) {
        notifyObserver = observer;
    }

    public void notifyBeforeView(int cmd) {
        if (notifyObserver != null)
            notifyObserver.onNotify(cmd);
    }

    protected void notifyBeforeView() {
        notifyBeforeView(0);
    }

    protected void openNewPage(BaseFragment fragment, int flags) {
        openNewPage(fragment, flags, null);
    }

    protected void openNewPage(BaseFragment fragment, int flags, @Nullable NotifyObserver observer) {
        Activity activity = (Activity) getActivity();
        // Opening a page requires an attached host activity.
        if (activity == null) throw new NullPointerException();
        // The observer is set on the new page before it opens, so that page can report back to the
        // caller.
        if (observer != null) fragment.setNotifyObserver(observer);
        activity.openPage(fragment, flags);
    }

    public interface NotifyObserver {
        void onNotify(int cmd);
    }
}
