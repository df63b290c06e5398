/*
 * Shows messages in a single reusable custom toast built from the app context. getInstance creates
 * it lazily under a class lock. The constructor inflates the toast layout and fixes its position
 * and its default long duration. Each show call only swaps the text, and optionally the duration,
 * before showing the same Toast again.
 */
package com.talnetor.examinationtreasure.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;

public class Toasts {
    private Toast toast;
    private TextView textView;
    @SuppressLint("StaticFieldLeak")
    private static Toasts instance;

    public static Toasts getInstance() {
        if (instance == null) {
            synchronized (Toasts.class) {
                if (instance == null) {
                    instance = new Toasts();
                }
            }
        }
        return instance;
    }

    private Toasts() {
        final LayoutInflater inflater = (LayoutInflater) MyApplication.appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            throw new IllegalArgumentException();
        }
        if (toast == null) {
            toast = new Toast(MyApplication.appContext);
        }
        final View view = inflater.inflate(R.layout.toast, null);
        textView = view.findViewById(R.id._toast_content);
        // toast位置的y轴偏移量
        int yOffset = (int) (MyApplication.screenHeight * 0.2f);
        // 设置toast显示的位置
        toast.setGravity(Gravity.CENTER, 0, -yOffset);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.setView(view);
    }

    public void show(String msg) {
        textView.setText(msg);
        toast.show();
    }

    public void show(String msg, int duration) {
        textView.setText(msg);
        // The new duration stays on the shared toast, so later show(msg) calls keep it rather than
        // going back to the long default.
        toast.setDuration(duration);
        toast.show();
    }
}
