/*
 * Casts an untyped record to PageMeModelImpl.Record and hands it to the view's setData.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.view.model.PageMeModelImpl;

public final class PageMeViewHelper {
    public static void setData(IPageMeView view, Object record) {
        view.setData((PageMeModelImpl.Record) record);
    }
}
