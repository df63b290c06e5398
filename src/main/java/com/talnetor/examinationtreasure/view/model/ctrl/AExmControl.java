package com.talnetor.examinationtreasure.view.model.ctrl;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.Memberships;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AExmControl implements ExmControl {
    private boolean filterTitle;
    private boolean replaceTag;

    protected String user_id;
    protected int subject_id;

    private List<QuestionBankModel.Page> clearAnsweredGrid = new ArrayList<>();

    AExmControl() {
        this(true, false);
    }

    AExmControl(boolean filterTitle, boolean replaceTag) {
        this.filterTitle = filterTitle;
        this.replaceTag = replaceTag;

        SharedPreferences preferences = MyApplication.getConfigPreferences();
        user_id = preferences.getString("userId", "000000");
        subject_id = preferences.getInt("subject_id", 1);

        Memberships.getInstance().get();
    }

    protected abstract String queryPageSQLiteString();

    protected abstract String queryGridSQLiteString();

    protected abstract String getCategory();

    /** Values for the ?1 placeholders of the page and grid queries. */
    protected String[] queryArgs() {
        return null;
    }

    protected boolean fromRandom() {
        return false;
    }

    protected void setCurrentPageIndexToCtrl(QuestionBankModel.Control control) {
        String sql = String.format("SELECT id, current_item FROM %s WHERE category = %s;", "t_record", getCategory());

        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        int index = cursor.getInt(cursor.getColumnIndex("current_item"));
        int total = control.total;
        if (index >= total) {
            index = total - 1;
        }

        control.record_id = cursor.getString(cursor.getColumnIndex("id"));
        control.currentIndex = index;

        cursor.close();
    }

    private void setRecordAnsweredCountToCtrl(QuestionBankModel.Control control) {
        String sql = queryRecordSQLiteString();
        if (sql == null) {
            return;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                int error = cursor.getInt(cursor.getColumnIndex("error"));// 1代表回答错误
                int total = cursor.getInt(cursor.getColumnIndex("total"));
                if (error == 1) {
                    control.errorCount = total;
                } else {
                    control.correctCount = total;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    protected String queryRecordSQLiteString() {
        return String.format("SELECT g.error, COUNT(g.error) AS total FROM %s g INNER JOIN %s q ON q.id = g.title_id WHERE g.category = %s AND q.subject_id = %s GROUP BY g.error;", "t_grid_record", "t_question", getCategory(), subject_id);
    }

    @Override
    public QuestionBankModel.Control getData() {
        String pageQuery = queryPageSQLiteString();

        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery(pageQuery, queryArgs());

        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }

        QuestionBankModel.Control control = new QuestionBankModel.Control();
        control.pageData = new ArrayList<>(cursor.getCount());
        control.total = cursor.getCount();


        if (cursor.moveToFirst()) {

            int position = 0;

            do {
                QuestionBankModel.Page page = new QuestionBankModel.Page();
                page.itemData = new ArrayList<>(5);
                page.id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
                page.collect_id = cursor.getString(cursor.getColumnIndex("collect_id"));
                page.wrong_id = cursor.getString(cursor.getColumnIndex("wrong_id"));
                page.title = cursor.getString(cursor.getColumnIndex("title"));
                page.titleImagePath = cursor.getString(cursor.getColumnIndex("answer_img"));

                page.collected = page.collect_id != null;
                page.answered = false;

                page.correct_count = cursor.getInt(cursor.getColumnIndex("correct_count"));

                String answers = cursor.getString(cursor.getColumnIndex("answers"));

                QuestionBankModel.PracticeList explainItem = new QuestionBankModel.PracticeList();
                explainItem.type = '\u0001';// explanation item
                explainItem.explain = cursor.getString(cursor.getColumnIndex("explain"));
                explainItem.explain_image_path = cursor.getString(cursor.getColumnIndex("explain_img"));
                page.itemData.add(explainItem);

                for (int i = 0; i < 4; i++) {
                    QuestionBankModel.PracticeList practiceList = new QuestionBankModel.PracticeList();
                    QuestionBankModel.Options options = new QuestionBankModel.Options();
                    char c = (char) (97 + i);// 'a' ~ 'd'
                    options.prefix = String.valueOf(c).toUpperCase();
                    options.option = cursor.getString(cursor.getColumnIndex(String.valueOf(c)));
                    options.selected = false;
                    options.correct = Integer.parseInt(answers.substring(i, i + 1)) == 1;
                    practiceList.type = '\0';// option item
                    practiceList.options = options;
                    page.itemData.add(i, practiceList);
                }

                if (filterTitle) {
                    page.title = page.title.replaceFirst("^([\\d]+、)*", "");
                }

                control.pageData.add(position, page);

                position++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        String gridQuery = queryGridSQLiteString();

        cursor = database.rawQuery(gridQuery, queryArgs());

        if (cursor.getCount() > 0) {
            control.gridData = new ArrayList<>(cursor.getCount());

            if (cursor.moveToFirst()) {
                int position = 0;
                do {
                    QuestionBankModel.Grid grid = new QuestionBankModel.Grid();

                    String grid_id = cursor.getString(cursor.getColumnIndex("id"));
                    if (grid_id != null) {
                        grid.id = grid_id;
                        // 此题在之前已被回答过
                        QuestionBankModel.Page page = control.pageData.get(position);
                        page.negativeAnswered = true;

                        boolean error = cursor.getInt(cursor.getColumnIndex("error")) == 1;
                        grid.error = error;
                        clearAnsweredGrid.add(page);
                    }

                    // take the leading question number of the title as grid's qNumber
                    if (replaceTag) {
                        String str = cursor.getString(cursor.getColumnIndex("title"));
                        Pattern pattern = Pattern.compile("^([\\d]+、)?");
                        Matcher matcher = pattern.matcher(str);
                        if (matcher.find()) {
                            int start = matcher.start();
                            int end = matcher.end();
                            if (end != 0) {
                                grid.qNumber = str.substring(start, end - 1);
                            }
                        }
                    }

                    grid.tag = fromRandom() ? "" : cursor.getString(cursor.getColumnIndex("section_name"));

                    control.gridData.add(position, grid);
                    position++;
                } while (cursor.moveToNext());
            }
        } else {
            cursor.close();
            return control;
        }
        cursor.close();

        setRecordAnsweredCountToCtrl(control);
        setCurrentPageIndexToCtrl(control);

        return control;
    }

    @Override
    public void clearAnsweredStatus(List<QuestionBankModel.AnswerChange> answerChangeList) {
        if (!answerChangeList.isEmpty() || !clearAnsweredGrid.isEmpty()) {
            for (int i = answerChangeList.size() - 1; i >= 0; i--) {
                QuestionBankModel.AnswerChange answerChange = answerChangeList.remove(i);
                QuestionBankModel.Page page = answerChange.page;
                page.answered = false;
                page.negativeAnswered = false;
                for (QuestionBankModel.PracticeList itemData : page.itemData) {
                    if (itemData.options != null) {
                        itemData.options.selected = false;
                    }
                }
            }

            for (int i = clearAnsweredGrid.size() - 1; i >= 0; i--) {
                QuestionBankModel.Page page = clearAnsweredGrid.remove(i);
                page.answered = false;
                page.negativeAnswered = false;
                for (QuestionBankModel.PracticeList itemData : page.itemData) {
                    if (itemData.options != null) {
                        itemData.options.selected = false;
                    }
                }
            }

            DatabaseHelper.getInstance().clearGridRecords(getCategory());
        }
    }

    @Override
    public void saveCollectChange(List<QuestionBankModel.CollectChange> collectChangeList) {
        if (collectChangeList.isEmpty()) {
            return;
        }

        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = collectChangeList.size() - 1; i >= 0; i--) {
                QuestionBankModel.CollectChange collectChange = collectChangeList.remove(i);
                if (collectChange.positive && collectChange.collect_id == null) {
                    String id = UUID.randomUUID().toString();
                    database.execSQL(String.format("INSERT INTO %s (id, title_id, user_id) VALUES ('%s', %s, %s);", "t_collect", id, collectChange.title_id, user_id));
                    collectChange.page.collect_id = id;
                } else if (collectChange.collect_id != null) {
                    database.execSQL(String.format("DELETE FROM %s WHERE id = '%s';", "t_collect", collectChange.collect_id));
                    collectChange.page.collect_id = null;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void removeWrongAndGrid(String wrong_id, String grid_id) {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        helper.execSql(String.format("DELETE FROM %s WHERE id = '%s';", "t_wrong", wrong_id));
        helper.execSql(String.format("DELETE FROM %s WHERE id = '%s';", "t_grid_record", grid_id));
    }

    @Override
    public void saveAnsweredChange(List<QuestionBankModel.AnswerChange> answerChangeList) {
        if (answerChangeList.isEmpty()) {
            return;
        }

        String category = getCategory();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {

            // taken before the loop empties the list
            int total = answerChangeList.size();
            int correct_count = 0;
            for (int i = answerChangeList.size() - 1; i >= 0; i--) {
                QuestionBankModel.AnswerChange change = answerChangeList.remove(i);
                // grid
                boolean error = !change.positive;
                if (change.positive) {
                    correct_count++;
                }

                if (change.grid.id != null) {
                    // update
                    database.execSQL(String.format("UPDATE %s SET error = %s WHERE id = '%s';", "t_grid_record", (error ? 1 : 0), change.grid.id));
                } else {
                    // insert
                    String uuid = UUID.randomUUID().toString();
                    database.execSQL(String.format("INSERT INTO %s (id, title_id, error, category) VALUES ('%s', %s, %s, %s);", "t_grid_record", uuid, change.page.id, (error ? 1 : 0), category));
                    change.grid.id = uuid;
                }

                String wrongId = change.page.wrong_id;
                String sql;
                if (change.positive) {
                    if (wrongId == null) {
                        continue;
                    }
                    sql = String.format("UPDATE %s SET correct_count = %s WHERE id = '%s';", "t_wrong", change.page.correct_count + 1, wrongId);
                } else {
                    if (wrongId != null) {
                        sql = String.format("UPDATE %s SET correct_count = 0 WHERE id = '%s';", "t_wrong", wrongId);
                    } else {
                        wrongId = UUID.randomUUID().toString();
                        sql = String.format("INSERT INTO %s (id, title_id, user_id, correct_count) VALUES ('%s', %s, %s, %s);", "t_wrong", wrongId, change.page.id, user_id, 0);
                        change.page.wrong_id = wrongId;
                    }
                }

                database.execSQL(sql);
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            database.execSQL(String.format("UPDATE %s SET answer_count = answer_count + %s, answer_correct_count = answer_correct_count + %s WHERE user_id = %s;", "t_user", total, correct_count, user_id));

            // notification the data has changed
            EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
        } catch (Exception e) {
            if (database.inTransaction()) database.endTransaction();
        }
    }

    @Override
    public void saveCurrentPage(int currentIndex, String record_id) {
        String sql;
        if (record_id != null) {
            sql = String.format("UPDATE %s SET current_item = %s WHERE id = '%s';", "t_record", currentIndex, record_id);
        } else {
            sql = String.format("INSERT INTO %s (id, current_item, category) VALUES ('%s', %s, %s);", "t_record", UUID.randomUUID().toString(), currentIndex, getCategory());
        }
        DatabaseHelper.getInstance().execSql(sql);
    }

    @Override
    public void saveYearAnsweredData(List<QuestionBankModel.AnswerChange> answerChangeList) {
        // 保存真题模考的做题数据
        int correct_count = 0;
        for (QuestionBankModel.AnswerChange change : answerChangeList) {
            if (change.positive) {
                correct_count++;
            }
        }

        String sql = String.format("UPDATE %s SET simulation_done_count = simulation_done_count + 1, simulation_correct_count = simulation_correct_count + %s WHERE user_id = %s;", "t_user", correct_count, user_id);

        DatabaseHelper.getInstance().execSql(sql);

        // notification the data has changed
        EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
    }

}
