/*
 * Runs a practice mode over every question of the subject whose section_id is positive, ordered by
 * section_id, with category "-1" marking its grid records. The grid and page queries use the same
 * filter and ordering, so both walk the questions section by section.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

public class SequentialControl extends AExmControl {

    @Override
    protected String getCategory() {
        return "-1";
    }

    @Override
    protected String queryGridSQLiteString() {
        // Questions without a grid record of this category still appear, because the category test
        // sits in the ON clause.
        return String.format(
                "SELECT g.id, q.title, q.id AS title_id, g.error, s.section_name FROM %s q " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s WHERE q.section_id > 0 AND q.subject_id = %s ORDER BY q.section_id;",
                "t_question", "t_section", "t_grid_record", getCategory(),subject_id);

    }

    @Override
    protected String queryPageSQLiteString() {
        // Collect and wrong rows are joined without a user filter, so any matching row sets
        // collect_id or wrong_id.
        return String.format(
                "SELECT q.id, title, answer_explain AS explain, answer_img" +
                        ", explain_img " +
                        ", a, b, c, d, answers, c.id AS collect_id, w.id AS wrong_id, w.correct_count FROM %s q " +
                        "LEFT JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s w ON w.title_id = q.id WHERE q.section_id > 0 AND q.subject_id = %s ORDER BY q.section_id;",
                "t_question", "t_collect", "t_wrong",subject_id);
    }

}
