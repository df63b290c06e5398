/*
 * The view contract DetailsPresenter uses: set the page HTML, then refresh.
 */
package com.talnetor.examinationtreasure.view.simulation;

public interface IExamQuestionsAnalysisView {

    void setData(String[] arr);

    void notifyDataChanged();
}
