/*
 * Bridges the analysis screen and DetailsModelImpl. It runs the query on the shared readable
 * database on the calling thread and pushes the resulting HTML pages to the view.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.view.simulation.DetailsModelImpl;
import com.talnetor.examinationtreasure.view.simulation.IExamQuestionsAnalysisView;

public class DetailsPresenter {

    private IExamQuestionsAnalysisView view;
    private DetailsModelImpl model;

    public DetailsPresenter(IExamQuestionsAnalysisView iExamQuestionsAnalysisView) {
        this.view = iExamQuestionsAnalysisView;
        this.model = new DetailsModelImpl();
    }

    public void initData(int type, int yearId, int flag) {
        /**
         * 查询数据库并更新界面
         */
        String[] arr = model.queryData(DatabaseHelper.getInstance().getReadableDatabase(), type, yearId, flag);
        // The array must be set before notifyDataChanged so that the adapter counts the new pages.
        view.setData(arr);
        view.notifyDataChanged();
    }

    public void onDestroy() {
        view = null;
    }

}
