package com.talnetor.examinationtreasure;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.ThreadTaskManager;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    public static Boolean isFirstLaunch, isAgreed, isUnderReview;
    public static Map<String, Activity> activities = new HashMap<>();

    public static boolean debugMode = true;

    public static SharedPreferences getConfigPreferences() {
        return appContext.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    public static void runInBackground(Runnable task) {
        try {
            if (Thread.currentThread() != mainThread) {
                task.run();
            } else {
                ThreadTaskManager.INSTANCE.execute(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void finishActivity(String name) {
        Activity activity = activities.get(name);
        if (activity != null) {
            activity.finish();
            activities.remove(name);
        }
    }

    public static void postToMainThread(Runnable action) {
        if (Thread.currentThread() != mainThread) {
            mainHandler.post(action);
        } else {
            action.run();
        }
    }

    public static String channel;
    private static Thread mainThread;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static int appVersion = 119;
    public static int screenWidth, screenHeight;
    private static Handler mainHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        mainThread = Thread.currentThread();
        appContext = getApplicationContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
