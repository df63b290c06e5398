/*
 * Lists the chapters (sections) of the current subject from the local SQLite database, each with
 * its question total and the user's cached progress, and opens a practice page when a chapter is
 * tapped. initWidget builds the list adapter and one reusable bottom sheet. initData runs on every
 * pull-to-refresh: it queries sections and cached answers into ChapterModel rows. onBind gives
 * each row a clear button, which deletes that chapter's cached answers, and a tap handler, which
 * either opens ExamPractice directly or shows the bottom sheet with question counts and a pay
 * option. When practice returns, notifyItem refreshes that one row.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.YearLinearProgress;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.ItemAdapter;
import com.talnetor.libbielibrary.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends PaymentFragment, whose onPay, openNewPage, mRoot, makeToast and finishSelf are used
 * here.
 */
public class ChapterFragment extends PaymentFragment {

    /**
     * Built once in initWidget and reused for every chapter that takes the bottom-sheet path;
     * onBind refills its title, counts and start listener before each show.
     */
    private BottomSheetDialog bottomSheetDialog;
    private TextView normalCountView;
    private TextView vCountView;
    private View startAnswer;
    private TextView dialogTitle;
    /**
     * Read from the "key_user" argument; its subjectId, userId, veryImportantPerson and
     * underReview drive the queries and the access check in onBind.
     */
    Model.UserInfo userInfo;
    /**
     * Supplies windowWidth for the dialogs and the status-bar data used to resize the toolbar.
     */
    private Model.AppInfo appInfo;
    private SwipeRefreshLayout mSwipe;
    /**
     * initData replaces its items wholesale, while notifyItem and the clear button redraw single
     * positions.
     */
    private ItemAdapter<ChapterModel> adapter;


    /**
     * One list row: id, title and total come from the section query; recordId keys the answer
     * cache; doneCount and correctRate come from cached answers; normalCount and vCount count the
     * section's questions with section_type 0 and 1.
     */
    private static class ChapterModel {
        public ChapterModel(int id, String title, int total) {
            this.id = id;
            this.title = title;
            this.total = total;
        }

        int id;
        String title;
        int total;
        String recordId;
        int doneCount;
        int correctRate;
        int vCount;
        int normalCount;

    }

    /**
     * Recomputes one chapter's doneCount and correctRate from the cache and redraws only that row.
     * Like initData, it matches table_cache by user_id and record_id. If no cache row
     * or no menu rows exist, the model and the row stay unchanged.
     */
    private void notifyItem(ChapterModel chapterModel, int position) {
        SQLiteDatabase db = Tools.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM table_cache WHERE user_id = ? AND record_id = ?;", new String[]{userInfo.userId, chapterModel.recordId});
        if (cursor.moveToFirst()) {
            // find cache
            Cursor menuCursor = db.rawQuery(String.format("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = '%s';", cursor.getString(0)), null);
            if (menuCursor.moveToFirst()) {
                // doneCount is every cached menu row, answered or not, so the rate is correct
                // answers over all cached rows.
                int size = menuCursor.getCount();
                int correctNum = 0;
                do {
                    int flag = menuCursor.getInt(menuCursor.getColumnIndex("flag"));
                    boolean isCorrect = menuCursor.getInt(menuCursor.getColumnIndex("is_correct")) == 1;
                    // A row counts as correct only when its flag has the Tools.IS_ANSWERED bit and
                    // is_correct is 1.
                    if ((flag & Tools.IS_ANSWERED) != 0 && isCorrect) {
                        correctNum += 1;
                    }
                } while (menuCursor.moveToNext());
                chapterModel.doneCount = size;
                // Float division, then truncation: 2 correct out of 3 rows gives 66.66 and stores
                // 66. size is at least 1 here because moveToFirst succeeded.
                chapterModel.correctRate = (int) (correctNum * 1.0f / size * 100f);
                adapter.notifyItemChanged(position);
            }
            menuCursor.close();
        }
        cursor.close();
    }

