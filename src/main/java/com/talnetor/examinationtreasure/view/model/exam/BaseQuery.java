/*
 * Loads and saves one exam session. getData reads the user's table_cache row for recordId to
 * restore the position, countdown, submitted and display state. It then runs the subclass's
 * getSQLite() and turns each row into a page model with JSON-parsed options, flags and answer
 * tallies. saveRecord writes the cache row back, then in one transaction upserts a
 * table_cache_menu row per menu entry and records wrong answers in t_wrong when
 * writeToWrongTable() allows. cacheId is shared state: getData sets it before calling getSQLite,
 * which may splice it into SQL, and saveRecord sets it when it inserts a new cache row.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.ExamPractice;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BaseQuery implements ExamPractice.IQuery {

    protected String recordId;
    /**
     * Copied onto every page model that getData builds.
     */
    protected String tag = " ";
    /**
     * Gson target type for the options column: a JSON array of objects whose string values include
     * "title" and "correct".
     */
    private Type optionsType;
    Gson jsonFormat;
    protected Model.UserInfo userInfo;
    protected String someId;
    protected String cacheId;
    protected boolean showAnswer;

    /**
     * Defaults showAnswer to true.
     */
    public BaseQuery(Model.UserInfo userInfo, String someId, String recordId) {
        this(userInfo, someId, recordId, true);
    }

    public BaseQuery(Model.UserInfo userInfo, String someId, String recordId, boolean showAnswer) {
        this.someId = someId;
        this.userInfo = userInfo;
        this.recordId = recordId;
        this.jsonFormat = new Gson();
        this.optionsType = new TypeToken<List<Map<String, String>>>() {
        }.getType();
        this.showAnswer = showAnswer;
    }

    /**
     * If a question is answered and answers are hidden, IS_ANSWERABLE is cleared. In every other
     * case it is set, so unanswered questions, and any question while answers are shown, stay
     * answerable.
     */
    protected int dealWithFlag(int flag) {
        if ((flag & Tools.IS_ANSWERED) != 0 && !showAnswer)
            flag //不显示答案的时候取消IS_ANSWERABLE标记
                    &= ~Tools.IS_ANSWERABLE;
        else
            flag //显示答案的时候允许IS_ANSWERABLE标记
                    |= Tools.IS_ANSWERABLE;
        return flag;
    }

    /**
     * When a subclass returns true, getData strips leading number prefixes such as "12、" from the
     * question text.
     */
    protected boolean filterQuestionNumber() {
        return false;
    }

    @Override
    public Model.ExamModel getData() {
        return getData(false);
    }

    @Override
    public Model.ExamModel getData(boolean substring) {
        Model.ExamModel examModel = new Model.ExamModel();
        SQLiteDatabase database = Tools.getReadableDatabase();
        String cacheId, recordId, optionTitle;
        int currentIndex;
        boolean submitted, isDisplayColor;
        int countdownTime;
        // Only the first matching cache row is used.
        Cursor cursor = database.rawQuery(
                String.format("SELECT * FROM %s WHERE record_id = '%s' AND user_id = %s;", "table_cache", this.recordId, userInfo.userId), null);
        if (cursor.moveToFirst()) {
            cacheId = cursor.getString(cursor.getColumnIndex("id"));
            recordId = cursor.getString(cursor.getColumnIndex("record_id"));
            currentIndex = cursor.getInt(cursor.getColumnIndex("current_index"));
            countdownTime = cursor.getInt(cursor.getColumnIndex("countdown_time"));
            submitted = cursor.getInt(cursor.getColumnIndex("submitted")) == 1;
            // An empty stored id makes the display flag fall back to this query's showAnswer.
            isDisplayColor = TextUtils.isEmpty(cacheId) ?
                    showAnswer : cursor.getInt(cursor.getColumnIndex("is_display_color")) == 1;
            examModel.cacheId = cacheId;
            examModel.recordId = recordId;
            examModel.currentIndex = currentIndex;
            examModel.countdownTime = countdownTime;
            examModel.submitted = submitted;
            examModel.showAnswer = isDisplayColor;
            this.cacheId = cacheId;
        } else {
            examModel.recordId = this.recordId;
            examModel.countdownTime = 9000;
            examModel.showAnswer = showAnswer;
            this.cacheId = null;
        }
        cursor.close();
        // A null or empty id becomes a single space, so getSQLite, called next, never splices
        // "null" into its SQL.
        this.cacheId = TextUtils.isEmpty(this.cacheId) ? " " : this.cacheId;

        // getSQLite must return the columns id, record_menu_id, favorites_id, error_id, title,
        // answer_img, options, answer_explain, explain_img, flag and is_correct.
        cursor = database.rawQuery(getSQLite(), null);
        if (cursor.moveToFirst()) {
            examModel.total = cursor.getCount();
            List<Model.ExamPagerModel> list = new ArrayList<>();
            int correctCount = 0, errorCount = 0, titleId, i = 0;
            String cacheMenuId, error, question, questionImg, options, explain, explainImg;
            String favoritesId;
            int flag;
            boolean isCorrect;
            do {
                titleId = cursor.getInt(cursor.getColumnIndex("id"));
                cacheMenuId = cursor.getString(cursor.getColumnIndex("record_menu_id"));
                favoritesId = cursor.getString(cursor.getColumnIndex("favorites_id"));
                error = cursor.getString(cursor.getColumnIndex("error_id"));
                question = cursor.getString(cursor.getColumnIndex("title"));
                questionImg = cursor.getString(cursor.getColumnIndex("answer_img"));
                options = cursor.getString(cursor.getColumnIndex("options"));
                List<Map<String, String>> optionsList = jsonFormat.fromJson(options, optionsType);
                explain = cursor.getString(cursor.getColumnIndex("answer_explain"));
                explainImg = cursor.getString(cursor.getColumnIndex("explain_img"));
                flag = cursor.getInt(cursor.getColumnIndex("flag"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) == 1;

                if (filterQuestionNumber())
                    question = question.replaceFirst("^([\\d]+、)*", "");

                Model.ExamPagerModel pagerModel = new Model.ExamPagerModel();
                pagerModel.titleId = titleId;
                pagerModel.recordMenuId = cacheMenuId;
                pagerModel.favoritesId = favoritesId;
                pagerModel.errorId = error;
                pagerModel.question = question;
                pagerModel.questionImage = questionImg;
                List<Model.Option> listOption = new ArrayList<>();
                // The last option marked correct wins. For example, correct values 0, 1, 0, 1 give
                // index 3, and no correct option leaves 0.
                int correctOptionIndex = 0;
                for (int j = 0; j < optionsList.size(); j++) {
                    Map<String, String> map = optionsList.get(j);
                    optionTitle = map.get("title");
                    // Each option must carry a numeric "correct" string; a missing or non-numeric
                    // value makes parseInt throw.
                    int correct = Integer.parseInt(map.get("correct"));
                    if (correct == 1) correctOptionIndex = j;
                    listOption.add(new Model.Option(optionTitle, correct == 1));
                }
                pagerModel.correctOptionIndex = correctOptionIndex;
                pagerModel.options = listOption;
                pagerModel.explain = explain;
                pagerModel.explainImage = explainImg;
                // A zero flag becomes IS_ANSWERABLE, so a question never saved can be answered.
                pagerModel.flag = flag == 0 ? Tools.IS_ANSWERABLE : flag;
                pagerModel.isCorrect = isCorrect;
                pagerModel.gridTitle = substring ? question.split("、")[0] : String.valueOf(i + 1);
                pagerModel.tag = tag;

                // The tallies test the raw stored flag and count only answered questions, split by
                // is_correct. For example, three answered questions with two correct give
                // correctCount 2 and errorCount 1.
                if ((flag & Tools.IS_ANSWERED) != 0) {
                    if (isCorrect) correctCount++;
                    else errorCount++;
                }

                // A match in the favourites join adds IS_FAVORITES on top of the stored flags.
                if (!TextUtils.isEmpty(favoritesId))
                    pagerModel.flag |= Tools.IS_FAVORITES;

                list.add(pagerModel);
                i++;
            } while (cursor.moveToNext());
            examModel.correctCount = correctCount;
            examModel.errorCount = errorCount;
            examModel.dataList = list;
            cursor.close();

            // Clamps a saved index that lies past the end. For example, a saved 12 with 10 rows
            // becomes 9, and that page is then marked IS_SELECTED.
            if (examModel.currentIndex > examModel.dataList.size() - 1)
                examModel.currentIndex = examModel.dataList.size() - 1;
            examModel.dataList.get(examModel.currentIndex).flag |= Tools.IS_SELECTED;

            return examModel;
        }

        // A query with no rows returns null rather than an empty model.
        cursor.close();
        return null;
    }


    @Override
    public String getRecordId() {
        return recordId;
    }

    protected abstract String getSQLite();

    @Override
    public void saveRecord(Model.ExamRecordModel data) {
        String cacheId = data.cacheId;
        SQLiteDatabase db = Tools.getWritableDatabase();
        String execString;
        // A known cache id updates its row. Otherwise a new UUID is inserted and kept in
        // this.cacheId, so the next save updates instead of inserting again.
        if (null != cacheId) {
            execString = String.format(
                    "UPDATE %s SET record_id = '%s', current_index = %s, is_display_color = %s, countdown_time = %s, submitted = %s, submit_time = %s WHERE id = '%s' AND user_id = %s;",
                    "table_cache", recordId, data.currentIndex, data.showAnswer?1:0, data.countdownTime, data.submitted?1:0, data.submitTime, cacheId, userInfo.userId);
        } else {
            cacheId = UUID.randomUUID().toString();
            this.cacheId = cacheId;
            // A submitted session stores current_index 0, so reopening it starts at the first
            // question.
            execString = String.format(
                    "INSERT INTO %s(id, record_id, current_index, is_display_color, countdown_time, submitted, submit_time, user_id) VALUES('%s', '%s', %s, %s, %s, %s, %s, %s);",
                    "table_cache", cacheId, data.recordId, data.submitted?0:data.currentIndex, data.showAnswer?1:0, data.countdownTime, data.submitted?1:0, data.submitTime, userInfo.userId);
        }
        db.execSQL(execString);

        // Without menu entries, only the cache row is saved.
        if (null == data.menu) return;

        db.beginTransaction();
        int key, flag;
        Model.ExamRecordMenuModel menu;
        String recordMenuId;
        // data.menu is indexed by position; keyAt gives each entry's key, which is then used to
        // fetch it.
        for (int i = 0, size = data.menu.size(); i < size; i++) {
            key = data.menu.keyAt(i);
            menu = data.menu.get(key);
            recordMenuId = menu.recordMenuId;
            // The flag is adjusted before it is stored, so the answer-display setting decides
            // whether answered questions can be redone.
            flag = dealWithFlag(menu.flag);
            // Values are positional: id, cache id, title id, is_correct, flag. The cache id here
            // is the one written above, which ChapterQuery's query later matches against
            // record_id.
            execString = null == recordMenuId ?
                    String.format("INSERT INTO %s VALUES('%s', '%s', %s, %s, %s);", "table_cache_menu", UUID.randomUUID().toString(), cacheId, menu.titleId, menu.isCorrect?1:0, flag) :
                    String.format("UPDATE %s SET is_correct = %s, flag = %s WHERE id = '%s';", "table_cache_menu", menu.isCorrect?1:0, flag, recordMenuId);
            db.execSQL(execString);

            // A wrong answer inserts a t_wrong row with correct_count 0 when the question has
            // none. Otherwise the existing row's correct_count is reset to 0.
            if (writeToWrongTable() && !menu.isCorrect)
                db.execSQL(TextUtils.isEmpty(menu.errorId) ?
                        String.format("INSERT INTO %s(id, title_id, user_id, correct_count) VALUES('%s', %s, %s, 0);", "t_wrong", UUID.randomUUID().toString(), menu.titleId, userInfo.userId) :
                        String.format("UPDATE %s SET correct_count = 0 WHERE id = '%s';", "t_wrong", menu.errorId));
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Subclasses return false to keep wrong answers out of t_wrong.
     */
    protected boolean writeToWrongTable() {
        return true;
    }
}
