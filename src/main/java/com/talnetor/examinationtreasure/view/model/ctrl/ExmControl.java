package com.talnetor.examinationtreasure.view.model.ctrl;

import com.talnetor.examinationtreasure.base.ModelJ;

import java.util.List;

public interface ExmControl {
    ModelJ.Control getData();

    void clearAnsweredStatus(List<ModelJ.AnswerChange> answerChangeList);

    void saveAnsweredChange(List<ModelJ.AnswerChange> answerChangeList);

    void saveCurrentPage(int currentIndex, String record_id);

    void saveYearAnsweredData(List<ModelJ.AnswerChange> answerChangeList);

    void saveCollectChange(List<ModelJ.CollectChange> collectChangeList);

    void removeWrongAndGrid(String wrong_id, String grid_id);
}
