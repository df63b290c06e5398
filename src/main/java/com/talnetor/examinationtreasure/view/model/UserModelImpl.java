/*
 * Fetches, stores and clears the profile of the user held in the Model.UserInfo given to the
 * constructor. getData asks the server for the profile. saveToDatabase writes the returned
 * nickname, account and role into the user's t_user row, and on a background thread replaces the
 * cached face picture when its URL has changed. signOut calls the server off the main thread and,
 * on status "0", marks the shared UserInfo as logged out, both in memory and in t_user. The
 * background paths post their callbacks back to the main thread.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.user.UserViewImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UserModelImpl implements IUserModel {

    /**
     * Shared with the caller and changed by signOut, which sets isLogin to false and userId to
     * empty, so later calls on this instance fail early.
     */
    private Model.UserInfo userInfo;

    public UserModelImpl(Model.UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public void getData(HttpUtil.Callback<UserInfo> callback) {
        String userId = userInfo.userId;
        // An empty id means no user is logged in, so the callback fails at once and no request is
        // sent.
        if (TextUtils.isEmpty(userId)) {
            callback.onFailed();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        HttpUtil.asyncRequest(params, "android/103", UserInfo.class, callback);
    }

    @Override
    public void saveToDatabase(UserInfo userInfo, IUserModel.Callback callback) {
        // The id comes from the config preferences, not userInfo.userId; if none is stored the
        // method returns without calling the callback at all.
        String userId = MyApplication.getConfigPreferences().getString("userId", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = database.rawQuery(String.format("SELECT face_img, face_img_url FROM %s WHERE user_id = %s;", "t_user", userId), null);

        CursorUtil util = CursorUtil.build(cursor);

        // No t_user row for this id: nothing is written and the callback is never called.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String sourceFaceImgUrl = util.getString("face_img_url");
        String sourceFaceImg = util.getString("face_img");

        // The picture is downloaded only when the stored path or URL is empty or the URL differs
        // from the new profile's; when they match, this method never calls the callback.
        if (TextUtils.isEmpty(sourceFaceImg) || TextUtils.isEmpty(sourceFaceImgUrl) || !sourceFaceImgUrl.equals(userInfo.menuList.faceImg)) {
            // Stored face image is missing or its url has changed:
            // delete the old one and download the new one
            MyApplication.runInBackground(() -> {
                KtToJavaExt ext = KtToJavaExt.getInstance();

                // The old file is removed before the new one is written, because its path may
                // differ from the new file name.
                if (!TextUtils.isEmpty(sourceFaceImg)) {
                    try {
                        File file = new File(sourceFaceImg);
                        ext.logI("delete of before images to successful? : " + file.delete());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String displayPicturePath = ext.getAbsoluteDisplayPicturePath();
                String displayPictureName = ext.currentDisplayPictureName();

                File faceFile = new File(displayPicturePath, displayPictureName);
                Uri faceUri = Uri.fromFile(faceFile);

                OutputStream outputStream = null;

                try {
                    String faceImgUrl = userInfo.menuList.faceImg;
                    // A stream that does not decode gives a null bitmap, so compress throws and
                    // the catch below reports the failure.
                    Bitmap bitmap = BitmapFactory.decodeStream(new URL(faceImgUrl).openStream());

                    outputStream = MyApplication.appContext.getContentResolver().openOutputStream(faceUri);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

                    String updateImage = "UPDATE t_user SET face_img = ?, face_img_url = ? WHERE user_id = ?;";
                    // Storing the URL next to the local path is what lets the next call compare
                    // URLs and skip the download.
                    database.execSQL(updateImage, new Object[]{faceFile.getPath(), faceImgUrl, userId});

                    MyApplication.postToMainThread(callback::onSuccess);
                } catch (final Exception e) {
                    e.printStackTrace();
                    MyApplication.postToMainThread(() -> callback.onFailed("获取图片时出现错误: " + e));
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Closing here, while the download may still run, is fine because the background task only
        // uses strings already read from the cursor.
        cursor.close();

        // Nickname, account and role are written at once on the calling thread, whether or not a
        // picture download was started.
        database.execSQL("UPDATE t_user SET nickname = ?, phone = ?, role = ? WHERE user_id = ?;", new Object[]{userInfo.menuList.nickName, userInfo.menuList.userAccount, userInfo.menuList.role, userId});
    }

    @Override
    public void signOut(IUserModel.Callback callback) {
        String userId = userInfo.userId;
        if (TextUtils.isEmpty(userId)) {
            callback.onFailed("错误代码：U_LG；请反馈此问题！");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        MyApplication.runInBackground(() -> {
            // Blocking request, so it runs on the background thread; an empty reply is reported as
            // a network failure.
            String result = HttpUtil.syncRequest(params, "android/112");
            if (TextUtils.isEmpty(result)) {
                MyApplication.postToMainThread(() -> callback.onFailed("网络连接失败，请检查网络"));
                return;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // The reply is read as a flat string map, and only "status" equal to "0" counts as
            // success.
            Map<String, String> resultMap = gson.fromJson(result, type);
            String status = resultMap.get("status");
            MyApplication.postToMainThread(() -> {
                if (status != null && status.equals("0")) {
                    // onSuccess runs before the local logout state is written below.
                    callback.onSuccess();
                    SQLiteDatabase database = Tools.getWritableDatabase();
                    userInfo.isLogin = false;
                    // The row is chosen by userInfo.userId, so this must run before the id is
                    // cleared a few lines further on.
                    database.execSQL("UPDATE t_user SET login_status = 0 WHERE user_id = " + userInfo.userId + ";");
                    UserViewImpl.OnLoginStateChangeListener onLoginStateChangeListener = UserViewImpl.onLoginStateChangeListener;
                    if (onLoginStateChangeListener != null) {
                        onLoginStateChangeListener.isSignOut(true);
                    }
                    MyApplication.isFirstLaunch = null;
                    userInfo.userId = "";
                } else {
                    callback.onFailed("服务器状态异常，请稍后再试");
                }
            });
        });
    }
}
