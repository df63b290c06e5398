/*
 * Runs a practice mode over the questions of one year within the subject. The year id is spliced
 * into the grid and page queries, category "-6" tags this mode's grid records, and the current
 * page index is not stored. The constructor passes fixed arguments to the superclass.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

import com.talnetor.examinationtreasure.base.QuestionBankModel;

public class YearControl extends AExmControl {

    /**
     * This value is inserted unquoted into SQL, so it must be text SQLite can compare with
     * q.year_id.
     */
    private String year_id;

    public YearControl(String year_id) {
        super(false, true);
        this.year_id = year_id;
    }

    @Override
    protected String getCategory() {
        return "-6";
    }

    @Override
    protected String queryGridSQLiteString() {
        // The category test sits in the ON clause, so questions without a grid record still appear
        // with null grid columns.
        return String.format(
                "SELECT g.id, q.title, q.id AS title_id, g.error, s.section_name FROM %s q " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s WHERE q.year_id = %s AND q.subject_id = %s;",
                "t_question", "t_section", "t_grid_record", getCategory(), year_id, subject_id);

    }

    @Override
    protected String queryPageSQLiteString() {
        // The WHERE operands come in the opposite order to the grid query, but both select the
        // same year and subject.
        return String.format(
                "SELECT q.id, title, answer_explain AS explain, answer_img" +
                        ", explain_img " +
                        ", a, b, c, d, answers, c.id AS collect_id, w.id AS wrong_id, w.correct_count FROM %s q " +
                        "LEFT JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s w ON w.title_id = q.id WHERE q.subject_id = %s AND q.year_id = %s;",
                "t_question", "t_collect", "t_wrong", subject_id, year_id);
    }

    // the current page index is not stored for year practice
    @Override
    protected void setCurrentPageIndexToCtrl(QuestionBankModel.Control ctrl) {
    }
}
