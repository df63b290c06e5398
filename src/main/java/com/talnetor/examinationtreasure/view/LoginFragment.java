package com.talnetor.examinationtreasure.view;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.libbielibrary.BaseFragment;

/**
 * The login page of the page stack: it opens the login screen (LoginViewImpl) and closes when
 * that screen returns. After a login the shared user is read again from the database and the
 * page before is told to refresh its login state.
 */
public class LoginFragment extends BaseFragment {
    private Model.UserInfo userInfo;
    private boolean loginOpened;

    @Override
    protected int layoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        userInfo = bundle.getParcelable(Tools.KEY_USER);
    }

    @Override
    public void initData() {
        if (loginOpened) return;
        loginOpened = true;
        LoginViewImpl.startActivity(mRoot.getContext(), logged -> {
            if (!logged) return;
            Model.UserInfo user = new Tools().getUserInfo();
            if (userInfo != null) {
                userInfo.userId = user.userId;
                userInfo.uuid = user.uuid;
                userInfo.nickname = user.nickname;
                userInfo.phone = user.phone;
                userInfo.avatarUrl = user.avatarUrl;
                userInfo.subjectId = user.subjectId;
                userInfo.isLogin = user.isLogin;
            }
            notifyBeforeView(Tools.NOTIFY_SPEC_LOGIN_STATUS_REFRESH);
        }, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from the login screen, logged in or not
        if (loginOpened) {
            finishSelf();
        }
    }
}
