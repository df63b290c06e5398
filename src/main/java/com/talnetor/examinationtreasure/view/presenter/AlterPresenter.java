/*
 * Forwards a nickname change from the view to AlterModelImpl and reports the result back. The
 * progress indicator is shown before the request and hidden in either callback, and the model's
 * message is toasted. Only on success is the new name passed to alterSuccess.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.view.alter_nickname.IAlterView;
import com.talnetor.examinationtreasure.view.model.ACallback;
import com.talnetor.examinationtreasure.view.model.AlterModelImpl;

public class AlterPresenter {

    private IAlterView view;
    private AlterModelImpl model;

    public AlterPresenter(IAlterView view) {
        this.view = view;
        this.model = new AlterModelImpl();
    }

    public void alterName(final String nickName) {
        if (view != null) {
            view.showProgress();
        }
        model.alterNickname(nickName, new ACallback() {

            @Override
            public void onFailed(String msg) {
                if (view == null) return;
                view.hideProgress();
                view.showToast(msg);
            }

            @Override
            public void onSuccess(String msg) {
                if (view == null) return;
                view.hideProgress();
                view.showToast(msg);
                view.alterSuccess(nickName);
            }
        });
    }

    /**
     * Clearing the view makes later callbacks return early instead of touching a finished screen.
     */
    public void onDestroy() {
        view = null;
    }

}
