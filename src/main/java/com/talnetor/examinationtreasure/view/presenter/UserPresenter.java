/*
 * Loads and caches the current user's profile for the user screen and handles sign-out. The
 * constructor registers the key "UserPresenter" for the LEVEL_USER_REFERENCE_DATA event, which
 * re-runs getData. onDestroy unregisters the same key and drops the view. Fetched data goes to the
 * view first and is then saved locally. Sign-out closes the screen, notifies the profile page and
 * clears grid records.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.model.IUserModel;
import com.talnetor.examinationtreasure.view.model.UserModelImpl;
import com.talnetor.examinationtreasure.view.user.IUserView;

public class UserPresenter {

    private IUserModel model;
    private IUserView view;
    /**
     * The same key is used for EventBus registration and unregistration, so the two must match.
     */
    private String className = "UserPresenter";

    public UserPresenter(IUserView view, Model.UserInfo data) {
        this.view = view;
        this.model= new UserModelImpl(data);

        /**
         * register some events
         */
        EventBus eventBus = EventBus.getInstance();
        // The handler ignores the event's arguments and re-fetches the profile.
        eventBus.register(className, eventBus.obtain(Constants.LEVEL_USER_REFERENCE_DATA, (objects) -> {
            getData();
            KtToJavaExt.getInstance().logE("notified from picture view ");
            return null;
        }));
    }

    public void getData() {
        model.getData(new HttpUtil.Callback<UserInfo>() {
            @Override
            public void onFailed() {
                if (view != null) {
                    // Every fetch failure is reported as a network problem, whatever its cause.
                    view.failed("请检查您的网络");
                }
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                // notify view
                if (view != null) {
                    view.setData(userInfo);
                }
                // save to local database
                model.saveToDatabase(userInfo, new IUserModel.Callback() {
                    @Override
                    public void onFailed(String msg) {
                        // just keep silent
                    }

                    @Override
                    public void onSuccess() {
                        if (view != null) {
                            view.notifyObserver(true);
                        }
                    }
                });
            }
        });
    }

    public void onDestroy() {
        EventBus eventBus = EventBus.getInstance();
        eventBus.unregister(className);

        view = null;
    }

    public void signOut() {
        if (view != null) {
            view.beginSignOut();
        }
        model.signOut(new IUserModel.Callback() {
            @Override
            public void onFailed(String msg) {
                if (view == null) return;
                view.failed(msg);
                view.endSignOut();
            }

            @Override
            public void onSuccess() {
                // If the view is already gone, none of the success steps run, so the profile page
                // event and the clearing of grid records are skipped too.
                if (view == null) return;
                view.closeActivity();
                EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);

                DatabaseHelper.getInstance().clearGridRecords(null);
            }
        });
    }

}
