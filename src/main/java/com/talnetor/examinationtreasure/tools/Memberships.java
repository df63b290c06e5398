/*
 * Refreshes the signed-in user's membership flags from blocking server calls on a background
 * thread. The flags are the static fields isFirstLaunch, isAgreed and isUnderReview in
 * MyApplication. get reads the user id, starts checkLogin, then calls android/103, android/119 and
 * android/134 in turn. The later steps need the newDate time from the first reply, and the
 * sequence stops at the first empty reply. checkLogin sends its own request and, when the reply's
 * macStatus is "0", clears the stored login on the main thread and restarts MainActivity.
 */
package com.talnetor.examinationtreasure.tools;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.base.PermissionQueryModel;
import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.common.Toasts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Memberships {
    private static Memberships instance;
    private final static Object KEY = Memberships.class;

    private Memberships() {
    }

    public static Memberships getInstance() {
        if (instance == null) {
            synchronized (KEY) {
                if (instance == null) {
                    instance = new Memberships();
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to 1; the text goes into the request JSON unquoted, as a number.
     */
    private String getSubjectId() {
        return String.valueOf(MyApplication.getConfigPreferences().getInt("subject_id", 1));
    }

    /**
     * Created by the first checkLogin and reused; each call overwrites its userId and mac entries.
     */
    private Map<String, String> checkLoginMap;

    /**
     * <ul>
     * 先通过接口 103 获取用户信息，如果当前时间小于会员时间，直接开启会员
     * <li>接口 103</li>
     * <ul>
     * 取到当前时间后，再查询会员内容和权限
     * <li>接口 119</li>
     * <li>接口 134</li>
     * </ul></ul>
     */
    public void get() {
        // With no stored user id, nothing is fetched and all three flags keep their current
        // values.
        final String user_id = MyApplication.getConfigPreferences().getString("userId", "");
        if (TextUtils.isEmpty(user_id)) {
            return;
        }
        MyApplication.runInBackground(() -> {
            // 检查登陆状态
            checkLogin();

            final Gson gson = new Gson();

            String time = "";
            UserInfo userInfo = null;
            // 大于会员时间的直接通过
            String uJson = HttpUtil.getJson("{\"userId\":\"" + user_id + "\"}", "android/103");
            if (!TextUtils.isEmpty(uJson)) {
                KtToJavaExt ktTool = KtToJavaExt.getInstance();
                try {
                    userInfo = gson.fromJson(uJson, UserInfo.class);
                } catch (Exception ignored) {
                }
                // With no member record, isFirstLaunch becomes false and time stays empty. With a
                // record, time becomes newDate, and isFirstLaunch is set true only when newDate is
                // before member_date; otherwise it is left as it was. A parse failure or an empty
                // reply also leaves time empty.
                if (userInfo != null && userInfo.usermember == null) {
                    MyApplication.isFirstLaunch = false;
                } else if (userInfo != null) {
                    time = userInfo.newDate;
                    Boolean c = ktTool.comparisonDate(time, userInfo.usermember.member_date);
                    if (c != null && c) {
                        MyApplication.isFirstLaunch = true;
                    }
                } else {
                    time = "";
                }
            }

            // An empty time stops here, so android/119 and android/134 are queried only for users
            // with a member record.
            if (time.isEmpty()) return;
            final String json = "{\"userId\":\"" + user_id + "\", \"subjectId\":" + getSubjectId() + "}";

            // 获取会员内容
            String memberJson = HttpUtil.getJson(json, "android/119");
            if (TextUtils.isEmpty(memberJson)) return;
            // This parse has no try/catch, so a Gson exception here ends the background task.
            final Model.UserPermissionModel model = gson.fromJson(memberJson, Model.UserPermissionModel.class);
            if (model == null) return;

            KtToJavaExt ktTool = KtToJavaExt.getInstance();
            // Runs unless isFirstLaunch is already true, as when android/103 granted it. The last
            // year-membership entry then decides: true while time is before its member_date, and
            // an unparsable date stores null.
            if (MyApplication.isFirstLaunch == null || !MyApplication.isFirstLaunch) {
                if (model.getUserYearMember() != null && !model.getUserYearMember().isEmpty()) {
                    List<Model.UserPurchased> purchased = model.getUserYearMember();
                    MyApplication.isFirstLaunch = ktTool.comparisonDate(time,
                            purchased.get(purchased.size() - 1).getMember_date());
                } else {
                    MyApplication.isFirstLaunch = false;
                }
            }

            // 检查是否可以免费查看
            memberJson = HttpUtil.getJson(json, "android/134");
            if (TextUtils.isEmpty(memberJson)) return;
            PermissionQueryModel pqModel = null;
            try {
                pqModel = gson.fromJson(memberJson, PermissionQueryModel.class);
            } catch (Exception ignored) {
            }
            // Without a video-member block in the android/134 reply, isAgreed and isUnderReview
            // keep their previous values.
            if (pqModel != null && pqModel.getUserVideoMember() != null) {
                // Status 2 unlocks the feature outright. Any other value falls back to the first
                // video-membership entry from android/119, which grants access only while time is
                // before its member_date.
                if (pqModel.getUserVideoMember().getVideoStatus() == 2) {
                    // 如果视频字段开启，那么直接不限制使用
                    MyApplication.isAgreed = true;
                } else {
                    List<Model.UserMediaPermissionModel> models = model.getUserVideoMember();
                    if (models != null && !models.isEmpty()) {
                        MyApplication.isAgreed = ktTool.comparisonDate(time, models.get(0).getMember_date());
                    } else {
                        MyApplication.isAgreed = false;
                    }
                }

                // wrongStatus 2 sets isUnderReview the same way; otherwise the date of the first
                // getUserWrongMember entry decides.
                if (2 == pqModel.getUserVideoMember().getWrongStatus()) {
                    MyApplication.isUnderReview = true;
                } else {
                    List<Model.UserHighFrequencyPermissionModel> models = model.getUserWrongMember();
                    if (models != null && !models.isEmpty()) {
                        MyApplication.isUnderReview = ktTool.comparisonDate(time, models.get(0).getMember_date());
                    } else {
                        MyApplication.isUnderReview = false;
                    }
                }

            }
        });

    }

    /**
     * Returns at once unless Constants.IS_LOGIN is set. The request runs in its own background
     * task, so checkLogin returns before the reply arrives.
     */
    public void checkLogin() {
        if (!Constants.IS_LOGIN) {
            return;
        }
        synchronized (Memberships.class) {
            // 异地登陆验证，如果在其他地方登陆了，本地其他地方退出登陆
            if (Constants.IS_LOGIN) {
                if (checkLoginMap == null) {
                    checkLoginMap = new HashMap<>();
                }
                checkLoginMap.put("userId", Constants.U_ID);
                MyApplication.runInBackground(() -> {
                    // mac is added inside the task, so the map that is sent holds both userId and
                    // mac.
                    if (checkLoginMap != null)
                        checkLoginMap.put("mac", Constants.U_MAC);
                    String reStr = HttpUtil.syncRequest(checkLoginMap, "android/102_1");
                    if (!TextUtils.isEmpty(reStr)) {
                        final Map<String, String> reMap = new Gson().fromJson(reStr, new TypeToken<Map<String, String>>() {
                        }.getType());
                        String status = reMap.get("macStatus");
                        // Only macStatus "0" signs the user out; a missing key or any other value
                        // leaves the session alone.
                        if (!TextUtils.isEmpty(status) && status.equals("0")) {
                            // On the main thread, this clears the login flag and writes "000000"
                            // as the user id to both preferences and Constants. It then finishes
                            // the activity registered as "main" and starts MainActivity with
                            // FLAG_ACTIVITY_NEW_TASK, which starting from an application context
                            // requires.
                            MyApplication.postToMainThread(() -> {
                                Toasts.getInstance().show("您的账号已在其他地方登陆");
                                MyApplication.getConfigPreferences().edit().putBoolean("login", false).putString("userId", "000000").apply();
                                Constants.U_ID = "000000";
                                MyApplication.finishActivity("main");
                                Intent intent = new Intent(MyApplication.appContext, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MyApplication.appContext.startActivity(intent);
                            });
                        }
                    }
                });
            }
        }
    }

}
