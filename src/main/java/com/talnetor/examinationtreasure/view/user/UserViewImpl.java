/*
 * Shows a user's nickname, account and picture, and lets the user edit the nickname, open the
 * picture, or sign out after a confirmation dialog. A UserPresenter built in initData gets this
 * screen as its view. Through the IUserView callbacks, setData fills the widgets, beginSignOut and
 * endSignOut swap the button label for a progress bar and back, and closeActivity ends the screen.
 * Callers use one of two static startActivity methods, which keep the listener or observer in
 * static fields shared by every instance. When no user arrives in the intent, the user from
 * Tools().getUserInfo() is used instead.
 */
package com.talnetor.examinationtreasure.view.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.bean.UserInfo;
import com.talnetor.examinationtreasure.common.DisplayPictureView;
import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.alter_nickname.AlterNickViewImpl;
import com.talnetor.examinationtreasure.view.presenter.UserPresenter;
import com.talnetor.libbielibrary.DoubleSelectionDialog;

import org.jetbrains.annotations.Nullable;

public class UserViewImpl extends Activity implements IUserView {
    private Button signOut;
    private TextView nick;
    private TextView phone;
    private ImageView displayPicture;
    private ProgressBar progressBar;
    private UserPresenter userPresenter;
    /**
     * Static, so the observer set by the second startActivity outlives its caller and is shared by
     * every instance until removeObserver clears it.
     */
    private static IObserver<Boolean> mObserver = null;
    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;
    /**
     * Set by the first startActivity after the launch intent is sent; being static, it holds the
     * last listener passed, across instances.
     */
    public static OnLoginStateChangeListener onLoginStateChangeListener;
    private DoubleSelectionDialog choiceDialog;

