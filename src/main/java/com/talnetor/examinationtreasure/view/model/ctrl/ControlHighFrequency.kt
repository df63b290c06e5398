/*
 * Builds two SQLite query strings limited to the question ids given to the constructor: a page
 * query that joins each question to its collect and wrong-answer rows, and a grid query that joins
 * section names and this control's grid records.
 */
package com.talnetor.examinationtreasure.view.model.ctrl

class ControlHighFrequency(private val id: String) : AExmControl() {

    override fun getCategory(): String = "-7"

    override fun queryPageSQLiteString(): String {
        return "SELECT a.id, a.title, a.answer_explain" +
                " AS explain, a.answer_img, a.explain_img, a.a, a.b, a.c, a.d," +
                " a.answers, b.id AS collect_id, c.id AS wrong_id, c.correct_count" +
                " FROM t_question a" +
                " LEFT JOIN t_collect b ON b.title_id = a.id" +
                " LEFT JOIN t_wrong c ON c.title_id = a.id" +
                " WHERE subject_id = " + subject_id + " AND a.id IN (" + id + ");"
    }

    override fun queryGridSQLiteString(): String {
        return "SELECT b.id, a.title, a.id AS title_id, b.error, c.section_name" +
                " FROM t_question a " +
                "LEFT JOIN t_section c ON c.id = a.section_id " +
                "LEFT JOIN t_grid_record b ON b.title_id = a.id AND b.category = $category" +
                " WHERE a.subject_id = $subject_id AND a.id IN ($id);"
    }
}
