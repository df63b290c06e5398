/*
 * Phone login with a server-issued code, plus tourist login. getCaptcha makes two background
 * requests: it first fetches the server time, then sends a derived key with the typed code and
 * keeps the returned authCode in the captcha field. login compares the user's input with that
 * stored code before calling failedToLogin. failedToLogin creates or marks the local t_user row,
 * writes login state to the config preferences and syncs the profile through userInfo. The phone,
 * captcha and map fields carry state from getCaptcha to login, so the two calls must happen in
 * that order.
 */
package com.talnetor.examinationtreasure.view.model;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.common.CheckSVersion;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.tools.WhatTheFuckYouLookinAt;
import com.talnetor.examinationtreasure.view.invitation.KeyMixer;
import com.talnetor.examinationtreasure.view.user.IKeyMixer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Login
 */
public class LoginModelImpl implements ILoginModel {
    /**
     * Holds the authCode returned by android/101; it stays null until a getCaptcha round succeeds,
     * and login compares the user's input against it.
     */
    private String captcha;  /* 短信验证码 */
    /**
     * Set on the calling thread before the background work starts, so login can tell whether a
     * phone was entered even when the request later fails.
     */
    private String phone;  /* 手机号 */
    /**
     * Request map shared with login; it is always non-null once captcha is set, because getCaptcha
     * creates it before it assigns captcha.
     */
    private Map<String, String> map;  /* 请求码值 */
    /**
     * Written by failedToLogin, even on a failed login when the server omits it, and by
     * touristLogin.
     */
    private String userId;

