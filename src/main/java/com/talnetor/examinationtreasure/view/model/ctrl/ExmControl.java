/*
 * Contract for a practice session: getData builds the pages and grid once, and the other methods
 * write answers, favourites and page position back to storage or clear them.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

import com.talnetor.examinationtreasure.base.QuestionBankModel;

import java.util.List;

public interface ExmControl {
    QuestionBankModel.Control getData();

    void clearAnsweredStatus(List<QuestionBankModel.AnswerChange> answerChangeList);

    void saveAnsweredChange(List<QuestionBankModel.AnswerChange> answerChangeList);

    void saveCurrentPage(int currentIndex, String record_id);

    void saveYearAnsweredData(List<QuestionBankModel.AnswerChange> answerChangeList);

    void saveCollectChange(List<QuestionBankModel.CollectChange> collectChangeList);

    void removeWrongAndGrid(String wrong_id, String grid_id);
}
