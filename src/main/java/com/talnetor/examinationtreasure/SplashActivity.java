package com.talnetor.examinationtreasure;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnetor.examinationtreasure.extra.LinkTouchMovement;
import com.talnetor.examinationtreasure.view.invitation.LoadWeb;

public class SplashActivity extends AppCompatActivity {

    AlertDialog privacyDialog;

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showPrivacyDialog(Context context) {
        String text = getString(R.string.string_private_tip);
        SpannableString spannableString = new SpannableString(text);
        TextView message = new TextView(context);
        message.setTextSize(15);
        message.setPadding(50, 20, 50, 20);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadWeb.startActivity(SplashActivity.this, "隐私政策", "http://www.app.example/appStatement.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setUnderlineText(false);
                paint.setColor(Color.parseColor("#00ce88"));
            }
        }, 153, 159, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadWeb.startActivity(SplashActivity.this, "用户协议", "http://www.app.example/userTreaty.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setUnderlineText(false);
                paint.setColor(Color.parseColor("#00ce88"));
            }
        }, 160, 166, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


        message.setMovementMethod(LinkTouchMovement.getInstance());
        message.setText(spannableString);
        privacyDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("温馨提示")
                .setView(message)
                .setPositiveButton(R.string.string_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyApplication.getConfigPreferences().edit().putBoolean("agree_private", true).apply();
                        MyApplication.getConfigPreferences().edit().putBoolean("agree_private_first", true).apply();
                        startMainActivity();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.string_un_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        privacyDialog.show();
        Window window = privacyDialog.getWindow();
        privacyDialog.setCanceledOnTouchOutside(false);
        //设置窗口弹出动画  可以自定义
        window.setWindowAnimations(android.R.style.Animation_Activity);
        //对应的是 WindowManager.LayoutParams中的各属性
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = getResources().getDisplayMetrics().widthPixels * 8 / 10;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //透明状态栏
            View view = getWindow().getDecorView();
            int option = view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            view.setSystemUiVisibility(option);
        }
        MyApplication.getConfigPreferences().edit().putBoolean("agree_private_first", false).apply();
        if (!MyApplication.getConfigPreferences().getBoolean("agree_private", false)) {
            showPrivacyDialog(this);
        } else {
            startMainActivity();
        }
    }
}
