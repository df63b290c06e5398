/*
 * Wraps android.util.Log behind a single switch; while log is false, e, i and logJson write
 * nothing.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Log

/**
 * App 日志统一管理类
 */
internal object LogUtils {
    /**
     * 日志开关
     */
    private var log = false
    /**
     * 输出的限定信息 开始&结束 序号
     */
    private var start = 0
    private var end = 0

    /**
     * 输出 Error 日志
     */
    fun e(tag: String, msg: String) {
        if (log) {
            Log.e(tag, msg)
        }
    }

    /**
     * 输出 Info 日志
     */
    fun i(tag: String, msg: String) {
        if (log) {
            Log.i(tag, msg)
        }
    }

    /**
     * 输出 Json 日志, 过长时分段输出
     */
    @Synchronized
    fun logJson(json: String) {
        // start and end carry the chunk bounds across the recursive calls, so the method is
        // synchronized and resets both to 0 after the last chunk, letting the next JSON start from
        // its beginning.
        if (log) {
            end += 1000
            if (json.length > end) {
                val data = json.substring(start, end)
                e("----- JSON -----", data)

                start = end
                end += 1000
                logJson(json)
            } else {
                val data = json.substring(start, json.length)
                e("----- JSON -----", data)
                start = 0
                end = 0
            }


        }
    }
}
