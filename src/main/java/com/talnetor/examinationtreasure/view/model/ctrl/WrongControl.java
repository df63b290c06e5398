/*
 * Runs a practice mode over the questions the current user has answered wrongly. Both queries
 * INNER JOIN t_wrong restricted to that user, so only questions with at least one wrong row
 * appear. The ?1 placeholder is bound from queryArgs, and category "-5" tags this mode's grid
 * records.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

public class WrongControl extends AExmControl {

    @Override
    protected String getCategory() {
        return "-5";
    }

    @Override
    protected String[] queryArgs() {
        // Supplies user_id as the value for ?1. Every ?1 in a query, including both in the page
        // query, takes this same value.
        return new String[]{user_id};
    }

    @Override
    protected String queryGridSQLiteString() {
        // GROUP BY title_id in the subquery keeps one row per question, so a question recorded
        // wrong twice appears once rather than twice.
        return String.format(
                "SELECT g.id, q.title, q.id AS title_id, g.error, s.section_name FROM %s q " +
                        "INNER JOIN (SELECT * FROM %s WHERE user_id = ?1 GROUP BY title_id) w ON w.title_id = q.id " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s WHERE q.subject_id = %s;",
                "t_question", "t_wrong", "t_section", "t_grid_record", getCategory(), subject_id);

    }

    @Override
    protected String queryPageSQLiteString() {
        // The favourites join is also limited to this user and grouped by question, so collect_id
        // reflects only the user's own favourite.
        return String.format(
                "SELECT q.id, q.title, q.answer_explain AS explain, q.answer_img " +
                        ", q.explain_img " +
                        ", a, b, c, d, answers, c.id AS collect_id, w.id AS wrong_id, w.correct_count FROM %s q " +
                        "INNER JOIN (SELECT * FROM %s WHERE user_id = ?1 GROUP BY title_id) w ON w.title_id = q.id " +
                        "LEFT JOIN (SELECT * FROM %s WHERE user_id = ?1 GROUP BY title_id) c ON c.title_id = q.id WHERE q.subject_id = %s;",
                "t_question", "t_wrong", "t_collect", subject_id);
    }
}
