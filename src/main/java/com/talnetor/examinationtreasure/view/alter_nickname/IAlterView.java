/*
 * Callbacks through which the nickname presenter reports progress, messages and success.
 */
package com.talnetor.examinationtreasure.view.alter_nickname;

public interface IAlterView {
    void alterSuccess(String newNick);
    void showProgress();
    void hideProgress();
    void showToast(String msg);
}
