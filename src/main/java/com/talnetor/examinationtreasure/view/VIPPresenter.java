/*
 * Connects a membership view to VIPModel. getData starts the async request; success passes the
 * reply to the view and then ends its request state, while failure only ends the request.
 * onDestroy drops the view.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.view.vip.IVIPView;

public class VIPPresenter {
    private IVIPView view;
    private VIPModel model;

    public VIPPresenter(IVIPView view) {
        this.view = view;
        model = new VIPModel();
    }

    public void getData() {
        model.getData(new HttpUtil.Callback<VIPModel.Request>() {
            @Override
            public void onFailed() {
                // The view may already be cleared by onDestroy when the reply arrives, so late
                // callbacks do nothing.
                if (view == null) return;
                view.endRequest();
            }

            @Override
            public void onSuccess(VIPModel.Request responseData) {
                if (view == null) return;
                // Data is set before endRequest so the view already holds it when it leaves the
                // loading state.
                view.setData(responseData);
                view.endRequest();
            }
        });
    }

    public void onDestroy() {
        view = null;
    }
}
