package com.talnetor.examinationtreasure.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 科目题库：下载并保存一个科目的题库(android/subjectBank)，检查已保存题库是否有新版本(android/subjectVersion)
 */
public class CheckSVersion {

    private static CheckSVersion instance;

    public static CheckSVersion getInstance() {
        if (instance == null) {
            synchronized (CheckSVersion.class) {
                if (instance == null) {
                    instance = new CheckSVersion();
                }
            }
        }
        return instance;
    }

    public static abstract class UpdatingObserver {
        public abstract void dismissLoadingDialog();

        public abstract void showTips(String msg);

        public void success() {
        }
    }

    public interface DatabaseUpdateResult {
        void onResult(QuestionBankModel.SubjectNewVersionMenu menu);
    }

    private static class SubjectBank {
        int status;
        String versionName;
        QuestionBankModel.DatabaseData data;
    }

    private final Gson gson = new Gson();

    private CheckSVersion() {
    }

    /**
     * 下载科目题库并保存，完成后在主线程通知
     */
    public void serverHandshake(QuestionBankModel.SubjectListMenu menu, @Nullable UpdatingObserver observer) {
        MyApplication.runInBackground(() -> {
            Map<String, String> request = new HashMap<>();
            request.put("subjectId", String.valueOf(menu.id));
            SubjectBank bank = null;
            try {
                bank = gson.fromJson(HttpUtil.syncRequest(request, "android/subjectBank"), SubjectBank.class);
            } catch (Exception ignored) {
            }
            if (bank == null || bank.status != 0 || bank.data == null) {
                MyApplication.postToMainThread(() -> {
                    if (observer != null) observer.showTips("题库下载失败，请检查您的网络后重试");
                });
                return;
            }
            saveBank(menu.id, bank);
            MyApplication.postToMainThread(() -> {
                if (observer != null) {
                    observer.dismissLoadingDialog();
                    observer.success();
                }
            });
        });
    }

    private void saveBank(int subjectId, SubjectBank bank) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        QuestionBankModel.DatabaseData data = bank.data;
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM t_question WHERE subject_id = ?;", new Object[]{subjectId});
            db.execSQL("DELETE FROM t_short WHERE subject_id = ?;", new Object[]{subjectId});
            db.execSQL("DELETE FROM t_subject_version WHERE subject_id = ?;", new Object[]{subjectId});
            if (data.subjectList != null) for (QuestionBankModel.SubjectMenu subject : data.subjectList) {
                db.execSQL("INSERT OR REPLACE INTO t_subject (id, subject_name, grade) VALUES (?, ?, ?);",
                        new Object[]{subject.id, subject.subject_name, subject.grade});
            }
            if (data.sectionList != null) for (QuestionBankModel.SectionMenu section : data.sectionList) {
                db.execSQL("INSERT OR REPLACE INTO t_section (id, section_name) VALUES (?, ?);",
                        new Object[]{section.id, section.section_name});
            }
            if (data.yearList != null) for (QuestionBankModel.YearMenu year : data.yearList) {
                db.execSQL("INSERT OR REPLACE INTO t_year (id, year_name) VALUES (?, ?);",
                        new Object[]{year.id, year.year_name});
            }
            if (data.titleList != null) for (QuestionBankModel.TitleMenu title : data.titleList) {
                db.execSQL("INSERT OR REPLACE INTO t_question (id, title, special_id, section_id, subject_id, year_id, " +
                                "options, answer_explain, explain_img, answer_img, choose_status, title_type, title_sum, section_type) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new Object[]{title.id, title.tname, title.special_id, title.section_id, title.subject_id, title.year_id,
                                options(title), title.answerExplain, title.explain_img, title.answer_img, title.chooseStatus,
                                title.title_type, title.title_sum, title.section_type});
            }
            if (data.shortAnswerList != null) for (QuestionBankModel.ShortAnswerMenu item : data.shortAnswerList) {
                db.execSQL("INSERT OR REPLACE INTO t_short (id, title_name, title_content, subject_id, year_id, type) VALUES (?, ?, ?, ?, ?, ?);",
                        new Object[]{item.id, item.titleName, item.titleContent, item.subject_id, item.year_id, item.type});
            }
            db.execSQL("INSERT INTO t_subject_version (subject_id, version_name) VALUES (?, ?);",
                    new Object[]{subjectId, bank.versionName});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 选项以 [{"title": 选项, "correct": "1"|"0"}] 保存
     */
    private String options(QuestionBankModel.TitleMenu title) {
        String[] texts = {title.answerA1, title.answerB1, title.answerC1, title.answerD1};
        int[] correct = {title.answerA2, title.answerB2, title.answerC2, title.answerD2};
        List<Map<String, String>> options = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            if (TextUtils.isEmpty(texts[i])) continue;
            Map<String, String> option = new HashMap<>();
            option.put("title", texts[i]);
            option.put("correct", String.valueOf(correct[i]));
            options.add(option);
        }
        return gson.toJson(options);
    }

    /**
     * 询问服务器当前科目题库是否有新版本，结果在主线程回调
     */
    public void checkDatabaseVersion(DatabaseUpdateResult result) {
        QuestionBankModel.SubjectVersionData current = getCurrentSubjectData();
        if (current == null) {
            return;
        }
        MyApplication.runInBackground(() -> {
            Map<String, String> request = new HashMap<>();
            request.put("subjectId", String.valueOf(current.subject_id));
            request.put("versionName", current.version_name);
            QuestionBankModel.SubjectNewVersionData data = null;
            try {
                data = gson.fromJson(HttpUtil.syncRequest(request, "android/subjectVersion"), QuestionBankModel.SubjectNewVersionData.class);
            } catch (Exception ignored) {
            }
            if (data == null || data.status != 0 || data.userBean == null) {
                return;
            }
            QuestionBankModel.SubjectNewVersionMenu menu = data.userBean;
            MyApplication.postToMainThread(() -> result.onResult(menu));
        });
    }

    /**
     * 当前题库：登录用户所选科目的题库，否则最近保存的题库
     */
    @Nullable
    public QuestionBankModel.SubjectVersionData getCurrentSubjectData() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT v.id, v.subject_id, v.version_name FROM t_subject_version v " +
                "INNER JOIN t_user u ON u.subject_id = v.subject_id WHERE u.login_status = 1;", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = db.rawQuery("SELECT id, subject_id, version_name FROM t_subject_version ORDER BY id DESC;", null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        }
        QuestionBankModel.SubjectVersionData data = new QuestionBankModel.SubjectVersionData();
        data.id = cursor.getInt(0);
        data.subject_id = cursor.getInt(1);
        data.version_name = cursor.getString(2);
        cursor.close();
        return data;
    }

    public boolean checkSubjectExists(int subjectId) {
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT id FROM t_subject_version WHERE subject_id = ?;", new String[]{String.valueOf(subjectId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }
}
