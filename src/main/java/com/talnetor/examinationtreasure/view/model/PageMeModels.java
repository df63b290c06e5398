/*
 * Passes the database to the given IPageMeModel's own queryData and returns its result untyped, as
 * Object.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;

public final class PageMeModels {

    public static Object queryData(IPageMeModel iPageMeModel, SQLiteDatabase db) {
        return iPageMeModel.queryData(db);
    }
}
