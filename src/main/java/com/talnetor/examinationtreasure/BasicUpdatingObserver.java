package com.talnetor.examinationtreasure;

import com.talnetor.examinationtreasure.common.CheckSVersion;

class BasicUpdatingObserver extends CheckSVersion.UpdatingObserver {

    final MainActivity activity;

    BasicUpdatingObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void dismissLoadingDialog() {
        activity.waitDialog.dismiss();
    }

    @Override
    public void showTips(String msg) {
        activity.waitDialog.dismiss();
        activity.doneDialog.setTitle(msg);
        activity.doneDialog.setHideCallback(null);
        activity.doneDialog.show();
    }
}
