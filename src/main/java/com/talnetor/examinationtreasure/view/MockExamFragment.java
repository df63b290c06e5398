/*
 * Mock-exam home page for the user's current subject. initArgs takes userInfo and appInfo from the
 * arguments, and both later methods read them. initWidget binds the text views that initData
 * fills, so it must run before initData. initData reads the subject name, last submission time,
 * time used and correct and wrong counts from the local SQLite database. The buttons open
 * ExamPractice pages keyed by a prefix plus subjectId plus userId. The two practice buttons rerun
 * initData when their page returns, so the stats refresh.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 模拟考试
 */
public class MockExamFragment extends PaymentFragment {
    private TextView subjectText;
    private TextView lastSubmissionText;
    private TextView correctText;
    private TextView errorText;
    private TextView timeText;
    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;
    private DoubleSelectionDialog choiceDialog;

    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        // Neither value is null-checked by later code, so the arguments must carry both keys.
        userInfo = bundle.getParcelable("key_user");
        appInfo = bundle.getParcelable("key_app_info");
    }

    @Override
    protected int layoutId() {
        return R.layout.mock_exam_v2;
    }

    @Override
    public void initData() {
        SQLiteDatabase db = Tools.getReadableDatabase();

        // 填充考试科目
        Cursor cursor = db.rawQuery(String.format("SELECT subject_name FROM t_subject WHERE id = %s;",
                userInfo.subjectId), null);
        // The result of moveToFirst is not checked, so userInfo.subjectId needs a matching
        // t_subject row.
        cursor.moveToFirst();
        String subjectName = cursor.getString(0);
        subjectText.setText(String.format("考试科目：%s", subjectName));
        cursor.close();

        // 填充上次交卷时间，答对数，答错数，考试用时
        final String historyId = "history" + userInfo.subjectId + userInfo.userId;
        Cursor historyCursor = db.rawQuery(String.format("SELECT id, submit_time, countdown_time FROM table_cache WHERE record_id = '%s';", historyId), null);
        // With no cached history row, the three stats show 暂无 and the time text keeps its layout
        // value.
        if (historyCursor.moveToFirst()) {
            final String cacheId = historyCursor.getString(historyCursor.getColumnIndex("id"));
            try {
                // submit_time is treated as epoch milliseconds.
                long timeLong = historyCursor.getLong(historyCursor.getColumnIndex("submit_time"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String dateString = formatter.format(new Date(timeLong));
                lastSubmissionText.setText(String.format("交卷时间：%s", dateString));

                // 考试总时长 150 分钟，单位秒
                long takeUpTime = 150 * 60 - historyCursor.getInt(historyCursor.getColumnIndex("countdown_time"));
                long minute = takeUpTime / 60;
                long second = takeUpTime % 60;
                int minuteWidth = Tools.checkNumWidth(((int) minute));
                int secondWidth = Tools.checkNumWidth(((int) second));
                timeText.setText(String.format("考试用时：%s:%s",
                        minuteWidth == 1 ? "0" + minute : minute,
                        secondWidth == 1 ? "0" + second : second));
            } catch (Exception e) {
                lastSubmissionText.setText("暂无");
            }

            // Totals title_sum over the questions listed in table_daily under this history key and
            // subject. questionSum stays 0 when no row comes back.
            cursor = db.rawQuery(String.format("SELECT SUM(a.title_sum) FROM t_question a INNER JOIN table_daily b ON b.title_id = a.id WHERE b.category = '%s' AND b.subject_id = %s;", historyId, userInfo.subjectId), null);
            int questionSum = 0;
            if (cursor.moveToFirst()) questionSum = cursor.getInt(0);
            cursor.close();
            // Per-question answer state is keyed by the cache row's id, not by the history key.
            cursor = db.rawQuery(String.format("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = '%s';", cacheId), null);
            if (questionSum > 0 && cursor.moveToFirst()) {
                int flagAnswered;
                boolean isCorrect;
                int correct = 0;
                do {
                    flagAnswered = cursor.getInt(cursor.getColumnIndex("flag"));
                    isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) == 1;
                    // A question counts as correct only when its flag has the IS_ANSWERED bit and
                    // is_correct is 1. Every other question counts as wrong, unanswered ones
                    // included. For example, 100 questions with 70 answered correctly show 30
                    // wrong.
                    if ((flagAnswered & Tools.IS_ANSWERED) != 0 && isCorrect) correct++;
                } while (cursor.moveToNext());
                correctText.setText(String.format("答对数：%s题", correct));
                errorText.setText(String.format("答错数：%s题", questionSum - correct));
            } else {
                correctText.setText(String.format("答对数：%s题", 0));
                errorText.setText(String.format("答错数：%s题", 0));
            }
            cursor.close();
        } else {
            lastSubmissionText.setText("上次交卷：暂无");
            correctText.setText("答对数：暂无");
            errorText.setText("答错数：暂无");
        }
        historyCursor.close();
    }

    @Override
    protected void initWidget(View root) {
        subjectText = root.findViewById(R.id.subject);
        lastSubmissionText = root.findViewById(R.id.lastSubmission);
        correctText = root.findViewById(R.id.correct_count);
        errorText = root.findViewById(R.id.error_count);
        timeText = root.findViewById(R.id.time);

        // 为状态栏留出高度
        if (appInfo.aboveVersion23) {
            View toolbar = root.findViewById(R.id.toolbar);
            ViewGroup.LayoutParams toolbarLayoutParams = toolbar.getLayoutParams();
            toolbarLayoutParams.height = toolbarLayoutParams.height + appInfo.statusBarHeight;
            toolbar.setLayoutParams(toolbarLayoutParams);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        // 返回
        root.findViewById(R.id.back).setOnClickListener(v -> finishSelf());

        // 自由组合试卷
        root.findViewById(R.id.free_combination).setOnClickListener(v -> {
            ExamPractice practice = new ExamPractice();
            // This is the fragment's own arguments bundle, so key_user and key_app_info pass
            // through and key_exam_info is overwritten on each tap.
            Bundle arguments = getArguments();
            arguments.putParcelable("key_exam_info", new Model.ExamInfo(
                    userInfo.veryImportantPerson, "自由组合试卷", "free" + userInfo.subjectId + userInfo.userId,
                    "FreeCombination", true, ""
            ));
            practice.setArguments(arguments);
            // The callback reruns initData when the practice page returns, refreshing the stats.
            openNewPage(practice, 22020096, v1 -> initData());
        });

        // 未做题优先试卷
        root.findViewById(R.id.priority).setOnClickListener(v -> {
            // The paper opens directly when bit 2 of veryImportantPerson or bit 0b10 of
            // underReview is set. Otherwise, bit 0b01 of underReview shows the VIP dialog, and
            // with neither bit a network toast appears. For example, vip 0 and underReview 1 lead
            // to the dialog.
            if ((userInfo.veryImportantPerson & 2) == 0 && (userInfo.underReview & 0b10) == 0) {
                if ((userInfo.underReview & 0b01) != 0) {
                    // Built once and reused on later taps.
                    if (choiceDialog == null) {
                        choiceDialog = new DoubleSelectionDialog(v.getContext(), (ViewGroup) root, appInfo.windowWidth, "立即开通", "下次一定", () -> {
                            // The loading dialog stays up until onPay's callback calls
                            // dismissLoading.
                            final LoadingDialog loadingDialog = new LoadingDialog(v.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
                            loadingDialog.show();
                            onPay(userInfo, new PayCall() {
                                @Override
                                public void onToast(String msg) {
                                    makeToast(msg);
                                }

                                @Override
                                public void onStartActivity(Intent intent) {
                                    startActivity(intent);
                                }

                                @Override
                                public void dismissLoading() {
                                    loadingDialog.dismiss();
                                }
                            }, 3);
                            // The dialog's callbacks must return a value, so both lambdas return
                            // null.
                            return null;
                        }, () -> null, "该服务需要开通VIP会员", 1);
                    }
                    choiceDialog.show();
                    return;
                } else {
                    Toast.makeText(v.getContext(), "无法获取您的用户信息，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            ExamPractice practice = new ExamPractice();
            Bundle arguments = getArguments();
            arguments.putParcelable("key_exam_info", new Model.ExamInfo(
                    (byte) 2, "未作题优先试卷",
                    "priority" + userInfo.subjectId + userInfo.userId,
                    "priority", true, ""
            ));
            practice.setArguments(arguments);
            openNewPage(practice, 22020096, v1 -> initData());
        });

        // 查看历史记录
        root.findViewById(R.id.display_history).setOnClickListener(v -> {
            SQLiteDatabase db = Tools.getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format(
                    "SELECT id FROM table_daily WHERE category = '%s';",
                    "history" + userInfo.subjectId + userInfo.userId
            ), null);
            // The answer view opens only if table_daily has rows under the history key. It opens
            // in "viewAnswer" mode with no return callback, so initData does not rerun afterwards.
            if (cursor.moveToFirst()) {
                ExamPractice practice = new ExamPractice();
                Bundle arguments = getArguments();
                arguments.putParcelable("key_exam_info", new Model.ExamInfo(
                        (byte) 2, "模拟考试",
                        "history" + userInfo.subjectId + userInfo.userId,
                        "viewAnswer", false, ""
                ));
                practice.setArguments(arguments);
                openNewPage(practice, 22020096);
            } else Toast.makeText(root.getContext(), "暂无记录，请答题并交卷", Toast.LENGTH_SHORT).show();
            cursor.close();
        });
    }
}
