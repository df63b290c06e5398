package com.talnetor.examinationtreasure;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.CheckSVersion;
import com.talnetor.examinationtreasure.common.CheckUpdate;
import com.talnetor.examinationtreasure.common.PromptDialog;
import com.talnetor.examinationtreasure.tools.DelegatesExtKt;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.HomeFragment;
import com.talnetor.examinationtreasure.view.LoginFragment;
import com.talnetor.libbielibrary.Activity;
import com.talnetor.libbielibrary.AppInfo;
import com.talnetor.libbielibrary.StackLayout;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.LoadingDialog;
import com.talnetor.libbielibrary.TipsDialog;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public class MainActivity extends Activity {

    private StackLayout stackLayout;
    LoadingDialog waitDialog;
    TipsDialog doneDialog;
    private TipsDialog networkErrorDialog;

    private final Tools tools = new Tools();
    private final Gson gson = new Gson();
    private HomeFragment homeFragment;

    Model.UserInfo userInfo;
    private Model.AppInfo appInfo;
    private Bundle arguments;

    @Override
    protected int getLayoutId() {
        return R.layout.main_;
    }

    @Override
    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    protected void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //透明状态栏
            View view = getWindow().getDecorView();
            int option = view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            view.setSystemUiVisibility(option);
            setStatusBarStyle(1048576);
        }
    }

    @Override
    protected void initWidget() {
        stackLayout = findViewById(R.id.stack);
        stackLayout.setFragmentManager(getSupportFragmentManager());

        stackLayout.post(() -> {
            arguments = new Bundle();
            boolean marshmallowLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = resourceId > 0 ? getApplicationContext().getResources().getDimensionPixelSize(resourceId) : 0;

            userInfo = tools.getUserInfo();
            appInfo = new Model.AppInfo(stackLayout.getMeasuredWidth(), stackLayout.getMeasuredHeight(), marshmallowLater, statusBarHeight);

            arguments.putParcelable("key_user", userInfo);
            arguments.putParcelable("key_app_info", appInfo);

            homeFragment = new HomeFragment();
            homeFragment.setArguments(arguments);
            pushFragment(homeFragment, 16777216);
            setStatusBarStyle(2097152);

            homeFragment.setNotifyObserver(status -> {
                if ((Tools.NOTIFY_SPEC_LOGIN_STATUS_REFRESH & status) != 0) {
                    refreshLoginState();
                }
                if ((Tools.NOTIFY_SPEC_REFRESH_USER_PERMISSION & status) != 0) {
                    refreshPermissions();
                }
            });

            //通用等待框
            waitDialog = new LoadingDialog(this, stackLayout, appInfo.windowWidth, "请稍等");

            networkErrorDialog = new TipsDialog(this, stackLayout, appInfo.windowWidth, () -> {
                refreshLoginState();
                return null;
            }, "加载失败，请检查您的网络后重试");

            doneDialog = new TipsDialog(this, stackLayout, appInfo.windowWidth, () -> null, "Done");

            stackLayout.postDelayed(() -> refreshLoginState(), 3700);
        });
    }

    @Override
    protected void initData() {
        stackLayout.postDelayed(() -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }, 3700);
    }

    @Override
    protected void handleBack() {
        if (stackLayout.getChildCount() == 1) {
            super.handleBack();
        } else {
            int status = stackLayout.pop();
            if ((0x400000 & status) != 0) {
                int oppositeStyle = ~(status & 0x300000);
                setStatusBarStyle(oppositeStyle & 0x300000);
            }
        }
    }

    @Override
    protected void pushFragment(BaseFragment fragment, int flags) {
        if (stackLayout.isAnimating()) {
            return;
        }
        refreshPermissions();

        int animStyle = 0x7000000 & flags;
        try {
            stackLayout.push(fragment, animStyle);
        } catch (Exception e) {
            Log.d("load error", e.toString());
        }
        int statusStyle = 0x300000 & flags;
        if (statusStyle != 0) {
            setStatusBarStyle(statusStyle);
        }
        if ((userInfo.underReview & 2) != 0 || userInfo.underReview == 0) {
            MyApplication.runInBackground(() -> {
                int underReview = 1;
                String result = Http.getJson("{\"versionName\":40}", "s100");
                if (!TextUtils.isEmpty(result)) {
                    try {
                        com.talnetor.examinationtreasure.base.Model.VisibleStatus status = gson.fromJson(result, com.talnetor.examinationtreasure.base.Model.VisibleStatus.class);

                        underReview = status.getUserBean().getInspectStatus() == 1 ? 1 : 0;
                        userInfo.underReview = (byte) (underReview == 1 ? 2 : 1);
                        if (underReview == 0) {
                            MyApplication.postToMainThread(() -> homeFragment.checkVideoExists());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void refreshPermissions() {
        boolean videoRefresh = (userInfo.videoPermission & 2) == 0 || (userInfo.veryImportantPerson & 2) == 0;
        tools.logcat(String.format("refresh: %s, video: %d, vip: %d;", videoRefresh, userInfo.videoPermission & 2, userInfo.veryImportantPerson & 2));

        if (userInfo.isLogin && videoRefresh) {
            tools.CheckUserPermission(userInfo);
        }
    }

    private void refreshLoginState() {
        if (!userInfo.isLogin) {
            try {
                LoginFragment fragment = new LoginFragment();
                arguments.putBoolean("showBackView", true);
                fragment.setArguments(arguments);
                fragment.setNotifyObserver(status -> {
                    if (status != 0) {
                        refreshLoginState();
                    }
                });

                stackLayout.push(fragment, 72351744);
            } catch (Exception e) {
                Log.d("Main Error", e.toString());
            }
        } else if (userInfo.subjectId == -1) {
            waitDialog.show();
            MyApplication.runInBackground(() -> {
                Model.ServerSubjectList subjectList = null;
                List<Model.ServerSubjectListMenu> resultList;
                try {
                    String result = Http.getJson("", "113");
                    if (TextUtils.isEmpty(result)) {
                        throw new IllegalArgumentException();
                    }
                    try {
                        subjectList = new Gson().fromJson(result, Model.ServerSubjectList.class);
                    } catch (Exception ignored) {
                    }
                    if (subjectList == null || subjectList.resultList == null) {
                        throw new IllegalArgumentException();
                    }
                    resultList = subjectList.resultList;
                    int[] selected = new int[1];
                    Function0 completeBack = () -> {
                        SQLiteDatabase database = Tools.getWritableDatabase();
                        int subjectId = resultList.get(selected[0]).id;
                        database.execSQL("UPDATE t_user SET subject_id = ? WHERE user_id = ?;",
                                new Object[]{subjectId, String.valueOf(userInfo.userId)});

                        userInfo.subjectId = subjectId;
                        homeFragment.initData();

                        return null;
                    };
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        dialog.dismiss();
                        waitDialog.show();
                        Cursor cursor = Tools.getWritableDatabase().rawQuery(String.format("SELECT id FROM %s WHERE subject_id = %s;", "t_subject_version", resultList.get(selected[0]).id), null);
                        if (cursor.moveToFirst()) {
                            waitDialog.dismiss();
                            doneDialog.setTitle("完成");
                            doneDialog.setHideCallback(completeBack);
                            doneDialog.show();
                        } else {
                            CheckSVersion.UpdatingObserver[] observers = {null};
                            observers[0] = new SubjectUpdatingObserver(this, resultList, selected, completeBack, observers);
                            QuestionBankModel.SubjectListMenu menu = new QuestionBankModel.SubjectListMenu();
                            Model.ServerSubjectListMenu subjectListMenu = resultList.get(selected[0]);
                            menu.id = subjectListMenu.id;
                            menu.subject_name = subjectListMenu.subject_name;
                            CheckSVersion.getInstance().serverHandshake(menu, observers[0]);
                        }

                        cursor.close();
                    };

                    String[] subjectNames = new String[resultList.size()];
                    for (int i = 0; i < resultList.size(); i++) {
                        subjectNames[i] = resultList.get(i).subject_name;
                    }
                    MyApplication.postToMainThread(() -> {
                        waitDialog.dismiss();
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("请选择科目")
                                .setSingleChoiceItems(subjectNames, 0, (d1, which) -> selected[0] = which).setPositiveButton("确认", listener).create();
                        dialog.setCancelable(false);
                        stackLayout.postDelayed(dialog::show, 200);
                    });
                } catch (IllegalArgumentException e) {
                    MyApplication.postToMainThread(() -> {
                        networkErrorDialog.show();
                        waitDialog.dismiss();
                    });
                }

            });
        } else {
            CheckUpdate checkUpdate = CheckUpdate.getInstance();
            PromptDialog checkDialog = new PromptDialog(this, getLayoutInflater().inflate(R.layout.dialog_update, stackLayout, false));
            checkDialog.windowWidth = appInfo.windowWidth;
            checkUpdate.setUpdateCallback(new UpdateProgressCallback(checkDialog));
            MyApplication.runInBackground(() -> {
                Map result = checkUpdate.checkUpdate();
                String type = (String) result.get("type");

                if (!TextUtils.isEmpty(type) && type.equals("0")) {
                    CheckSVersion.getInstance().checkDatabaseVersion(databaseUpdateCallback);
                }
            });
        }
    }

    private final CheckSVersion.DatabaseUpdateResult databaseUpdateCallback = menu -> {
        if (menu.status == 0) {
            return;
        }
        String subjectId = menu.subjectId;
        if (menu.status == 2) {
            if (subjectId == null) {
                return;
            }
            CheckSVersion.getInstance().serverHandshake(new QuestionBankModel.SubjectListMenu(Integer.parseInt(subjectId), "", ""), null);
            return;
        }
        PromptDialog updateDialog = new PromptDialog(this, getLayoutInflater().inflate(R.layout.dialog_update, stackLayout, false));
        View view = updateDialog.getView();
        View cancelView = view.findViewById(R.id.dialog_cancel);
        View confirmView = view.findViewById(R.id.dialog_confirm);
        ((TextView) view.findViewById(R.id.dialog_content)).setText(menu.msg);
        confirmView.setOnClickListener(v -> {
            CheckSVersion.UpdatingObserver updatingObserver = new BasicUpdatingObserver(this);
            updateDialog.dismiss();
            waitDialog.setTitle("题库下载中..");
            waitDialog.show();
            if (subjectId == null) {
                waitDialog.dismiss();
                doneDialog.setTitle("更新失败");
                doneDialog.setHideCallback(null);
                doneDialog.show();
                return;
            }
            CheckSVersion.getInstance().serverHandshake(new QuestionBankModel.SubjectListMenu(Integer.parseInt(subjectId), "", ""), updatingObserver);
        });
        cancelView.setOnClickListener(v -> updateDialog.dismiss());
        cancelView.setVisibility(menu.status == 1 ? View.GONE : View.VISIBLE);
        updateDialog.show(appInfo.windowWidth);
    };

    public static class UpdateProgressCallback implements CheckUpdate.UpdateCallback {
        private final PromptDialog dialog;
        private ProgressBar progressBar;
        private TextView progressText;
        private boolean downloading;

        public UpdateProgressCallback(PromptDialog dialog) {
            this.dialog = dialog;
            this.dialog.setCancelable(false);
        }

        @Override
        public void show(@NotNull String msg, boolean cancelable, @NotNull CheckUpdate.ConfirmCallback callback) {
            View view = dialog.getView();
            TextView contentText = view.findViewById(R.id.dialog_content);
            View confirmView = view.findViewById(R.id.dialog_confirm);
            View cancelView = view.findViewById(R.id.dialog_cancel);
            cancelView.setVisibility(cancelable ? View.VISIBLE : View.GONE);

            progressBar = view.findViewById(R.id.dialog_progress);
            progressText = view.findViewById(R.id.dialog_progress_text);

            View bottomView = view.findViewById(R.id._bottom);
            View lineView = view.findViewById(R.id._line2);
            confirmView.setOnClickListener(v -> {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.INVISIBLE);
                confirmView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
                callback.invoke();
            });
            if (cancelable) {
                cancelView.setOnClickListener(v -> {
                    CheckUpdate.getInstance().removeUpdateCallback();
                    dialog.dismiss();
                    downloading = false;
                });
            }

            contentText.setText(msg);
            dialog.show();
            downloading = true;
        }

        @Override
        public void show() {

        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
            progressText.setText(String.format("%s %%", progress));
        }

        @Override
        public void complete() {
            dialog.dismiss();
            downloading = false;
            MyApplication.runInBackground(() -> CheckUpdate.getInstance().unzip());
        }

        @Override
        public void failed(@NotNull String text) {
            DelegatesExtKt.toast(text);
            downloading = false;
        }

        @Override
        public void pause() {
            if (downloading) {
                dialog.hide();
            }
        }

        @Override
        public void resume() {
            if (downloading) {
                dialog.show();
            }
        }
    }
}