    /**
     * Sends the user and app info as parcelable extras; FLAG_ACTIVITY_NEW_TASK lets a Context that
     * is not an Activity start this screen.
     */
    public static void startActivity(Context context, Model.UserInfo data,Model.AppInfo appInfo,OnLoginStateChangeListener listener) {
        context.startActivity(new Intent(context, UserViewImpl.class)
                .putExtra("key_user", data)
                .putExtra("key_app_info",appInfo)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        UserViewImpl.onLoginStateChangeListener=listener;
    }

    /**
     * Stores the observer before launching and sends no extras, so userInfo and appInfo read as
     * null here and the Tools fallback supplies the user.
     */
    public static void startActivity(Context context, IObserver<Boolean> observer) {
        mObserver = observer;
        context.startActivity(new Intent(context, UserViewImpl.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Both extras come back null when the screen was opened through the observer overload.
        Intent intent = getIntent();
        userInfo = intent.getParcelableExtra("key_user");
        appInfo=intent.getParcelableExtra("key_app_info");
        return super.initArgs(bundle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user;
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);

        displayPicture = findViewById(R.id._dp_icon);
        nick = findViewById(R.id._nick_content);
        phone = findViewById(R.id._phone_content);
        signOut = findViewById(R.id._sign_out);
        progressBar = findViewById(R.id._progress);
        ConstraintLayout constraintLayout = findViewById(R.id._parent);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Built once per instance; its width comes from appInfo when one was passed, otherwise
        // from MyApplication.screenWidth.
        if (choiceDialog == null) {
            choiceDialog = new DoubleSelectionDialog(UserViewImpl.this,constraintLayout,appInfo != null ? appInfo.windowWidth : MyApplication.screenWidth,
                    "确认", "取消",
                    ()-> {
                        // userPresenter is read only when confirm is tapped, not while the dialog
                        // is being built.
                        userPresenter.signOut();
                        return null;
                    }, ()-> {
                        // Cancel does no work here; the null return only satisfies the callback's
                        // return type.
                        return null;
                    }, "确认退出登陆吗？", 2
            );
        }
        //DP
        findViewById(R.id._dp).setOnClickListener((v) -> {
            // Reads the extra again rather than the field, and falls back to the Tools user when
            // the intent carried none.
            Model.UserInfo userInfo = getIntent().getParcelableExtra("key_user");
            UserViewImpl.this.startActivity(new Intent(UserViewImpl.this, DisplayPictureView.class)
                    .putExtra("key_user", userInfo != null ? userInfo : new Tools().getUserInfo()));
        });
        //退出
        signOut.setOnClickListener((v) -> {
            // Sign-out goes through the confirmation dialog first; only its confirm button calls
            // the presenter.
            choiceDialog.show();
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Drops the button's default state-list animation, which under Material themes changes
            // its elevation when pressed.
            signOut.setStateListAnimator(null);
        }

        StatusBarColorTool.setLightMode(this,ContextCompat.getColor(this, R.color.white),true);
    }

    @Override
    protected void initData() {
        // Same fallback as the picture click; the presenter then holds this screen as its
        // IUserView, which is how setData, failed and the sign-out callbacks can be reached.
        Model.UserInfo userInfo = getIntent().getParcelableExtra("key_user");
        userPresenter = new UserPresenter(this, userInfo != null ? userInfo : new Tools().getUserInfo());
        userPresenter.getData();
    }

    @Override
    protected void onDestroy() {
        // Notifies the presenter before the base Activity's own teardown runs.
        userPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void setData(UserInfo data) {
        // Every displayed value comes from data.menuList: nickName, userAccount and the faceImg
        // picture source.
        UserInfo.MenuListBean menuListBean = data.menuList;
        nick.setText(menuListBean.nickName);
        phone.setText(menuListBean.userAccount);
        // default_dp shows while the picture loads and also when loading fails;
        // DiskCacheStrategy.ALL caches both the fetched data and the decoded image.
        RequestOptions options=new RequestOptions()
                .placeholder(R.drawable.default_dp)
                .error(R.drawable.default_dp)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide
                .with(displayPicture)
                .load(menuListBean.faceImg)
                .apply(options)
                .into(displayPicture)
        ;
        //昵称点击
        findViewById(R.id._nick).setOnClickListener((v) -> {
            // Each setData call replaces this listener and passes the nickname captured at that
            // call; request code 20 is the one onActivityResult matches.
            AlterNickViewImpl.startActivityForResult(this,"昵称",menuListBean.nickName,20);
        });
    }

    @Override
    public void closeActivity() {
        MyApplication.finishActivity("main");
        finish();
    }

    @Override
    public void beginSignOut() {
        // Blanks the label and detaches the click listener so no second sign-out can start while
        // the progress bar shows.
        signOut.setText("");
        signOut.setOnClickListener(null);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void endSignOut() {
        signOut.setText(R.string.signOut);
        // The restored listener calls signOut directly, so taps after this point skip the
        // confirmation dialog.
        signOut.setOnClickListener((v) -> {
            userPresenter.signOut();
        });
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void failed(String msg) {
        KtToJavaExt.getInstance().toast(msg);
    }

    @Override
    public void setObserver(IObserver<Boolean> observer) {
    }

    @Override
    public void notifyObserver(Boolean content) {
        // Forwards only when an observer is registered; after removeObserver this does nothing.
        if (mObserver != null)
            mObserver.onUpdate(content);
    }

    @Override
    public void removeObserver() {
        mObserver = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen can return no Intent; without this check the extra lookup below would
        // throw on null.
        if (data == null) {
            return;
        }
        // Code 20 matches the nickname editor launched in setData; the returned "nickname" extra
        // updates only the label, not menuListBean.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            String nickname = data.getStringExtra("nickname");
            nick.setText(nickname);
        }
    }

    /**
     * Type of the static onLoginStateChangeListener field; its one method takes a boolean sign-out
     * flag.
     */
    public interface OnLoginStateChangeListener {
        void isSignOut(boolean isSignOut);
    }
}
