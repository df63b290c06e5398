/*
 * Contract for the personal page: reads the current user's record and subject id from a database
 * and updates the stored face image path.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

public interface IPageMeModel extends IQuery {

    void updateFaceImg(String userId, String imgPath);

    PageMeModelImpl.Record queryRecord(@NonNull SQLiteDatabase db);

    @Override
    Object queryData(@NonNull SQLiteDatabase db);

    int querySubjectId(@NonNull SQLiteDatabase db);
}
