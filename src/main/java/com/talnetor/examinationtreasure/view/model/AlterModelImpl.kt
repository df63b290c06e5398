/*
 * Changes the user's nickname by sending the stored user id and the new name to the server on a
 * background thread. A reply whose selected field is "0" writes the name through the nickname
 * property and into the t_user table, then calls onSuccess on the UI thread. A null or empty
 * reply, or any other selected value, ends in onFailed.
 */
package com.talnetor.examinationtreasure.view.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.uiThread
import org.jetbrains.anko.doAsync
import java.util.HashMap

class AlterModelImpl {
    /**
     * Reads and writes go through the localConfig delegate under the key "nickname", with an empty
     * string as the default.
     */
    private var nickname: String by localConfig("nickname", "")
    fun alterNickname(newNickName:String,callback: ACallback<*>){
        // A missing userId preference gives the empty string, and that empty id is still sent to
        // the server.
        val userId = MyApplication.getConfigPreferences().getString("userId", "")!!
        val data: MutableMap<String, String> = HashMap()
        data["userId"] = userId
        data["nickName"] = newNickName
        doAsync {
            val json = syncRequest(data,"user/105")
            if(json==null||json.isEmpty()) {
                uiThread {
                    callback.onFailed("网络错误")
                }
                return@doAsync
            }
            val map = Gson().fromJson<Map<String, String>>(json,object : TypeToken<Map<String, String>>() {}.type)
            val selected = map["selected"]
            // Only the exact string "0" counts as success; a missing key or any other value falls
            // to the failure branch.
            if(selected != null && selected == "0"){
                nickname = newNickName
                // 单引号转义，防止昵称破坏 SQL 语句
                val sql = """
                    UPDATE t_user
                    SET nickname = '${newNickName.replace("'", "''")}'
                    WHERE user_id = $userId;
                """.trimIndent()
                // This runs on the background thread before the success callback is posted, so the
                // table already holds the new name when onSuccess runs.
                DatabaseHelper.getInstance().execSql(sql)
                uiThread {
                    callback.onSuccess("修改成功")
                }
            }else {
                uiThread {
                    callback.onFailed("服务器异常，请反馈此问题")
                }
            }
        }
    }
}
