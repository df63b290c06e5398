/*
 * Payment callback for a video fragment: it dismisses the loading dialog, forwards activity
 * launches and toasts, and runs the fragment's permission check in the background after payment.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.libbielibrary.LoadingDialog;

class VideoPayCall extends PaymentFragment.PayCall {

    final LoadingDialog loadingDialog;
    final VideoFragment fragment;

    VideoPayCall(VideoFragment fragment, LoadingDialog loadingDialog) {
        // PayCall is an inner class of PaymentFragment, so its enclosing instance must be given
        // explicitly.
        fragment.super();
        this.fragment = fragment;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void dismissLoading() {
        loadingDialog.dismiss();
    }

    @Override
    protected void onPayDone() {
        MyApplication.runInBackground(fragment::checkPermission);
    }

    @Override
    public void onStartActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    @Override
    public void onToast(String s) {
        fragment.makeToast(s);
    }
}
