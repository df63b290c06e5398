/*
 * Checks the server for an app update and rebuilds the local question database from a downloaded
 * zip package. checkUpdate sends the stored user's phone number with the request and hands any
 * available update to the registered UpdateCallback on the UI thread. unzip validates and extracts
 * the package, parses its title.txt into a Model.LocalResolve, and passes it to outputDatabase.
 * outputDatabase deletes rows missing from the new data, upserts every list, rebuilds t_random,
 * stores the new versionName and finally reports completion through the DialogCallback. Callers
 * register callbacks before these calls and remove them afterwards, because each report is skipped
 * when no callback is set.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.bean.BUpdate
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.Util
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.logE
import com.talnetor.examinationtreasure.tools.syncRequest
import com.talnetor.examinationtreasure.tools.toast
import com.talnetor.examinationtreasure.tools.uiThread
import net.lingala.zip4j.core.ZipFile
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * A single shared instance is served through getInstance; the internal constructor still lets code
 * in the same module create others.
 */
class CheckUpdate internal constructor() {
    /**
     * Receives the update prompt from checkUpdate; when null, a found update is reported only
     * through the returned map.
     */
    private var updateCallback: UpdateCallback? = null
    /**
     * Receives show, failed and complete from unzip and outputDatabase; each call is skipped while
     * this is null.
     */
    private var unzipCallback: DialogCallback? = null
    /**
     * Backed by localConfig under the key "userId", with "000000" as the default; used by
     * getPhoneNumber to pick the t_user row.
     */
    private var userId by localConfig("userId", "000000")
    /**
     * Holds the versionName of the last database written by outputDatabase;
     * checkLocalDatabaseVersionAndIsExists compares it with the app version.
     */
    private var databaseVersionName by localConfig("versionName", "")

    companion object {
        // Kotlin's default lazy is synchronized, so concurrent first calls still create only one
        // instance.
        private val singleton by lazy { CheckUpdate() }

        @JvmStatic
        fun getInstance(): CheckUpdate = singleton
    }

    /**
     * 检查更新
     */
    fun checkUpdate(): Map<String, String> {

        // Type "0" means no update dialog was started, and "1" means one was; "msg" is added only
        // on some paths, so callers must allow it to be missing.
        val returnMap = mutableMapOf("type" to "0")
        // Blocking request, so this method must run off the main thread; the result is switched
        // back to it with uiThread.
        val map = mapOf("versionName" to "2.2.1", "phone" to getPhoneNumber())
        val checkUpdateString = syncRequest(map, "android/115")
        // An empty or null response and a JSON parse failure both return type "0" with the same
        // error message.
        if (TextUtils.isEmpty(checkUpdateString)) {
            returnMap["msg"] = "哎呀，出错啦！请您稍后再试∠( ᐛ 」∠)＿"
            return returnMap
        }

        // A response that is not valid JSON makes Gson throw, and that is caught here.
        val bUpdate: BUpdate = try {
            Gson().fromJson(checkUpdateString, BUpdate::class.java)
        } catch (e: Exception) {
            returnMap["msg"] = "哎呀，出错啦！请您稍后再试∠( ᐛ 」∠)＿"
            return returnMap
        }
        // When the response has no userBean, the map goes back holding only type "0" and no
        // message.
        val userBean = bUpdate.userBean ?: return returnMap

        // An update is shown only when the top-level status is 0, userBean.msg is non-null and
        // userBean.status is not 0. Any other combination leaves type "0".
        if (bUpdate.status != 0 || userBean.msg == null || userBean.status == 0) {
            // Only userBean.status 0 means the app is current; the other failing cases return type
            // "0" with no message.
            if (userBean.status == 0) {
                // 无需更新
                clearApkFile()
                returnMap["msg"] = "您已是最新版本！(*/ω＼*)"
            }
        } else {
            // 有更新
            returnMap["type"] = "1"
            returnMap["msg"] = ""
            // The dialog is posted to the UI thread, so it may appear after this method has
            // already returned type "1".
            uiThread {
                updateCallback?.let {
                    // The user may dismiss the prompt only when userBean.status is 1, so any other
                    // non-zero status gives a prompt that cannot be cancelled.
                    it.show(msg = userBean.msg, cancelable = userBean.status == 1, confirm =
                    StartDownloadCallback(InstallDownloadCallback(it)))
                }
            }
        }
        return returnMap
    }

    /**
     * 清掉旧更新文件
     */
    private fun clearApkFile() {
        // Removes a leftover downloaded APK once the server reports no update.
        File(Constants.ZIP_PATH + "et.apk").let { if (it.exists()) it.delete() }
    }