    @Override
    @SuppressLint("SimpleDateFormat")
    public void getCaptcha(String phone, String randomCode, Callback callback) {
        this.phone = phone;
        // All network work runs off the main thread, and every callback is sent back through
        // postToMainThread.
        MyApplication.runInBackground(() -> {
            try {
                Gson gson = new Gson();
                Type mapType = new TypeToken<Map<String, String>>() {
                }.getType();
                map = new HashMap<>();
                map.put("mobile", phone);
                // The first request sends only the mobile number; the reply's "date" field, in the
                // yyyy-MM-dd HH:mm:ss form parsed below, feeds both the secret key and the
                // timestamp.
                String json = HttpUtil.syncRequest(map, "android/100");  /* 获取当前服务器时间 */
                if (TextUtils.isEmpty(json)) {
                    // The Throwable handler catches every error thrown in this block, including
                    // each UnknownError, and reports it as onTokenFailed("未知错误").
                    throw new UnknownError();
                }
                String date = ((Map<String, String>) gson.fromJson(json, mapType)).get("date");
                if (date == null) {
                    throw new UnknownError();
                }
                String secretKey = new WhatTheFuckYouLookinAt().sEd(date);
                // A result starting with "nil" is treated as a failure of the key step.
                if (secretKey.startsWith("nil")) {
                    throw new UnknownError();
                }
                IKeyMixer keyMixer = KeyMixer.getInstance();
                // The server date is parsed in the device's default time zone and turned into
                // epoch milliseconds as a decimal string.
                String timestamp = String.valueOf(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
                // The array works as an in/out buffer: plantChar gets the secret key in slot 0,
                // and slot 0 is read back afterwards as the key. The slots are then refilled with
                // phone, timestamp and key for spreadChars, and its slot 2 becomes rsaKey.
                String[] params = new String[3];
                params[0] = secretKey;
                keyMixer.plantChar(phone, params);
                String key = params[0];
                /* 按顺序各个元素分别为：用户手机，时间戳，key */
                params[0] = phone;
                params[1] = timestamp;
                params[2] = key;
                keyMixer.spreadChars(params);  /* 完成key、phone、date加密 */
                map.put("rsaKey", params[2]);
                map.put("inputRandomCode", randomCode);  /* 用户输入的验证码 */
                // The map still holds "mobile" from the first request, so this call sends mobile,
                // rsaKey and inputRandomCode.
                json = HttpUtil.syncRequest(map, "android/101");  /* 请求返回数据判断输入是否正确，正确则返回信息中包含登录码authCode */
                if (TextUtils.isEmpty(json)) {
                    throw new UnknownError();
                }
                Map<String, String> dataMap = gson.fromJson(json, mapType);
                String testingStatus = dataMap.get("testingStatus");
                // A missing testingStatus counts as a wrong code, the same as "1", and nothing
                // else is called.
                if (TextUtils.isEmpty(testingStatus) || testingStatus.equals("1")) {
                    MyApplication.postToMainThread(() -> callback.onCaptchaFailed("验证码输入错误"));
                } else {
                    // onCaptchaSuccess is posted before keyStatus is checked, so a missing or "1"
                    // keyStatus leads to onTokenFailed after onCaptchaSuccess has already been
                    // delivered.
                    MyApplication.postToMainThread(callback::onCaptchaSuccess);
                    String keyStatus = dataMap.get("keyStatus");
                    if (TextUtils.isEmpty(keyStatus) || keyStatus.equals("1")) {
                        throw new UnknownError();
                    }
                    captcha = dataMap.get("authCode");
                    MyApplication.postToMainThread(callback::onSuccess);
                }
            } catch (Throwable ignore) {
                MyApplication.postToMainThread(() -> callback.onTokenFailed("未知错误"));
            }
        });
    }

    /**
     * 登录
     *
     * @param authCode 登录码 -123456+-+-（测试码，不可获取登录码时使用）
     * @param inviteCode 邀请码
     */
    @Override
    public void login(String authCode, String inviteCode, Callback callback) {
        // Fixed-code branch: it skips the captcha comparison and goes through the same
        // failedToLogin path with mobile 123456789 and an empty authCode.
        if ("123456+-+-".equals(authCode)) {
            MyApplication.runInBackground(() -> {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", "123456789");
                params.put("authCode", "");
                if (failedToLogin(params)) {
                    String error = params.get("error");
                    if (!TextUtils.isEmpty(error)) {
                        MyApplication.postToMainThread(() -> callback.onTokenFailed(error));
                    }
                    return;
                }
                MyApplication.postToMainThread(callback::onSuccess);
            });
            return;
        }
        // Example: if phone is empty, the first message is shown whatever else is set; if phone is
        // set but captcha is null because getCaptcha failed, the network message is shown; if both
        // are set but differ, the wrong-code message is shown.
        if (TextUtils.isEmpty(captcha) || TextUtils.isEmpty(authCode) || !authCode.equals(captcha)) {
            String message = TextUtils.isEmpty(phone) ?
                    "请输入手机号并获取验证码" : TextUtils.isEmpty(captcha) || TextUtils.isEmpty(authCode) ?
                    "网络连接失败，请检查网络" : "请输入正确验证码";
            MyApplication.postToMainThread(() -> callback.onTokenFailed(message));
            return;
        }
        MyApplication.runInBackground(() -> {
            // Clearing drops rsaKey and inputRandomCode left from getCaptcha, so only mobile,
            // BeInviteCode and authCode are sent.
            map.clear();
            map.put("mobile", phone);
            map.put("BeInviteCode", inviteCode);
            map.put("authCode", authCode);
            // On failure, failedToLogin leaves its message under "error" in this same map.
            if (failedToLogin(map)) {
                String error = map.get("error");
                if (!TextUtils.isEmpty(error)) {
                    MyApplication.postToMainThread(() -> callback.onTokenFailed(error));
                }
                return;
            }
            MyApplication.postToMainThread(callback::onSuccess);
        });
    }

    /* 登录失败返回true，否则返回false
     * 该方法应在子线程使用 */
    private boolean failedToLogin(Map<String, String> params) {
        // The outcome is reported through the return value and, on failure, an "error" entry
        // written into params, which callers read afterwards.
        String json = HttpUtil.syncRequest(params, "android/102_2");
        if (!TextUtils.isEmpty(json)) {
            Map<String, String> resMap = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
            /* selected为1时登录失败 */
            String selected = resMap.get("selected");
            // A null selected falls through to the server-state message, the same as "1".
            if (selected != null && !selected.equals("1")) {
                // The field is assigned before validation, so getUserId can return an empty or
                // null id after this failure.
                userId = resMap.get("userId");
                if (TextUtils.isEmpty(userId)) {
                    params.put("error", "未知错误");
                    /* 上报错误日志 */
                    Map<String, String> report = new HashMap<>();
                    // The error report is sent synchronously and its reply is ignored; the login
                    // still counts as failed.
                    report.put("userId", "57022");
                    String content = String.format("登陆user id 返回为空, 手机号：%s;", params.get("mobile"));  /* 提交内容 */
                    report.put("content", content);
                    report.put("bugId", "0");
                    HttpUtil.syncRequest(report, "android/109");
                    return true;
                }
                /* 添加该用户的信息(默认) */
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                // INSERT ... WHERE NOT EXISTS keeps one row per user, so logging in again leaves
                // existing counters and mac untouched.
                db.execSQL(String.format("INSERT INTO %s(user_id, mac, answer_count," +
                        " answer_correct_count, simulation_correct_count, simulation_done_count)" +
                        " SELECT ?, ?, 0, 0, 0, 0 WHERE NOT EXISTS(SELECT user_id, mac" +
                        " FROM %s WHERE user_id = ?);", "t_user", "t_user"),
                        new Object[] {userId, resMap.get("mac"), userId});
                /* 只有该用户为登录状态 */
                db.execSQL("UPDATE t_user SET login_status = CASE WHEN user_id = ? THEN 1 ELSE 0 END;", new Object[] {userId});
                /* 登陆后更改用户的科目为当前时间版本科目 */
                alterUserSubjectAfterLogin(userId, db);
                // apply() persists asynchronously, but readers of these preferences in the same
                // process see the new values at once.
                SharedPreferences configPreferences = MyApplication.getConfigPreferences();
                configPreferences.edit()
                        .putBoolean("login", true)
                        .putBoolean("isTourist", false)
                        .putString("userId", userId)
                        .putString("u_mac", resMap.get("mac"))
                        .putString("u_phone", params.get("mobile"))
                        .apply();
                String mac = resMap.get("mac");
                // A null mac is stored as an empty string in Constants.U_MAC.
                Constants.U_MAC = mac == null ? "" : mac;
                // The profile sync makes its own network request inside this call, so onSuccess is
                // posted only after it returns.
                userInfo(userId);
                return false;
            } else {
                params.put("error", "服务器状态异常，请稍后重试");
            }
        } else {
            params.put("error", "网络连接失败，请检查网络");
        }
        return true;
    }

    /**
     * 改变登录后用户的科目
     *
     * @param userId 用户id
     * @param db     可写数据库
     */
    private void alterUserSubjectAfterLogin(String userId, SQLiteDatabase db) {
        // If there is no current subject data, the user's subject columns stay as they were.
        QuestionBankModel.SubjectVersionData data = CheckSVersion.getInstance().getCurrentSubjectData();
        if (data != null) {
            // If t_subject has no row for the id, the subquery yields NULL, so subject_name
            // becomes NULL while subject_id is still set.
            db.execSQL(String.format(
                    "UPDATE %s SET subject_id = ?, subject_name = (SELECT subject_name FROM t_subject WHERE id = ?) " +
                            "WHERE user_id = ?;",
                    "t_user"
            ), new Object[] {data.subject_id, data.subject_id, userId});
        }
    }

    /**
     * 获取登录账号的用户信息 - 同步方法，该方法应在子线程使用
     *
     * @param userId 用户id
     */
    private void userInfo(String userId) {
        // The caller has already inserted the row, so this early return only happens if that
        // insert left no row for userId.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format(
                "SELECT face_img, face_img_url FROM %s WHERE user_id = ?;",
                "t_user"
        ), new String[] {userId});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        String json = HttpUtil.syncRequest(map, "android/103");
        // A null reply from Gson, such as for empty JSON, ends the method with no local changes.
        UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);
        if (userInfo == null) {
            cursor.close();
            return;
        }
        String localFaceImg = cursor.getString(0);
        String localFaceImgUrl = cursor.getString(1);
        String loginFaceImgUrl = userInfo.menuList.faceImg;
        // Example: if the local file path and URL are set and the URL matches the server's, the
        // download and the profile update below are both skipped; an empty local field or a
        // different URL triggers both.
        if (TextUtils.isEmpty(localFaceImg) || TextUtils.isEmpty(localFaceImgUrl) ||
                !localFaceImgUrl.equals(loginFaceImgUrl)) {  /* 更新本地图片 */
            KtToJavaExt ext = KtToJavaExt.getInstance();
            // The picture is written under Constants.ZIP_PATH with the name from
            // currentDisplayPictureName, replacing any earlier file of that name.
            File displayPicture = new File(Constants.ZIP_PATH, ext.currentDisplayPictureName());
            Uri pUri = Uri.fromFile(displayPicture);
            OutputStream os = null;
            try {
                URL u = new URL(loginFaceImgUrl);  /* 将path转化为url */
                Bitmap bitmap = BitmapFactory.decodeStream(u.openStream());
                os = MyApplication.appContext.getContentResolver().openOutputStream(pUri);
                // The database row is updated only after the JPEG (quality 80) is written. Any
                // exception, such as a bad URL or a null bitmap from a failed decode, is only
                // printed and leaves face_img unchanged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                db.execSQL(String.format("UPDATE %s SET face_img = ?, face_img_url = ?" +
                        " WHERE user_id = ?;", "t_user"),
                        new Object[] {displayPicture.getPath(), loginFaceImgUrl, userId});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The nickname, phone and role update sits inside this branch, so it runs only when
            // the image needed refreshing, and it runs even when the download failed.
            Object[] arrayValues = new Object[] {
                    "t_user"
            };
            /* 昵称和手机号以参数绑定，避免其中的引号破坏语句 */
            db.execSQL(String.format("UPDATE %s SET nickname = ?, phone = ?, role = ?" +
                    " WHERE user_id = ?;", arrayValues),
                    new Object[] {userInfo.menuList.nickName, userInfo.menuList.userAccount,
                            userInfo.menuList.role, userId});
        }
        cursor.close();
        UserInfo.VIPInfo vipInfo = userInfo.usermember;
        // The VIP values are used only when both member_date and the server's newDate are
        // non-empty; otherwise isFirstLaunch and channel keep their previous values.
        if (vipInfo != null && vipInfo.member_date != null) {
            String vipDate = userInfo.newDate;
            String vipMemberDate = vipInfo.member_date;
            if (!TextUtils.isEmpty(vipMemberDate) && !TextUtils.isEmpty(vipDate)) {
                MyApplication.isFirstLaunch = KtToJavaExt.getInstance().
                        comparisonDate(vipDate, vipMemberDate);
                MyApplication.channel = vipMemberDate;
            }
        }
    }

    @Override
    public void touristLogin() {
        // Runs on the caller's thread with no network request and no callback; the fixed id
        // "000000" identifies the tourist row.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL(String.format("INSERT INTO %s(user_id, answer_count, answer_correct_count," +
                " simulation_correct_count, simulation_done_count) SELECT %s, 0, 0, 0, 0 WHERE" +
                " NOT EXISTS(SELECT user_id FROM %s WHERE user_id = %s);", "t_user",
                "000000", "t_user", "000000"));
        // Only the tourist row ends up with login_status 1.
        db.execSQL("UPDATE t_user SET login_status = CASE WHEN user_id = ? THEN 1 ELSE 0 END;", new Object[] {"000000"});
        alterUserSubjectAfterLogin("000000", db);
        userId = "000000";
        // u_mac and u_phone from an earlier phone login are not cleared here.
        MyApplication.getConfigPreferences()
                .edit()
                .putBoolean("login", false)
                .putBoolean("isTourist", true)
                .putString("userId", userId)
                .apply();
    }

    @Override
    public void finishSequentialTest() {
        /* 通过事件告诉测试页面销毁自己 */
        EventBus.getInstance().postEvent(Constants.LEVEL_FINISH_SEQUENTIAL,
                null, null);
    }

    @Override
    public String getUserId() {
        // Null until login or touristLogin assigns it in this instance.
        return userId;
    }
}
