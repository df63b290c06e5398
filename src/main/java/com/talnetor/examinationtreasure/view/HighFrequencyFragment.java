/*
 * Shows the user's error-prone and high-frequency question sets for their subject, each with how
 * far they got and their correct rate. initData fetches the sets in the background over HTTP and
 * reads local progress from the SQLite tables table_cache and table_cache_menu. Each set is keyed
 * by a record id made of this class's name, the set title, the subject id and the user id.
 * Loading, the clear button and the refresh after practice all use that same key. The code needs
 * initArgs before initWidget, and initWidget before initData, because each reads fields the one
 * before it sets.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.HighFrequencyLocalModel;
import com.talnetor.examinationtreasure.base.HighFrequencyMenuModel;
import com.talnetor.examinationtreasure.base.HighFrequencyModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.Tips;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.Memberships;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HighFrequencyFragment extends PaymentFragment {

    /**
     * Shows while refreshing; on a failed load it is hidden and mFailedView is shown instead, and
     * initData reverses this.
     */
    private SwipeRefreshLayout mSwipe;
    private TextView mFailedView;
    private Tips tipsDialog;

    /**
     * Its backing list is filled only on the main thread at the end of initData.
     */
    private AdapterJ<HighFrequencyLocalModel> adapter;

    /**
     * One dialog is shared by the login, clear-record and VIP prompts, so each use sets the title,
     * button texts and callbacks again before show().
     */
    private DoubleSelectionDialog choiceDialog;

    /**
     * Pixel size of R.dimen.dp10, read in initArgs and used as the gap between rows.
     */
    private int dp10;

    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;

    /**
     * Binds one set per row and attaches its handlers; the lambdas capture the row's bean and
     * position, so later updates go to that same row.
     */
    private AdapterJ.OnBindListener<HighFrequencyLocalModel> listener = new AdapterJ.OnBindListener<HighFrequencyLocalModel>() {

        // Holds the fragment arguments bundle; key_exam_info is added to it before it is handed to
        // ExamPractice.
        private Bundle arguments;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<HighFrequencyLocalModel> list, int position) {
            HighFrequencyLocalModel bean = list.get(position);
            ImageView icon = holder.find(R.id._item_icon);
            TextView title = holder.find(R.id._item_title);
            TextView subtitle = holder.find(R.id._item_subtitle);
            TextView correctRate = holder.find(R.id._correct_rate);
            LinearProgress progress = holder.find(R.id._item_progress);
            View clear = holder.find(R.id._item_clear_btn);

            icon.setImageResource(bean.getIcon());
            title.setText(bean.getTitle());
            subtitle.setText(bean.getSubtitle());
            correctRate.setText(bean.getCorrectRate());
            progress.setForeColor(bean.getProgressColor());
            progress.setMax(bean.getSize());
            progress.setProgress(bean.getProgress());
            // Clear button: after the user confirms, it deletes this set's saved answers and
            // reloads the list.
            clear.setOnClickListener(v -> {
                choiceDialog.setTitle("确认清除答题记录吗");
                choiceDialog.setButtonTexts("确认", "取消");
                // One callback does nothing; the other looks up the cache row by record id and
                // deletes it.
                choiceDialog.setCallbacks(() -> null, () -> {
                    // Example: title "高频考点题", subjectId 5, userId "u1" gives the record id
                    // "com.talnetor.examinationtreasure.view.HighFrequencyFragment高频考点题5u1".
                    String recordId = HighFrequencyFragment.class.getName() + bean.getTitle() + userInfo.subjectId + userInfo.userId;
                    SQLiteDatabase db = Tools.getWritableDatabase();
                    Cursor main = db.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{recordId});
                    if (main.moveToFirst()) {
                        String id = main.getString(0);
                        // Menu rows are matched by the parent's table_cache id, not by the record
                        // id, so they are deleted before the parent row.
                        db.execSQL(String.format("DELETE FROM table_cache_menu WHERE record_id = '%s';", id));
                        db.execSQL(String.format("DELETE FROM table_cache WHERE id = '%s';", id));
                        // Resets the row at once for feedback; initData then reloads every set
                        // from the server and database.
                        bean.setProgress(0);
                        bean.setCorrectRate("正确率0%");
                        adapter.notifyItemChanged(position);
                        initData();
                    } else {
                        Toast.makeText(v.getContext(), "暂无记录", Toast.LENGTH_SHORT).show();
                    }
                    main.close();
                    return null;

                });
                choiceDialog.show();
            });
            // Row tap checks login first, then permissions, then chooses between the tips dialog
            // and the VIP offer.
            holder.itemView.setOnClickListener(v -> {
                if (userInfo.isLogin) {
                    Log.e("userId: ", userInfo.userId);
                }
                if (!userInfo.isLogin) {
                    choiceDialog.setTitle("需要登录");
                    choiceDialog.setButtonTexts("现在登录", "下次再说");
                    choiceDialog.setCallbacks(
                            () -> null,
                            () -> {
                                LoginFragment to = new LoginFragment();
                                to.setArguments(getArguments());
                                openNewPage(to, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                return null;
                            }
                    );
                    choiceDialog.show();
                    return;
                }
                // Any one of the three permission fields with bit 0b10 set opens practice.
                if ((userInfo.veryImportantPerson & 0b10) != 0 || ((userInfo.underReview & 0b10) != 0) || ((userInfo.tryoutPermission & 0b10) != 0)) {
                    ExamPractice exam = new ExamPractice();
                    arguments = getArguments();
                    // ExamPractice gets the same record id this fragment reads, so answers saved
                    // there show up in this row's progress.
                    arguments.putParcelable("key_exam_info", new Model.ExamInfo(
                            userInfo.yearExplainPermission, bean.getTitle(),
                            String.format("%s%s", HighFrequencyFragment.class.getName(), bean.getTitle() + userInfo.subjectId + userInfo.userId),
                            "HighFrequency", false, list.get(position).getIds()
                    ));
                    exam.setArguments(arguments);
                    // Runs when practice returns and recomputes this row only, with the same
                    // counting as initData.
                    openNewPage(exam, 22020096, unused -> {
                        String recordId = HighFrequencyFragment.class.getName() + bean.getTitle() + userInfo.subjectId + userInfo.userId;
                        SQLiteDatabase db = Tools.getReadableDatabase();
                        Cursor main = db.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{recordId});
                        if (main.moveToFirst()) {
                            String id = main.getString(0);
                            Cursor menu = db.rawQuery(String.format("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = '%s';", id), null);
                            if (menu.moveToFirst()) {
                                int correct = 0;
                                int total = 0;
                                do {
                                    int flag = menu.getInt(menu.getColumnIndex("flag"));
                                    boolean isCorrect = menu.getInt(menu.getColumnIndex("is_correct")) == 1;
                                    // A row counts as correct only if its flag has
                                    // Tools.IS_ANSWERED and is_correct is 1, but total counts
                                    // every menu row. Example: 10 rows with 6 correct gives 正确率60%
                                    // and progress 10.
                                    if (((flag & Tools.IS_ANSWERED) != 0) && isCorrect) {
                                        correct++;
                                    }
                                    total++;
                                } while (menu.moveToNext());
                                // total is at least 1 here because moveToFirst succeeded, so the
                                // division has a value.
                                bean.setCorrectRate("正确率" + (int) (correct * 1f / total * 100) + "%");
                                bean.setProgress(total);
                                bean.setSubtitle(String.format("已做%s\t\t\t总题数%s", bean.getProgress(), bean.getSize()));
                            }
                            menu.close();
                        } else {
                            bean.setCorrectRate("正确率0%");
                            bean.setProgress(0);
                            bean.setSubtitle(String.format("已做%s\t\t\t总题数%s", bean.getProgress(), bean.getSize()));

                        }
                        main.close();

                        adapter.notifyItemChanged(position);
                    });
                    return;
                }
                // Without permission, the tips dialog shows if either veryImportantPerson or
                // underReview is 0; otherwise the VIP purchase prompt is offered.
                if (userInfo.veryImportantPerson == 0 || userInfo.underReview == 0) {
                    tipsDialog.show();
                } else {
                    choiceDialog.setTitle("该服务需要开通VIP会员");
                    choiceDialog.setButtonTexts("立即开通", "下次再说");
                    choiceDialog.setCallbacks(
                            () -> null,
                            () -> {
                                // The loading dialog stays up until onPay calls dismissLoading on
                                // the PayCall.
                                LoadingDialog loadingDialog = new LoadingDialog(v.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
                                loadingDialog.show();
                                onPay(userInfo, new PayCall() {
                                    @Override
                                    public void onToast(String msg) {
                                        makeToast(msg);
                                    }

                                    @Override
                                    public void dismissLoading() {
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onStartActivity(Intent intent) {
                                        startActivity(intent);
                                    }
                                }, 3);
                                return null;
                            }
                    );
                    choiceDialog.show();
                }
            });
        }
    };

    /**
     * Adds dp10 above every row except the one at adapter position 0.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.top = dp10;
            }
        }
    };

    // Joins the ids of the given items into a comma separated list
    private String mergeId(List<HighFrequencyMenuModel> list, StringBuilder stringBuilder) {
        // For null or empty input it returns "" and leaves the builder untouched; otherwise it
        // clears the shared builder, appends each id followed by ", ", then cuts the last two
        // characters, so ids 3 and 7 give "3, 7".
        if (list == null || list.isEmpty()) {
            return "";
        } else {
            stringBuilder.setLength(0);

            for (HighFrequencyMenuModel m : list) {
                stringBuilder.append(m.getId());
                stringBuilder.append(", ");
            }
            stringBuilder.setLength(stringBuilder.length() - 2);
        }
        return stringBuilder.toString();
    }

    @Override
    protected void initArgs(Bundle arguments) {
        // userInfo and appInfo come from the arguments bundle and must be present: the row
        // handlers, initWidget and initData read them without null checks.
        userInfo = arguments.getParcelable("key_user");
        appInfo = arguments.getParcelable("key_app_info");
        dp10 = getResources().getDimensionPixelOffset(R.dimen.dp10);
    }

    @Override
    public void initData() {
        // Resets the screen to loading: the spinner is on, the failed view is hidden and the list
        // is shown.
        if (!mSwipe.isRefreshing()) mSwipe.setRefreshing(true);
        if (mFailedView.getVisibility() == View.VISIBLE) mFailedView.setVisibility(View.GONE);
        if (mSwipe.getVisibility() == View.GONE) mSwipe.setVisibility(View.VISIBLE);
        MyApplication.runInBackground(() -> {
            // A user who is not logged in is sent with the fixed id "000000".
            String userId = userInfo.isLogin ? userInfo.userId : "000000";
            String json = HttpUtil.getJson("{\"subjectId\":" + userInfo.subjectId + ", \"userId\":\"" + userId + "\"}", "android/135");
            HighFrequencyModel model = null;
            try {
                // A parse error leaves model null, which the next check treats like an empty
                // response.
                model = new Gson().fromJson(json, HighFrequencyModel.class);
            } catch (JsonSyntaxException ignored) {
            }
            // A null titleBean1 counts as a failed load even if other groups are present.
            if (TextUtils.isEmpty(json) || (model == null) || (model.getTitleBean1() == null)) {
                MyApplication.postToMainThread(() -> {
                    mFailedView.setVisibility(View.VISIBLE);
                    mSwipe.setVisibility(View.GONE);
                });
                return;
            }
            // Sets are added in the order titleBean3, titleBean2, titleBean1, titleBean4, and only
            // when their list is non-empty, so the list may have fewer than four rows.
            List<HighFrequencyLocalModel> list = new ArrayList<>();
            // One builder is reused by every mergeId call, which clears it each time.
            StringBuilder s = new StringBuilder();
            if (model.getTitleBean3() != null && !model.getTitleBean3().isEmpty()) {
                list.add(new HighFrequencyLocalModel("易错率较高", model.getTitleBean3().size(), R.drawable.low_ranking_icon, mergeId(model.getTitleBean3(), s)));
            }
            if (model.getTitleBean2() != null && !model.getTitleBean2().isEmpty()) {
                list.add(new HighFrequencyLocalModel("易错率特高", model.getTitleBean2().size(), R.drawable.mid_ranking_icon, mergeId(model.getTitleBean2(), s), Color.parseColor("#FC7344")));
            }
            if (model.getTitleBean1() != null && !model.getTitleBean1().isEmpty()) {
                list.add(new HighFrequencyLocalModel("易错率极高", model.getTitleBean1().size(), R.drawable.high_ranking_icon, mergeId(model.getTitleBean1(), s), Color.parseColor("#D72206")));
            }
            if (model.getTitleBean4() != null && !model.getTitleBean4().isEmpty()) {
                list.add(new HighFrequencyLocalModel("高频考点题", model.getTitleBean4().size(), R.drawable.gaopin, mergeId(model.getTitleBean4(), s), Color.parseColor("#D72206")));
            }
            SQLiteDatabase db = Tools.getReadableDatabase();
            for (HighFrequencyLocalModel bean : list) {
                // The local lookup uses userInfo.userId even when logged out, unlike the request
                // above.
                Cursor main = db.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{HighFrequencyFragment.class.getName() + bean.getTitle() + this.userInfo.subjectId + this.userInfo.userId});
                int total = 0;
                int correct = 0;
                if (main.moveToFirst()) {
                    String id = main.getString(0);
                    // total comes from COUNT(id) on the menu rows, the same rows the loop below
                    // checks for correct answers.
                    Cursor count = db.rawQuery(String.format("SELECT COUNT(id) FROM table_cache_menu WHERE record_id = '%s';", id), null);
                    if (count.moveToFirst()) {
                        total = count.getInt(0);
                    }
                    count.close();

                    Cursor detail = db.rawQuery(String.format("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = '%s';", id), null);
                    if (detail.moveToFirst()) {
                        do {
                            int flag = detail.getInt(detail.getColumnIndex("flag"));
                            boolean isCorrect = detail.getInt(detail.getColumnIndex("is_correct")) == 1;
                            if (((flag & Tools.IS_ANSWERED) != 0) && isCorrect) {
                                correct++;
                            }
                        } while (detail.moveToNext());
                    }
                    detail.close();
                }
                main.close();
                bean.setProgress(total);
                bean.setSubtitle(String.format("已做%s\t\t\t总题数%s", bean.getProgress(), bean.getSize()));

                // With no record, total is 0; 0/0f is NaN and the int cast of NaN is 0, so this
                // shows 正确率0%.
                bean.setCorrectRate(String.format("正确率%s%%", (int) (correct / ((float) total) * 100)));

            }
            // The adapter's list is replaced and notified on the main thread, after the background
            // work has finished.
            MyApplication.postToMainThread(() -> {
                List<HighFrequencyLocalModel> dataSource = adapter.getBean();
                dataSource.clear();
                dataSource.addAll(list);
                adapter.notifyDataSetChanged();
                mSwipe.setRefreshing(false);
            });
        });
    }

    @Override
    protected void initWidget(View root) {
        mSwipe = root.findViewById(R.id._swipe);
        RecyclerView recyclerView = root.findViewById(R.id._recycler);
        mFailedView = root.findViewById(R.id._load_failed);

        // When aboveVersion23 is set, the toolbar is made taller by the status bar height and
        // padded at the top by the same amount, so its content sits below the status bar.
        if (appInfo.aboveVersion23) {
            View toolbar = root.findViewById(R.id._toolbar);
            LinearLayout.LayoutParams toolbarParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarParams.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(toolbarParams);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new AdapterJ<>(new ArrayList<>(), listener, new Integer[]{R.layout.item_high_frequency});
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);

        // Tapping the failed view retries the load.
        mFailedView.setOnClickListener(v -> initData());

        root.findViewById(R.id._back).setOnClickListener(v -> finishSelf());
        mSwipe.setOnRefreshListener(this::initData);

        // Created once; its constructor sets up the login prompt, and later uses overwrite it
        // through setTitle, setButtonTexts and setCallbacks.
        if (choiceDialog == null) {
            choiceDialog = new DoubleSelectionDialog(root.getContext(), (ViewGroup) root, appInfo.windowWidth, "现在登录", "下次再说", () -> {
                LoginFragment to = new LoginFragment();
                to.setArguments(getArguments());
                openNewPage(to, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return null;
            }, () -> null, "需要登录", 1);
        }

        if (tipsDialog == null) {
            // The tips dialog's callback calls Memberships.getInstance().get().
            tipsDialog = new Tips(root.getContext(), (ViewGroup) root, appInfo.windowWidth, () -> {
                Memberships.getInstance().get();
                return null;
            }, "无法获取您的信息，请您检查网络后重试");
        }

    }

    @Override
    protected int layoutId() {
        return R.layout.activity_high_frequency;
    }
}
