/*
 * Builds the chapter menu for the subject stored in the app's config preferences: one ChapterMenu
 * per section, holding its question count, ordered by section id. queryData only delegates to
 * queryChapterMenus and returns the same list typed as Object.
 */
package com.talnetor.examinationtreasure.view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.view.model.IChapterModel;

import java.util.ArrayList;
import java.util.List;

public class ChapterModelImpl implements IChapterModel {
    @Override
    public Object queryData(@NonNull SQLiteDatabase db) {
        return queryChapterMenus(db);
    }

    @Override
    public List<Model.ChapterMenu> queryChapterMenus(@NonNull SQLiteDatabase db) {
        // subject_id defaults to 1 when the preference is unset.
        int currentSubjectId = MyApplication.getConfigPreferences().getInt("subject_id", 1);
        // Sections are grouped by name and their questions counted through the inner join, so
        // sections without questions for the subject are absent.
        Cursor cursor = db.rawQuery(String.format("SELECT t2.section_id, COUNT(t2.id) AS sum, t1.section_name " +
                        "FROM %s t1 INNER JOIN %s t2 ON t1.id = t2.section_id " +
                        "WHERE subject_id = %s GROUP BY t1.section_name ORDER BY t2.section_id;",
                "t_section", "t_question", currentSubjectId), null);
        // Returns null, not an empty list, when no section matches, so the result can be null.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        CursorUtil cursorUtil = CursorUtil.build(cursor);
        List<Model.ChapterMenu> chapterMenus = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // The columns are read by name: the section id, the count aliased as sum, and the
                // section name.
                int sectionId = cursorUtil.getInt("section_id");
                int questionSum = cursorUtil.getInt("sum");
                String chapterTitle = cursorUtil.getString("section_name");
                chapterMenus.add(new Model.ChapterMenu(sectionId, questionSum, chapterTitle));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chapterMenus;
    }
}
