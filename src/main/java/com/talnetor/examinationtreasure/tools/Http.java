package com.talnetor.examinationtreasure.tools;

import android.util.Base64;

import f.b0;
import f.u;
import f.v;
import f.y;
import f.z;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class Http {
    private static v client;

    static {
        v.b_2 builder = new v.b_2();
        builder.a(10L, TimeUnit.SECONDS);
        client = builder.a();
    }

    private static final String mUrl = "http://exam-server.example:8081/answer/android/";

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

    public static String getJson(String json, String url, String link) {
        String _json = Base64.encodeToString(json.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
        u MEDIA_TYPE = u.a("application/json; charset=utf-8");
        y.a builder = new y.a();
        builder.b(url + link);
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
}
