/*
 * Loads the chapter menu list from the given database through ChapterModelImpl and hands it to the
 * view wrapped in a Model.WrongModel, then asks the view to refresh.
 */
package com.talnetor.examinationtreasure.view.presenter;

import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.ChapterModelImpl;
import com.talnetor.examinationtreasure.view.ISecondaryView;

import java.util.List;

public class ChapterPresenter {

    private ISecondaryView mView;
    private ChapterModelImpl mModel;


    public ChapterPresenter(ISecondaryView view) {
        this.mView = view;
        mModel = new ChapterModelImpl();
    }

    public void onDestroy() {
        mView = null;
    }

    public void queryData(SQLiteDatabase db) {
        try {
            List<Model.ChapterMenu> data = mModel.queryChapterMenus(db);
            // An empty list is reported as a failure with a fixed message rather than shown as an
            // empty screen.
            if (!data.isEmpty()) {
                mView.setData(new Model.WrongModel(data, 0));
                mView.notifyViewChanged();
            } else {
                mView.failed("未知错误，未找到题目。");
            }
        } catch (Exception e) {
            // Exceptions are logged and their text is shown through failed, so a query error never
            // reaches the caller.
            KtToJavaExt.getInstance().logE("chapter unknown exception : " + e);
            mView.failed(e.toString());
        }
    }
}
