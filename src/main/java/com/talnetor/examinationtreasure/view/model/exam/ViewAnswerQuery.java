/*
 * Loads the questions listed in table_daily for one category and the user's subject, then forces
 * them into a read-only state with answers shown. getData rewrites the base result page by page.
 * saveRecord replaces the base save with a reset of the cache row's position.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

/**
 * 查看答案
 */
public class ViewAnswerQuery extends BaseQuery{

    public ViewAnswerQuery(Model.UserInfo info, String someId, String recordId) {
        super(info, someId, recordId);
    }

    /**
     * Each flag first loses IS_ANSWERABLE and then gains IS_ANSWERED, so every page ends in the
     * same state whatever was cached; showAnswer and isReadyOnly then mark the whole exam.
     */
    @Override
    public Model.ExamModel getData(boolean substring) {
        Model.ExamModel data = super.getData(substring);
        // 查看答案则为不可作答、已显示答案
        for (Model.ExamPagerModel examPagerModel:data.dataList) {
            examPagerModel.flag = examPagerModel.flag & ~Tools.IS_ANSWERABLE;
            examPagerModel.flag = examPagerModel.flag | Tools.IS_ANSWERED;
        }
        // 只能查看答案
        data.showAnswer = true;
        data.isReadyOnly = true;
        return data;
    }

    @Override
    public void saveRecord(Model.ExamRecordModel record) {
        // The passed record is ignored and only current_index on the cache row is set to 0;
        // nothing runs while cacheId is null.
        if (cacheId != null) Tools.getWritableDatabase().execSQL(String.format("UPDATE table_cache SET current_index = 0 WHERE id = '%s';", cacheId));
    }

    @Override
    protected String getSQLite() {
        // The INNER JOIN keeps only questions whose ids appear in table_daily, with recordId used
        // as the category, and GROUP BY title_id keeps one cache, favorite and wrong row per
        // question.
        return String.format("SELECT a.*, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, c.id AS favorites_id, d.id AS error_id" +
                " FROM t_question a INNER JOIN (SELECT title_id FROM table_daily WHERE category = '%s' AND subject_id = %s) p ON p.title_id = a.id" +
                " LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s' GROUP BY title_id) b ON b.title_id = a.id" +
                " LEFT JOIN (SELECT id, title_id FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id" +
                " LEFT JOIN (SELECT id, title_id FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id WHERE a.subject_id = %s;", recordId, userInfo.subjectId, cacheId, userInfo.userId, userInfo.userId, userInfo.subjectId);
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }
}
