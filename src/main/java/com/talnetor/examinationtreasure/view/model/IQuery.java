/*
 * Single-method query over an SQLite database that returns a result of type E.
 */
package com.talnetor.examinationtreasure.view.model;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

public interface IQuery<E> {

    E queryData(@NonNull SQLiteDatabase db);
}
