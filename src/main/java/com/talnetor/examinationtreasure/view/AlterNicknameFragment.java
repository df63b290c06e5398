/*
 * Lets the user change their nickname by sending it to the server on a background thread, then
 * storing it in the shared UserInfo and the t_user table when the reply status is "0". initWidget
 * reads appInfo and userInfo without null checks, so both arguments must already be loaded.
 * Toasts, dismissing the loading dialog and closing the fragment are all posted back to the main
 * thread.
 */
package com.talnetor.examinationtreasure.view;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.LoadingDialog;

import java.util.Map;

public class AlterNicknameFragment extends BaseFragment {

    private LoadingDialog loadingDialog;

    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;

    @Override
    protected int layoutId() {
        return R.layout.alter_nickname;
    }

    @Override
    protected void initArgs(@NonNull Bundle arg) {
        // These keys hold the same strings as Tools.KEY_USER and Tools.KEY_APP_INFO.
        userInfo = arg.getParcelable("key_user");
        appInfo = arg.getParcelable("key_app_info");
    }

    @Override
    protected void initWidget(View root) {

        final EditText nickname = root.findViewById(R.id.edit_nickname);

        // Grows the toolbar by the status bar height and pads its top by the same amount, so its
        // content sits below the status bar.
        if (appInfo.aboveVersion23) {
            // 设置状态栏高度
            View toolbar = root.findViewById(R.id.toolbar);
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(params);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        // Set as a hint rather than text, so the field starts empty and saving without typing is
        // rejected below.
        nickname.setHint(userInfo.nickname);
        root.findViewById(R.id.backView).setOnClickListener(view -> finishSelf());
        root.findViewById(R.id.save).setOnClickListener(view -> {
            String changed = nickname.getText().toString().trim();
            if (TextUtils.isEmpty(changed)) {
                Toast.makeText(view.getContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
                return;
            }
            // Created on the first tap and reused on later taps.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(root.getContext(), (ViewGroup) root, appInfo.windowWidth, "请稍等");
            }
            loadingDialog.show();
            MyApplication.runInBackground(() -> {
                // Gson's toJson returns a quoted and escaped JSON string, which is why nickName
                // has no quotes around %s while userId does.
                String json = Http.getJson(String.format("{\"userId\":\"%s\", \"nickName\":%s}", userInfo.userId, new Gson().toJson(changed)), "105");
                Runnable runnable;
                // An empty response counts as a network failure: nothing is stored and the
                // previous view is not notified.
                if (TextUtils.isEmpty(json)) {
                    // toasts must be shown on the main thread
                    MyApplication.postToMainThread(() -> Toast
                            .makeText(view.getContext(), "修改失败，请检查网络后重试", Toast.LENGTH_SHORT)
                            .show());
                    runnable = () -> {
                        loadingDialog.dismiss();
                        finishSelf();
                    };
                } else {
                    try {
                        Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
                        }.getType());
                        String status = map.get("status");
                        // A missing or empty status, and any status other than "0", are thrown so
                        // they reach the same catch as a JSON parse error.
                        if (TextUtils.isEmpty(status)) {
                            throw new NullPointerException();
                        }
                        if (!status.equals("0")) {
                            throw new IllegalArgumentException();
                        }
                        final SQLiteDatabase writable = Tools.getWritableDatabase();
                        // Memory and database are updated only after the server has confirmed the
                        // change.
                        userInfo.nickname = changed;
                        writable.execSQL("UPDATE t_user SET nickname = ? WHERE user_id = ?;", new Object[]{changed, userInfo.userId});
                    } catch (Exception e) {
                        MyApplication.postToMainThread(() -> Toast
                                .makeText(view.getContext(), "修改失败，返回值有误，请反馈此问题", Toast.LENGTH_SHORT)
                                .show());
                    }
                    // Runs whether or not the update succeeded, so the previous view is always
                    // notified on this path.
                    runnable = () -> {
                        loadingDialog.dismiss();
                        notifyBeforeView();
                        finishSelf();
                    };
                }
                // Posted after any toast, so the dialog is dismissed and the fragment closed on
                // the main thread.
                MyApplication.postToMainThread(runnable);
            });

        });
    }

}
