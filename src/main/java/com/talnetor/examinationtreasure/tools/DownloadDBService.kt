/*
 * Downloads the database archive from Constants.DATABASE_URL into ZIP_PATH/ZIP_NAME on a
 * background IntentService. startDownload stores the two callbacks in the companion and then
 * starts the service, and onHandleIntent reads them later, so they are set before the intent is
 * handled. The completed callback runs after the whole body is written on a 200 response; the
 * failed callback runs on any other status or any exception.
 */
package com.talnetor.examinationtreasure.tools

import android.app.IntentService
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadDBService: IntentService("DbDownloadService") {



    /**
     * Runs on the IntentService worker thread, so both callbacks are invoked off the main thread
     * and any UI work in them needs uiThread.
     */
    override fun onHandleIntent(intent: Intent?) {
        var connect: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var fos: FileOutputStream? = null

        try {

            val url = URL(Constants.DATABASE_URL)
            connect = url.openConnection() as HttpURLConnection
            connect.requestMethod = "GET"
            connect.connectTimeout = 10000
            connect.readTimeout = 10000
            connect.doOutput = false
            connect.addRequestProperty("Connection", "Keep-Alive")
            connect.connect()
            if (connect.responseCode == 200) {

                val file = File(Constants.ZIP_PATH, Constants.ZIP_NAME)
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                }


                inputStream = connect.inputStream
                fos = FileOutputStream(file)

                val bytes = ByteArray(8192)
                var length: Int
                while (true) {

                    // read returns -1 at end of stream; only the count actually read is written,
                    // so a short final read adds no stale bytes.
                    if (inputStream.read(bytes).also { length = it } == -1){
                        break
                    }

                    fos.write(bytes, 0, length)
                }
                logE("")
                onDownloadCompleted.invoke()
            }else{
                onDownloadFailed.invoke()
            }
            connect.disconnect()
        } catch (e: Exception) {
            logE("exception : $e")
            onDownloadFailed.invoke()
        } finally {

            // Each close has its own try, so a failure closing the file still lets the network
            // stream close.
            try {
                fos?.close()
            } catch (e: Exception) {}

            try {
                inputStream?.close()
            } catch (e: Exception) {}

        }

    }

    companion object {

        /**
         * Shared by every instance, so a new startDownload call replaces the callbacks that a
         * queued or running download will use.
         */
        private lateinit var onDownloadCompleted: () -> Unit
        private lateinit var onDownloadFailed: () -> Unit

        fun startDownload(context: Context, downloadCompleted: () -> Unit, downloadFailed: () -> Unit) {
            onDownloadCompleted = downloadCompleted
            onDownloadFailed = downloadFailed

            context.startService(Intent(context, DownloadDBService::class.java))
        }

    }
}
