/*
 * Supplies the favourites question set to AExmControl. Both queries join t_question with
 * t_collect, so only collected questions of the current subject appear, each with its wrong-answer
 * record if there is one. Grid answers are saved under category "-3", and no saved page position
 * is loaded.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

import com.talnetor.examinationtreasure.base.QuestionBankModel;

public class CollectionControl extends AExmControl {


    @Override
    protected String getCategory() {
        return "-3";
    }

    @Override
    protected void setCurrentPageIndexToCtrl(QuestionBankModel.Control control) {
        // do nothing
    }

    @Override
    protected String queryPageSQLiteString() {
        return String.format(
                "SELECT q.id, title, answer_explain AS explain, " +
                        "answer_img, explain_img , a, b, c, d, answers, " +
                        "c.id AS collect_id, " +
                        "w.id AS wrong_id, w.correct_count " +
                        "FROM %s q INNER JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s w ON w.title_id = q.id " +
                        "WHERE q.subject_id = %s;",
                "t_question", "t_collect",
                "t_wrong",
                subject_id);
    }

    @Override
    protected String queryGridSQLiteString() {
        // The t_grid_record join keeps its category test in the ON clause, so a question with no
        // record in this category still appears with a null g.id, which AExmControl treats as
        // unanswered.
        return String.format(
                "SELECT g.id, q.title, q.id AS title_id, g.error, s.section_name " +
                        "FROM %s q INNER JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s " +
                        "WHERE q.subject_id = %s;",
                "t_question", "t_collect",
                "t_section",
                "t_grid_record", getCategory(),
                subject_id);
    }
}
