/*
 * Lists every question of the user's subject that appears in t_collect, with answer progress for
 * the current cache.
 */
package com.talnetor.examinationtreasure.view.model.exam;

import com.talnetor.examinationtreasure.bean.Model;

/**
 * <p>
 * 收藏库
 */
public class FavoritesQuery extends BaseQuery {

    public FavoritesQuery(Model.UserInfo userInfo, String someId, String recordId) {
        super(userInfo, someId, recordId);
    }

    @Override
    protected String getSQLite() {
        // The inner join on t_collect, grouped by title_id, keeps only favorited questions, each
        // once. The left joins add nullable progress from table_cache_menu under cacheId and a
        // grouped wrong-answer row.
        return String.format("SELECT a.*, c.id AS record_menu_id, " +
                        "c.flag AS flag, c.is_correct AS is_correct, " +
                        "d.id AS favorites_id, e.id AS error_id " +
                        "FROM t_question a " +
                        "INNER JOIN (SELECT * FROM t_collect WHERE user_id = %s GROUP BY title_id) d ON d.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM table_cache_menu WHERE record_id = '%s') c ON c.title_id = a.id " +
                        "LEFT JOIN (SELECT * FROM t_wrong WHERE user_id = %s GROUP BY title_id) e ON e.title_id = a.id " +
                        "WHERE a.subject_id = %s;",
                userInfo.userId, cacheId, userInfo.userId, userInfo.subjectId);
    }

    @Override
    protected boolean filterQuestionNumber() {
        return true;
    }

}
