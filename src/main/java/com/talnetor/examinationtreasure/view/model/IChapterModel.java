/*
 * Query contract for chapter data: the raw queryData returns Object, and queryChapterMenus returns
 * the chapter menus read from the given database.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.talnetor.examinationtreasure.base.Model;

import java.util.List;

public interface IChapterModel extends IQuery {
    @Override
    Object queryData(@NonNull SQLiteDatabase db);

    List<Model.ChapterMenu> queryChapterMenus(@NonNull SQLiteDatabase db);
}
