/*
 * Shows the user's avatar, nickname and phone from the fragment arguments and offers nickname
 * editing, sign-out and account deletion. initArgs reads the user and app info, and initWidget
 * loads them into the views and wires the buttons. Sign-out and deletion each ask for
 * confirmation, then post the userId to endpoint 112 off the main thread. On a reply with a
 * non-empty status they mark the user logged out in t_user and in preferences, return RESULT_OK to
 * the previous page and close. beforeDestroy also notifies the previous page, with no result code.
 */
package com.talnetor.examinationtreasure.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.CircleImage;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.LoadingDialog;

import java.util.Map;

public class UserInfoFragment extends BaseFragment {

    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;

    @Override
    protected void beforeDestroy() {
        // Sends the no-argument notification before the base class runs its own teardown.
        notifyBeforeView();
        super.beforeDestroy();
    }

    @Override
    protected int layoutId() {
        return R.layout.user_info;
    }

    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        // Both values must be present, because initWidget dereferences userInfo and appInfo
        // without null checks.
        userInfo = bundle.getParcelable("key_user");
        appInfo = bundle.getParcelable("key_app_info");
    }

    @Override
    protected void initWidget(View root) {
        CircleImage avatar = root.findViewById(R.id.avatar);
        TextView nickname = root.findViewById(R.id.nickname);
        TextView phone = root.findViewById(R.id.phone);

        // 载入数据
        Glide.with(avatar).load(userInfo.avatarUrl).into(avatar);
        nickname.setText(userInfo.nickname);
        phone.setText(userInfo.phone);

        // Extends the toolbar under the status bar: with height 56 and statusBarHeight 24 it
        // becomes 80 with 24 top padding, which keeps its content below the bar.
        if (appInfo.aboveVersion23) {
            View toolbar = root.findViewById(R.id.toolbar);
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            lp.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(lp);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0 ,0);
        }

        root.findViewById(R.id.nickname_title).setOnClickListener(inner -> {
            AlterNicknameFragment alterNicknameFragment = new AlterNicknameFragment();
            // Passes this fragment's own arguments, so the editor gets the same user and app info.
            alterNicknameFragment.setArguments(getArguments());// 传递参数
            // When the editor page returns, the label is reset from userInfo.nickname whatever the
            // request code.
            openNewPage(alterNicknameFragment, Intent.FLAG_ACTIVITY_CLEAR_TOP, requestCode -> {
                nickname.setText(userInfo.nickname);
            });
        });

        root.findViewById(R.id.back).setOnClickListener(inner -> {
            finishSelf();
        });

        Glide.with(avatar).load(userInfo.avatarUrl).into(avatar);

        root.findViewById(R.id.sign_out).setOnClickListener(inner -> {
            // The sign-out dialog is built once and reused, so its callbacks are fixed on the
            // first click.
            if (choiceDialog == null)
                choiceDialog = new DoubleSelectionDialog(inner.getContext(), (ViewGroup) root, appInfo.windowWidth, "确认", "取消",
                        () -> {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(inner.getContext(), (ViewGroup) root, appInfo.windowWidth, "请稍等");
                            }
                            loadingDialog.show();
                            // Network and database work run off the main thread, and every UI
                            // change is posted back with postToMainThread.
                            MyApplication.runInBackground(() -> {
                                // userId is concatenated into the JSON body as is.
                                String json = Http.getJson("{\"userId\":\"" + userInfo.userId + "\"}", "112");
                                try {
                                    // Throwing here jumps to the catch below, which only dismisses
                                    // the loading dialog; the toast is posted before the throw.
                                    if (TextUtils.isEmpty(json)) {
                                        MyApplication.postToMainThread(() -> Toast.makeText(inner.getContext(), "请检查网络后重试", Toast.LENGTH_SHORT).show());
                                        throw new NullPointerException();
                                    }
                                    Map<String, String> result = new Gson().fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
                                    // Any non-empty status counts as success; its value is not
                                    // compared.
                                    if (TextUtils.isEmpty(result.get("status"))) {
                                        MyApplication.postToMainThread(() -> Toast.makeText(inner.getContext(), "返回码错误，请反馈此问题", Toast.LENGTH_SHORT).show());
                                        throw new NullPointerException();
                                    }
                                    // 更新状态
                                    userInfo.isLogin = false;
                                    // The logged-out state is recorded in three places: the
                                    // in-memory userInfo flag, the t_user row, and the login and
                                    // userId preferences.
                                    Tools.getWritableDatabase().execSQL("UPDATE t_user SET login_status = 0 WHERE user_id = ?;",
                                            new Object[]{userInfo.userId});
                                    MyApplication.getConfigPreferences().edit().putBoolean("login", false).putString("userId", "000000").apply();
                                    MyApplication.postToMainThread(() -> {
                                        // Tells the previous page RESULT_OK before this page
                                        // closes.
                                        notifyBeforeView(Activity.RESULT_OK);
                                        loadingDialog.dismiss();
                                        finishSelf();
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MyApplication.postToMainThread(() -> {
                                        loadingDialog.dismiss();
                                    });
                                }
                            });

                            return null;
                        },
                        () -> null, "确认退出登录吗？", 2);
            choiceDialog.show();
        });

        root.findViewById(R.id.delete_account).setOnClickListener(inner -> {
            // Unlike sign-out, a new dialog is built on every click.
            DoubleSelectionDialog deleteDialog = new DoubleSelectionDialog(inner.getContext(), (ViewGroup) root, appInfo.windowWidth, "确认", "取消",
                    () -> {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(inner.getContext(), (ViewGroup) root, appInfo.windowWidth, "请稍等");
                        }
                        loadingDialog.show();
                        MyApplication.runInBackground(() -> {
                            // Sends the same request body to endpoint 112 as sign-out and, on
                            // success, makes the same updates.
                            String json = Http.getJson("{\"userId\":\"" + userInfo.userId + "\"}", "112");
                            try {
                                if(TextUtils.isEmpty(json)) {
                                    MyApplication.postToMainThread(() -> Toast.makeText(inner.getContext(), "请检查网络后重试", Toast.LENGTH_SHORT).show());
                                    throw new NullPointerException();
                                }
                                Map<String, String> result = new Gson().fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
                                if(TextUtils.isEmpty(result.get("status"))) {
                                    MyApplication.postToMainThread(() -> Toast.makeText(inner.getContext(), "返回码错误，请反馈此问题", Toast.LENGTH_SHORT).show());
                                    throw new NullPointerException();
                                }
                                userInfo.isLogin = false;
                                Tools.getWritableDatabase().execSQL("UPDATE t_user SET login_status = 0 WHERE user_id = ?;",
                                        new Object[]{userInfo.userId});
                                MyApplication.getConfigPreferences().edit().putBoolean("login", false).putString("userId", "000000").apply();
                                MyApplication.postToMainThread(() -> {
                                    notifyBeforeView(Activity.RESULT_OK);
                                    loadingDialog.dismiss();
                                    finishSelf();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyApplication.postToMainThread(() -> {
                                    loadingDialog.dismiss();
                                });
                            }
                        });
                        return null;
                    },
                    () -> {
                        return null;
                    }, "确认删除账号吗\n警告：此操作不可逆", 2);
            deleteDialog.show();
        });
    }

    private DoubleSelectionDialog choiceDialog;
    /**
     * Created lazily by whichever handler runs first and then shared by both.
     */
    private LoadingDialog loadingDialog;

}
