/*
 * Backs the personal page: it reads the logged-in user's profile and statistics together with a
 * subject name, and updates the stored face image path. The current user comes from the config
 * preferences key "userId". queryRecord repairs preferences that name the tourist id without
 * tourist state before it queries.
 */
package com.talnetor.examinationtreasure.view.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.bean.MeItems;
import com.talnetor.examinationtreasure.bean.TableUser;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.List;

/**
 * PageMeModelImpl
 */
public class PageMeModelImpl implements IPageMeModel {

    @Override
    public void updateFaceImg(String userId, String path) {
        // The path is wrapped in quotes while userId is inserted as a bare value, and the
        // statement runs through DatabaseHelper.execSql.
        String sql = String.format("UPDATE %s SET face_img = '%s' WHERE user_id = %s;",
                "t_user", path, userId);
        DatabaseHelper.getInstance().execSql(sql);
    }

    @Override
    public Object queryData(@NonNull SQLiteDatabase db) {
        // Fulfils the raw IQuery contract by returning the same Record that queryRecord builds.
        return queryRecord(db);
    }

    @Override
    public Record queryRecord(@NonNull SQLiteDatabase db) {
        SharedPreferences sp = MyApplication.getConfigPreferences();
        // Defaults apply when nothing is stored: the tourist id "000000", isTourist false and
        // subject 1.
        String userId = sp.getString("userId", "000000");
        boolean isTourist = sp.getBoolean("isTourist", false);
        int subjectId = sp.getInt("subject_id", 1);
        // The tourist id combined with isTourist false is treated as inconsistent, and the
        // preferences are rewritten to tourist state. The local userId was read earlier, but it is
        // the same "000000", so the query below is unaffected.
        if (userId.equals("000000") && !isTourist) {
            resetErrorUserInfo();
        }
        // The subject comes from the subject_id preference, not from t_user.subject_id as in
        // querySubjectId, and the join returns a row only if both the user and that subject exist.
        String sql = String.format(
                "SELECT u.face_img, u.nickname, u.answer_count, u.answer_correct_count," +
                " u.simulation_correct_count, u.simulation_done_count, s.subject_name FROM %s u," +
                " %s s WHERE u.user_id = ? AND s.id = ?;",
                "t_user", "t_subject"
        );
        Record record = new Record();
        TableUser tableUser = new TableUser();
        Cursor cursor = db.rawQuery(sql, new String[] {userId, String.valueOf(subjectId)});
        CursorUtil cUtil = CursorUtil.build(cursor);
        // An empty result is only logged; the fields are still read through CursorUtil by column
        // name.
        if (!cursor.moveToFirst()) {
            KtToJavaExt.getInstance().logE("what the fuck ? this is empty ?");
        }
        tableUser.setFaceImg(cUtil.getString("face_img"));
        tableUser.setNickname(cUtil.getString("nickname"));
        tableUser.setAnswerCount(cUtil.getInt("answer_count"));
        tableUser.setAnswerCorrectCount(cUtil.getInt("answer_correct_count"));
        tableUser.setSimulationCorrectCount(cUtil.getInt("simulation_correct_count"));
        tableUser.setSimulationCount(cUtil.getInt("simulation_done_count"));
        tableUser.setSubjectName(cUtil.getString("subject_name"));
        cursor.close();
        // The list field is not filled here and stays null until setList is called.
        record.setTableUser(tableUser);
        return record;
    }

    /* 数据错误的情况 - 重置 */
    private void resetErrorUserInfo() {
        // Ensures the tourist row exists, in the same way as touristLogin, but leaves login_status
        // and the subject columns as they are.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        db.execSQL(String.format("INSERT INTO %s(user_id, answer_count, answer_correct_count," +
                " simulation_correct_count, simulation_done_count) SELECT %s, 0, 0, 0, 0 WHERE" +
                " NOT EXISTS(SELECT user_id FROM %s WHERE user_id = %s);", "t_user",
                "000000", "t_user", "000000"));
        SharedPreferences configPreferences = MyApplication.getConfigPreferences();
        configPreferences.edit()
                .putBoolean("login", false)
                .putBoolean("isTourist", true)
                .putString("userId", "000000")
                .apply();
    }

    /* 查询当前登录用户的科目 */
    @Override
    public int querySubjectId(@NonNull SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(String.format("SELECT subject_id FROM %s WHERE user_id = ?;",
                "t_user"), new String[] {MyApplication.getConfigPreferences().getString("userId",
                        "000000")});
        // Returns 0 when the current user has no row.
        int subjectId = 0;
        if (cursor.moveToFirst()) {
            subjectId = cursor.getInt(0);
        }
        cursor.close();
        return subjectId;
    }

    /**
     * Holds the data for the personal page: the user row read by queryRecord, plus a list that
     * callers set themselves.
     */
    public class Record {
        private TableUser tableUser;
        private List<MeItems> list;

        public TableUser getTableUser() {
            return tableUser;
        }

        void setTableUser(TableUser tableUser) {
            this.tableUser = tableUser;
        }

        public List<MeItems> getList() {
            return list;
        }

        public void setList(List<MeItems> list) {
            this.list = list;
        }
    }
}
