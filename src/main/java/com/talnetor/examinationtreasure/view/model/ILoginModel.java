/*
 * Login contract: the captcha step must run before login, except for the fixed test code. Results
 * arrive through the nested Callback, and a touristLogin or a successful login fixes the id
 * returned by getUserId.
 */
package com.talnetor.examinationtreasure.view.model;

public interface ILoginModel {

    void getCaptcha(String phone, String randomCode, Callback callback);

    void login(String authCode, String inviteCode, Callback callback);

    void touristLogin();

    void finishSequentialTest();

    String getUserId();

    interface Callback {
        /* 根据captcha请求登录token */
        void onSuccess();

        /* 获得验证码 */
        void onCaptchaSuccess();

        /* false - 验证码输入错误 */
        void onCaptchaFailed(String hint);

        /* false - 服务器故障 */
        void onTokenFailed(String hint);
    }
}
