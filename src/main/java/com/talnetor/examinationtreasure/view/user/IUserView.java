/*
 * Callbacks a user profile screen offers: show data, report errors, close, toggle sign-out
 * progress, and Boolean observation.
 */
package com.talnetor.examinationtreasure.view.user;

import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.common.IObservable;

public interface IUserView extends IObservable<Boolean> {
    void setData(UserInfo data);
    void failed(String msg);
    void closeActivity();
    void beginSignOut();
    void endSignOut();
}
