/*
 * Groups helpers for Java callers behind one lazily created instance: comparing timestamps, naming
 * and locating display pictures, reading the device's ANDROID_ID, and logging and toasts that
 * delegate to DelegatesExtKt. No instance method reads or writes fields, so results do not depend
 * on the instance.
 */
package com.talnetor.examinationtreasure.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KtToJavaExt {

    private static volatile KtToJavaExt mKt;

    private KtToJavaExt() {
    }

    public static KtToJavaExt getInstance() {
        if (mKt == null) {
            synchronized (KtToJavaExt.class) {
                if (mKt == null) {
                    mKt = new KtToJavaExt();
                }
            }
        }
        return mKt;
    }

    @CheckResult
    public Boolean comparisonDate(String _new, String _old) {
        Boolean flag = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ParsePosition pos = new ParsePosition(0);
            Date strtodate = format.parse(_new, pos);
            ParsePosition pos2 = new ParsePosition(0);
            Date strtodate2 = format.parse(_old, pos2);
            long dd = (strtodate.getTime() - strtodate2.getTime());
            if (dd < 0) {
                flag = true;
            } else
                flag = false;
        } catch (Exception e) {
            e.printStackTrace();
            getInstance().logE("This error with an service. fuck that.");
        }
        return flag;
    }

    @CheckResult
    public String currentDisplayPictureName() {
        // Built from the millisecond clock, so two calls in the same millisecond get the same
        // name.
        return "display" + System.currentTimeMillis() + ".jpg";
    }

    @CheckResult
    public String getAbsoluteDisplayPicturePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/newWorldExam/DisplayPicture/";
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is only logged; the path is returned even when creation failed.
            logI("mkdirs success ? " + file.mkdirs());
        }
        return path;
    }

    @SuppressLint("HardwareIds")
    @CheckResult
    public String getAndroidId(Context c) {
        return Settings.System.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void logE(@Nullable String caches) {
        DelegatesExtKt.logE(this, caches);
    }

    public void logJson(@Nullable String json) {
        DelegatesExtKt.logJson(json);
    }

    public void logI(@Nullable String caches) {
        DelegatesExtKt.logI(this, caches);
    }

    public void toast(@NonNull String message) {
        // A null is still filtered despite the @NonNull annotation, since Java callers are not
        // forced to honour it.
        if (message != null)
            DelegatesExtKt.toast(message);
    }
}
