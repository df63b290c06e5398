/*
 * Runs one exam or practice session as a fragment. Arguments supply app, user and exam info, and
 * initWidget builds the question pager, a six-column question grid in a bottom sheet, and the
 * grid's header. initData then loads the questions through an IQuery on a background thread and
 * wires the views on the main thread. The pager and grid share beforeIndex and each item's flag
 * bits, so paging and grid taps keep exactly one selected cell. Answer events from the pager
 * adapter update the counts and advance pages, or go to a custom header callback. Favorite toggles
 * and the exam record are written when the fragment is destroyed.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.ExamPagerAdapter;
import com.talnetor.examinationtreasure.tools.ExamQueryFactory;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.invitation.WebFragment;
import com.talnetor.examinationtreasure.view.model.exam.DailyExercises;
import com.talnetor.examinationtreasure.view.model.exam.FreeCombination;
import com.talnetor.examinationtreasure.view.model.exam.PriorityQuery;
import com.talnetor.examinationtreasure.view.model.exam.SequentialQuery;
import com.talnetor.libbielibrary.BackView;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.ColorInterpolator;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.ItemAdapter;
import com.talnetor.libbielibrary.SectionHeaderDecoration;
import com.talnetor.libbielibrary.TipsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Depends on initArgs running before initWidget, because the widget setup reads examInfo and
 * appInfo. initData must come after initWidget, because it uses clearView, the dialogs and the
 * adapters built there.
 */
public class ExamPractice extends BaseFragment {

    private BottomSheetBehavior<View> bottomSheetBehavior;
    private ViewPager viewPager;
    private View correctIcon, errorIcon, submitView, toolbarParent, clearView;
    private RecyclerView recyclerView;
    private TextView correctView, errorView, totalView;
    private CheckBox favoritesView;
    /**
     * Position of the grid cell that currently carries IS_SELECTED. Both the grid click handler
     * and the page listener clear the flag at this index, set it at the new one, and then update
     * this field.
     */
    private int beforeIndex;
    private ItemAdapter<Model.ExamPagerModel> recyclerAdapter;
    private DoubleSelectionDialog choiceDialog;
    private TipsDialog tipsDialog;
    /**
     * Chosen in initData by ExamQueryFactory. Its concrete type decides whether the clear button
     * appears, what flag goes to the pager adapter, and whether submitting reports results.
     */
    private IQuery iQuery;
    @Nullable
    Timer timer;
    private ExamPagerAdapter pagerAdapter;
    /**
     * Stays null until the data has loaded on the main thread. submit and beforeDestroy return
     * early while it is null, so a failed load saves nothing.
     */
    Model.ExamRecordModel recordModel;
    private FrameLayout gridHeadParent;
    private ImageView bannerView;
    @Nullable
    private HeadViewDataCallback headCallback;
    Model.ExamModel queryModel;
    /**
     * Starts true and is replaced by queryModel.showAnswer after loading. False means exam mode:
     * there is a submit button, the counts are hidden, and grid cells are only checked, never
     * colored.
     */
    private boolean showAnswer = true;
    /**
     * Pending favorite toggles keyed by page index. Toggling the same page twice removes the
     * entry, so only net changes reach the database in upgradeFavoritesTable.
     */
    private SparseArray<Model.FavoritesRecordModel> favoritesList = new SparseArray<>();
    private Model.UserInfo userInfo;
    private Model.ExamInfo examInfo;
    private Model.AppInfo appInfo;
    @Nullable
    TextView countdownText;