    /**
     * Binds one ChapterModel into the comprehensive_item layout and attaches the clear and open
     * handlers. Both handlers capture item and position, so they act on the row as it was bound.
     */
    private void onBind(ItemAdapter.ViewHolder viewHolder, ChapterModel item, final int position) {
        TextView title = viewHolder.findView(R.id.title);
        TextView question = viewHolder.findView(R.id.totalQuestion);
        TextView doneCount = viewHolder.findView(R.id.doneCount);
        TextView correctRate = viewHolder.findView(R.id.correctRate);
        YearLinearProgress linearProgress = viewHolder.findView(R.id.linearProgress);
        title.setText(item.title);
        question.setText(String.format("考题数 %s", item.total));
        doneCount.setText(String.format("已完成 %s", item.doneCount));
        correctRate.setText(String.format("正确率 %s%%", item.correctRate));
        // The bar's maximum is the chapter's question total, and its progress is the number of
        // cached rows.
        linearProgress.setMax(item.total);
        linearProgress.setProgress(item.doneCount);
        viewHolder.findView(R.id.clear).setOnClickListener(view -> {
            DoubleSelectionDialog dialog = new DoubleSelectionDialog(mRoot.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "确认", "取消");
            // The first callback does nothing. The second runs on confirm: it resets the row in
            // memory and redraws it, then deletes the cache rows.
            dialog.setCallbacks(() -> null, () -> {
                // clear cache
                item.doneCount = 0;
                item.correctRate = 0;
                adapter.notifyItemChanged(position);
                SQLiteDatabase db = Tools.getWritableDatabase();
                // to find cache
                Cursor cursor = db.rawQuery("SELECT id FROM table_cache WHERE user_id = ? AND record_id = ?;", new String[]{userInfo.userId, item.recordId});
                if (cursor.moveToFirst()) {
                    // find cache
                    String cache_id = cursor.getString(0);
                    // Menu rows store the cache row's id in their record_id column, so they are
                    // deleted before the parent table_cache row.
                    db.execSQL(String.format("DELETE FROM table_cache_menu WHERE record_id = '%s';", cache_id));
                    db.execSQL(String.format("DELETE FROM table_cache WHERE id = '%s';", cache_id));

                }
                cursor.close();
                return null;
            });
            dialog.show();
        });

        viewHolder.itemView.setOnClickListener(v -> {
            // Opens practice directly when bit 0x02 of veryImportantPerson is set, or when
            // underReview is zero or has bit 0x02 set; otherwise the bottom sheet is shown. For
            // example, underReview 0x01 with veryImportantPerson 0 leads to the sheet.
            if ((userInfo.veryImportantPerson & 0x02) != 0 || !(userInfo.underReview != 0 && (userInfo.underReview & 0x02) == 0)) {
                ExamPractice examPractice = new ExamPractice();
                Model.ExamInfo examInfo = new Model.ExamInfo(userInfo.veryImportantPerson, "章节练习", item.recordId, "chapter", false, String.valueOf(item.id));
                // This is the fragment's own argument bundle, so ExamPractice also receives
                // key_user and key_app_info, and this fragment's arguments gain key_exam_info too.
                Bundle bundle = getArguments();
                bundle.putParcelable("key_exam_info", examInfo);
                examPractice.setArguments(bundle);
                // The result callback re-reads this row's stats from the cache once the practice
                // page returns.
                openNewPage(examPractice, 22020096, requestCode -> notifyItem(item, position));
            } else {
                normalCountView.setText(String.format("基础版：%s题", item.normalCount));
                vCountView.setText(String.format("专业版：%s题", item.total));
                dialogTitle.setText(item.title);
                // The start button's listener is replaced on every tap, so it always opens the
                // chapter tapped last.
                startAnswer.setOnClickListener(v1 -> {
                    ExamPractice examPractice = new ExamPractice();
                    Model.ExamInfo examInfo = new Model.ExamInfo(userInfo.veryImportantPerson, "章节练习", item.recordId, "chapter", false, String.valueOf(item.id));
                    Bundle bundle = getArguments();
                    bundle.putParcelable("key_exam_info", examInfo);
                    examPractice.setArguments(bundle);
                    openNewPage(examPractice, 22020096, requestCode -> notifyItem(item, position));
                    bottomSheetDialog.dismiss();
                });
                bottomSheetDialog.show();
            }
        });
    }

    @Override
    protected void initArgs(Bundle bundle) {
        userInfo = bundle.getParcelable("key_user");
        appInfo = bundle.getParcelable("key_app_info");
    }

