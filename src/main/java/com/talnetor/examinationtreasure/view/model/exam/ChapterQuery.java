/*
 * Loads chapter practice for the section given as someId. getSQLite picks one of two queries by
 * bit value 2 of userInfo.veryImportantPerson, and both join saved menu rows by the current
 * cacheId and the user's favourite and wrong rows. Answered questions are locked against redoing,
 * and leading question numbers are stripped.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

public class ChapterQuery extends BaseQuery {

    public ChapterQuery(Model.UserInfo userInfo, String someId, String recordId) {
        super(userInfo, someId, recordId);
    }

    @Override
    protected String getSQLite() {
        // temp is true when bit value 2 is clear. For example, 5 gives true, selecting the query
        // limited to section_type 0; 6 gives false, selecting the query filtered by subject and
        // section with no section_type test.
        boolean temp = (userInfo.veryImportantPerson & 2) == 0;
        // cacheId is the value getData set just before this call, a single space when no cache row
        // exists.
        return temp ? String.format(
                    "SELECT a.*, b.id AS record_menu_id, b.flag AS flag, b.is_correct AS is_correct, c.id AS favorites_id, d.id AS error_id FROM t_question a " +
                            "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') b ON b.title_id = a.id " +
                            "LEFT JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) c ON c.title_id = a.id " +
                            "LEFT JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                            "WHERE a.section_id = %s AND a.section_type = 0;",
                    cacheId, userInfo.userId,userInfo.userId, someId) : String.format(
                    "SELECT a.*, c.id AS record_menu_id, c.flag, c.is_correct, d.id AS favorites_id, e.id AS error_id FROM %s a " +
                            "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') c ON c.title_id = a.id " +
                            "LEFT JOIN (SELECT id, title_id FROM %s WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                            "LEFT JOIN (SELECT id, title_id FROM t_wrong WHERE user_id = %s GROUP BY title_id) e ON e.title_id = a.id " +
                            "WHERE a.subject_id = %s AND a.section_id = %s;",
                    "t_question", cacheId, "t_collect", userInfo.userId, userInfo.userId, userInfo.subjectId, someId);
    }

    @Override
    protected int dealWithFlag(int flag) {
        // Ignores showAnswer: any answered question loses IS_ANSWERABLE, and unanswered flags pass
        // through unchanged rather than gaining it.
        if ((flag & Tools.IS_ANSWERED) != 0)//章节练习做过的题目不应该可以重新做
            return flag & ~Tools.IS_ANSWERABLE;
        return flag;
    }

    @Override
    protected boolean filterQuestionNumber() {
        // Makes getData remove prefixes such as "3、" from question text.
        return true;
    }

    @Override
    protected boolean writeToWrongTable() {
        // Keeps the base behaviour, so wrong chapter answers are still written to t_wrong.
        return super.writeToWrongTable();
    }
}
