/*
 * Declares what a "me" page view offers its presenter: the activity context and root view, dialog
 * and loading control, record data and refresh, and starting screens for a result. It also takes
 * updates as IQueriedView and as an IObserver of Boolean.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Context;
import android.view.View;

import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.view.model.PageMeModelImpl;

public interface IPageMeView extends IQueriedView, IObserver<Boolean> {


    Context getActivityContext();

    void dismissDialog();

    View getRootView();

    void dismissLoading();

    void showLoading();

    void setData(PageMeModelImpl.Record data);

    @Override
    void setData(Object data);

    void refresh(PageMeModelImpl.Record data);

    void showProgressDialog();

    void startActivityForResult(Class clazz, int requestCode);

    void notifyData(int refresh);
}