    /**
     * 查询手机号码
     *
     * @return  手机号码
     */
    fun getPhoneNumber(): String {
        // Only the first matching row is read; when no user row matches, the result is an empty
        // string, not null.
        DatabaseHelper.getInstance().readableDatabase.rawQuery("SELECT phone FROM %s WHERE user_id = ?;".format("t_user"), arrayOf(userId)).run {
            // The cursor is closed before returning on both paths.
            val phone: String? = if (moveToFirst()) getString(0) else null
            close()
            return phone ?: ""
        }
    }

    /**
     * 设置更新callback
     *
     * @param   callback    更新Callback
     */
    fun setUpdateCallback(callback: UpdateCallback) {
        updateCallback = callback
    }

    /**
     * 移除更新callback
     */
    fun removeUpdateCallback() {
        updateCallback = null
    }

    /**
     * 检查本地保存的数据库版本和是否存在
     *
     * @return false: 本地没数据或版本不合适; true: 版本合适, 不用更新
     */
    fun checkLocalDatabaseVersionAndIsExists(): Boolean = DatabaseHelper.getInstance().run {
        // 本地库是否存在
        val hasData = hasQuestions()

        // 版本为 1.0.5_1 或本地没有数据时直接返回
        if (databaseVersionName == "1.0.5_1" || !hasData) return false

        // 当前 APP 版本和本地数据库版本的比较, 数据库版本不低于 APP 版本时通过
        MyApplication.appVersion <= (databaseVersionName.substringBefore("_").replace(".", "").toIntOrNull() ?: return false)
    }

    /**
     * 设置下载Callback
     *
     * @param   callback    下载Callback
     */
    fun setUnzipCallback(callback: DialogCallback) {
        unzipCallback = callback
    }

    /**
     * 移除下载Callback
     */
    fun removeUnzipCallback() {
        unzipCallback = null
    }

    /**
     * 检查网络连接
     *
     * @return  true: 连接中, false: 已断开, null: 无可用网络
     */
    private fun checkWifiConnection(): Boolean? {
        val connService = MyApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns null when there is no active network, and otherwise whether that network is
        // connected.
        return connService.activeNetworkInfo?.isConnected
    }

