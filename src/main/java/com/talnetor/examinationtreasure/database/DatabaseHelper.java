/*
 * Owns the SQLite database "MySQLite". getInstance lazily builds one shared helper from the
 * application context. On the first read or write, SQLiteOpenHelper calls onCreate for a new file
 * or onUpgrade when the stored version is below 6. onCreate lays out the full schema with its
 * triggers and indexes, and onUpgrade brings older files to the same tables step by step. The
 * other methods run statements on that shared database: clearing grid and answer records,
 * executing caller-supplied SQL, and testing whether any question is stored.
 */
package com.talnetor.examinationtreasure.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * Double-checked locking: the outer null test skips the lock once the helper exists, and the
     * inner test stops a thread that waited on the lock from building a second instance.
     */
    public static DatabaseHelper getInstance() {

        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // MyApplication.appContext must already be set when this first runs. Raising
                    // the version number makes SQLiteOpenHelper call onUpgrade on existing files,
                    // so any table added to onCreate also needs a matching step there.
                    instance = new DatabaseHelper(MyApplication.appContext, "MySQLite", null, 6);
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs only when no database file exists. The dw trigger fires after any update of
     * t_wrong.correct_count and deletes every row whose count exceeds 2, not only the updated row.
     * The dr trigger empties all of t_record whenever any t_question row is deleted. primary_index
     * serves queries that filter on year_id, or on year_id and subject_id, and random_index serves
     * lookups of t_random by title_id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 试题数据表
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "t_question" + " (id INTEGER NOT NULL, " +
                "title nVARCHAR(20), " +
                "special_id INTEGER, section_id INTEGER, subject_id INTEGER, year_id INTEGER, " +
                "status INTEGER, create_date nVARCHAR(20), options nVARCHAR(20), " +
                "answer_explain nVARCHAR(20), explain_img nVARCHAR(20), " +
                "answer_img nVARCHAR(20), choose_status INTEGER, title_type INTEGER, " +
                "title_sum INTEGER, section_type INTEGER, " +
                "PRIMARY KEY (id));");
        // 历年数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL, " +
                "year_name nVARCHAR(20), PRIMARY KEY (id));", "t_year"));
        // 章节数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL, " +
                "section_name nVARCHAR(20), PRIMARY KEY (id));", "t_section"));
        // 专业数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL, " +
                "special_name nVARCHAR(20), PRIMARY KEY (id));", "t_special"));
        // 科目数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL, " +
                "subject_name nVARCHAR(20), grade nVARCHAR(20), PRIMARY KEY (id));", "t_subject"));
        // 收藏数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id VARCHAR(20) NOT NULL, " +
                "title_id INTEGER, user_id INTEGER, create_date nVARCHAR(20), " +
                "PRIMARY KEY (id), FOREIGN KEY (title_id) REFERENCES %s(id));",
                "t_collect", "t_question"));
        // 错题数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id VARCHAR(20) NOT NULL, " +
                "title_id INTEGER, user_id INTEGER, create_date nVARCHAR(20), correct_count INTEGER, " +
                "PRIMARY KEY (id), FOREIGN KEY (title_id) REFERENCES %s(id));", "t_wrong", "t_question"));
        // 用户数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (user_id INTEGER NOT NULL, " +
                "nickname nVARCHAR(20), phone VARCHAR(20), face_img VARCHAR(20), " +
                "face_img_url VARCHAR(20), role INTEGER, subject_name nVARCHAR(20), " +
                "subject_id INTEGER, answer_count INTEGER, answer_correct_count INTEGER, " +
                "mac VARCHAR(20), simulation_correct_count INTEGER, simulation_done_count INTEGER, login_status Integer, " +
                "PRIMARY KEY (user_id));", "t_user"));
        // 简答题/论述题数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL, " +
                "title_name nVARCHAR(20), title_content nVARCHAR(20), subject_id INTEGER, " +
                "year_id INTEGER, type INTEGER, create_date VARCHAR(20), selected INTEGER, " +
                "PRIMARY KEY (id));", "t_short"));
        // 随机表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id VARCHAR(20) NOT NULL, " +
                "title_id INTEGER, PRIMARY KEY (id), FOREIGN KEY (title_id) REFERENCES %s(id));",
                "t_random", "t_question"));
        // 用户做题记录数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id VARCHAR(20) NOT NULL, " +
                "current_item INTEGER, category INTEGER, PRIMARY KEY (id));", "t_record"));
        // 网格界面响应集合数据表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id VARCHAR(20) NOT NULL, " +
                "title_id INTEGER, error INTEGER, category INTEGER, " +
                "PRIMARY KEY (id), FOREIGN KEY (title_id) REFERENCES %s(id));", "t_grid_record", "t_question"));
        // 答题状态缓存表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id Varchar(20) Not Null, " +
                "record_id Varchar(20) Not Null, current_index Integer, is_display_color Integer, " +
                "countdown_time Integer, user_id Integer, submitted Integer, submit_time Integer, " +
                "PRIMARY KEY (id), FOREIGN KEY (user_id) REFERENCES %s(user_id));", "table_cache", "t_user"));
        // 每日一练历史表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id Varchar(20) Not Null, " +
                "title_id Integer, date Varchar(20), category Varchar(20), subject_id Integer, " +
                "PRIMARY KEY (id), FOREIGN KEY (title_id) REFERENCES t_question(id));", "table_daily"));
        // 答题状态缓存表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id Varchar(20) Not Null, " +
                "record_id Varchar(20) Not Null, title_id Integer Not Null, is_correct Integer, " +
                "flag Integer, PRIMARY KEY (id), FOREIGN KEY (record_id) " +
                "REFERENCES %s(id));", "table_cache_menu", "table_cache"));
        // 科目版本号表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL " +
                "PRIMARY KEY AUTOINCREMENT, subject_id INTEGER, " +
                "version_name VARCHAR(20));", "t_subject_version"));
        // wrong表，correctCount数据发生改变的时候，进行的操纵语句执行器
        db.execSQL(String.format("CREATE TRIGGER \"main\".\"dw\" AFTER UPDATE OF " +
                "correct_count ON %s BEGIN DELETE FROM %s WHERE correct_count > 2; END;", "t_wrong", "t_wrong"));
        // 更新卷子，删除数据的时候，删除t_record（记录做题的卷子进行的具体的数据）
        db.execSQL(String.format("CREATE TRIGGER \"main\".\"dr\" AFTER DELETE ON %s " +
                "BEGIN DELETE FROM %s; END;", "t_question", "t_record"));
        // 建立索引
        db.execSQL(String.format("CREATE INDEX primary_index ON %s(year_id, subject_id);", "t_question"));
        // 建立索引
        db.execSQL(String.format("CREATE INDEX random_index ON %s(title_id);", "t_random"));
        // 重点考试历史表
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, " +
                "subject_id INTEGER, section_id INTEGER, section_count INTEGER, pos INTEGER);", "table_emphasis_history"));
    }

    /**
     * Each block is tested against oldVersion on its own, so every step newer than the stored file
     * runs, in order. From 2, the <3, <4, <=4 and <6 blocks run; from 4, the ==4, <=4 and <6
     * blocks run; from 5, only the <6 block runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version table uses IF NOT EXISTS, but ADD COLUMN has no such guard and throws if
        // login_status already exists, so this step relies on a pre-3 t_user that lacks that
        // column.
        if (oldVersion < 3) {
            // 科目版本号表
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER NOT NULL " +
                    "PRIMARY KEY AUTOINCREMENT, subject_id INTEGER, " +
                    "version_name VARCHAR(20));", "t_subject_version"));
            // 用户数据表
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN login_status Integer;", "t_user"));
        }
        // The CREATE statements in this block match onCreate column for column, and the ALTERs add
        // t_question columns that onCreate declares inline.
        if (oldVersion < 4) {
            // 试题数据表
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN options nVARCHAR(20);", "t_question"));
            // 每日一练历史表
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (" +
                    "id Varchar(20) Not Null, title_id Integer, date Varchar(20), " +
                    "category Varchar(20), subject_id Integer, PRIMARY KEY (id), " +
                    "FOREIGN KEY (title_id) REFERENCES t_question(id));", "table_daily"));
            // 答题状态缓存表
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s " +
                    "(id Varchar(20) Not Null, record_id Varchar(20) Not Null, " +
                    "current_index Integer, is_display_color Integer, " +
                    "countdown_time Integer, user_id Integer, submitted Integer, " +
                    "submit_time Integer, PRIMARY KEY (id), FOREIGN KEY (user_id) REFERENCES %s(user_id));",
                    "table_cache", "t_user"));
            // 答题状态缓存表
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id Varchar(20) Not Null, " +
                    "record_id Varchar(20) Not Null, title_id Integer Not Null, " +
                    "is_correct Integer, flag Integer, PRIMARY KEY (id), " +
                    "FOREIGN KEY (record_id) REFERENCES %s(id));", "table_cache_menu", "table_cache"));
            // 试题数据表
            db.execSQL("ALTER TABLE t_question ADD COLUMN title_type INTEGER;");
            db.execSQL("ALTER TABLE t_question ADD COLUMN title_sum INTEGER;");
            db.execSQL("ALTER TABLE t_question ADD COLUMN section_type INTEGER;");
        }
        // This step is limited to exactly 4 because, for older files, the block above has just
        // created table_daily with these columns, and adding an existing column would throw.
        if (oldVersion == 4) {
            db.execSQL("ALTER TABLE table_daily ADD COLUMN category Varchar(20);");
            db.execSQL("ALTER TABLE table_daily ADD COLUMN subject_id Integer;");
        }
        // Any file at version 4 or older loses its stored questions and subject versions, so
        // hasQuestions reports false afterwards. Where the dr trigger exists, each deleted
        // t_question row also empties t_record.
        if (oldVersion <= 4) {
            db.execSQL("DELETE FROM t_question;");
            db.execSQL("DELETE FROM t_subject_version;");
        }
        if (oldVersion < 6) {
            // 重点考试历史表
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, " +
                    "subject_id INTEGER, section_id INTEGER, section_count INTEGER, pos INTEGER);", "table_emphasis_history"));
        }

    }

    //清除网格记录和做题记录，category 为 null 时清除全部
    public void clearGridRecords(String category) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The WHERE 1 = 1 base lets the optional filter be appended as it is: for category "3" the
        // statement becomes DELETE FROM t_grid_record WHERE 1 = 1 AND category = ?; with args
        // ["3"].
        String categoryFilter = category == null ? "" : " AND category = ?";
        // The argument array must match the placeholder count, which means empty without the
        // filter and one element with it. Binding keeps the category value out of the SQL text.
        Object[] args = category == null ? new Object[0] : new Object[]{category};
        String sql = String.format("DELETE FROM %s WHERE 1 = 1%s;",
                "t_grid_record", categoryFilter);
        KtToJavaExt.getInstance().logE("clear Grid sql : " + sql);
        db.execSQL(sql, args);
        //删除做题记录
        sql = String.format("DELETE FROM %s WHERE 1 = 1%s;",
                "t_record", categoryFilter);
        KtToJavaExt.getInstance().logE("clear Grid sql : " + sql);
        // The same filter and arguments are reused for t_record. The two deletes run as separate
        // statements with no transaction around them, so if this one fails the grid rows are
        // already gone.
        db.execSQL(sql, args);
    }

    /**
     * Runs one caller-built statement on the writable database and returns nothing. The Android
     * API does not intend execSQL for SELECT or other queries that return rows.
     */
    public void execSql(String sql) {
        this.getWritableDatabase().execSQL(sql);
    }

    /**
     * COUNT(id) yields exactly one row, so the result is true only when at least one t_question
     * row exists. The result stays false if the cursor has no row to read.
     */
    public boolean hasQuestions() {
        String sql = String.format("SELECT COUNT(id) FROM %s", "t_question");
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);
        boolean result = false;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0) != 0;
        }
        cursor.close();
        return result;
    }
}
