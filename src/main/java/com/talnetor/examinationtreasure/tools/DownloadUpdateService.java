/*
 * Downloads the app's update package in a background service and reports progress, completion or
 * failure to a caller's callback on the main thread. startDownload stores the callback in a static
 * field and then starts the service. onHandleIntent hands the work to ResumeBrokenTransferTool,
 * whose events are posted on to that stored callback. ADownloadCallback adapts these events to a
 * CheckUpdate.UpdateCallback.
 */
package com.talnetor.examinationtreasure.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.common.CheckUpdate;

public class DownloadUpdateService extends IntentService {
    private String filePath;
    /**
     * Static because the system creates the service instance itself; a later startDownload
     * replaces the callback for any download still running.
     */
    private static OnDownloadCallback callback;

    public DownloadUpdateService() {
        super("ApkDownloadService");
        // The target is et.apk in the newWorldExam folder of external storage.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/newWorldExam/";
    }

    public static void startDownload(Context context, OnDownloadCallback onDownloadCallback) {
        callback = onDownloadCallback;
        context.startService(new Intent(context, DownloadUpdateService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, handling one intent at a time.
        new ResumeBrokenTransferTool(filePath, "et.apk", Constants.BASE_URL + "android/et.apk",
                new ResumeBrokenTransferTool.DownloadCallback() {
                    @Override
                    public void onComplete() {
                        MyApplication.postToMainThread(callback::onDone);
                    }

                    @Override
                    public void onFailed() {
                        MyApplication.postToMainThread(callback::onFailed);
                    }

                    @Override
                    public void onProgress(int progress) {
                        MyApplication.postToMainThread(() -> callback.onProgress(progress));
                    }
                }).invoke();
    }

    public interface OnDownloadCallback {
        void onProgress(int progress);

        void onDone();

        void onFailed();

    }

    /**
     * Each event is posted to the main thread again before it reaches the UpdateCallback; a
     * failure passes a fixed message.
     */
    public abstract static class ADownloadCallback implements OnDownloadCallback {
        private CheckUpdate.UpdateCallback updateCallback;

        public ADownloadCallback(CheckUpdate.UpdateCallback updateCallback) {
            this.updateCallback = updateCallback;
        }

        @Override
        public void onProgress(int progress) {
            MyApplication.postToMainThread(() -> updateCallback.onProgress(progress));
        }

        @Override
        public void onDone() {
            MyApplication.postToMainThread(() -> updateCallback.complete());
        }

        @Override
        public void onFailed() {
            MyApplication.postToMainThread(() -> updateCallback.failed("下载失败"));
        }
    }
}
