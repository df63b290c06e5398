/*
 * Keeps a server-supplied question set per user and subject in table_daily and answers queries
 * over it. getData fetches the set from the endpoint chosen in the constructor and compares its
 * newDate with the date stored in table_daily. It then either reuses the stored rows or replaces
 * them, and only after that calls the base getData. getSQLite limits questions to those rows and
 * attaches progress, favorite and wrong-answer ids. After submission saveRecord renames the cache
 * entry and the rows to one history id, so the next getData writes the set again.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;

import java.util.List;
import java.util.UUID;

/**
 * <p>
 * 每日一练或每月一模
 */
public class DailyExercises extends BaseQuery {

    private String endpoint;

    public DailyExercises(Model.UserInfo userInfo, String typeId, String recordId) {
        super(userInfo, typeId, recordId);
        endpoint = typeId.equals("1") ? "138" : "140";
    }

    @Override
    public Model.ExamModel getData(boolean substring) {
        showAnswer = false;

        // The server is asked on every call, even when rows exist, because its newDate decides
        // whether they are still current; on null nothing is written or deleted.
        DailyModel serverData = getServerData(endpoint);  // 后台获取的总数据
        if (serverData == null) {
            return null;
        }

        // 每天只能完整做一遍, 若隔天则覆盖记录
        recordId = "daily_" + someId + userInfo.subjectId + userInfo.userId;
        SQLiteDatabase db = Tools.getWritableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT date FROM table_daily WHERE category = '%s';", recordId), null);
        if (cursor.moveToFirst()) {
            String recordDate = cursor.getString(0);    // 每日一练记录的时间
            cursor.close();
            // Rows are stored with the server's createDate but matched here against its newDate;
            // on a mismatch every row under the key is deleted and the list is written again.
            if (recordDate.equals(serverData.newDate)) {    // 今天已记录了则返回
                return super.getData(substring); // 返回今天的每日一练项目
            } else {
                // 否则, 先删除
                db.execSQL("DELETE FROM table_daily WHERE category = '" + recordId + "';");
            }
        } else {
            cursor.close();
        }

        // Also reached when no row is stored, for example right after saveRecord moved the rows to
        // history.
        writeServerDataToDailyTable(serverData, recordId);

        return super.getData(substring);
    }

    /**
     * 获取后台服务器数据
     */
    private DailyModel getServerData(String endpoint) {
        String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId, userInfo.subjectId), endpoint);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        DailyModel jsonModel = null;
        try {
            jsonModel = jsonFormat.fromJson(json, DailyModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (jsonModel == null || jsonModel.titleList == null) {
            return null;
        }
        return jsonModel;
    }

    /**
     * 每日一练的题目ID写入数据表
     */
    private void writeServerDataToDailyTable(DailyModel jsonModel, String category) {
        if (jsonModel.titleList.size() <= 0) {
            return;
        }

        String createDate = jsonModel.createDate;
        SQLiteDatabase db = Tools.getWritableDatabase();
        for (DailyMenuModel item : jsonModel.titleList) {
            // Each tId gets its own row with a fresh UUID id; only subject_id is formatted into
            // the statement, and the other four values are bound.
            db.execSQL(String.format("INSERT INTO table_daily(id, title_id, date, category, subject_id) VALUES(?, ?, ?, ?, %s);",
                    userInfo.subjectId),
                    new Object[]{UUID.randomUUID().toString(), item.tId, createDate, category});
        }
    }

    @Override
    protected String getSQLite() {

        // The inner join keeps only questions stored under recordId for this subject. The left
        // joins add nullable progress rows for cacheId, plus favorite and wrong-answer ids, the
        // latter grouped by title_id.
        return String.format("SELECT a.*, p.id AS daily_id, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, " +
                        "c.id AS favorites_id, d.id AS error_id " +
                        "FROM t_question a " +
                        "INNER JOIN (SELECT id, title_id FROM table_daily WHERE category = '%s' AND subject_id = %s) p ON p.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id " +
                        "LEFT JOIN (SELECT id, title_id FROM t_collect WHERE user_id = %s) c ON c.title_id = a.id " +
                        "LEFT JOIN (SELECT id, title_id FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                        "WHERE a.subject_id = %s;",
                recordId, userInfo.subjectId, cacheId, userInfo.userId, userInfo.userId, userInfo.subjectId);
    }

    @Override
    protected int dealWithFlag(int flag) {
        // Sets IS_ANSWERABLE on every question, answered or not.
        return flag | Tools.IS_ANSWERABLE;
    }

    @Override
    public void saveRecord(Model.ExamRecordModel examRecord) {
        super.saveRecord(examRecord);

        if (!examRecord.submitted) {
            return;
        }

        SQLiteDatabase db = Tools.getWritableDatabase();
        // One history slot per user and subject: the earlier history is deleted before the current
        // record is renamed into it, so two attempts never share the key.
        String historyRecordId = "d_history" + userInfo.userId + userInfo.subjectId;   // 历史记录的ID

        Cursor cursor = db.rawQuery(String.format("SELECT id FROM table_cache WHERE record_id = '%s';", historyRecordId), null);
        // When no history cache row exists, nothing is deleted, including table_daily rows under
        // the history id.
        if (cursor.moveToFirst()) {
            String historyId = cursor.getString(0); // 找到原历史记录ID
            db.execSQL("DELETE FROM table_cache_menu WHERE record_id = '" + historyId + "';");  // 清空所有原历史菜单记录
            db.execSQL("DELETE FROM table_cache WHERE id = '" + historyId + "';");  // 删除原历史缓存
            db.execSQL("DELETE FROM table_daily WHERE category = '" + historyRecordId + "';");    // 删除原历史每日一练记录
        }
        cursor.close();

        // Renaming keeps this attempt's answers. Moving the table_daily rows off recordId makes
        // the next getData write a fresh set.
        db.execSQL(String.format("UPDATE table_cache SET record_id = '%s' WHERE id = '%s';", historyRecordId, cacheId));   // 修改做题记录的ID为d_history
        db.execSQL(String.format("UPDATE table_daily SET category = '%s' WHERE category = '%s';", historyRecordId, recordId));   // 将每日一练记录改为历史记录
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }


    public static class DailyModel {
        public int clockStatus; //  1:已打卡, 0:未打卡
        public int clock_DateSum;   // 连续打了多少天
        public int rownum;  // 上方的数量
        String createDate;
        public String newDate;  // 今天的日期
        List<DailyMenuModel> titleList;
    }

    private static class DailyMenuModel {
        String tId;
    }
}
