/*
 * IntentService that downloads the answer zip with ResumeBrokenTransferTool from
 * Constants.DATABASE_URL into Constants.ZIP_PATH. It reports completion, failure and progress
 * through uiThread. Callers start it with startService, which stores the callbacks in companion
 * fields that the worker thread reads later.
 */
package com.talnetor.examinationtreasure.tools

import android.app.IntentService
import android.content.Context
import android.content.Intent

class ResumeBrokenTransferDBService : IntentService("ResumeBrokenTransferDBService") {
    companion object {
        private var progressCallback: DownloadUpdateService.OnDownloadCallback? = null
        private lateinit var onComplete: () -> Unit
        private lateinit var onFailed: () -> Unit

        /**
         * The callbacks are stored statically, so a later start replaces those of an earlier one.
         * The lateinit fields are set only here, before launch, so starting the service any other
         * way leaves them uninitialized and completion would throw.
         */
        @JvmOverloads
        fun startService(context: Context, callback: DownloadUpdateService.OnDownloadCallback? = null,
                         complete: () -> Unit = {}, failed: () -> Unit = {}) {
            onFailed = failed
            onComplete = complete
            this.progressCallback = callback
            context.startService(Intent(context, ResumeBrokenTransferDBService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        ResumeBrokenTransferTool(Constants.ZIP_PATH, "answer_android.zip",
                Constants.DATABASE_URL, object : ResumeBrokenTransferTool.DownloadCallback {
            override fun onComplete() {
                // The stored completion lambda runs before the optional progress listener is told
                // the download is done.
                uiThread {
                    ResumeBrokenTransferDBService.onComplete()
                    progressCallback?.onDone()
                }
            }

            override fun onFailed() {
                uiThread {
                    ResumeBrokenTransferDBService.onFailed()
                    progressCallback?.onFailed()
                }
            }

            override fun onProgress(progress: Int) {
                uiThread {
                    progressCallback?.onProgress(progress)
                }
            }
        }).invoke()
    }
}
