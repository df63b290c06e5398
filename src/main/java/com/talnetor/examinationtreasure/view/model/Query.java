/*
 * Base for queries that run raw SQL without bound arguments. It returns the cursor together with a
 * CursorUtil wrapping it, so subclasses can read columns by name.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.tools.CursorUtil;

/**
 * 数据查询
 */
abstract class Query implements IQuery {

    /**
     * 自定义查询 {SQLite}
     *
     * @param sql     sql
     * @param rDb     数据库
     * @return Query.QueryTools
     */
    QueryTools customQuery(@NonNull String sql,
                           @NonNull SQLiteDatabase rDb) {
        // The caller owns the returned cursor and must close it through tools.c once reading is
        // done.
        QueryTools tools = new QueryTools();
        tools.c = rDb.rawQuery(sql, null);
        tools.cu = CursorUtil.build(tools.c);
        return tools;
    }

    /**
     * 查询工具
     */
    static class QueryTools {
        /**
         * The raw cursor, kept so it can be positioned and closed; cu wraps the same cursor.
         */
        Cursor c;
        CursorUtil cu;
    }
}