    /**
     * 下载的更新包是否有效
     *
     * @return  更新包校验状态
     */
    private fun checkPackage(): Boolean {
        // Any exception while opening the package counts as an invalid package and returns false.
        return try {
            val zipPath = Constants.ZIP_PATH + "answer_android.zip"
            // A null from the WeakReference is also treated as invalid.
            val zipFile = WeakReference(ZipFile(zipPath)).get()
            zipFile?.isValidZipFile() ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 解压本地zip
     *
     * 将下载包解压输出, 返回结果
     */
    fun unzip() {
        // The same fixed path is used for validation, extraction and the cleanup in both the
        // success and failure paths.
        val zipPath = Constants.ZIP_PATH + "answer_android.zip"
        try {
            val zipFile = ZipFile(zipPath)
            // An invalid archive is deleted and the method returns without calling any callback,
            // so a waiting UI gets no failed or complete.
            if (!zipFile.isValidZipFile()) {
                WeakReference(File(zipPath)).get()?.delete()
                return
            }

            // The dialog is shown only after validation passes, so it is never opened for a
            // rejected archive.
            uiThread { unzipCallback?.show() }
            // Files are extracted next to the zip, so title.txt ends up under
            // ZIP_PATH/answer_android/.
            zipFile.extractAll(Constants.ZIP_PATH)

            // 读取json
            val localResolve: Model.LocalResolve? = WeakReference(File(Constants.ZIP_PATH + "answer_android/title.txt")).get()?.run {
                // The buffer is sized to the file length. A missing title.txt makes
                // FileInputStream throw, which lands in the catch below rather than the null
                // branch.
                val buff = ByteArray(length().toInt())
                FileInputStream(this).run {
                    read(buff)
                    close()
                }
                // The raw text goes through Util.analysis before Gson parses it. Gson returns null
                // for empty input, which leads to the failed call below.
                Gson().fromJson(Util.analysis(MyApplication.appContext, String(buff, Charsets.UTF_8)), Model.LocalResolve::class.java)
            }

            // Only a null parse result reaches this branch; a malformed document throws and is
            // reported with the exception text instead.
            if (localResolve == null) {
                // Json错误
                uiThread { unzipCallback?.failed("数据库信息错误：CU-290") }
                return
            }

            // 输出数据库
            outputDatabase(localResolve)

            // Cleanup runs only after outputDatabase returns normally, which includes its complete
            // callback. An exception there skips this and goes to the catch.
            WeakReference(File(zipPath)).get()?.run { if (exists()) delete() }
            WeakReference(File(Constants.ZIP_PATH + "answer_android//title.txt")).get()?.run { if (exists()) delete() }
        } catch (e: Exception) {
            // Any failure in extraction, parsing or database writing deletes the zip, so the next
            // attempt needs a fresh download.
            e.printStackTrace()
            File(zipPath).delete()
            uiThread { unzipCallback?.failed(e.toString()) }
        }
    }

    /**
     * 更新数据库
     *
     * @param   localResolve json的原数据实体
     */
    fun outputDatabase(localResolve: Model.LocalResolve) {
        // Works in three phases: delete stale rows, upsert new rows, then rebuild t_random. The
        // version is saved only after all three finish without throwing.
        val writableDatabase = DatabaseHelper.getInstance().writableDatabase

        // 拼装SQL
        val sb = StringBuilder()

        // --------------------------------------------------
        // 删除新数据中已不存在的旧数据
        // --------------------------------------------------

        // 新数据的id
        val oldTitleIds = HashSet<Int>(localResolve.titleList.size)
        // Each set holds the ids present in the incoming data; a database id missing from its set
        // is deleted below.
        val oldSubjectIds = HashSet<Int>(localResolve.subjectList.size)
        val oldSectionIds = HashSet<Int>(localResolve.sectionList.size)
        val oldYearIds = HashSet<Int>(localResolve.yearList.size)

        // 初始化
        localResolve.titleList.forEach { oldTitleIds.add(it.id) }
        localResolve.subjectList.forEach { oldSubjectIds.add(it.id) }
        localResolve.sectionList.forEach { oldSectionIds.add(it.id) }
        localResolve.yearList.forEach { oldYearIds.add(it.id) }

        // 待删除
        val delTitleCursor = writableDatabase.rawQuery("SELECT id FROM t_question;", null)
        // All four cursors are opened before any deletion and closed together after the outer
        // transaction ends.
        val delSubjectCursor = writableDatabase.rawQuery("SELECT id FROM t_subject;", null)
        val delSectionCursor = writableDatabase.rawQuery("SELECT id FROM t_section;", null)
        val delYearCursor = writableDatabase.rawQuery("SELECT id FROM t_year;", null)

        // 优化
        writableDatabase.beginTransaction()

        // For example, with t_question ids 1, 2, 3 and incoming ids 2, 3, 4: id 1 is removed from
        // t_collect, t_wrong, t_random, t_grid_record and t_question, and the upsert below inserts
        // 4 and replaces 2 and 3.
        if (delTitleCursor.count != 0 && delTitleCursor.moveToFirst()) {
            // This opens a transaction nested inside the one started just above, and it is closed
            // at the end of this branch.
            writableDatabase.beginTransaction()
            do {
                val id = delTitleCursor.getInt(delTitleCursor.getColumnIndex("id"))
                // Dependent rows that reference title_id are deleted before the question itself.
                if (!oldTitleIds.contains(id)) {
                    sb.run {
                        setLength(0)
                        append("DELETE FROM ").append("t_collect").append(" WHERE title_id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                        setLength(0)
                        append("DELETE FROM ").append("t_wrong").append(" WHERE title_id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                        setLength(0)
                        append("DELETE FROM ").append("t_random").append(" WHERE title_id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                        setLength(0)
                        append("DELETE FROM ").append("t_grid_record").append(" WHERE title_id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                        setLength(0)
                        append("DELETE FROM ").append("t_question").append(" WHERE id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                    }
                }
            } while(delTitleCursor.moveToNext())
            // This ends only the nested transaction; the outer one is still open for the subject,
            // section and year deletions.
            writableDatabase.setTransactionSuccessful()
            writableDatabase.endTransaction()
            // t_record is cleared whenever t_question had any rows, even if no question was
            // actually removed.
            writableDatabase.execSQL("DELETE FROM t_record;")
        }

        // Subjects, sections and years are pruned the same way, but with no dependent tables
        // cleaned.
        if (delSubjectCursor.count > 0 && delSubjectCursor.moveToFirst()) {
            do {
                val id = delSubjectCursor.getInt(delSubjectCursor.getColumnIndex("id"))
                if (!oldSubjectIds.contains(id)) {
                    sb.run {
                        setLength(0)
                        append("DELETE FROM ").append("t_subject").append(" WHERE id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                    }
                }
            } while (delSubjectCursor.moveToNext())
        }

        if (delSectionCursor.count > 0 && delSectionCursor.moveToFirst()) {
            do {
                val id = delSectionCursor.getInt(delSectionCursor.getColumnIndex("id"))
                if (!oldSectionIds.contains(id)) {
                    sb.run {
                        setLength(0)
                        append("DELETE FROM ").append("t_section").append(" WHERE id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                    }
                }
            } while (delSectionCursor.moveToNext())
        }

        if (delYearCursor.count > 0 && delYearCursor.moveToFirst()) {
            do {
                val id = delYearCursor.getInt(delYearCursor.getColumnIndex("id"))
                if (!oldYearIds.contains(id)) {
                    sb.run {
                        setLength(0)
                        append("DELETE FROM ").append("t_year").append(" WHERE id = ").append(id).append(";")
                        writableDatabase.execSQL(toString())
                    }
                }
            } while (delYearCursor.moveToNext())
        }

        // Commits the outer transaction that covers all the deletions.
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        // The cursors close only after the commit, since the loops above read from them inside the
        // transaction.
        delYearCursor.close()
        delSectionCursor.close()
        delSubjectCursor.close()
        delTitleCursor.close()

        // Start time for the elapsed-time logs below.
        val nowTime = System.currentTimeMillis()

        // --------------------------------------------------
        // 新数据解析
        // --------------------------------------------------

        // 更新题目表 -> titleList
        writableDatabase.beginTransaction()
        // INSERT OR REPLACE keyed by id both adds new questions and overwrites existing ones. A
        // null field inside a string template is stored as the text "null".
        localResolve.titleList.forEach { title ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_question")
                        .append("(id, title, answer_explain, explain_img, a, b, c, d, answers, answer_img, ")
                        .append("subject_id, section_id, special_id, year_id, selected, create_date, choose_status)")
                        .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
                // The answers column is the A2 to D2 values joined in that order with no
                // separator.
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(
                        title.id,
                        "${title.tname}",
                        "${title.answerExplain}",
                        "${title.explain_img}",
                        "${title.answerA1}",
                        "${title.answerB1}",
                        "${title.answerC1}",
                        "${title.answerD1}",
                        "${title.answerA2}${title.answerB2}${title.answerC2}${title.answerD2}",
                        "${title.answer_img}",
                        title.subject_id,
                        title.section_id,
                        title.special_id,
                        title.year_id,
                        title.status,
                        "${title.createDate}",
                        title.chooseStatus))
            }
        }
        // Each list is written in its own transaction, so an exception in a later list leaves the
        // earlier lists committed.
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        // Time since nowTime, which includes the deletion phase's cursor cleanup.
        logE("output table_lib time : ${System.currentTimeMillis() - nowTime}")

        // 更新年份表 -> yearList
        writableDatabase.beginTransaction()
        // Years are upserted by id and keep only year_name.
        localResolve.yearList.forEach { year ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_year")
                        .append("(id, year_name) VALUES (?, ?);")
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(year.id, "${year.year_name}"))
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()

        // 更新科目表 -> subjectList
        writableDatabase.beginTransaction()
        // Subjects also store grade as text.
        localResolve.subjectList.forEach { subject ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_subject")
                        .append("(id, subject_name, grade) VALUES (?, ?, ?);")
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(subject.id, "${subject.subject_name}", "${subject.grade}"))
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()

        // 更新专题表 -> specialList
        writableDatabase.beginTransaction()
        // Specials are written even though the deletion phase never prunes t_special.
        localResolve.specialList.forEach { special ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_special")
                        .append("(id, special_name) VALUES (?, ?);")
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(special.id, "${special.special_name}"))
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()

        // 更新章节表 -> sectionList
        writableDatabase.beginTransaction()
        // Sections are upserted by id with only their name.
        localResolve.sectionList.forEach { section ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_section")
                        .append("(id, section_name) VALUES (?, ?);")
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(section.id, "${section.section_name}"))
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()

        // 更新简答题表 -> shortAnswerList
        writableDatabase.beginTransaction()
        // Short-answer rows go to t_short and are not pruned in the deletion phase.
        localResolve.shortAnswerList.forEach { short ->
            sb.run {
                setLength(0)
                append("INSERT OR REPLACE INTO ").append("t_short")
                        .append("(id, title_name, title_content, create_date, subject_id, year_id, type, selected) ")
                        .append("VALUES (?, ?, ?, ?, ?, ?, ?, ?);")
                writableDatabase.execSQL(sb.toString(), arrayOf<Any?>(
                        short.id,
                        "${short.titleName}",
                        "${short.titleContent}",
                        "${short.createDate}",
                        short.subjectId,
                        short.yearId,
                        short.type,
                        short.status))
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()

        // 这时候其实以上必要的数据已经写完了

        logE("primary table write completed. ${System.currentTimeMillis() - nowTime}")

        // 重新初始化t_random
        sb.run {
            // Only questions with section_id greater than 0 go into the random pool, and they are
            // ordered randomly by SQLite.
            setLength(0)
            append("SELECT id FROM ").append("t_question")
                    .append(" WHERE section_id > 0")
                    .append(" ORDER BY RANDOM();")
        }
        // The cursor is opened before t_random is cleared; it reads only t_question, so the clear
        // does not change its rows.
        val randomIdCursor = writableDatabase.rawQuery(sb.toString(), null)

        // This runs outside any transaction, so it is committed even if the inserts below fail.
        writableDatabase.execSQL("DELETE FROM t_random;")

        // When no question qualifies, this commits an empty t_random.
        writableDatabase.beginTransaction()
        if (randomIdCursor.moveToFirst()) {
            do {
                // Each row gets a new random UUID as its first value.
                val uuid = UUID.randomUUID().toString()
                val titleId = randomIdCursor.getInt(randomIdCursor.getColumnIndex("id"))
                sb.run {
                    setLength(0)
                    // Values are given without a column list, so they rely on t_random's column
                    // order being the UUID followed by the title id.
                    append("INSERT INTO ").append("t_random")
                            .append(" VALUES('").append(uuid)
                            .append("', ").append(titleId).append(");")
                    writableDatabase.execSQL(sb.toString())
                }
            } while (randomIdCursor.moveToNext())
        }
        // Commits all the t_random inserts together.
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        randomIdCursor.close()

        // 保存数据库版本
        databaseVersionName = localResolve.versionName
        // Total time for the whole database output.
        logE("end. ${System.currentTimeMillis() - nowTime}")

        // Completion is reported after the version is saved; unzip then removes the zip and
        // title.txt.
        uiThread { unzipCallback?.complete() }
    }

    /**
     * Passed to UpdateCallback.show as the action to run when the user confirms the update.
     */
    interface ConfirmCallback {
        fun invoke()
    }

    // update download callback
    interface UpdateCallback: DialogCallback {
        /**
         * Reports download progress for an update.
         */
        fun onProgress(update: Int)

        /**
         * cancelable comes from checkUpdate and is true only when the server's userBean.status is
         * 1.
         */
        fun show(msg: String, cancelable: Boolean, confirm: ConfirmCallback)
    }

    // unzip callback
    interface DialogCallback {
        /**
         * DialogCallback is the lifecycle that unzip and outputDatabase drive: show when
         * extraction starts, then complete or failed.
         */
        fun complete()

        /**
         * Receives either a fixed error code text or the exception's toString.
         */
        fun failed(e: String)

        fun pause()

        fun resume()

        fun show()
    }

    /**
     * Implements DialogCallback around an AlertDialog that cannot be cancelled by the user and is
     * sized by screen width.
     */
    abstract class DialogCtrlImpl(private val dialog: AlertDialog) : DialogCallback {
        /**
         * Both dimensions are derived from MyApplication.screenWidth; for a width of 1080 they
         * come to 702 and 486.
         */
        private val dWidth: Int
        private val dHeight: Int
        /**
         * Records whether the dialog should be visible, so resume can bring back a dialog that
         * pause hid.
         */
        private var display = false

        /**
         * The dialog is made non-cancelable here, so only complete or failed can close it.
         */
        init {
            dialog.setCancelable(false)
            dWidth = (MyApplication.screenWidth * 0.65F).toInt()
            dHeight = (MyApplication.screenWidth * 0.45F).toInt()
        }

        /**
         * Clears display, so a later resume does not reopen a finished dialog.
         */
        override fun complete() {
            dialog.dismiss()
            display = false
        }

        /**
         * Closes the dialog and shows the error text as a toast.
         */
        override fun failed(e: String) {
            dialog.dismiss()
            toast("错误：" + e)
            display = false
        }

        /**
         * Hides without clearing display, so resume can show the dialog again.
         */
        override fun pause() {
            if (dialog.isShowing) dialog.hide()
        }

        /**
         * Reopens only a dialog that show opened and that neither complete nor failed has closed
         * since.
         */
        override fun resume() {
            if (display) dialog.show()
        }

        /**
         * The size is applied after show on the dialog window's attributes, and display is then
         * set for resume.
         */
        override fun show() {
            dialog.show()
            // If the window is null the dialog stays at its default size, but display is still
            // set.
            dialog.window?.run {
                attributes = attributes.apply {
                    width = dWidth
                    height = dHeight
                }
            }
            display = true
        }
    }
}