    /**
     * Binds one grid cell. An answered item is colored green or red by isCorrect when answers are
     * shown, and only checked otherwise. An unanswered item gets the default style and is checked
     * only if it is the selected cell.
     */
    private void onBind(ItemAdapter.ViewHolder vh, Model.ExamPagerModel item, final int position) {
        @SuppressLint("CutPasteId")
        CheckBox checkBox = vh.findView(R.id.item_index);
        checkBox.setText(item.gridTitle);
        if ((item.flag & Tools.IS_ANSWERED) != 0) {
            if (showAnswer) {
                if (item.isCorrect) {
                    checkBox.setBackgroundResource(R.drawable.round_true);
                    checkBox.setTextColor(ContextCompat.getColor(checkBox.getContext(), R.color.colorCorrectText));
                } else {
                    checkBox.setBackgroundResource(R.drawable.round_false);
                    checkBox.setTextColor(ContextCompat.getColor(checkBox.getContext(), R.color.colorErrorText));
                }
            } else {
                checkBox.setChecked(true);
            }
        } else {
            checkBox.setBackgroundResource(R.drawable.round_bg);
            checkBox.setTextColor(ContextCompat.getColor(checkBox.getContext(), R.color.colorDefText));
            checkBox.setChecked((item.flag & Tools.IS_SELECTED) != 0);
        }

        // A grid tap moves the selection from beforeIndex to this cell, pages the pager to it, and
        // collapses an expanded sheet. Tapping the already-selected cell does nothing.
        vh.itemView.setOnClickListener(v -> {
            if (beforeIndex == position) return;
            recyclerAdapter.items.get(beforeIndex).flag &= ~Tools.IS_SELECTED;
            recyclerAdapter.notifyItemChanged(beforeIndex);
            viewPager.setCurrentItem(position, true);
            item.flag |= Tools.IS_SELECTED;
            recyclerAdapter.notifyItemChanged(position);
            beforeIndex = position;
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    @Override
    protected int layoutId() {
        return R.layout.exam_practice;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    protected void initWidget(View root) {
        enableHardware(root);
        BackView backView = root.findViewById(R.id.back);
        viewPager = root.findViewById(R.id.viewPager);
        recyclerView = root.findViewById(R.id.recycler);
        countdownText = root.findViewById(R.id.remaining_days);
        gridHeadParent = root.findViewById(R.id.gridHeadParent);
        bannerView = root.findViewById(R.id.banner);
        toolbarParent = root.findViewById(R.id.collapsing);
        clearView = root.findViewById(R.id.clear);
        View toolbar = root.findViewById(R.id.toolbar);

        // Titles longer than 12 characters are cut to their first 12 characters followed by "...".
        // A 15-character title shows 12 characters and the dots.
        backView.setText(examInfo.titleText.length() > 12 ?
                String.format("%s...", examInfo.titleText.substring(0, 12))
                : examInfo.titleText);
        backView.setOnClickListener(v -> finishSelf());

        // The toolbar and its parent are made taller by the status bar height, and the toolbar is
        // padded by the same amount, so its content sits below the status bar. With a 72 px status
        // bar, both grow by 72 px.
        if (appInfo.aboveVersion23) {
            ViewGroup.LayoutParams layoutParams = toolbarParent.getLayoutParams();
            layoutParams.height += appInfo.statusBarHeight;
            toolbarParent.setLayoutParams(layoutParams);

            layoutParams = toolbar.getLayoutParams();
            layoutParams.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(layoutParams);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        View gridHead = getLayoutInflater().inflate(R.layout.def_grid_head, (ViewGroup) root, false);

        correctView = gridHead.findViewById(R.id.correctView);
        errorView = gridHead.findViewById(R.id.errorView);
        correctIcon = gridHead.findViewById(R.id.correctIcon);
        errorIcon = gridHead.findViewById(R.id.errorIcon);
        totalView = gridHead.findViewById(R.id.totalView);
        submitView = gridHead.findViewById(R.id.submit);
        favoritesView = gridHead.findViewById(R.id.favorites);

        // Ignored until the questions have loaded. Queues a database change for the current page's
        // question. A pending entry is dropped, so a second toggle cancels the first. Otherwise a
        // record is queued with the item's favoritesId: an empty id later becomes an insert, a
        // non-empty id a delete. The item's IS_FAVORITES bit follows the checkbox state.
        favoritesView.setOnClickListener(v -> {
            if (recordModel == null) return;
            int currentItem = viewPager.getCurrentItem();
            Model.ExamPagerModel item = queryModel.dataList.get(currentItem);
            if (favoritesList.indexOfKey(currentItem) >= 0) {
                favoritesList.remove(currentItem);
            } else {
                favoritesList.put(currentItem, new Model.FavoritesRecordModel(item.favoritesId,
                        item.titleId, userInfo.userId));
            }
            item = queryModel.dataList.get(viewPager.getCurrentItem());
            item.flag = favoritesView.isChecked() ? item.flag | Tools.IS_FAVORITES :
                    item.flag & ~Tools.IS_FAVORITES;
        });

        gridHeadParent.addView(gridHead);

        // Shared by the time-up tips dialog and the submit confirmation. It marks the record as
        // submitted before finishSelf, so beforeDestroy saves it as submitted.
        Function0<Unit> submitResultCallback = () -> {
            recordModel.submitted = true;
            if (iQuery instanceof DailyExercises) {
                // For daily exercises only, the answered and correct counts are posted in the
                // background. For example, 10 answered with 7 correct sends answer_Yes 7 and
                // answer_No 3.
                MyApplication.runInBackground(() -> {
                    int answered = 0, correctCount = 0;
                    for (Model.ExamPagerModel item : queryModel.dataList) {
                        if ((item.flag & Tools.IS_ANSWERED) != 0) {
                            if (item.isCorrect) correctCount++;
                            answered++;
                        }
                    }
                    Http.getJson(String.format("{\"userId\":\"%s\", \"answerSum\":%s, \"answer_Yes\":%s, \"answer_No\":%s, \"subjectId\":%s}",
                            userInfo.userId, answered, correctCount, answered - correctCount, userInfo.subjectId), "137");
                });
            }
            finishSelf();
            return null;
        };
        tipsDialog = new TipsDialog(root.getContext(), (ViewGroup) root, appInfo.windowWidth, submitResultCallback, "");
        choiceDialog = new DoubleSelectionDialog(root.getContext(), (ViewGroup) root, appInfo.windowWidth, "提交", "取消", submitResultCallback, () -> null, "", 1);
        // Keeps the header, the grid selection and the favorites checkbox in step with the visible
        // page. With no custom header, page index 2 of 50 shows "3/50".
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (headCallback == null) {
                    totalView.setText(String.format("%s/%s", position + 1, queryModel.total));
                } else {
                    // The index is OR-ed with 0x1000000 before it is forwarded, so page 5 is sent
                    // as 0x1000005.
                    headCallback.upgradeData(0x1000000 | position);
                }
                Model.ExamPagerModel item = queryModel.dataList.get(position);
                Model.ExamPagerModel beforeItem = queryModel.dataList.get(beforeIndex);
                beforeItem.flag &= ~Tools.IS_SELECTED;
                item.flag |= Tools.IS_SELECTED;
                favoritesView.setChecked((item.flag & Tools.IS_FAVORITES) != 0);
                recyclerAdapter.notifyItemChanged(beforeIndex);
                recyclerAdapter.notifyItemChanged(position);
                beforeIndex = position;
            }
        });
        // Six cells per row. The grid starts empty and is filled once initData has loaded the
        // questions.
        recyclerView.setLayoutManager(new GridLayoutManager(root.getContext(), 6, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(recyclerAdapter = new ItemAdapter<>(new ArrayList<>(), this::onBind, R.layout.item_grid));

        @SuppressLint("CutPasteId") ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The grid is fixed at 70% of the window height, for example 1400 px in a 2000 px tall
        // window.
        layoutParams.height = (int) (appInfo.windowHeight * 0.7f);
        recyclerView.setLayoutParams(layoutParams);

        View shadowView = root.findViewById(R.id.shadow);
        View bottomSheetView = root.findViewById(R.id.bottomSheetBehavior);

        // Fades from fully transparent to translucent black as the sheet slide offset goes from 0
        // to 1, dimming the page behind the expanded sheet.
        ColorInterpolator colorTransition = new ColorInterpolator(0, Color.parseColor("#77000000"));
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        shadowView.setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // The shadow takes taps only while the sheet is expanded, and a tap on it
                        // collapses the sheet. While collapsed, it no longer consumes clicks.
                        shadowView.setClickable(false);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        shadowView.setClickable(true);
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                shadowView.setBackgroundColor(colorTransition.interpolate(slideOffset));
            }
        });

        // setOnClickListener above made the shadow clickable, so it is reset here to match the
        // initially collapsed sheet.
        shadowView.setClickable(false);
        root.findViewById(R.id.report).setOnClickListener(v -> {
            if (recordModel == null) return;
            Intent intent = new Intent(root.getContext(), EditFeedbackActivity.class);
            intent.putExtra("titleId", String.valueOf(queryModel.dataList.get(viewPager.getCurrentItem()).titleId));
            startActivity(intent);
        });

        // Tapping the default header toggles the sheet between collapsed and expanded. Once a
        // custom header callback exists, the first tap removes this listener instead.
        gridHead.setOnClickListener(v -> {
            if (headCallback != null) {
                gridHead.setOnClickListener(null);
                return;
            }
            int state = bottomSheetBehavior.getState();
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    @Override
    protected void initArgs(Bundle args) {
        appInfo = args.getParcelable("key_app_info");
        userInfo = args.getParcelable("key_user");
        examInfo = args.getParcelable("key_exam_info");
        // The exam info is removed once read, so it is not left in this bundle.
        args.remove("key_exam_info");
    }

    @Override
    public void initData() {
        iQuery = ExamQueryFactory.get(userInfo, examInfo.someId, examInfo.queryType, examInfo.recordId);
        // Only sequential practice gets a clear button. Confirming looks up the cached record for
        // this subject and user, deletes its menu rows before the cache row, and closes the page.
        // When no row is found, only a toast is shown.
        if (iQuery instanceof SequentialQuery) {
            clearView.setVisibility(View.VISIBLE);
            clearView.setOnClickListener(v -> {
                choiceDialog.setTitle("确认清除记录吗？");
                choiceDialog.setCallbacks(
                        () -> null,
                        () -> {
                            SQLiteDatabase writableDatabase = Tools.getWritableDatabase();
                            Cursor cursor = writableDatabase.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;",
                                    new String[]{"sequential" + userInfo.subjectId + userInfo.userId});
                            if (cursor.moveToFirst()) {
                                String id = cursor.getString(0);
                                writableDatabase.execSQL("DELETE FROM table_cache_menu WHERE record_id = ?;", new Object[]{id});
                                writableDatabase.execSQL("DELETE FROM table_cache WHERE id = ?;", new Object[]{id});
                                Toast.makeText(v.getContext(), "清除完毕", Toast.LENGTH_SHORT).show();
                                finishSelf();
                            } else {
                                Toast.makeText(v.getContext(), "暂无记录", Toast.LENGTH_SHORT).show();
                            }
                            cursor.close();
                            return null;
                        }
                );
                choiceDialog.setButtonTexts("确认", "取消");
                choiceDialog.show();
            });
        }

        // Questions are loaded off the main thread. On a null result, a toast is posted and
        // nothing else is wired, so recordModel stays null.
        MyApplication.runInBackground(() -> {
            queryModel = iQuery.getData();
            if (queryModel == null) {
                MyApplication.postToMainThread(() ->
                        Toast.makeText(mRoot.getContext(), "未知错误，请反馈此问题", Toast.LENGTH_SHORT).show());
                return;
            }

            // One section tag per question, in dataList order, for the grid's section headers.
            List<SectionHeaderDecoration.SectionItem> tags = new ArrayList<>(queryModel.dataList.size());
            for (Model.ExamPagerModel item : queryModel.dataList) {
                tags.add(new SectionHeaderDecoration.SectionItem((byte) 0, item.tag));
            }
            MyApplication.postToMainThread(() -> {
                // Reads dataList index 0, so the loaded model must hold at least one question.
                favoritesView.setChecked((queryModel.dataList.get(0).flag & Tools.IS_FAVORITES) != 0);
                pagerAdapter = new ExamPagerAdapter(queryModel, appInfo.windowWidth,
                        iQuery instanceof DailyExercises || iQuery instanceof PriorityQuery
                                || iQuery instanceof FreeCombination);
                // The record object comes from the pager adapter and is later filled in and saved
                // by beforeDestroy.
                recordModel = pagerAdapter.getRecord();
                recordModel.showAnswer = queryModel.showAnswer;
                viewPager.setAdapter(pagerAdapter);
                Resources resources = mRoot.getResources();
                recyclerView.addItemDecoration(new SectionHeaderDecoration(
                        resources.getDimensionPixelSize(R.dimen.dp20),
                        resources.getDimensionPixelSize(R.dimen.dp35),
                        appInfo.windowWidth, tags));

                recyclerAdapter.items.addAll(queryModel.dataList);
                recyclerAdapter.notifyDataSetChanged();
                showAnswer = queryModel.showAnswer;

                // In exam mode, favorites and the correct and error counters are hidden and the
                // submit button asks for confirmation.
                if (!showAnswer) {
                    favoritesView.setVisibility(View.INVISIBLE);
                    submitView.setVisibility(View.VISIBLE);
                    correctView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    correctIcon.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.GONE);
                    favoritesView.setOnClickListener(null);
                    submitView.setOnClickListener(v -> submit(false));
                }

                // The state bits are read as answered (IS_ANSWERED), bit 2 into correct and bit 4
                // into error. A first answer adds one to the matching count. A changed answer
                // moves one between counts: with 5 correct and 2 wrong, a re-answer turning wrong
                // gives 4 and 3. The page advances only on a correct answer in answer mode, or on
                // any answer in exam mode unless it is already the last page.
                pagerAdapter.setOnUpgradeState(state -> {
                    if (headCallback == null) {
                        if (showAnswer) {
                            boolean wasAnswered = (state & Tools.IS_ANSWERED) != 0;
                            boolean correct = (state & 2) != 0;
                            boolean error = (state & 4) != 0;
                            if (wasAnswered) {
                                if (error && !correct) {
                                    --queryModel.correctCount;
                                    ++queryModel.errorCount;
                                } else if (!error && correct) {
                                    --queryModel.errorCount;
                                    ++queryModel.correctCount;
                                }
                            } else if (!correct) {
                                ++queryModel.errorCount;
                            } else {
                                ++queryModel.correctCount;
                            }
                            correctView.setText(String.valueOf(queryModel.correctCount));
                            errorView.setText(String.valueOf(queryModel.errorCount));
                            recyclerAdapter.notifyItemChanged(viewPager.getCurrentItem());
                            if (!correct) return;
                        } else {
                            if (viewPager.getCurrentItem() >= pagerAdapter.getCount() - 1)
                                return;
                        }
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else {
                        headCallback.upgradeData(state);
                    }
                });

                // Restores the saved position. The header text is also set explicitly below,
                // because the page listener does not run when the restored index equals the
                // current page.
                viewPager.setCurrentItem(queryModel.currentIndex);

                if (headCallback == null) {
                    totalView.setText(String.format("%s/%s", queryModel.currentIndex + 1, queryModel.total));
                    // Read-only records show errors as total minus correct, so 38 correct out of
                    // 50 shows 12.
                    if (queryModel.isReadyOnly) {
                        correctView.setText(String.valueOf(queryModel.correctCount));
                        errorView.setText(String.valueOf(queryModel.total - queryModel.correctCount));
                    } else if (showAnswer) {
                        correctView.setText(String.valueOf(queryModel.correctCount));
                        errorView.setText(String.valueOf(queryModel.errorCount));
                    }
                }

                // Ticks every second from now on a Timer thread, not the main thread. onAlarm gets
                // the current time and onTick gets endTime's result for it. A tick is skipped
                // unless all three callbacks are set.
                if (examInfo.isCountdown) {
                    // The exam ends when the time left (countdownTime, in seconds) has run out; each
                    // tick shows the time left and keeps it in the record, so the time used is saved.
                    final long endAt = System.currentTimeMillis() + queryModel.countdownTime * 1000L;
                    queryModel.endTime = now -> Math.max(0L, (endAt - now + 999) / 1000);
                    queryModel.onTick = left -> {
                        recordModel.countdownTime = (int) left;
                        MyApplication.postToMainThread(() -> countdownText.setText(
                                String.format(Locale.CHINA, "剩余 %02d:%02d", left / 60, left % 60)));
                        return left;
                    };
                    queryModel.onAlarm = now -> {
                        if (now >= endAt) {
                            timer.cancel();
                            MyApplication.postToMainThread(() -> submit(true));
                        }
                        return now;
                    };
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (queryModel.onAlarm != null && queryModel.onTick != null && queryModel.endTime != null) {
                                long now = System.currentTimeMillis();
                                queryModel.onAlarm.run(now);
                                queryModel.onTick.run(queryModel.endTime.run(now));
                            }
                        }
                    }, 0L, 1000L);
                }
            });

            // Runs only when bit 1 of underReview is set and bit 2 of veryImportantPerson is
            // clear. The banner list is fetched and parsed on this background thread, and any
            // failure is only printed, leaving the banner empty.
            if ((userInfo.underReview & 1) != 0 && (userInfo.veryImportantPerson & 2) == 0) {
                String json = Http.getJson("", "116");
                try {
                    for (final com.talnetor.examinationtreasure.base.Model.Banner bean : new Gson().fromJson(json, com.talnetor.examinationtreasure.base.Model.BannerList.class).getBannerInviteBean()) {
                        if (bean.getId() == 4) {
                            String url = bean.getContent();
                            MyApplication.postToMainThread(() -> {
                                @SuppressLint("CheckResult") RequestBuilder<Drawable> builder = Glide.with(bannerView).load(url);
                                builder.into(bannerView);

                                // The toolbar area grows by the banner's measured height at the
                                // moment this runs on the main thread.
                                ViewGroup.LayoutParams layoutParams_ = toolbarParent.getLayoutParams();
                                layoutParams_.height += bannerView.getMeasuredHeight();
                                toolbarParent.setLayoutParams(layoutParams_);
                            });
                            // Opens the banner's invite page in a WebFragment whose arguments are
                            // this fragment's bundle plus the web info.
                            bannerView.setOnClickListener(v -> {
                                WebFragment fragment = new WebFragment();
                                Bundle args = getArguments();
                                args.putParcelable("webInfo", new WebFragment.WebInfo(bean.getTitle(), bean.getInviteUrl(), 1));
                                fragment.setArguments(args);
                                openNewPage(fragment, 1 << 24);
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Skipped if the data never loaded. Otherwise it saves the current page and close time through
     * iQuery, notifies the previous view, flushes pending favorites and stops the countdown timer.
     */
    @Override
    protected void beforeDestroy() {
        if (recordModel == null) return;
        recordModel.currentIndex = viewPager.getCurrentItem();
        recordModel.submitTime = System.currentTimeMillis();
        iQuery.saveRecord(recordModel);
        notifyBeforeView(Tools.NOTIFY_SPEC_EXAM_CLOSED);
        upgradeFavoritesTable();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @SuppressLint("SetTextI18n")
    final void submit(boolean isTimeUp) {
        if (recordModel == null) return;
        int answered = 0;
        for (Model.ExamPagerModel item : queryModel.dataList) {
            if ((item.flag & Tools.IS_ANSWERED) != 0) {
                ++answered;
            }
        }
        String msg = String.format("%s\n已做：%s，未做：%s",
                isTimeUp ? "时间到啦!答题情况:" : "确定要交卷吗？\n您的答题情况:",
                answered, queryModel.dataList.size() - answered);
        if (isTimeUp) {
            tipsDialog.setTitle(msg);
            tipsDialog.show();
        } else {
            choiceDialog.setTitle(msg);
            choiceDialog.show();
        }
    }

    /**
     * Applies each queued toggle to t_collect: an entry without an id is inserted with a fresh
     * random UUID, and one with an id is deleted. The queue is then cleared, so a second call
     * writes nothing.
     */
    private void upgradeFavoritesTable() {
        if (favoritesList.size() <= 0) return;
        SQLiteDatabase writableDatabase = Tools.getWritableDatabase();
        for (int i = 0; i < favoritesList.size(); i++) {
            Model.FavoritesRecordModel favorite = favoritesList.valueAt(i);
            if (TextUtils.isEmpty(favorite.id)) {
                writableDatabase.execSQL(String.format("INSERT OR REPLACE INTO %s (id, title_id, user_id) VALUES('%s', %s, %s);",
                        "t_collect", UUID.randomUUID().toString(), favorite.titleId, favorite.userId));
            } else {
                writableDatabase.execSQL("DELETE FROM t_collect WHERE id = ?;", new Object[]{favorite.id});
            }
        }
        favoritesList.clear();
    }

    /**
     * 设置自定义标题头
     * 有标题头时，底部Dialog当前页切换失效
     * 顶部默认会显示当前第几题，总题量等信息，
     * 可通过非null的HeadViewDataCallback接收切换时统一发过来的通知
     */
    public void setGridHeadView(View headView, @Nullable HeadViewDataCallback headCallback) {
        // gridHeadParent is created in initWidget, so this must be called after it. Setting a
        // callback also makes the default header's counters and sheet toggle stop updating.
        this.headCallback = headCallback;
        gridHeadParent.removeAllViews();
        gridHeadParent.addView(headView);
    }

    /**
     * Receives either a page index OR-ed with 0x1000000 on page change, or the raw answer state
     * passed up by the pager adapter.
     */
    public interface HeadViewDataCallback {
        void upgradeData(Object currentIndex);
    }

    /**
     * Source of exam data and of record persistence. getData is called on a background thread in
     * initData, and saveRecord is called from beforeDestroy.
     */
    public interface IQuery {
        String getRecordId();

        Model.ExamModel getData();

        Model.ExamModel getData(boolean fromCache);

        void saveRecord(Model.ExamRecordModel recordModel);
    }
}
