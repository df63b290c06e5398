/*
 * Runs a practice mode over a shuffled question list. random() refills t_random with the id of
 * every question whose section_id is positive, in random order, and keys each row with a new UUID.
 * The grid and page queries then read questions through t_random, joined to sections, to grid
 * records of category -2, and to the favourites and wrong-answer tables, filtered by subject. Both
 * queries return no rows until random() has filled t_random.
 */
package com.talnetor.examinationtreasure.view.model.ctrl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.database.DatabaseHelper;

import java.util.UUID;

public class RandomControl extends AExmControl {

    @Override
    protected boolean fromRandom() {
        return true;
    }

    @Override
    protected String getCategory() {
        // This value is spliced into the grid query as g.category, which keeps this mode's grid
        // records apart from those of other modes.
        return "-2";
    }

    @Override
    protected String queryGridSQLiteString() {
        // The category test sits in the ON clause, so questions without a grid record still
        // appear, with null g.id and g.error. The WHERE on q.subject_id drops t_random rows whose
        // question is missing or belongs to another subject.
        return String.format(
                "SELECT r.id AS r_id, g.id, q.title, q.id AS title_id, g.error, s.section_name FROM %s r " +
                        "LEFT JOIN %s q ON r.title_id = q.id " +
                        "LEFT JOIN %s s ON s.id = q.section_id " +
                        "LEFT JOIN %s g ON g.title_id = q.id AND g.category = %s WHERE q.subject_id = %s;",
                "t_random", "t_question", "t_section", "t_grid_record", getCategory(), subject_id);

    }

    @Override
    protected String queryPageSQLiteString() {
        return String.format(
                "SELECT r.id AS r_id, q.id, q.title, q.answer_explain AS explain, q.answer_img " +
                        ", q.explain_img " +
                        ", a, b, c, d, answers, c.id AS collect_id, w.id AS wrong_id, w.correct_count FROM %s r " +
                        "LEFT JOIN %s q ON r.title_id = q.id " +
                        "LEFT JOIN %s c ON c.title_id = q.id " +
                        "LEFT JOIN %s w ON w.title_id = q.id WHERE q.subject_id = %s;",
                "t_random", "t_question", "t_collect", "t_wrong", subject_id);
    }

    public void random() {

        // Clearing the table first means each call gives one fresh shuffle instead of appending to
        // the previous one.
        DatabaseHelper.getInstance().execSql("DELETE FROM t_random;");
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT id FROM %s WHERE section_id > 0 ORDER BY RANDOM();",
                "t_question"), null);
        // With no matching questions, t_random stays empty and no transaction is opened.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // All inserts are committed together when endTransaction runs after
        // setTransactionSuccessful.
        db.beginTransaction();
        do {
            // The UUID is quoted as text and title_id is written as a bare integer.
            db.execSQL(String.format("INSERT INTO %s (id, title_id) VALUES ('%s', %s);",
                    "t_random", UUID.randomUUID().toString(), cursor.getInt(cursor.getColumnIndex("id"))));
        } while (cursor.moveToNext());
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
    }


}
