/*
 * After an update download completes, opens the downloaded et.apk with the system package
 * installer.
 */
package com.talnetor.examinationtreasure.common

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.DownloadUpdateService
import java.io.File

class InstallDownloadCallback(callback: CheckUpdate.UpdateCallback) : DownloadUpdateService.ADownloadCallback(callback) {
    override fun onDone() {
        super.onDone()
        val file = File(Constants.ZIP_PATH + "et.apk")
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(MyApplication.appContext,
                    "com.talnetor.examinationtreasure.fileProvider",
                    file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else
            uri = Uri.fromFile(file)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        MyApplication.appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
