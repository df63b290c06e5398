/*
 * Reads named columns from a cursor's current row, substituting defaults when a column name is not
 * found.
 */
package com.talnetor.examinationtreasure.tools;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CursorUtil {
    private Cursor cursor;
    private CursorUtil(Cursor cursor) {
        this.cursor = cursor;
    }
    public static CursorUtil build(@NonNull Cursor cursor) {
        WeakReference<CursorUtil> weakReference = new WeakReference<>(new CursorUtil(cursor));
        return weakReference.get();
    }

    public String getString(String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        // A missing column returns the text "null", not a null reference, so a caller's null check
        // will not catch it.
        return columnIndex == -1 ? "null" : cursor.getString(columnIndex);
    }

    public int getInt(String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        // A missing column returns 0, which cannot be told apart from a stored zero.
        return columnIndex == -1 ? 0 : cursor.getInt(columnIndex);
    }
}
