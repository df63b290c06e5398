/*
 * Lists the subjects from the server so the user can pick a different one, then records the choice
 * locally and reports it. startActivity stores an optional callback in a static field and passes
 * the subject id, user and app info as extras. initArgs reads the extras, initWidget sets up the
 * toolbar and an empty list, and initData fetches the subjects and fills the adapter grouped by
 * grade. Tapping a row that is not current either saves at once or first runs a server handshake,
 * and saveAfterChange writes preferences and the t_user row, posts events and finishes after a
 * confirmation dialog.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.bean.TableSubject;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.CheckSVersion;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.common.SubjectDecoration;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.Memberships;
import com.talnetor.examinationtreasure.tools.MyEventBus;
import com.talnetor.libbielibrary.LoadingDialog;
import com.talnetor.libbielibrary.TipsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwitchAccountActivity extends Activity{

    /**
     * Root view that hosts the loading and tips dialogs and also schedules the delayed finish.
     */
    private ViewGroup parent;
    /**
     * Created on the first tap that needs a handshake and reused for later ones.
     */
    LoadingDialog loadingDialog;

    /**
     * Static, so it outlives the instance that reads it; each startActivity call overwrites it,
     * and the two-argument overload sets it to null.
     */
    private static OnSwitch onSwitch;

    private Model.AppInfo appInfo;
    /**
     * Stays null when no user extra was passed; saveAfterChange then falls back to the userId
     * preference.
     */
    private String userId;

    public interface OnSwitch{
        void invoke(String result);
    }

    /**
     * Opens the screen without callback, user or app info, so initArgs builds a default AppInfo.
     */
    public static void startActivity(Context context, int subjectId){
        startActivity(context, subjectId, null, null, null);
    }

    public static void startActivity(Context context, int subjectId, OnSwitch callback,
                                     Model.UserInfo userInfo, Model.AppInfo appInfo){
        onSwitch = callback;
        Intent intent = new Intent(context, SwitchAccountActivity.class).putExtra("id", subjectId);
        if(userInfo != null) {
            intent.putExtra("key_user", userInfo);
        }
        if(appInfo != null){
            intent.putExtra("key_app_info", appInfo);
        }
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
        context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        Model.UserInfo userInfo = getIntent().getParcelableExtra("key_user");
        Model.AppInfo appInfo = getIntent().getParcelableExtra("key_app_info");
        if(userInfo != null){
            userId = userInfo.userId;
        }
        if(appInfo != null){
            this.appInfo = appInfo;
        }else{
            // Fallback built from the display width and height and from whether the SDK is at
            // least M (API 23); the last argument is passed as 0.
            this.appInfo = new Model.AppInfo(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M, 0);
        }
        return super.initArgs(bundle);
    }

    private TipsDialog tipsDialog;

    private AdapterJ<TableSubject> mAdapter;

    /**
     * Currently selected subject from CheckSVersion; rows whose id equals its subject_id are
     * marked current.
     */
    private QuestionBankModel.SubjectVersionData data;

    /**
     * Inserts at addIndex instead of appending so initData can group rows by grade; it
     * dereferences data, so it may only run once data is non-null.
     */
    private void addToList(int addIndex, QuestionBankModel.SubjectListMenu subjectListMenu, LinkedList<TableSubject> list) {
        list.add(addIndex, new TableSubject(
                subjectListMenu.id,
                subjectListMenu.subject_name,
                subjectListMenu.grade,
                subjectListMenu.id == data.subject_id));
    }

    @Override
    protected void initData() {

        final AlertDialog dialog = showLoading((ViewGroup) findViewById(R.id._parent),"请稍等..");

        // Read before the request is sent; the success callback checks it for null because
        // addToList dereferences it.
        data = CheckSVersion.getInstance().getCurrentSubjectData();

        HttpUtil.Callback<QuestionBankModel.SubjectList> callback = new HttpUtil.Callback<QuestionBankModel.SubjectList>() {
            @Override
            public void onFailed() {
                dialog.dismiss();
                showShortToast("请检查您的网络");
            }
            @Override
            public void onSuccess(QuestionBankModel.SubjectList subjectList) {

                LinkedList<TableSubject> result = new LinkedList<>();

                int iBeginner = 0, iMiddle = 0, iExpert = 0;

                // Each counter is the index where the next row of that grade goes, and inserting a
                // higher grade pushes the lower grades down, so their counters rise too. Trace: 初级
                // A goes to 0, giving iBeginner 1. 高级 B goes to 0, giving [B, A] with iExpert 1,
                // iMiddle 1 and iBeginner 2. 中级 C goes to 1, giving [B, C, A]. Rows with any other
                // grade are dropped.
                for(QuestionBankModel.SubjectListMenu m : subjectList.resultList){
                    // Checked per item, so an empty resultList skips this check and simply clears
                    // the list.
                    if(data == null) {
                        onFailed();
                        return;
                    }
                    // 插入位置使列表按 高级、中级、初级 的顺序排列
                    switch (m.grade) {
                        case "初级":
                            addToList(iBeginner, m, result);
                            iBeginner++;
                            break;
                        case "中级":
                            addToList(iMiddle, m, result);
                            iMiddle++;
                            iBeginner++;
                            break;
                        case "高级":
                            addToList(iExpert, m, result);
                            iExpert++;
                            iMiddle++;
                            iBeginner++;
                            break;
                    }
                }

                // Replaces the adapter contents from the callback and relies on mAdapter having
                // been assigned in initWidget.
                mAdapter.clearAndFill(result);
                mAdapter.notifyDataSetChanged();

                dialog.dismiss();

            }
        };

        // Posts an empty parameter map to the android/113 endpoint; the callback above dismisses
        // the loading dialog on both outcomes.
        HttpUtil.asyncRequest(new HashMap<>(), "android/113", QuestionBankModel.SubjectList.class, callback);

    }

    @Override
    protected void initWidget() {
        parent = findViewById(R.id._parent);
        Toolbar toolbar = findViewById(R.id._toolbar);
        RecyclerView recycler = findViewById(R.id._recycler);

        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }

        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter starts on an empty list with a single item layout; bindListener binds the
        // rows.
        recycler.setAdapter(mAdapter = new AdapterJ<>(new ArrayList<>(), bindListener, new Integer[]{R.layout.item_switch_account}));
        // The decoration is handed the adapter's getBean() list.
        recycler.addItemDecoration(new SubjectDecoration(mAdapter.getBean()));

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);

    }

    private final AdapterJ.OnBindListener<TableSubject> bindListener = new AdapterJ.OnBindListener<TableSubject>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<TableSubject> data, int position) {
            final TableSubject record = data.get(position);
            TextView content = holder.find(R.id.item_content);
            ImageView hook = holder.find(R.id.item_hook);
            content.setText(record.subject_name);
            hook.setVisibility(record.current ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                // Tapping the subject that is already current does nothing.
                if(record.current) return;
                CheckSVersion instance = CheckSVersion.getInstance();
                // When checkSubjectExists returns false for this id, a handshake runs first and
                // the save happens only in its success callback; otherwise the save is immediate.
                if(!instance.checkSubjectExists(record.id)) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(parent.getContext(), parent, appInfo.windowWidth, "请稍等");
                    }
                    loadingDialog.show();
                    instance.serverHandshake(
                            new QuestionBankModel.SubjectListMenu(record.id, record.grade, record.subject_name),
                            new CheckSVersion.UpdatingObserver() {
                                @Override
                                public void dismissLoadingDialog() {
                                    loadingDialog.dismiss();
                                }
                                @Override
                                public void showTips(String s) {
                                    // The message s is not shown; the user sees a fixed failure
                                    // toast instead.
                                    loadingDialog.dismiss();
                                    Toast.makeText(SwitchAccountActivity.this, "切换失败", Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void success() {
                                    saveAfterChange(record);
                                }
                            });
                } else {
                    saveAfterChange(record);
                }
            });
        }
    };

    /**
     * Writes the new subject_id preference, clears the grid records and updates the t_user row
     * before posting the refresh events and showing the confirmation.
     */
    final void saveAfterChange(final TableSubject record) {
        MyApplication.getConfigPreferences().edit()
                     .putInt("subject_id", record.id)
                     .apply();
        // A null or empty userId falls back to the stored userId preference, and to an empty
        // string if that preference is missing too.
        final String savedUserId = TextUtils.isEmpty(userId) ? MyApplication.getConfigPreferences().getString("userId","") : userId;
        DatabaseHelper instance = DatabaseHelper.getInstance();
        SQLiteDatabase writableDatabase = instance.getWritableDatabase();
        instance.clearGridRecords(null);
        // Only the table name is formatted into the SQL; the values are bound as arguments, so the
        // subject name needs no escaping.
        writableDatabase.execSQL(String.format("UPDATE %s SET subject_name = ?, subject_id = ? WHERE user_id = ?;",
                "t_user"), new Object[]{record.subject_name, record.id, savedUserId});
        Memberships.getInstance().get();
        MyEventBus.Companion.getINSTANCE().postEvent(50, 0);
        EventBus.getInstance().postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
        EventBus.getInstance().postEvent(12, null, null);
        // Created once per activity; its callback captures the record passed on that first call.
        if(tipsDialog == null){
            tipsDialog = new TipsDialog(parent.getContext(), parent, appInfo.windowWidth, () -> {
                // Reuses the launching intent to return the new id under subjectId; the callback
                // receives the name and id joined by a bar, for example name|7.
                Intent intent = getIntent();
                intent.putExtra("subjectId", record.id);
                setResult(Activity.RESULT_OK, intent);
                if (onSwitch != null) {
                    onSwitch.invoke(String.format("%s|%s", record.subject_name, record.id));
                }
                // Finishing is deferred by 500 ms through the parent view.
                parent.postDelayed(this::finish, 500);
                return null;
            }, "切换成功");
        }
        // Any exception from show is swallowed, and then no result is set, no callback runs and
        // the screen stays open.
        try {
            tipsDialog.show();
        } catch (Exception e) {
        }
    }

}
