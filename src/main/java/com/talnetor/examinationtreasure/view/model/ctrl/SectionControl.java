/*
 * Runs a practice mode limited to one section. The section id passed to the constructor is
 * spliced, together with the inherited subject_id, into the grid, page and record queries, and
 * category "-4" tags this mode's grid records. setCurrentPageIndexToCtrl is overridden with an
 * empty body.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

import com.talnetor.examinationtreasure.base.QuestionBankModel;

public class SectionControl extends AExmControl {

    /**
     * This value is placed unquoted into SQL, so it must be text SQLite can compare with
     * q.section_id, such as "12".
     */
    private String section_id;

    public SectionControl(String section_id) {
        this.section_id = section_id;
    }

    @Override
    protected String getCategory() {
        return "-4";
    }

    @Override
    protected String queryGridSQLiteString() {
        // The category filter sits in the ON clause of the grid-record join, so every question of
        // the section appears even when it has no grid record.
        return String.format(
                "SELECT g.id, q.title, q.id AS title_id, g.error, s.section_name FROM %s q " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s WHERE q.section_id = %s AND q.subject_id = %s;",
                "t_question", "t_section", "t_grid_record", getCategory(), section_id,subject_id);

    }

    @Override
    protected String queryPageSQLiteString() {
        return String.format(
                "SELECT q.id, q.title, q.answer_explain AS explain, q.answer_img " +
                        ", q.explain_img " +
                        ", a, b, c, d, answers, c.id AS collect_id, w.id AS wrong_id, w.correct_count FROM %s q " +
                        "LEFT JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s w ON w.title_id = q.id WHERE q.section_id = %s AND q.subject_id = %s;",
                "t_question", "t_collect", "t_wrong", section_id,subject_id);
    }

    /**
     * Counts grid records per error value. For example, three records with error 0 and two with
     * error 1 yield rows (0, 3) and (1, 2). The INNER JOIN drops records whose question is outside
     * this section and subject.
     */
    @Override
    protected String queryRecordSQLiteString() {
        return String.format(
                "SELECT g.error, COUNT(g.error) AS total FROM %s g " +
                        "INNER JOIN %s q ON q.id = g.title_id " +
                        "WHERE g.category = %s AND q.section_id = %s AND q.subject_id = %s GROUP BY g.error;",
                "t_grid_record", "t_question", getCategory(), section_id,subject_id);
    }

    // the current page index is not stored for section practice
    @Override
    protected void setCurrentPageIndexToCtrl(QuestionBankModel.Control ctrl) {
    }
}
