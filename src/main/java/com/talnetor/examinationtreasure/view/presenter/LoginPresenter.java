/*
 * Drives the phone login screen. obtain checks the number and requests a verification code, login
 * submits it, and touristLogin skips the network. Model callbacks are posted to the main thread,
 * and each one checks that the view still exists, since onDestroy nulls it. A successful code
 * request starts a 60-second countdown on a background thread.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.os.SystemClock;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.login.ILoginView;
import com.talnetor.examinationtreasure.view.model.ILoginModel;
import com.talnetor.examinationtreasure.view.model.LoginModelImpl;

public class LoginPresenter {

    private ILoginModel model;
    private ILoginView view;

    public LoginPresenter(ILoginView iLoginView) {
        this.view = iLoginView;
        model = new LoginModelImpl();
    }

    public void onDestroy() {
        view = null;
    }

    /**
     * 获取验证码
     */
    public void obtain(String phone, String randomCode) {
        // Only the length is checked, so any 11-character input goes on to the model.
        if (phone.length() != 11) {
            view.showToast("请输入正确手机号");
            return;
        }
        view.beginCaptcha();
        model.getCaptcha(phone, randomCode, new ILoginModel.Callback() {
            @Override
            public void onTokenFailed(String msg) {
                // A token failure ends both the captcha step and any running countdown.
                MyApplication.postToMainThread(() -> {
                    if (view == null) return;
                    view.showToast(msg);
                    view.endCaptcha();
                    view.endCountdown();
                });
            }

            @Override
            public void onCaptchaFailed(String msg) {
                MyApplication.postToMainThread(() -> {
                    if (view == null) return;
                    view.showToast(msg);
                    // A wrong captcha keeps the dialog open and resets it for another try.
                    view.resetCaptchaDialog();
                });

            }

            @Override
            public void onCaptchaSuccess() {
                if (view == null) return;
                view.closeCaptchaDialog();
            }

            @Override
            public void onSuccess() {
                MyApplication.postToMainThread(() -> {
                    if (view == null) return;
                    view.endCaptcha();
                    startCountdown();
                });
            }
        });
    }

    /**
     * 登陆
     */
    public void login(String authCode, String inviteCode) {
        view.beginLogin();
        model.login(authCode, inviteCode, new ILoginModel.Callback() {
            @Override
            public void onTokenFailed(String msg) {
                MyApplication.postToMainThread(() -> {
                    if (view == null) return;
                    view.endLogin();
                    view.loginFailed(msg);
                });
            }

            @Override
            public void onCaptchaFailed(String s) {

            }

            @Override
            public void onCaptchaSuccess() {

            }

            @Override
            public void onSuccess() {
                // The sequential test is finished and the LEVEL_PAGE_ME_REFERENCE event is posted
                // even if the view has already gone.
                MyApplication.postToMainThread(() -> {
                    if (view != null) view.loginSuccess();
                    model.finishSequentialTest();
                    EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
                });
            }
        });
    }

    /**
     * 倒计时
     */
    private void startCountdown() {
        MyApplication.runInBackground(() -> {
            // Counts i from 60 down to 1 at one tick per second, so the view sees 60, 59 ... 1 and
            // then endCountdown. Nulling the view stops the loop at the next tick without calling
            // endCountdown.
            for (int i = 60; i > 0; i--) {
                if (view == null) return;
                // The lambda needs a final copy of i because it runs later on the main thread.
                int secondsLeft = i;
                MyApplication.postToMainThread(()->{
                    if (view == null) return;
                    view.timeNotice(secondsLeft);
                });
                SystemClock.sleep(1000);
            }

            MyApplication.postToMainThread(()->{
                if (view == null) return;
                view.endCountdown();
            });
        });
    }

    /**
     * 游客登录
     */
    public void touristLogin() {
        // Tourist login is synchronous: the model records it and the view is told of success at
        // once.
        model.touristLogin();
        view.loginSuccess();
    }

    public String getUserId() {
        return model.getUserId();
    }
}
