/*
 * Builds the query that lists every question of the user's subject with a positive section_id and
 * section_type 0, in practice order. Left joins add the cached answer row for this record, a
 * favorite id and a wrong-question id, and dealWithFlag locks any question whose answer is already
 * shown.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

public class SequentialQuery extends BaseQuery {

    public SequentialQuery(Model.UserInfo info, String someId, String recordId) {
        super(info, someId, recordId);
    }

    /**
     * IS_ANSWERABLE is cleared only when IS_ANSWERED is set, and every other bit passes through
     * unchanged.
     */
    @Override
    protected int dealWithFlag(int flag) {
        int result = flag;

        // 已显示答案，则不可作答
        if ((result & Tools.IS_ANSWERED) != 0) {
            result = result & ~Tools.IS_ANSWERABLE;
        }
        return result;
    }

    @Override
    protected String getSQLite() {
        return String.format("SELECT a.*, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, c.id AS favorites_id, d.id AS error_id FROM t_question a LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id LEFT JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id LEFT JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id WHERE a.section_id > 0 AND a.section_type = 0 AND a.subject_id = %s;", cacheId, userInfo.userId, userInfo.userId, userInfo.subjectId);
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }

}
