/*
 * Declares the callbacks a login screen must give its presenter (captcha request, countdown, login
 * progress, result, toasts and context), and it publishes a Boolean to a registered observer.
 */
package com.talnetor.examinationtreasure.view.login;

import android.content.Context;

import com.talnetor.examinationtreasure.common.IObservable;

public interface ILoginView extends IObservable<Boolean> {
    void beginCaptcha();//开始获取验证码

    void beginLogin();//开始登录(用于修改状态)

    void closeCaptchaDialog();//关闭验证码弹框

    void endCaptcha();//完成获取验证码

    void endCountdown();//完成倒计时

    void endLogin();//完成登录(用于修改状态)

    void loginFailed(String msg);//登录失败

    void loginSuccess();//登录成功

    void resetCaptchaDialog();//重置验证码弹框

    void timeNotice(int time);//倒计时通知

    void showToast(String msg);//Toast弹出框

    Context getContext();
}
