/*
 * Draws a practice set from the local question bank and remembers which questions have been drawn.
 * getData turns the ids in the mockRecordId pool into an exclusion. It then reuses the set stored
 * under recordId, or calls queryNewIds, which stores each drawn id both in the pool and in the
 * set. The resulting ids string is what getSQLite filters on, so it is filled before the base
 * getData runs. On submission, saveRecord moves the set and its cache entry to a history id in one
 * transaction and leaves the pool intact.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

import java.util.UUID;

/**
 * <p>
 * 优先练
 */
public class PriorityQuery extends BaseQuery {

    /**
     * Same key as in FreeCombination, which also adds server-fetched ids to this pool.
     */
    private String mockRecordId;
    /**
     * Comma-separated question ids read by getSQLite; set on every getData call.
     */
    private String ids;

    public PriorityQuery(Model.UserInfo userInfo, String someId, String recordId) {
        super(userInfo, someId, recordId);
        mockRecordId = "mock" + userInfo.subjectId + userInfo.userId;
    }

    @Override
    public Model.ExamModel getData(boolean substring) {
        showAnswer = false;

        SQLiteDatabase db = Tools.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        // 先获取已做的题目
        Cursor cursor = db.rawQuery(String.format("SELECT title_id FROM table_daily WHERE category = '%s' AND subject_id = %s;",
                mockRecordId, userInfo.subjectId), null);
        // Pooled title_ids 3 and 7 give "3, 7" once the trailing comma and space are cut, and
        // exclude becomes "AND id NOT IN (3, 7) ". An empty pool leaves exclude empty, so no
        // filter is added.
        if (cursor.moveToFirst()) {
            do {
                builder.append(cursor.getInt(cursor.getColumnIndex("title_id")));
                builder.append(", ");
            } while (cursor.moveToNext());
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 2);
        }
        cursor.close();
        // 已做过的放入排除筛选
        String exclude = builder.length() == 0 ? "" : String.format("AND id NOT IN (%s) ", builder.toString());

        // 若本日已拥有则快速查出来填入
        cursor = db.rawQuery(String.format("SELECT id, title_id FROM table_daily WHERE category = '%s' AND subject_id = %s;",
                recordId, userInfo.subjectId), null);
        // Rows under recordId mean a set was drawn and not yet submitted, so it is reused as is
        // and the exclusion plays no part.
        if (cursor.moveToFirst()) {
            builder.setLength(0);
            do {
                builder.append(cursor.getInt(cursor.getColumnIndex("title_id")));
                builder.append(", ");
            } while (cursor.moveToNext());
            builder.setLength(builder.length() - 2);
            ids = builder.toString();
        } else {    // 否则重新抽取
            // A new draw happens when no rows exist, for example after saveRecord renamed the last
            // set to history.
            ids = queryNewIds(exclude);
        }


        cursor.close();

