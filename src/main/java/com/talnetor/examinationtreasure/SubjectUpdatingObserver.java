package com.talnetor.examinationtreasure;

import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.CheckSVersion;

import java.util.List;

import kotlin.jvm.functions.Function0;

class SubjectUpdatingObserver extends CheckSVersion.UpdatingObserver {

    final MainActivity activity;
    final List subjects;
    final int[] selectedIndex;
    final Function0 onFinished;
    final CheckSVersion.UpdatingObserver[] observers;

    SubjectUpdatingObserver(final MainActivity activity, List subjects, final int[] selectedIndex, Function0 onFinished, CheckSVersion.UpdatingObserver[] observers) {
        this.activity = activity;
        this.subjects = subjects;
        this.selectedIndex = selectedIndex;
        this.onFinished = onFinished;
        this.observers = observers;
    }

    @Override
    public void dismissLoadingDialog() {
        Model.ServerSubjectListMenu subjectListMenu = (Model.ServerSubjectListMenu) subjects.get(selectedIndex[0]);
        if (subjectListMenu.videoStatus == 2) {
            activity.userInfo.videoPermission = 2;
        }
        if (subjectListMenu.wrongStatus == 2) {
            activity.userInfo.veryImportantPerson = 2;
        }
        if (subjectListMenu.yearStatus == 2) {
            activity.userInfo.veryImportantPerson = 2;
        }
        activity.waitDialog.dismiss();
        activity.doneDialog.setTitle("完成");
        activity.doneDialog.setHideCallback(onFinished);
        activity.doneDialog.show();
    }

    @Override
    public void showTips(String msg) {
        activity.doneDialog.setTitle("Download failed\nPlease check your internet connection and Retry.");
        QuestionBankModel.SubjectListMenu menu = new QuestionBankModel.SubjectListMenu();
        Model.ServerSubjectListMenu subjectListMenu = (Model.ServerSubjectListMenu) subjects.get(selectedIndex[0]);
        menu.id = subjectListMenu.id;
        menu.subject_name = subjectListMenu.subject_name;
        activity.doneDialog.setHideCallback(() -> {
            if (observers[0] != null) {
                CheckSVersion.getInstance().serverHandshake(menu, observers[0]);
            }
            return null;
        });
        activity.doneDialog.show();
    }
}
