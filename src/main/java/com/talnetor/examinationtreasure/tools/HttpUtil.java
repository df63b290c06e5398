/*
 * Sends requests to paths under Constants.BASE_URL. getJson is the blocking core: it
 * Base64-encodes the UTF-8 JSON, posts it and returns the body text or null. syncRequest turns a
 * string map into JSON with Gson and calls getJson. asyncRequest does the same on a background
 * thread, parses the reply into the given class and reports onSuccess or onFailed on the main
 * thread. methodGet sends a plain GET, and ACallback lets callers override only the callback they
 * need.
 */
package com.talnetor.examinationtreasure.tools;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class HttpUtil {
    private static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        client = builder.build();
    }

    private static final String mUrl = Constants.BASE_URL;

    /**
     * An empty or null reply, a Gson error, or an exception thrown inside onSuccess all fall
     * through to onFailed, so onFailed can follow an onSuccess that ran partway.
     */
    public static <T> void asyncRequest(Map<String, String> requestMap, String link, Class<T> type, Callback<T> callback) {
        MyApplication.runInBackground(() -> {
            Gson gson = new Gson();
            String json = gson.toJson(requestMap);
            String reply = HttpUtil.getJson(json, link);
            try {
                MyApplication.postToMainThread(() -> {
                    if (!TextUtils.isEmpty(reply)) {
                        try {
                            callback.onSuccess(gson.fromJson(reply, type));
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    callback.onFailed();
                });
            } catch (Exception e) {
                MyApplication.postToMainThread(callback::onFailed);
                e.printStackTrace();
            }
        });
    }

    public static String getJson(@NotNull String json, String link) {
        String encoded = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        Request.Builder builder = new Request.Builder();
        // link is appended to BASE_URL itself, so callers include the android/ prefix, as in
        // "android/103".
        builder.url(mUrl + link);
        builder.post(RequestBody.create(MEDIA_TYPE, encoded));
        Request request = builder.build();
        ResponseBody response;
        try {
            response = client.newCall(request).execute().body();
            Objects.requireNonNull(response);
            return response.string();
        } catch (Exception e) {
            return null;
        }
    }

    public static String methodGet(String link) {
        Request.Builder builder = new Request.Builder();
        builder.url(mUrl + link);
        builder.get();
        Request request = builder.build();
        ResponseBody response;
        try {
            response = client.newCall(request).execute().body();
            Objects.requireNonNull(response);
            return response.string();
        } catch (IOException e) {
            return null;
        }
    }

    public static String syncRequest(Map<String, String> requestMap, String link) {
        String json = new Gson().toJson(requestMap);
        // Blocks like getJson, so callers must run it off the main thread.
        return HttpUtil.getJson(json, link);
    }

    public interface Callback<T> {
        void onSuccess(T obj);

        void onFailed();
    }

    public abstract static class ACallback<T> implements Callback<T> {

        @Override
        public void onSuccess(T obj) {
        }

        @Override
        public void onFailed() {
        }
    }

}
