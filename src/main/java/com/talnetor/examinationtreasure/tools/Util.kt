/*
 * Holds app-wide helpers: a non-cancelable update dialog, one reused Toast, recursive listing of
 * file names, and unpacking of a question archive. analysis chains two server requests with
 * WhatTheFuckYouLookinAt. It hashes the server's createDate and sends it back to obtain an
 * encrypted key, unwraps that key with a private key held in a string resource, and then decrypts
 * the given text with it. unzip extracts the archive, passes its title.txt through analysis and
 * parses the result into Model.LocalResolve. Both catch every exception and return null instead.
 */
package com.talnetor.examinationtreasure.tools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.common.PromptDialog
import net.lingala.zip4j.core.ZipFile
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.Arrays

object Util {

    /**
     * A single Toast is kept, so rapid calls replace the shown text rather than queueing more
     * toasts.
     */
    private var currentToast: Toast? = null

    fun createUpdateDialog(activity: Activity, layoutId: Int = R.layout.dialog_update): PromptDialog {
        // Inflating against the content view with attachToRoot false gives the view its layout
        // params without adding it to the window.
        val view = activity.layoutInflater.inflate(
            layoutId,
            activity.window.decorView.findViewById(android.R.id.content),
            false
        )

        val promptDialog = PromptDialog(activity, view)
        promptDialog.setCancelable(false)

        // An empty listener makes the title clickable, so taps on it are consumed.
        view.findViewById<View>(R.id.dialog_title).setOnClickListener { }

        return promptDialog
    }

    private var multiType: Bitmap? = null
    private var singleType: Bitmap? = null


    /**
     * Appends bare names, not paths, of every entry under path and its subdirectories to the
     * caller's list, working depth-first. The same name found in different directories is added
     * again.
     */
    private fun getAllFile(
        path: String,
        fileName: MutableList<String>
    ) {
        val weakFile = WeakReference(File(path)).get()

        weakFile?.also {

            val childAll = it.listFiles()

            val fileArray = it.list()
            // Names at this level are added before recursing into subdirectories.
            fileArray?.also { arr -> Arrays.asList(*arr).also { list -> fileName.addAll(list) } }

            childAll.forEach { child ->
                if (child.isDirectory) getAllFile(
                    path = child.absolutePath,
                    fileName = fileName
                )
            }
        }
    }

    fun analysis(context: Context, string: String): String? {

        var rs: String?

        try {

            // getValue throws when createDate is missing. That exception lands in the catch below,
            // and analysis returns null.
            val createTime = Gson().fromJson<Map<String, String>>(
                HttpUtil.methodGet("user/s101_3"),
                object : TypeToken<Map<String, String>>() {}.type
            ).getValue("createDate")

            val toolsConvert = WhatTheFuckYouLookinAt()
            // The hex digest of createDate is sent back together with createDate, and the reply
            // carries desKey.
            val key = toolsConvert.sEd(createTime)

            val rsaInfo = Gson().fromJson<Map<String, String>>(
                HttpUtil.syncRequest(
                    mapOf("rsaKey" to key, "createDate" to createTime),
                    "user/s101_4"
                ),
                object : TypeToken<Map<String, String>>() {}.type
            )

            // Order of unwrapping: Base64-decode resource rs3 into private key bytes, and use them
            // in rDd to decrypt desKey. Base64-decode that result into the symmetric key, then
            // decrypt string with it in dDd. Those helpers return text instead of throwing, so
            // only failures in the requests, in parsing or a missing desKey reach the catch.
            rs = toolsConvert.dDd(
                toolsConvert.str2byte(
                    toolsConvert.rDd(
                        (toolsConvert.str2byte(context.getString(R.string.rs3)) ?: ByteArray(0)),
                        rsaInfo["desKey"] ?: error("")
                    )
                ) ?: ByteArray(0), string
            )

        } catch (e: Exception) {

            rs = null
            e.printStackTrace()
        }

        return rs
    }

    @SuppressLint("ShowToast")
    fun showToast(text: String) {

        // The first call builds the toast with the application context. Later calls only change
        // its text.
        if (currentToast == null) currentToast = Toast.makeText(
            MyApplication.appContext,
            text,
            Toast.LENGTH_SHORT
        )
        else currentToast?.setText(text)
        currentToast!!.show()
    }

    fun unzip(path: String): Model.LocalResolve? {

        return try {
            val zipFile = WeakReference(ZipFile(path)).get()
            // The entry-name charset is set before the validity check and extraction. The title
            // path is joined directly onto ZIP_PATH, so ZIP_PATH must end with a separator.
            zipFile?.setFileNameCharset("GBK")
            if (zipFile == null || !zipFile.isValidZipFile) error("is not valid zip file")
            zipFile.extractAll(Constants.ZIP_PATH)

            logI("Extract File : ${Constants.ZIP_PATH}")


            val titleFile = File("${Constants.ZIP_PATH}answer_android/title.txt")
            // The array is sized from the file length and filled by a single read call.
            val titleContent = ByteArray(titleFile.length().toInt())
            val titleFileInputStream = FileInputStream(titleFile)

            titleFileInputStream.read(titleContent)
            titleFileInputStream.close()

            val json = String(titleContent)

            // A null from analysis makes fromJson return null, so unzip returns null without
            // reaching the catch.
            Gson().fromJson(
                analysis(MyApplication.appContext, json),
                Model.LocalResolve::class.java
            )
        } catch (e: Exception) {
            logE(e.toString())
            // The toast asks the user to make sure the network is connected, because analysis
            // needs the server.
            toast("解压数据库请确保网络链接！（不耗流量）")
            null
        }

    }
}
