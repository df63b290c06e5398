/*
 * Fetches a question set from the server once and keeps it in table_daily until it is submitted.
 * getData looks for rows under recordId and fetches from endpoint "140" only when none exist.
 * getServerData also adds each fetched id to the mockRecordId pool, skipping ids already there,
 * before writeServerDataToDailyTable stores the set under recordId. getSQLite limits questions to
 * those rows. After submission, saveRecord renames the set and its cache entry to a history id
 * inside one transaction.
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
 * 自由组合
 */
public class FreeCombination extends BaseQuery {

    /**
     * Key of the table_daily pool of drawn question ids; PriorityQuery builds the same key from
     * the same fields and excludes pooled ids when drawing.
     */
    private String mockRecordId;

    public FreeCombination(Model.UserInfo userInfo, String someId, String recordId) {
        super(userInfo, someId, recordId);
        showAnswer = false;
        mockRecordId = "mock" + userInfo.subjectId + userInfo.userId;
    }

    @Override
    public Model.ExamModel getData(boolean substring) {
        SQLiteDatabase db = Tools.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT id FROM table_daily WHERE category = '%s' AND subject_id = %s;",
                recordId, userInfo.subjectId), null);
        // Any existing row means the set is already stored, so the server is not asked. A failed
        // fetch leaves the table empty, and the base getData runs anyway.
        if (!cursor.moveToFirst()) {
            DailyModel dailyModel = getServerData();    // 获取到最新的所有题目
            if (dailyModel != null) {
                writeServerDataToDailyTable(dailyModel, recordId);
            }
        }

        cursor.close();
        return super.getData(substring);
    }

    private DailyModel getServerData() {
        String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId, userInfo.subjectId), "140");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        DailyModel jsonModel = null;
        try {
            jsonModel = jsonFormat.fromJson(json, DailyModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Returns null for an empty reply, unparsable JSON or a missing titleList, and then
        // neither the pool nor the set is written.
        if (jsonModel == null || jsonModel.titleList == null) {
            return null;
        }

        // 将获取到的题目写入表
        StringBuilder builder = new StringBuilder();
        for (DailyMenuModel item : jsonModel.titleList) {
            builder.append(item.tId);
            builder.append(", ");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 2);
        }

        SQLiteDatabase db = Tools.getWritableDatabase();
        // One lookup per id keeps the pool free of duplicates: fetched ids 4 and 9, with 4 already
        // pooled, insert only 9. Pool rows carry no date.
        for (DailyMenuModel item : jsonModel.titleList) {
            // 若已存在则不写入
            Cursor cursor = db.rawQuery("SELECT id FROM table_daily WHERE category = ? AND title_id = ?;",
                    new String[]{mockRecordId, item.tId});
            if (!cursor.moveToFirst()) {
                db.execSQL(String.format("INSERT INTO table_daily(id, title_id, category, subject_id) VALUES(?, ?, ?, %s);",
                        userInfo.subjectId),
                        new Object[]{UUID.randomUUID().toString(), item.tId, mockRecordId});
            }
            cursor.close();
        }

        return jsonModel;
    }

    /**
     * Unlike the pool rows, these carry each item's own createDate; an empty list writes nothing.
     */
    private void writeServerDataToDailyTable(DailyModel jsonModel, String category) {
        if (jsonModel.titleList.size() <= 0) {
            return;
        }

        SQLiteDatabase db = Tools.getWritableDatabase();
        for (DailyMenuModel item : jsonModel.titleList) {
            db.execSQL(String.format("INSERT INTO table_daily(id, title_id, date, category, subject_id) VALUES(?, ?, ?, ?, %s);",
                    userInfo.subjectId),
                    new Object[]{UUID.randomUUID().toString(), item.tId, item.createDate, category});
        }
    }

    @Override
    protected String getSQLite() {

        // The inner join keeps only questions stored under recordId for this subject. The left
        // joins add nullable progress for cacheId, plus favorite and wrong-answer ids grouped by
        // title_id.
        return String.format("SELECT a.*, b.id AS record_menu_id, b.is_correct AS is_correct, " +
                        "b.flag AS flag, c.id AS favorites_id, d.id AS error_id " +
                        "FROM t_question a " +
                        "INNER JOIN (SELECT title_id FROM table_daily WHERE category = '%s' AND subject_id = %s) p ON p.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                        "WHERE a.subject_id = %s;",
                recordId, userInfo.subjectId, cacheId, userInfo.userId, userInfo.userId, userInfo.subjectId);
    }

    @Override
    protected int dealWithFlag(int flag) {
        // Sets IS_ANSWERABLE on every question, whatever its other bits.
        return flag | Tools.IS_ANSWERABLE;
    }

    @Override
    public void saveRecord(Model.ExamRecordModel examRecord) {
        super.saveRecord(examRecord);

        if (!examRecord.submitted) {
            return;
        }

        SQLiteDatabase db = Tools.getWritableDatabase();
        // The deletes and renames below commit together only when setTransactionSuccessful is
        // reached before endTransaction.
        db.beginTransaction();

        // Earlier history under this id is cleared before the renames, so two attempts never share
        // the key. Its table_daily rows are deleted even when no history cache row exists.
        String historyRecordId = "history".concat(userInfo.subjectId + userInfo.userId);   // 历史记录的ID

        // 删除原记录
        db.execSQL(String.format("DELETE FROM table_daily WHERE category = '%s';", historyRecordId));     // 删除原历史每日一练记录
        Cursor cursor = db.rawQuery(String.format("SELECT id FROM table_cache WHERE record_id = '%s';", historyRecordId), null);
        if (cursor.moveToFirst()) {
            String historyId = cursor.getString(0); // 找到原历史记录ID
            db.execSQL(String.format("DELETE FROM table_cache_menu WHERE record_id = '%s';", historyId));  // 清空所有原历史菜单记录
            db.execSQL(String.format("DELETE FROM table_cache WHERE id = '%s';", historyId));  // 删除原历史缓存
        }
        cursor.close();
        // After this rename recordId has no rows, so the next getData fetches a new set. Rows
        // under mockRecordId are left as they are.
        db.execSQL(String.format("UPDATE table_daily SET category = '%s' WHERE category = '%s';", historyRecordId, recordId));   // 将本次记录改为历史记录

        // The cache row is found by recordId rather than cacheId; when none matches, only the
        // question rows become history.
        cursor = db.rawQuery(String.format("SELECT id FROM table_cache WHERE record_id = '%s';", recordId), null);
        if (cursor.moveToFirst()) {
            String existId = cursor.getString(0);
            db.execSQL(String.format("UPDATE table_cache SET record_id = '%s' WHERE id = '%s';", historyRecordId, existId));   // 修改做题记录的ID为historyRecordId
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }

    private static class DailyModel {
        List<DailyMenuModel> titleList;
        String newDate;
    }

    private static class DailyMenuModel {
        String tId;
        String createDate;
    }
}
