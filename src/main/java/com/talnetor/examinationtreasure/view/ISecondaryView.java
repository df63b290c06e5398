/*
 * View contract that takes wrong-question data, refreshes, and shows a failure message.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.base.Model;

public interface ISecondaryView {
    void notifyViewChanged();

    void setData(Model.WrongModel data);

    void failed(String msg);
}
