package com.talnetor.examinationtreasure.tools;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;

import f.b0;
import f.u;
import f.v;
import f.y;
import f.z;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class HttpUtil {
    private static v client;

    static {
        v.b_2 builder = new v.b_2();
        builder.a(10L, TimeUnit.SECONDS);
        client = builder.a();
    }

    private static final String mUrl = Constants.BASE_URL;

    public static <T> void asyncRequest(Map<String, String> requestMap, String link, Class<T> type, Callback<T> callback) {
        MyApplication.runInBackground(() -> {
            Gson gson = new Gson();
            String json = gson.toJson(requestMap);
            String reString = HttpUtil.getJson(json, link);
            try {
                MyApplication.postToMainThread(() -> {
                    if (!TextUtils.isEmpty(reString)) {
                        try {
                            callback.onSuccess(gson.fromJson(reString, type));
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
        String _json = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        u MEDIA_TYPE = u.a("application/json; charset=utf-8");
        y.a builder = new y.a();
        builder.b(mUrl + link);
        builder.a(z.a(MEDIA_TYPE, _json));
        y request = builder.a();
        b0 response;
        try {
            response = client.a(request).i().i();
            Objects.requireNonNull(response);
            return response.l();
        } catch (Exception e) {
            return null;
        }
    }

    public static String methodGet(String link) {
        y.a builder = new y.a();
        builder.b(mUrl + link);
        builder.b();
        y request = builder.a();
        b0 response;
        try {
            response = client.a(request).i().i();
            Objects.requireNonNull(response);
            return response.l();
        } catch (IOException e) {
            return null;
        }
    }

    public static String syncRequest(Map<String, String> requestMap, String link) {
        String json = new Gson().toJson(requestMap);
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
