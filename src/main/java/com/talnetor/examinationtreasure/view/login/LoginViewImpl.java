/*
 * Runs the phone login screen: a tap on obtain checks the phone number, loads a captcha image in
 * the background and shows it in a dialog, and confirming the dialog passes the phone and typed
 * code to the presenter. The presenter then drives the ILoginView callbacks, which swap buttons
 * for progress spinners and back with 500 ms fades. The observer and the tourist flag are static,
 * so the static startActivity methods set them before the new instance reads them in initArgs,
 * initWidget and loginSuccess.
 */
package com.talnetor.examinationtreasure.view.login;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.common.Toasts;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.Memberships;
import com.talnetor.examinationtreasure.view.PrivacyPolicyActivity;
import com.talnetor.examinationtreasure.view.presenter.LoginPresenter;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class LoginViewImpl extends Activity implements ILoginView {
    private AlertDialog captchaDialog;
    private Button confirmVerification, obtain, login;
    private EditText captcha, inputCaptcha, invitation, phone;
    private ImageView captchaImage;
    private static IObserver<Boolean> mObserver;
    private static boolean isTourist;
    private LoginPresenter presenter;
    private ProgressBar loginProgress, captchaProgress,captchaDialogProgress;
    /**
     * Disables disk and memory caching so each captcha request shows a freshly fetched image, and
     * uses one drawable for both the loading and error states.
     */
    RequestOptions options = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .placeholder(R.drawable.zw)
            .error(R.drawable.zw);
    private View nextCaptcha;
    private View.OnClickListener obtainOnClick = v -> {
        String phoneNumber = phone.getText().toString().trim();
        // The trimmed number must be exactly 11 characters; the image is requested before the
        // dialog opens, so a reopened dialog never shows the previous captcha.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11) {
            showShortToast("请输入正确手机号");
            return;
        }
        setCaptchaToImage(phoneNumber);
        if (!captchaDialog.isShowing()) {
            captchaDialog.show();
            Window dialogWindow = captchaDialog.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // The width is set from the dialog's window after show(); for example, a 1080 px
                // screen gives a 918 px dialog.
                lp.width = (int) (MyApplication.screenWidth * 0.85f);
                dialogWindow.setAttributes(lp);
            }
        }
    };

    private View.OnClickListener obtainNextCaptcha = v -> refreshCaptchaImage();
    /**
     * Sends the phone number and typed code to the presenter, then clears the input so a retry
     * starts with an empty field.
     */
    private View.OnClickListener captchaConfirm = v -> {
        String captcha = inputCaptcha.getText().toString().trim();
        if(TextUtils.isEmpty(captcha)){
            Toasts.getInstance().show("校验码不能为空", Toast.LENGTH_SHORT);
            return;
        }
        String phoneString = phone.getText().toString().trim();
        presenter.obtain(phoneString, captcha);
        inputCaptcha.setText("");
    };

    //让View淡出
    private ObjectAnimator invisibleAlpha(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1F, 0F);
        animator.setDuration(500);
        return animator;
    }

    private void refreshCaptchaImage() {
        nextCaptcha.setOnClickListener(view -> showShortToast("请稍等.."));
        String mobile = phone.getText().toString().trim();
        if (!TextUtils.isEmpty(mobile) && mobile.length() == 11)
            setCaptchaToImage(mobile);
        else {
            showShortToast("请输入正确手机号");
            // With an invalid phone number no fetch starts, and the dialog is closed.
            captchaDialog.dismiss();
        }
    }

    /**
     * 获取验证码并设置
     */
    private void setCaptchaToImage(String mobile) {
        MyApplication.runInBackground(() -> {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                // The response is parsed as a flat string map, and its "url" entry is the captcha
                // image address.
                String jsonResponse = HttpUtil.syncRequest(map, "android/100_1");
                Map<String, String> resultMap = new Gson().fromJson(jsonResponse, (new TypeToken<Map<String, String>>() {
                }).getType());
                final String url = resultMap.get("url");
                MyApplication.postToMainThread(() -> {
                    // The request may return after the activity is gone, so the image load is
                    // skipped if the activity has been destroyed.
                    if (isDestroyed()) return;
                    /* 将url的图片显示在imageView中 */
                    Glide.with(captchaImage).load(url).apply(options).into(captchaImage);
                    nextCaptcha.setOnClickListener(obtainNextCaptcha);
                });
            } catch (Exception e) {
                showShortToast("获取验证码失败，请您检查网络后重试");
                MyApplication.postToMainThread(() -> nextCaptcha.setOnClickListener(obtainNextCaptcha));
            }
        });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. The static fields are
     * written first, because the new instance reads them during its own setup.
     */
    public static void startActivity(Context context, IObserver<Boolean> observer) {
        isTourist = false;
        mObserver = observer;
        Intent intent = new Intent(context, LoginViewImpl.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, IObserver<Boolean> observer, boolean tourist) {
        // The two-argument version resets isTourist to false, so the tourist value is written
        // after it.
        startActivity(context, observer);
        isTourist = tourist;
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    //让View淡入
    private ObjectAnimator visibleAlpha(View view) {
        // The three values are spaced evenly over 500 ms, so alpha stays 0 for the first 250 ms
        // and then rises to 1 over the last 250 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0F, 0F, 1F);
        animator.setDuration(500);
        return animator;
    }

    private void visibleCaptchaDialogConfirm() {
        confirmVerification.setOnClickListener(captchaConfirm);
        // The label comes back after 500 ms, the same length as the spinner's fade-out, so text
        // and spinner don't show together.
        confirmVerification.postDelayed(() -> confirmVerification.setText(R.string.confirm), 500);
        invisibleAlpha(captchaDialogProgress).start();
    }

    @Override
    public void beginCaptcha() {
        // Clearing the text and listeners blocks repeat taps while the request runs; endCaptcha,
        // endCountdown and visibleCaptchaDialogConfirm restore them.
        obtain.setText("");
        obtain.setOnClickListener(null);
        captchaProgress.setAlpha(1f);
        captchaProgress.setVisibility(View.VISIBLE);
        confirmVerification.setText("");
        confirmVerification.setOnClickListener(null);
        visibleAlpha(captchaDialogProgress).start();
    }

    @Override
    public void beginLogin() {
        login.setOnClickListener(null);
        login.setText("");
        loginProgress.setAlpha(1f);
        loginProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeCaptchaDialog() {
        visibleCaptchaDialogConfirm();
        // Dismissal waits 500 ms so the spinner fade started just above can finish first.
        if (captchaDialog.isShowing())
            confirmVerification.postDelayed(captchaDialog::dismiss, 500);
    }

    @Override
    public void endCaptcha() {
        // On Lollipop and later the spinner fades out before being removed from layout; on older
        // versions it is hidden at once.
        if (isLollipopOrLater()) {
            invisibleAlpha(captchaProgress).start();
            captchaProgress.postDelayed(() -> captchaProgress.setVisibility(View.GONE), 500);
        } else {
            captchaProgress.setVisibility(View.GONE);
        }
        visibleCaptchaDialogConfirm();
    }

    @Override
    public void endCountdown() {
        // Only this method reattaches obtainOnClick, so the obtain button stays inactive, with
        // timeNotice writing its text, until the countdown ends.
        if (isLollipopOrLater()) {
            obtain.postDelayed(() -> {
                obtain.setText(R.string.obtain);
                obtain.setOnClickListener(obtainOnClick);
            }, 500);
        } else {
            obtain.setText(R.string.obtain);
            obtain.setOnClickListener(obtainOnClick);
        }
    }

    @Override
    public void endLogin() {
        Runnable restoreLoginButton = () -> {
            // Reattaches the same listener that initWidget sets, reading the code and invitation
            // fields at tap time.
            login.setOnClickListener((view -> presenter.login(captcha.getText().toString(), invitation.getText().toString())));
            login.setText(R.string.login);
            loginProgress.setVisibility(View.GONE);
        };
        if (isLollipopOrLater()) {
            invisibleAlpha(loginProgress).start();
            login.postDelayed(restoreLoginButton, 500);
        } else {
            restoreLoginButton.run();
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context, not this activity.
        return MyApplication.appContext;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Outside tourist mode the activity registered as "main" is finished before this screen
        // sets up; in tourist mode that happens only after a successful login.
        if (!isTourist)
            MyApplication.finishActivity("main");
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        presenter = new LoginPresenter(this);
    }

    @Override
    protected void initWidget() {
        phone = findViewById(R.id.phone);
        captcha = findViewById(R.id.captcha);
        invitation = findViewById(R.id._invitation);
        obtain = findViewById(R.id.getCaptcha);
        login = findViewById(R.id.login);
        captchaProgress = findViewById(R.id.captchaProgress);
        loginProgress = findViewById(R.id.loginProgress);
        TextView tourist = findViewById(R.id._tourist);
        Toolbar toolbar = findViewById(R.id._toolbar);
        ConstraintLayout layout = findViewById(R.id._parent);
        TextView agree = findViewById(R.id._agree);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            obtain.setStateListAnimator(null);
            login.setStateListAnimator(null);
        }
        obtain.setOnClickListener(obtainOnClick);
        login.setOnClickListener((view -> presenter.login(captcha.getText().toString(), invitation.getText().toString())));
        // In tourist mode the tourist entry is hidden and the up arrow shown; otherwise the
        // tourist entry starts presenter.touristLogin.
        if (isTourist) {
            tourist.setVisibility(View.GONE);
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            tourist.setVisibility(View.VISIBLE);
            tourist.setOnClickListener(view -> presenter.touristLogin());
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(false);
        }
        //设置验证码弹框
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_captcha, layout, false);
        inputCaptcha = dialogView.findViewById(R.id.inputVerifyCode);
        captchaImage = dialogView.findViewById(R.id.verifyCodeImage);
        nextCaptcha = dialogView.findViewById(R.id.dialog_captcha_next);
        captchaDialogProgress=dialogView.findViewById(R.id.confirmProgress);
        confirmVerification = dialogView.findViewById(R.id.dialogConfirm);
        View close = dialogView.findViewById(R.id.dialog_captcha_close);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialogView);
        captchaDialog = builder.create();
        // The dialog ignores back and outside taps, so only the close view or code paths dismiss
        // it.
        captchaDialog.setCancelable(false);
        Window window = captchaDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(R.drawable.dialog_round_transparent_bg);
        nextCaptcha.setOnClickListener(obtainNextCaptcha);
        if (isLollipopOrLater())
            confirmVerification.setStateListAnimator(null);
        confirmVerification.setOnClickListener(captchaConfirm);
        close.setOnClickListener((view) -> captchaDialog.dismiss());

        //设置同意隐私服务与用户协议

        String privacyPolicyString = getString(R.string.readPrivacyPolicy);
        SpannableString spannableString = new SpannableString(privacyPolicyString);
        //点击文字末尾打开隐私政策页面
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(view.getContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }, spannableString.length() - 5, spannableString.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        agree.setMovementMethod(LinkMovementMethod.getInstance());
        agree.setText(spannableString);


        StatusBarColorTool.setLightMode(this, Color.parseColor("#F7F7F7"), true);
    }

    @Override
    public void loginFailed(String msg) {
        showToast(msg);
    }

    @Override
    public void loginSuccess() {
        // In tourist mode the "main" activity was kept open at startup, so it is finished here
        // before the result is delivered.
        if (isTourist)
            MyApplication.finishActivity("main");
        // A registered observer receives true; with no observer, MainActivity is launched instead.
        // Either way membership data is requested and this screen closes.
        if (mObserver != null) notifyObserver(true);
        else startActivity(new Intent(this, MainActivity.class));
        Memberships.getInstance().get();
        finish();
    }

    @Override
    public void notifyObserver(Boolean data) {
        if (mObserver != null)
            mObserver.onUpdate(data);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void removeObserver() {
        // The field is static, so clearing it also affects any later instance of this screen.
        mObserver = null;
    }

    @Override
    public void resetCaptchaDialog() {
        // Restores the confirm button, hides the spinners, re-enables obtain, and loads a new
        // image, or closes the dialog if the phone number is now invalid.
        visibleCaptchaDialogConfirm();
        endCaptcha();
        endCountdown();
        refreshCaptchaImage();
    }

    @Override
    public void setObserver(IObserver<Boolean> observer) {
        mObserver = observer;
    }

    @Override
    public void showToast(String msg) {
        Toasts.getInstance().show(msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void timeNotice(int time) {
        // Shows the remaining seconds on the obtain button; for example, 60 becomes "60秒".
        obtain.setText(String.format("%s秒", time));
    }


}
