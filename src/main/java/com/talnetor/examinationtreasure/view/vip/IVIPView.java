/*
 * Callbacks for a plan list screen: close, show plans, mark request progress, show messages.
 */
package com.talnetor.examinationtreasure.view.vip;

import com.talnetor.examinationtreasure.view.VIPModel;

public interface IVIPView {
    void close();
    void setData(VIPModel.Request result);
    void beginRequest();
    void endRequest();
    void showIToast(String msg);
}