    @Override
    public void initData() {
        if (!mSwipe.isRefreshing()) mSwipe.setRefreshing(true);
        SQLiteDatabase db = Tools.getReadableDatabase();
        // A subjectId of -1 falls back to subject 1.
        int subjectId = userInfo.subjectId == -1 ? 1 : userInfo.subjectId;
        // Counts each section's questions for the subject, grouped by section name. The inner join
        // leaves out sections with no questions for that subject.
        String sql = "SELECT a.id, a.section_name, COUNT(b.id) AS total FROM t_section a " +
                "INNER JOIN t_question b ON b.section_id = a.id WHERE b.subject_id = " + subjectId + " GROUP BY a.section_name ORDER BY a.id ASC;";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            List<ChapterModel> chapterModels = new ArrayList<>(cursor.getCount());
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String title = cursor.getString(cursor.getColumnIndex("section_name"));
                int total = cursor.getInt(cursor.getColumnIndex("total"));
                ChapterModel chapterModel = new ChapterModel(id, title, total);
                // The key is the class's full name with the section id appended; id 5 gives
                // "com.talnetor.examinationtreasure.view.ChapterFragment5", so each chapter has its
                // own cache key.
                String recordId = String.format("%s%s", ChapterFragment.class.getName(), chapterModel.id);
                chapterModel.recordId = recordId;
                // to find cache
                Cursor cursor1 = db.rawQuery(String.format("SELECT id FROM table_cache WHERE user_id = %s AND record_id = '%s';", userInfo.userId, recordId), null);
                if (cursor1.moveToFirst()) {
                    // find cache
                    Cursor menuCursor = db.rawQuery(String.format("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = '%s';", cursor1.getString(0)), null);
                    if (menuCursor.moveToFirst()) {
                        int size = menuCursor.getCount();
                        chapterModel.doneCount = size;
                        int correctNum = 0;
                        do {
                            int flag = menuCursor.getInt(menuCursor.getColumnIndex("flag"));
                            boolean isCorrect = menuCursor.getInt(menuCursor.getColumnIndex("is_correct")) == 1;

                            if ((flag & Tools.IS_ANSWERED) != 0 && isCorrect) {
                                correctNum += 1;
                            }
                        } while (menuCursor.moveToNext());
                        // Same arithmetic as notifyItem: correct answers over all cached rows,
                        // truncated to a whole percent.
                        chapterModel.correctRate = (int) (correctNum * 1.0f / chapterModel.doneCount * 100f);
                    }
                    menuCursor.close();
                }
                cursor1.close();
                // No subject filter applies here, so the count covers every question in the
                // section with section_type 0; it fills the basic count in the bottom sheet.
                cursor1 = db.rawQuery(String.format("SELECT COUNT(id) FROM t_question WHERE section_id = %s AND section_type = 0;", id), null);
                if (cursor1.moveToFirst()) {
                    chapterModel.normalCount = cursor1.getInt(0);
                }
                cursor1.close();
                // The bottom sheet shows item.total, not this vCount, as its professional-version
                // count.
                cursor1 = db.rawQuery(String.format("SELECT COUNT(id) FROM t_question a WHERE section_id = %s AND section_type = 1;", id), null);
                if (cursor1.moveToFirst()) {
                    chapterModel.vCount = cursor1.getInt(0);
                }
                cursor1.close();
                chapterModels.add(chapterModel);
            } while (cursor.moveToNext());
            // The list is replaced only when the section query returns rows; an empty result keeps
            // the previous items.
            adapter.items.clear();
            adapter.items.addAll(chapterModels);
            adapter.notifyDataSetChanged();
        }
        cursor.close();
        if (mSwipe.isRefreshing()) mSwipe.setRefreshing(false);
    }

    @Override
    protected void initWidget(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.recycler);
        mSwipe = root.findViewById(R.id.swipe);
        root.findViewById(R.id.back).setOnClickListener(v -> finishSelf());

        // When aboveVersion23 is set, the toolbar grows by the status-bar height and is padded by
        // the same amount, which places its content below the status bar.
        if (appInfo.aboveVersion23) {
            View toolbar = root.findViewById(R.id.toolbar);
            ConstraintLayout.LayoutParams toolbarParams = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarParams.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(toolbarParams);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts empty and calls onBind for every row.
        adapter = new ItemAdapter<>(new ArrayList<>(), this::onBind, R.layout.comprehensive_item);
        recyclerView.setAdapter(adapter);
        // root is passed only for layout params and the view is not attached; the bottom sheet
        // hosts it.
        View dialogView = getLayoutInflater().inflate(R.layout.chapter_bottom_dialog, (ViewGroup) root, false);
        normalCountView = dialogView.findViewById(R.id.dialog_question_count);
        vCountView = dialogView.findViewById(R.id.v_count);
        startAnswer = dialogView.findViewById(R.id.startAnswer);
        dialogTitle = dialogView.findViewById(R.id.dialog_title);
        View toVip = dialogView.findViewById(R.id.to_p);
        // Closes the sheet, shows a loading dialog and starts payment through onPay with argument
        // 3. The PayCall callbacks dismiss that dialog, show toasts and start activities, and on
        // success they run Tools.CheckUserPermission on userInfo.
        toVip.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            LoadingDialog loadingDialog = new LoadingDialog(v.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
            loadingDialog.show();
            onPay(userInfo, new PayCall() {
                @Override
                protected void onPayDone() {
                    new Tools().CheckUserPermission(userInfo);
                }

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
        });
        View close = dialogView.findViewById(R.id.dialog_close);
        close.setOnClickListener(v -> bottomSheetDialog.dismiss());
        bottomSheetDialog = new BottomSheetDialog(root.getContext(), R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(dialogView);

        // Pull-to-refresh reruns the full initData reload.
        mSwipe.setOnRefreshListener(this::initData);
    }

    @Override
    protected int layoutId() {
        return R.layout.chapter_list;
    }

}
