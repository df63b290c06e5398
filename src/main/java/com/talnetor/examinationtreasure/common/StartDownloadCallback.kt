/*
 * Confirmation callback that, when invoked, starts the update download, so the
 * InstallDownloadCallback it holds then handles install.
 */
package com.talnetor.examinationtreasure.common

import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.tools.DownloadUpdateService

class StartDownloadCallback(private val downloadCallback: InstallDownloadCallback) : CheckUpdate.ConfirmCallback {
    override operator fun invoke() {
        DownloadUpdateService.startDownload(MyApplication.appContext, downloadCallback)
    }
}
