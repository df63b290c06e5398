/*
 * Queries one past-year paper, chosen by someId as year_id within the user's subject, with left
 * joins for cached answers, favorites and wrong entries. It allows wrong-table writes only when a
 * permission bit is set, and it locks questions whose answer is already shown.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

/**
 * 历年套卷数据查询
 */
public class YearQuery extends BaseQuery {

    public YearQuery(Model.UserInfo info, String yearId, String recordId) {
        super(info, yearId, recordId);
    }

    @Override
    protected boolean writeToWrongTable() {
        // Bit 0x02 of yearExplainPermission is tested: a value of 3 gives 3 & 2 = 2, so true, and
        // a value of 1 gives 0, so false.
        return (userInfo.yearExplainPermission & 0x02) != 0;
    }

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
        return String.format("SELECT a.*, c.id AS record_menu_id, c.flag AS flag, c.is_correct AS is_correct, d.id AS favorites_id, e.id AS error_id FROM %s a LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') c ON c.title_id = a.id" +
                " LEFT JOIN (SELECT * FROM %s WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id" +
                " LEFT JOIN (SELECT id, title_id FROM t_wrong WHERE user_id = %s GROUP BY title_id) e ON e.title_id = a.id" +
                " WHERE a.subject_id = %s AND a.year_id = %s;", "t_question", cacheId, "t_collect", userInfo.userId, userInfo.userId, userInfo.subjectId, someId);
    }

}
