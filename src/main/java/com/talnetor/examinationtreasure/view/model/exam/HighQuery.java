/*
 * Answers queries over an explicit list of question ids, attaching progress, favorites and wrong
 * answers, and removes the answerable bit from answered questions.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

/**
 * <p>
 * 高频, 错题本,
 */
public class HighQuery extends BaseQuery {

    public HighQuery(Model.UserInfo userInfo, String someId, String recordId) {
        super(userInfo, someId, recordId);
    }

    @Override
    protected String getSQLite() {
        // someId is placed unquoted inside IN (...), so it is read as a comma-separated list of
        // question ids. There is no subject filter here.
        return String.format("SELECT a.*, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, " +
                        "c.id AS favorites_id, d.id AS error_id " +
                        "FROM t_question a " +
                        "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id " +
                        "LEFT JOIN (SELECT id, title_id FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id " +
                        "LEFT JOIN (SELECT id, title_id FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                        "WHERE a.id IN (%s);",
                cacheId, userInfo.userId, userInfo.userId, someId);
    }

    @Override
    protected int dealWithFlag(int flag) {
        // 已答过的题去掉能填写答案标志
        if ((flag & Tools.IS_ANSWERED) != 0) {
            // A flag holding both IS_ANSWERED and IS_ANSWERABLE comes back with IS_ANSWERABLE
            // cleared; a flag without IS_ANSWERED is returned unchanged.
            flag &= ~Tools.IS_ANSWERABLE;
        }

        return flag;
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }
}
