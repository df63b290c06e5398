/*
 * Forwards a database to the given IChapterModel's own queryData and returns its result untyped,
 * as Object.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;

public final class ChapterModels {

    public static Object queryData(IChapterModel iChapterModel, SQLiteDatabase db) {
        return iChapterModel.queryData(db);
    }

}