        return super.getData(substring);
    }

    /**
     * 从本地题库抽取新题目
     * <p>
     * 排除已做过的, 先抽出70条单选, 再抽出5条多选
     */
    private String queryNewIds(String exclude) {
        SQLiteDatabase db = Tools.getWritableDatabase();

        Cursor cursor = db.rawQuery(String.format("SELECT COUNT(id) FROM table_daily WHERE category = '%s';", mockRecordId), null);
        if (cursor.moveToFirst()) {
            Cursor countCursor = db.rawQuery(String.format("SELECT COUNT(id) FROM t_question WHERE subject_id = %s;", userInfo.subjectId), null);
            countCursor.moveToFirst();
            int questionCount = countCursor.getInt(0);    // 该科目所有题目总数
            int dailyCount = cursor.getInt(0);   // 刚做过的数量
            countCursor.close();
            // When fewer than 75 unpooled questions remain (the 70 plus 5 caps below), the pool is
            // emptied and the exclusion dropped, so drawing starts over the whole bank. For
            // example, 500 questions with 430 pooled leaves 70 and triggers the reset.
            if ((questionCount - dailyCount) < 75) {
                db.execSQL(String.format("DELETE FROM table_daily WHERE category = '%s' AND subject_id = %s;", mockRecordId, userInfo.subjectId));
                exclude = "";
            }
        }
        cursor.close();

        StringBuilder builder = new StringBuilder();
        // 单选
        String sql = TextUtils.isEmpty(exclude) ? "SELECT id, title_sum FROM t_question WHERE title_type = 0 AND subject_id = ? " :
                "SELECT id, title_sum FROM t_question WHERE title_type = 0 AND subject_id = ? " + exclude;
        // LIMIT caps the candidate rows at 70 before title_sum is counted, so a set can end below
        // 70 when candidates run out.
        cursor = db.rawQuery(sql + "LIMIT 70;", new String[]{String.valueOf(userInfo.subjectId)});
        cursor.moveToFirst();
        builder.setLength(0);
        int count = 0;  // 当前得到的总数
        int id;
        int sum;
        // Each question adds its title_sum toward the cap of 70. One that would pass 70 is skipped
        // while later ones may still fit: with count 68, a title_sum of 3 (71) is skipped and a
        // following 2 reaches exactly 70, ending the loop. An empty result never enters it.
        while (count != 70 && cursor.getCount() > 0) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            sum = cursor.getInt(cursor.getColumnIndex("title_sum")) + count;
            // 若这次的加进去已超过70则跳过
            if (sum <= 70) {
                builder.append(id);
                builder.append(", ");
                // Each accepted id is written twice: under the pool key, to exclude it from later
                // draws, and under recordId, so the same set is reused until submission.
                db.execSQL(String.format("INSERT INTO table_daily(id, title_id, category, subject_id) VALUES('%s', %s, '%s', %s);",
                        UUID.randomUUID().toString(), id, mockRecordId, userInfo.subjectId));   // 模拟用于排除已做过的题
                db.execSQL(String.format("INSERT INTO table_daily(id, title_id, category, subject_id) VALUES('%s', %s, '%s', %s);",
                        UUID.randomUUID().toString(), id, recordId, userInfo.subjectId));  // 实际入库用于快速查找今日ID
                count = sum;
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.close();

        // 多选
        sql = TextUtils.isEmpty(exclude) ? "SELECT id, title_sum FROM t_question WHERE title_type = 1 AND subject_id = ? " :
                "SELECT id, title_sum FROM t_question WHERE title_type = 1 AND subject_id = ? " + exclude;
        // Multi-choice questions follow the same logic with a cap of 5 and append to the same
        // builder, so the returned list holds both kinds; if nothing is drawn, it is empty.
        cursor = db.rawQuery(sql + "LIMIT 5;", new String[]{String.valueOf(userInfo.subjectId)});
        cursor.moveToFirst();
        count = 0;
        while (count != 5 && cursor.getCount() > 0) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            sum = cursor.getInt(cursor.getColumnIndex("title_sum")) + count;
            if (sum <= 5) {
                builder.append(id);
                builder.append(", ");
                db.execSQL(String.format("INSERT INTO table_daily(id, title_id, category, subject_id) VALUES('%s', %s, '%s', %s);",
                        UUID.randomUUID().toString(), id, mockRecordId, userInfo.subjectId));
                db.execSQL(String.format("INSERT INTO table_daily(id, title_id, category, subject_id) VALUES('%s', %s, '%s', %s);",
                        UUID.randomUUID().toString(), id, recordId, userInfo.subjectId));  // 入库用于快速查找今日ID
                count = sum;
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.close();

        if (builder.length() > 0) {
            builder.setLength(builder.length() - 2);
        }

        return builder.toString();
    }

    @Override
    protected String getSQLite() {

        // Questions come only from the ids list, with no subject filter. The left joins add
        // nullable progress for cacheId and grouped favorite and wrong-answer rows.
        return String.format("SELECT a.*, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, " +
                        "c.id AS favorites_id, d.id AS error_id " +
                        "FROM t_question a " +
                        "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                        "WHERE a.id IN (%s);",
                cacheId, userInfo.userId, userInfo.userId, ids);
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
        // Everything below commits together only when setTransactionSuccessful is reached before
        // endTransaction.
        db.beginTransaction();

        // Earlier history under this id is deleted before the renames, so two attempts never share
        // it. Its table_daily rows go even when no history cache row exists.
        String historyRecordId = "history" + userInfo.subjectId + userInfo.userId;   // 历史记录的ID

        // 删除原记录
        db.execSQL(String.format("DELETE FROM table_daily WHERE category = '%s';", historyRecordId));     // 删除原历史每日一练记录
        Cursor cursor = db.rawQuery(String.format("SELECT id FROM table_cache WHERE record_id = '%s';", historyRecordId), null);
        if (cursor.moveToFirst()) {
            String historyId = cursor.getString(0); // 找到原历史记录ID
            db.execSQL(String.format("DELETE FROM table_cache_menu WHERE record_id = '%s';", historyId));  // 清空所有原历史菜单记录
            db.execSQL(String.format("DELETE FROM table_cache WHERE id = '%s';", historyId));  // 删除原历史缓存
        }
        cursor.close();
        // Renaming empties recordId, so the next getData draws a new set; pooled rows stay, and
        // those questions remain excluded.
        db.execSQL(String.format("UPDATE table_daily SET category = '%s' WHERE category = '%s';", historyRecordId, recordId));   // 将本次记录改为历史记录

        // The cache row is looked up by recordId; when none exists, only the question rows move to
        // history.
        cursor = db.rawQuery(String.format("SELECT id FROM table_cache WHERE record_id = '%s';", recordId), null);
        if (cursor.moveToFirst()) {
            String existId = cursor.getString(0);
            db.execSQL(String.format("UPDATE table_cache SET record_id = '%s' WHERE id = '%s';", historyRecordId, existId));
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }
}
