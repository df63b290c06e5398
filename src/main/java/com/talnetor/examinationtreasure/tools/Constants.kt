/*
 * Gathers the app's shared settings in one singleton: server and download URLs read from string
 * resources, integer codes, section names and ids, table names, preference keys and the download
 * location. The resource-backed values and ZIP_PATH are computed once, when a non-const member is
 * first touched, so MyApplication.appContext must already be set by then. IS_LOGIN and the U_
 * fields are mutable globals that other code writes at runtime, and @JvmField exposes all of these
 * as plain static fields to Java callers.
 */
package com.talnetor.examinationtreasure.tools

import android.os.Environment
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import kotlin.jvm.JvmField

object Constants {
    /**
     * Read through getString while the object initializes, so a failure here, such as an unset
     * appContext, fails the first access to any non-const member of Constants.
     */
    @JvmField
    val BASE_URL: String = MyApplication.appContext.getString(R.string.baseUrl)
    @JvmField
    val LOCAL_URL: String = MyApplication.appContext.getString(R.string.testLocalUrl)
    @JvmField
    val TEST_SERVER_URL: String = MyApplication.appContext.getString(R.string.testServerUrl)
    @JvmField
    val DATABASE_URL: String = MyApplication.appContext.getString(R.string.databaseDownloadUrl)
    const val IMG_URL = "http://img.example:8083/adminImg/answer/"

    //------刷题参数------
    const val LEVEL_PAGE_ME_REFERENCE = 1
    const val LEVEL_PAGER_PHOTO = 2
    const val LEVEL_GRID_PHOTO = 3
    const val LEVEL_NOTIFY_GRID = 4
    const val LEVEL_PHOTOS_INDEX = 5
    const val LEVEL_PHOTO_SELECT_ARRAY = 6
    const val LEVEL_PHOTO_ARRAY_CHANGED = 7
    const val LEVEL_USER_REFERENCE_DATA = 8
    const val LEVEL_OUTPUT_DATABASE = 9
    const val LEVEL_OUTPUT_DATABASE_DONE = 10
    const val LEVEL_FINISH_SEQUENTIAL = 11
    const val LEVEL_RESET_PURCHASE_STATUS = 12
    const val LEVEL_FINISH_AFTERNOON = 13

    //------标题名------
    const val F_SEQUENTIAL = "sequential"
    const val F_RANDOM = "random"
    const val F_COLLECT = "collect"
    const val F_SECTION = "section"
    const val F_WRONG = "wrong"
    const val F_YEAR = "year"
    const val F_HIGH_FREQUENCY = "highFrequency"

    //------标题ID------
    const val ID_RANDOM = "-2"
    const val ID_SEQUENTIAL = "-1"
    const val ID_COLLECT = "-3"
    const val ID_SECTION = "-4"
    const val ID_ERROR = "-5"
    const val ID_YEAR = "-6"
    const val ID_HIGH = "-7"

    //------参数------
    const val PARENT_PATH = "answer_android/"
    const val ZIP_NAME = "answer_android.zip"
    @JvmField
    val ZIP_PATH = Environment.getExternalStorageDirectory().absolutePath + "/newWorldExam/"
    const val VERIFY_NAME = "40"
    const val DP_JPG_NAME = "dpET.jpg"
    const val APK = "et.apk"
    const val APK_URL = ""
    const val DATABASE_NAME = ""
    const val APP_VERSION = "2.2.1"
    const val DATABASE_VERSION_NAME_KEY = "versionName"


    //------状态------
    const val S_DELETE = 1
    const val S_COMMIT = 2
    const val S_DEFAULT = 3
    /**
     * Held only in memory and nothing here saves it, so it starts false in each new process.
     */
    @JvmField
    var IS_LOGIN = false


    //------表名------
    const val TABLE_DAILY = "table_daily"

    const val TABLE_RANDOM = "t_random"
    const val TABLE_COLLECT = "t_collect"
    const val TABLE_WRONG = "t_wrong"
    const val TABLE_GRID_RECORD = "t_grid_record"
    const val TABLE_SECTION = "t_section"
    const val TABLE_LIB = "t_question"
    const val TABLE_YEAR = "t_year"
    const val TABLE_SPECIAL = "t_special"
    const val TABLE_SHORT = "t_short"
    const val TABLE_SUBJECT = "t_subject"
    const val TABLE_USER = "t_user"
    const val TABLE_SUBJECT_VERSION = "t_subject_version"
    const val TABLE_RECORD = "t_record"
    const val TABLE_CACHED = "table_cache"
    const val TABLE_ANSWERS = "t_answers"
    const val TABLE_EMPHASIS_HISTORY = "table_emphasis_history"
    const val TABLE_CACHE_MENU = "table_cache_menu"

    //-----sharedPreferences-----
    const val KEY_LOGIN = "login"
    const val KEY_PHONE = "u_phone"
    const val KEY_TOURIST = "isTourist"
    const val KEY_SUBJECT = "subject_id"
    const val KEY_USER = "userId"
    const val KEY_MAC = "u_mac"
    //------USER------
    const val DEFAULT_USER_ID = "000000"
    /**
     * U_MAC, U_ID and U_PHONE start empty and hold values only after other code assigns them.
     */
    @JvmField
    var U_MAC = ""
    @JvmField
    var U_ID = ""
    @JvmField
    var U_PHONE = ""
}
