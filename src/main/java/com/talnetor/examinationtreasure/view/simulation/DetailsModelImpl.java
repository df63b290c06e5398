/*
 * Builds one HTML string per row of the t_short table that matches the given type, year and the
 * stored user's subject. Each string starts with the question title. Unless the flag is FLAG_NONE,
 * an analysis separator follows, then a block chosen by the flag: the stored content, a login
 * prompt, a VIP payment link or a network error message. HtmlDetailAdapter renders these strings
 * and handles the two links.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.Tools;

public class DetailsModelImpl {

    /**
     * ExamQuestionsAnalysisViewImpl chooses one of these flags to decide what follows each title.
     */
    static final int FLAG_DISPLAY_ALL = 1;
    static final int FLAG_TO_LOGIN = 2;
    static final int FLAG_TO_PAY = 3;
    static final int FLAG_NONE = 4;
    static final int FLAG_NOT_FOUND_NETWORK = 5;

    public String[] queryData(@NonNull SQLiteDatabase db, int type, int yearId, int flag) {
        int subject = new Tools().getUserInfo().subjectId;
        StringBuilder builder = new StringBuilder();

        // subject is read from the locally stored user info, so the results depend on the current
        // user's subject.
        Cursor cursor = db.rawQuery(String.format("SELECT title_name, title_content FROM %s WHERE type = %s AND subject_id = %s AND year_id = %s;",
                "t_short",
                type,
                subject,
                yearId), null);
        CursorUtil cu = CursorUtil.build(cursor);
        // The array is sized from the row count, so no matches give an empty array and therefore
        // an empty pager.
        String[] data = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                String details_html;
                // The builder is reused for every row, so it is emptied first.
                builder.setLength(0);
                builder.append(cu.getString("title_name"));

                // The separator uses the .line style defined in HtmlDetailAdapter's CSS head.
                if (flag != FLAG_NONE) {
                    builder.append("</br></br><div class=\"line\"><span>解析</span></div></br></br>");
                }

                switch (flag) {
                    case FLAG_DISPLAY_ALL:

                        details_html = cu.getString("title_content");
                        builder.append(details_html);
                        break;
                    // For example, with FLAG_TO_LOGIN a row becomes the title, the separator and a
                    // paragraph whose link the adapter turns into opening the login screen.
                    case FLAG_TO_LOGIN:
                        builder.append("<p style=\"font-size:15px\">请您登陆后查看解析");
                        builder.append("<a href=\"http://user.login.go\">");
                        builder.append("点击登陆");
                        builder.append("</a>");
                        builder.append("</p>");
                        builder.append("</br>");
                        break;
                    case FLAG_TO_PAY:
                        String vipPageOfPayment = MyApplication.appContext.getResources().getString(R.string.vipPageOfPayment);
                        builder.append("<p style=\"font-size:15px\">解析内容,仅限VIP会员查看");
                        builder.append("<a href=\"").append(vipPageOfPayment).append("\">");
                        builder.append("点击成为VIP会员");
                        builder.append("</a>");
                        builder.append("</p>");
                        builder.append("</br>");
                        break;
                    case FLAG_NOT_FOUND_NETWORK:
                        builder.append("<p style=\"font-size:15px\">");
                        builder.append(MyApplication.appContext.getResources().getString(R.string.networkError));
                        builder.append("</p>");
                        break;
                    case FLAG_NONE:
                    default:
                        break;
                }

                data[index++] = builder.toString();
            } while (cursor.moveToNext());
        }
        cursor.close();

        return data;
    }


}
