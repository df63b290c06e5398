/*
 * Holds bit-flag constants for question state, membership permission and notifications, plus an
 * instance helper that reads the logged-in user from the local SQLite database and refreshes that
 * user's permission bytes from the server. A Tools instance caches a readable database handle and
 * a Gson parser when it is built. CheckUserPermission runs on the shared task executor, makes two
 * getJson requests in order, and writes the results straight into the UserInfo it was given. The
 * permission bytes use 0 for a date that could not be parsed, 1 for no membership or a member date
 * not later than the server date, and 2 for a later member date.
 */
package com.talnetor.examinationtreasure.tools;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.common.ThreadTaskManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;

public class Tools {

    public interface PermissionCallback {
        void onCall(int permission);
    }

    public static final String KEY_USER = "key_user";

    public static final String KEY_APP_INFO = "key_app_info";
    public static final String KEY_EXAM_INFO = "key_exam_info";
    public static final String KEY_SHARE_INFO = "key_share_info";

    /*
        题目权限状态
    */

    //  -11110000 is a selection mask
    public static int SELECTION_MASK = 0b11110000;
    //  -00000001 the question has been answered
    public static int IS_ANSWERED = 1;
    //  -00000010 answerable flag
    public static int IS_ANSWERABLE = 2;
    //  -00000100 A (option) has been selected
    public static int IS_SELECTED = 4;
    //  -1_00000000 marked as favorite
    public static int IS_FAVORITES = 256;

    /*
        会员权限
    */

    public static short VIP_MASK = 0b11100000000;
    /**
     * YEAR_MASK covers bits 4 to 6 and VIDEO_MASK covers bits 0 to 2, exactly the three state
     * flags of each group below.
     */
    public static short YEAR_MASK = 0b1110000;
    public static short VIDEO_MASK = 0b111;

    /**
     * Each group is three adjacent one-hot bits built by shifting: 256, 512 and 1024 here, all
     * inside VIP_MASK (1792).
     */
    public static short VIP_GRANTED = 0b100000000;
    public static short VIP_DENIED = (short) (VIP_GRANTED << 1);
    public static short VIP_NONE = (short) (VIP_DENIED << 1);

    /**
     * 16, 32 and 64, all inside YEAR_MASK (112).
     */
    public static short YEAR_GRANTED = 0b10000;
    public static short YEAR_DENIED = (short) (YEAR_GRANTED << 1);
    public static short YEAR_NONE = (short) (YEAR_DENIED << 1);

    /**
     * 1, 2 and 4, all inside VIDEO_MASK (7).
     */
    public static short VIDEO_GRANTED = 0b1;
    public static short VIDEO_DENIED = (short) (VIDEO_GRANTED << 1);
    public static short VIDEO_NONE = (short) (VIDEO_DENIED << 1);

    /*
    通知标志
     */
    //  00000100_00000000_00000000_00000000  考场被关闭
    public static int NOTIFY_SPEC_EXAM_CLOSED = 0x1 << 26;
    //  00000010_00000000_00000000_00000000 重新获取用户认证资料
    public static int NOTIFY_SPEC_REFRESH_USER_PERMISSION = 0x1 << 25;
    //  00000001_00000000_00000000_00000000 刷新登录状态
    public static int NOTIFY_SPEC_LOGIN_STATUS_REFRESH = 0x1 << 24;
    //  00000000_00110000_00000000_00000000  单选加答案模式组
    public static int NOTIFY_SPEC_RADIO_GROUP_MASK = 0x3 << 20;
    //  00000000_00010000_00000000_00000000  隐藏掉加答案模式
    public static int NOTIFY_SPEC_INVISIBLE_RADIO_GROUP = 0x1 << 20;
    //  00000000_00100000_00000000_00000000  显示出加答案模式
    public static int NOTIFY_SPEC_VISIBLE_RADIO_GROUP = 0x1 << 21;

