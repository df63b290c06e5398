/*
 * Queries the user's wrong-question set. The INNER JOIN on t_wrong keeps only questions the user
 * has a wrong entry for in the current subject, and left joins add the favorite id and the cached
 * answer row for this record.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;

/**
 * 错题集查询
 */
public class WrongQuery extends BaseQuery{

    public WrongQuery(Model.UserInfo info, String someId, String recordId) {
        super(info, someId, recordId);
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }

    @Override
    protected String getSQLite() {
        // GROUP BY title_id on t_wrong makes each question appear once even when it has several
        // wrong entries.
        return String .format("SELECT a.*, b.id AS error_id, c.id AS favorites_id, d.id AS record_menu_id, d.flag AS flag, d.is_correct AS is_correct" +
                " FROM t_question a INNER JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) b ON b.title_id = a.id" +
                " LEFT JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id" +
                " LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') d ON d.title_id = a.id" + " WHERE a.subject_id = %s", userInfo.userId, userInfo.userId, cacheId, userInfo.subjectId
        );
    }
}
