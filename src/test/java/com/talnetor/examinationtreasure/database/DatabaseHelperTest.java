package com.talnetor.examinationtreasure.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        cursor.close();
        return names;
    }

    @Test
    public void createsTheVersionSixSchema() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        assertEquals(6, db.getVersion());
        assertTrue(columns(db, "t_question").containsAll(List.of("options", "section_type", "title_type", "title_sum")));
        assertTrue(columns(db, "t_user").contains("login_status"));
        assertTrue(columns(db, "table_cache").containsAll(List.of("record_id", "current_index", "countdown_time", "submitted")));
        assertTrue(columns(db, "table_cache_menu").containsAll(List.of("record_id", "title_id", "is_correct", "flag")));
    }

    @Test
    public void getUserInfoReadsTheLoggedInUser() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        assertFalse(new Tools().getUserInfo().isLogin);

        db.execSQL("INSERT INTO t_user (user_id, nickname, phone, subject_id, login_status) VALUES (7, 'old', '111', 2, 0);");
        db.execSQL("INSERT INTO t_user (user_id, nickname, phone, subject_id, login_status) VALUES (8, 'new', '222', 2, 1);");
        Model.UserInfo user = new Tools().getUserInfo();
        assertTrue(user.isLogin);
        assertEquals("8", user.userId);
        assertEquals("new", user.nickname);
        assertEquals("no question of subject 2 is stored yet", -1, user.subjectId);

        db.execSQL("INSERT INTO t_question (id, title, subject_id, section_id, section_type) VALUES (1, 'q', 2, 1, 0);");
        assertEquals(2, new Tools().getUserInfo().subjectId);
    }
}