    /*
        Return the number of digits, or -1 if it has more than six
      */
    public static int checkNumWidth(int num) {
        // index ends as the position of the first bound that num does not exceed, e.g. 150 fails 9
        // and 99, passes 999 and returns 3; zero and negative numbers return 1.
        int index = 1;
        for (int filter : numFilter) {
            if (num <= filter) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Bounds must stay ascending, because checkNumWidth returns on the first one that matches.
     */
    private static final int[] numFilter = new int[]{9, 99, 999, 9999, 99999, 999999};


    public static int decodeOption(int result) {
        // Keeps only bits 4 to 7 and shifts them down, so the loop below sees a value from 0 to
        // 15.
        result = (result & SELECTION_MASK) >> 4;
        int index = -1;
        if (result == 0) {
            return index;
        }
        // Counts shifts until the value is empty, giving the index of the highest set bit:
        // 0b00100000 becomes 2, then index 0, then 1. If several selection bits are set, the
        // highest one wins.
        while (result > 0) {
            index++;
            result >>= 1;
        }
        return index;
    }

    private ThreadTaskManager taskExecutor;

    /**
     * Opened once in the constructor and used by getUserInfo; writes go through the static
     * getWritableDatabase instead.
     */
    private SQLiteDatabase readable;
    private Gson jsonFormat;

    public Tools() {
        taskExecutor = ThreadTaskManager.INSTANCE;

        readable = DatabaseHelper.getInstance().getReadableDatabase();
        jsonFormat = new Gson();
    }

    /**
     * Null or unparseable text makes parse or getTime throw, and the catch turns that into 0.
     */
    private byte checkValid(String source, String memberDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 2 only when source is strictly earlier than memberDate, so equal times give 1.
            return (sdf.parse(source, new ParsePosition(0)).getTime() < sdf.parse(memberDate, new ParsePosition(0)).getTime()) ? (byte) 2 : (byte) 1;
        } catch (Exception warned) {
            return (byte) 0;
        }
    }

    private byte isGranted(List<Model.PermissionMenu> type, String source) {
        // A null or empty list gives 1 without parsing; otherwise only the first entry's
        // member_date is compared.
        return (type == null || type.size() <= 0) ? (byte) 1 : checkValid(source, type.get(0).member_date);
    }

    public void CheckUserPermission(Model.UserInfo user) {
        // Runs off the calling thread with no callback, so callers see the updated fields only
        // after the task has finished.
        async(() -> {
            String url = String.format("{\"userId\":\"%s\"}", user.userId);
            String json = getJson(url, "103");
            Model.ServerUserInfo ref = null;
            try {
                ref = jsonFormat.fromJson(json, Model.ServerUserInfo.class);
            } catch (Exception warned) {
            }
            String newDay = "";
            // If the first response does not parse, newDay stays empty and the block below is
            // skipped, leaving the other permission fields as they were; the second request is
            // still sent.
            if (ref != null) {
                String memberDate = ref.usermember == null ? null : ref.usermember.member_date;
                newDay = ref.newDate;
                // A missing usermember passes a null memberDate, which checkValid turns into 0.
                user.yearExplainPermission = checkValid(newDay, memberDate);
            }
            url = String.format("{\"userId\":\"%s\", \"subjectId\":%s}", user.userId, user.subjectId);
            json = getJson(url, "119");
            // newDay is required because every isGranted call compares against it.
            if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(newDay)) {
                try {
                    Model.ServerPermissionResult result = jsonFormat.fromJson(json, Model.ServerPermissionResult.class);
                    user.videoPermission = isGranted(result.userVideoMember, newDay);
                    user.veryImportantPerson = isGranted(result.userWrongMember, newDay);
                    // A 2 from the first request is kept; a 0 or 1 is replaced by the result from
                    // the year member list.
                    if ((user.yearExplainPermission & 2) == 0) {
                        user.yearExplainPermission = isGranted(result.userYearMember, newDay);
                    }
                    // memberStatus 1 maps to 2; any other value maps to 1.
                    user.tryoutPermission = result.memberStatus == 1 ? (byte) 2 : (byte) 1;
                } catch (Exception e) {
                    // Fields assigned before the failing step keep their new values.
                    e.printStackTrace();
                }
            }
        });
    }

    public void async(Runnable runnable) {
        taskExecutor.execute(runnable);
    }

    public String getJson(String params, String apiName) {
        return Http.getJson(params, apiName);
    }

    public void logcat(String info) {
        // A 4500-character message is logged as 2000, 2000 and 500 characters through recursion.
        int MAX_LOG = 2000;
        if (info.length() > MAX_LOG) {
            Log.e("LOGCAT", info.substring(0, MAX_LOG));
            logcat(info.substring(MAX_LOG));
        } else {
            Log.e("LOGCAT", info);
        }
    }

    public static SQLiteDatabase getReadableDatabase() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    public Model.UserInfo getUserInfo() {
        Model.UserInfo userInfo;
        // Only the first row is used if more than one is marked as logged in.
        Cursor cursor = readable.rawQuery("SELECT * FROM t_user WHERE login_status = 1;", null);
        if (cursor.moveToFirst()) {
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));
            String uuid = cursor.getString(cursor.getColumnIndex("mac"));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("face_img"));
            int subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"));
            // A stored subject that has no questions in the local t_question table is reset to -1,
            // the same value as no subject.
            if (subjectId != -1) {
                Cursor cursor1 = readable.rawQuery(String.format("SELECT id FROM t_question WHERE subject_id = %s;", subjectId), null);
                if (!cursor1.moveToFirst() || cursor1.getCount() == 0) {
                    subjectId = -1;
                }
                cursor1.close();
            }
            // The permission byte starts at 0 until CheckUserPermission fills it in.
            userInfo = new Model.UserInfo(userId, uuid, nickname, phone, avatarUrl, subjectId, (byte) 0);
        } else {
            // With no logged-in row the caller receives a default-constructed UserInfo.
            userInfo = new Model.UserInfo();
        }
        cursor.close();
        return userInfo;
    }

    public void saveUserInfo(Model.UserInfo userInfo) {
        // Values are bound through ? placeholders; login_status is not among the written columns.
        String sql = String.format("INSERT OR REPLACE INTO %s (user_id, nickname, phone, mac, face_img, subject_id) VALUES(?, ?, ?, ?, ?, ?);", "t_user");
        getWritableDatabase().execSQL(sql, new Object[]{userInfo.userId, userInfo.nickname, userInfo.phone, userInfo.uuid, userInfo.avatarUrl, userInfo.subjectId});
    }

}
