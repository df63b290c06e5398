/*
 * Runs lambdas on the shared task pool and reads or writes the logged-in user's subject id in the
 * local t_user table. Both database helpers act only when the login flag is set and the user id is
 * non-empty, and they swallow any exception.
 */
package com.talnetor.examinationtreasure.base

import android.text.TextUtils
import com.talnetor.examinationtreasure.common.ThreadTaskManager
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.Constants

/**
 * 异步操作快捷方法
 */
fun async(action: () -> Unit) {
    ThreadTaskManager.execute(action)
}

/**
 * 获取登录用户的保存的请求题目类别
 */
fun querySubjectId(): Int {
    // Stays 1 when logged out, when no row matches, or when the query throws.
    var subjectId = 1
    try {
        if (Constants.IS_LOGIN && !TextUtils.isEmpty(Constants.U_ID)) {
            val sql = "SELECT subject_id FROM t_user WHERE user_id = ?;"
            val cursor = DatabaseHelper.getInstance().readableDatabase.rawQuery(sql, arrayOf(Constants.U_ID))
            if (cursor.moveToFirst()) {
                subjectId = cursor.getInt(cursor.getColumnIndex("subject_id"))
            }
            cursor.close()
        }
    } catch (e: Exception) {
    }
    return subjectId
}

/**
 * 更新登录用户的题目类别
 */
fun updateSubjectId(subjectId: Int) {
    if (!Constants.IS_LOGIN)return
    if (Constants.U_ID.isEmpty())return
    try {
        val sql = "UPDATE t_user SET subject_id = ? WHERE user_id = ?;"
        DatabaseHelper.getInstance().writableDatabase.execSQL(sql, arrayOf<Any>(subjectId, Constants.U_ID))
    } catch (e: Exception) {
    }
}
