/*
 * Posts a JSON string to the server after Base64-encoding its UTF-8 bytes, and returns the
 * response body text, or null when the call fails. One overload appends link to the android/ path
 * under Constants.BASE_URL; the other appends it to a base URL the caller passes. Calls block, and
 * Android forbids network calls on the main thread.
 */
package com.talnetor.examinationtreasure.tools;

import android.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class Http {
    /**
     * One client, with a 10-second connect timeout and OkHttp's default read and write timeouts,
     * serves both overloads.
     */
    private static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        client = builder.build();
    }

    private static final String mUrl = Constants.BASE_URL + "android/";

    public static String getJson(@NotNull String json, String link) {
        // Base64.DEFAULT breaks lines every 76 characters, so long bodies go out as wrapped Base64
        // text under a JSON media type.
        String encoded = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        Request.Builder builder = new Request.Builder();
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

    public static String getJson(String json, String url, String link) {
        String encoded = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        Request.Builder builder = new Request.Builder();
        builder.url(url + link);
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
}
