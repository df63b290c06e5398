/*
 * Contract for user account actions: signing out, fetching user info over HTTP and saving it
 * locally, each reporting through a callback.
 */
package com.talnetor.examinationtreasure.view.model;

import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.tools.HttpUtil;

public interface IUserModel {

    void signOut(Callback callback);

    void getData(HttpUtil.Callback<UserInfo> callback);

    void saveToDatabase(UserInfo userInfo, Callback callback);

    interface Callback {
        void onSuccess();

        void onFailed(String msg);
    }
}
