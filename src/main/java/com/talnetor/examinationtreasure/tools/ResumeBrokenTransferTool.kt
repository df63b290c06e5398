/*
 * Downloads a URL into a file, resuming from the length of any existing file by sending an HTTP
 * Range request, and reports progress, failure and completion through DownloadCallback. invoke
 * runs the whole transfer on the calling thread and blocks it until the stream ends or fails. The
 * local counters downloaded and total carry the state, and the finally block compares them to
 * decide whether onComplete fires. onFailed comes either from an unexpected status code or from
 * any exception.
 */
package com.talnetor.examinationtreasure.tools

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

class ResumeBrokenTransferTool(
    private val parentPath: String,
    private val childPath: String,
    private val url: String,
    private val callback: DownloadCallback
) {

    fun invoke() {

        val file = File(parentPath, childPath)

        var downloaded = 0
        // stays -1 until the server answers, so a failed connection is never taken as complete
        var total = -1

        // The existing length is the resume offset: a 3000-byte partial file makes the request ask
        // for "bytes=3000-". A new file only needs its parent directories, which RandomAccessFile
        // will not create.
        if (file.exists()) downloaded = file.length().toInt()
        else file.parentFile.also { if (!it.exists()) it.mkdirs() }

        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var saveFile: RandomAccessFile? = null

        try {

            connection = (URL(url).openConnection() as HttpURLConnection)

            connection?.also {
                it.requestMethod = "GET"
                it.connectTimeout = 10000
                it.addRequestProperty("Connection", "Keep-Alive")
                it.addRequestProperty("Range", "bytes=$downloaded" + "-")
                it.connect()

                // On a 206 reply contentLength counts only the remaining bytes, so the offset is
                // added back: 3000 on disk plus 7000 remaining gives a total of 10000.
                total = downloaded + it.contentLength

                when (it.responseCode) {

                    HttpURLConnection.HTTP_PARTIAL, HttpURLConnection.HTTP_OK -> {

                        // a server that ignores the Range sends the whole file: write it from the start
                        if (it.responseCode == HttpURLConnection.HTTP_OK) {
                            downloaded = 0
                            total = it.contentLength
                        }
                        inputStream = it.inputStream
                        saveFile = RandomAccessFile(file, "rw")
                        // The file is cut to the offset before seeking, so no bytes past it are
                        // left over from an earlier run. After a 200 the offset is 0, so the whole
                        // file is cleared.
                        saveFile?.setLength(downloaded.toLong())
                        saveFile?.seek(downloaded.toLong())

                        var count: Int
                        val bytes = ByteArray(1024 * 16)
                        var lastProgress = 0

                        do {

                            count = inputStream!!.read(bytes)

                            if (count == -1) break

                            saveFile!!.write(bytes, 0, count)
                            downloaded += count

                            // Worked example: 5000 of 10000 bytes gives 50. The callback fires
                            // only when the whole percent changes, so several 16 KB chunks within
                            // the same percent cause one call.
                            val progress = ((downloaded.toFloat() / total) * 100).toInt()

                            if (progress != lastProgress) callback.onProgress(progress)

                            lastProgress = progress

                        } while (true)
                    }

                    // range not satisfiable: the file is already fully downloaded
                    416 -> downloaded = total

                    else -> {
                        // Resetting total keeps the finally check from matching downloaded and
                        // reporting completion after this failure.
                        total = -1
                        callback.onFailed()
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFailed()
        } finally {

            try {
                // Both streams are closed before the completion check, so the file is fully
                // written when onComplete runs.
                inputStream?.close()
                saveFile?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Completion is judged only by byte count. It also fires after the 416 branch, where
            // downloaded was set equal to total.
            if (downloaded == total) callback.onComplete()
        }
    }

    /**
     * Every method is called on the thread that runs invoke.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int)
        fun onFailed()
        fun onComplete()
    }
}
