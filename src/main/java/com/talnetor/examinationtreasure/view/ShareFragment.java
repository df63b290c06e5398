/*
 * Shows a summary of today's daily exercise (question count, correct rate, ranking and check-in
 * days) and lets the user share a server-made image to the WeChat Timeline. initArgs must run
 * before initWidget and initData, since both read userInfo. initWidget must also bind the text
 * views and shareView before initData's main-thread callbacks write to them. initData fetches the
 * day's record on a background thread. Back on the main thread, it checks that record against the
 * local SQLite daily tables and either fills the views or falls back to the empty state.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.model.exam.DailyExercises;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class ShareFragment extends PaymentFragment {
    /**
     * Read from the "key_user" argument; its userId and subjectId go into both server requests and
     * into the local record id "d_history" + userId + subjectId.
     */
    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;

    private TextView answerText;
    private TextView rateText;
    private TextView checkInView;
    private TextView rankingView;
    private TextView tryAgainText;

    /**
     * Starts hidden; its click handler is replaced by setEmptyDataState or by initData when a
     * matching record is found, so the latest load decides what a tap does.
     */
    private View shareView;

    private DoubleSelectionDialog choiceDialog;
    /**
     * Created on the first share tap and reused afterwards; the send runnable reads it on the main
     * thread.
     */
    private IWXAPI wxAPI;

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and returns the whole buffer.
     */
    private byte[] bitmap2ByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Used when the server gives no usable reply, so the check-in label is left empty.
     */
    private void setEmptyDataState() {
        setEmptyDataState("");
    }

    /**
     * Resets the counters to blank and 0%, and makes a share tap only show a toast saying there is
     * nothing to share yet; checkIn can still carry the server's day count.
     */
    private void setEmptyDataState(String checkIn) {
        answerText.setText("");
        rateText.setText("0%");
        rankingView.setText("");
        checkInView.setText(checkIn);
        shareView.setOnClickListener(v -> Toast.makeText(v.getContext(), "暂无记录，请答题后分享", Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        // Both parcelables are read without null checks in initWidget and initData, so the bundle
        // must hold them.
        userInfo = bundle.getParcelable("key_user");
        appInfo = bundle.getParcelable("key_app_info");
    }

    @Override
    public void initData() {
        // Network and JSON parsing run off the main thread; every view update is posted back with
        // postToMainThread.
        MyApplication.runInBackground(() -> {
            // The request body is built by hand; subjectId is inserted unquoted, so it is sent as
            // a JSON number, while userId is quoted as a string.
            String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId, userInfo.subjectId), "136");
            // An empty reply and a parse failure both lead to the empty state; the Gson exception
            // is swallowed, so model stays null.
            boolean noReply = TextUtils.isEmpty(json);
            DailyExercises.DailyModel model = null;
            try {
                model = new Gson().fromJson(json, DailyExercises.DailyModel.class);
            } catch (Exception ignored) {
            }
            if (model == null || noReply) {
                MyApplication.postToMainThread(this::setEmptyDataState);
                return;
            }
            DailyExercises.DailyModel finalModel = model;
            MyApplication.postToMainThread(() -> {
                // Same key format as recordId in initWidget, linking rows in table_daily,
                // table_cache and table_cache_menu.
                final String recordId = "d_history" + userInfo.userId + userInfo.subjectId;
                // clockStatus 1 switches the retry label to the practiceAgain text, which the
                // tryAgain handler later detects by its prefix.
                if (finalModel.clockStatus == 1) {
                    tryAgainText.setText(R.string.practiceAgain);
                }
                SQLiteDatabase readableDatabase = Tools.getReadableDatabase();
                Cursor cursor = readableDatabase.rawQuery("SELECT date FROM table_daily WHERE category = ?;", new String[]{recordId});
                // Local answers are used only when the date stored for this record equals the
                // server's newDate; otherwise only the server's check-in count is shown.
                if (cursor.moveToFirst() && cursor.getString(0).equals(finalModel.newDate)) {
                    Cursor cacheCursor = readableDatabase.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{recordId});
                    if (cacheCursor.moveToFirst()) {
                        // The id from table_cache is the record_id in table_cache_menu, so this
                        // lists each question of the cached session.
                        Cursor menuCursor = readableDatabase.rawQuery("SELECT id, flag, is_correct FROM table_cache_menu WHERE record_id = ?;", new String[]{cacheCursor.getString(0)});
                        int count = menuCursor.getCount(), rightCount = 0;
                        for (boolean n = menuCursor.moveToFirst(); n; n = menuCursor.moveToNext()) {
                            int flag = menuCursor.getInt(menuCursor.getColumnIndex("flag"));
                            boolean isCorrect = menuCursor.getInt(menuCursor.getColumnIndex("is_correct")) == 1;
                            // A question counts as right only if the IS_ANSWERED bit is set in
                            // flag and is_correct is 1; unanswered rows still add to count.
                            if ((flag & Tools.IS_ANSWERED) != 0 && isCorrect) {
                                rightCount++;
                            }
                        }
                        menuCursor.close();
                        // Each label colours its leading number; the span end comes from
                        // Tools.checkNumWidth of the number shown.
                        int color = Color.parseColor("#DF5D53");
                        int countLength = Tools.checkNumWidth(count);
                        SpannableString answerString = new SpannableString(String.format("%s题", count));
                        answerString.setSpan(new ForegroundColorSpan(color), 0, countLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        answerText.setText(answerString);
                        // Uses a fixed denominator of 20, and the int cast truncates; for example,
                        // 15 correct gives 15 / 20 * 100 = 75.
                        final int rate = (int) (((rightCount * 1f) / 20) * 100);
                        int rateLength = Tools.checkNumWidth(rate);
                        // %% yields a literal percent sign after the number, for example "75%".
                        SpannableString rateString = new SpannableString(String.format("%s%%", rate));
                        rateString.setSpan(new ForegroundColorSpan(color), 0, rateLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        rateText.setText(rateString);
                        int rownumLength = Tools.checkNumWidth(finalModel.rownum);
                        SpannableString rankingString = new SpannableString(String.format("第%s名", finalModel.rownum));
                        // The span starts at 1 to skip the single character before the number, so
                        // it ends at width + 1.
                        rankingString.setSpan(new ForegroundColorSpan(color), 1, rownumLength + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        rankingView.setText(rankingString);
                        int checkInLength = Tools.checkNumWidth(finalModel.clock_DateSum);
                        SpannableString checkInString = new SpannableString(String.format("%s天", finalModel.clock_DateSum));
                        checkInString.setSpan(new ForegroundColorSpan(color), 0, checkInLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        checkInView.setText(checkInString);
                        // Sharing is wired up only after a record matching today's date is shown;
                        // rate is captured from this load.
                        shareView.setOnClickListener(v -> {
                            if (wxAPI == null) {
                                wxAPI = WXAPIFactory.createWXAPI(v.getContext(), "WECHAT_APP_ID_PLACEHOLDER");
                            }
                            // Without the WeChat app installed, the handler stops before any
                            // network work.
                            if (!wxAPI.isWXAppInstalled()) {
                                Toast.makeText(v.getContext(), "需要安装微信", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            MyApplication.runInBackground(() -> {
                                // Sends the computed percentage along with the user and subject
                                // ids, and expects a JSON map with an imgUrl entry.
                                String shareJson = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s, \"percentage\":%s}", userInfo.userId, userInfo.subjectId, rate), "141");
                                // The failure toast is the default; it is replaced only once the
                                // image is downloaded and a request is built, so any earlier
                                // failure, including a thrown exception, posts this toast.
                                Runnable runnable = () -> Toast.makeText(v.getContext(), "分享失败，请检查网络", Toast.LENGTH_SHORT).show();
                                if (!TextUtils.isEmpty(shareJson)) {
                                    Map<String, String> map = new Gson().fromJson(shareJson, new TypeToken<Map<String, String>>() {
                                    }.getType());
                                    String url = map.get("imgUrl");
                                    if (!TextUtils.isEmpty(url)) {
                                        try {
                                            // The image is downloaded and decoded here on the
                                            // background thread, because Android forbids network
                                            // I/O on the main thread.
                                            InputStream inputStream = new URL(url).openConnection().getInputStream();
                                            WXImageObject imageObject = new WXImageObject(BitmapFactory.decodeStream(inputStream));
                                            WXMediaMessage message = new WXMediaMessage();
                                            message.mediaObject = imageObject;
                                            SendMessageToWX.Req request = new SendMessageToWX.Req();
                                            request.message = message;
                                            // Targets the Timeline scene; the transaction id is
                                            // made distinct with the current time in milliseconds.
                                            request.scene = SendMessageToWX.Req.WXSceneTimeline;
                                            request.transaction = "img" + System.currentTimeMillis();
                                            runnable = () -> {
                                                // sendReq runs on the main thread; a false return
                                                // shows its own failure toast.
                                                if (!wxAPI.sendReq(request)) {
                                                    Toast.makeText(v.getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                                                }
                                            };
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // Exactly one runnable is posted per tap: either the failure toast
                                // or the send.
                                MyApplication.postToMainThread(runnable);
                            });
                        });
                    }
                    cacheCursor.close();
                } else {
                    // The server has data, but there is no local record for its date.
                    setEmptyDataState(String.valueOf(finalModel.clock_DateSum));
                }
                cursor.close();
            });
        });
    }

    @Override
    protected void initWidget(View root) {
        // Back button; when appInfo.aboveVersion23 is set, its top margin is pushed down by the
        // status bar height.
        View viewById = root.findViewById(R.id.back);
        answerText = root.findViewById(R.id.todayAnswerText);
        rateText = root.findViewById(R.id.rateText);
        rankingView = root.findViewById(R.id.rankingText);
        checkInView = root.findViewById(R.id.checkInText);
        tryAgainText = root.findViewById(R.id.tryAgainText);
        if (appInfo.aboveVersion23) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewById.getLayoutParams();
            layoutParams.setMargins(0, appInfo.statusBarHeight, 0, 0);
            viewById.setLayoutParams(layoutParams);
        }
        viewById.setOnClickListener(v -> finishSelf());
        String recordId = "d_history" + userInfo.userId + userInfo.subjectId;
        root.findViewById(R.id.viewAnswer).setOnClickListener(v -> {
            // Answers can be viewed only if table_daily has a row for this record id and subject;
            // subjectId is formatted into the SQL, while category is bound as a parameter.
            Cursor cursor = Tools.getReadableDatabase().rawQuery(String.format("SELECT id FROM table_daily WHERE category = ? AND subject_id = %s;", userInfo.subjectId), new String[]{recordId});
            if (!cursor.moveToFirst()) {
                cursor.close();
                Toast.makeText(mRoot.getContext(), "暂无答案，请打卡并交卷", Toast.LENGTH_SHORT).show();
                return;
            }
            cursor.close();
            ExamPractice practice = new ExamPractice();
            Model.ExamInfo dailyInfo = new Model.ExamInfo(
                    (byte) 2,
                    "每日一练",
                    recordId,
                    "viewAnswer",
                    false,
                    ""
            );
            // Puts key_exam_info into this fragment's own arguments Bundle and hands that same
            // Bundle to the new page.
            Bundle bundle = getArguments();
            bundle.putParcelable("key_exam_info", dailyInfo);
            practice.setArguments(bundle);
            openNewPage(practice, 22020096);
        });
        root.findViewById(R.id.tryAgain).setOnClickListener(v -> {
            // Blocks the retry only when the label has the practice-again prefix, bit 2 of
            // veryImportantPerson is clear and bit 1 of underReview is set. Bit 1 of
            // veryImportantPerson then decides whether the payment dialog appears. Either way, the
            // handler returns without opening a practice page.
            if (tryAgainText.getText().toString().startsWith("再次") && (!((userInfo.veryImportantPerson & 2) != 0 || (userInfo.underReview & 1) == 0))) {
                if ((userInfo.veryImportantPerson & 1) != 0) {
                    choiceDialog = new DoubleSelectionDialog(v.getContext(), (ViewGroup) mRoot, appInfo.windowWidth,
                            "立即开通", "下次再说", () -> {
                        LoadingDialog loadingDialog = new LoadingDialog(v.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
                        loadingDialog.show();
                        // PayCall routes loading dismissal, activity launches and toasts back to
                        // this fragment.
                        onPay(userInfo, new PayCall() {
                            @Override
                            public void dismissLoading() {
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onStartActivity(Intent intent) {
                                startActivity(intent);
                            }

                            @Override
                            public void onToast(String msg) {
                                makeToast(msg);
                            }
                        }, 3);
                        return null;
                    }, () -> null, "该服务需要开通VIP会员", 1);
                    choiceDialog.show();
                }
                return;
            }
            ExamPractice examPractice = new ExamPractice();
            Bundle bundle = getArguments();
            bundle.putParcelable("key_exam_info", new Model.ExamInfo(
                    (byte) 2,
                    "每日一练",
                    "daily_1",
                    "daily",
                    false,
                    "1"
            ));
            examPractice.setArguments(bundle);
            // When the practice page reports back, initData runs again one second later to refresh
            // the summary.
            openNewPage(examPractice, 22020096, msg -> root.postDelayed(this::initData, 1000));
        });
        shareView = root.findViewById(R.id.share);
        shareView.setVisibility(View.GONE);
    }

    @Override
    protected int layoutId() {
        return R.layout.share_fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open payment dialog so it does not stay over the page while paused.
        if (choiceDialog != null) {
            choiceDialog.dismiss();
        }
    }
}
