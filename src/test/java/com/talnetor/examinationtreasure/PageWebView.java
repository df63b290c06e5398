package com.talnetor.examinationtreasure;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's WebView loads nothing. This one does what a device's would for the pages the app
 * opens: it fetches an http page (with the extra headers), and a server redirect or a script's
 * plain {@code location.href="..."} goes to the WebViewClient's shouldOverrideUrlLoading first and
 * is loaded when the client lets it through. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private static final Pattern SCRIPT_NAVIGATION = Pattern.compile("location\\.href\\s*=\\s*[\"']([^\"']+)[\"']\\s*[;}]");

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        browse(url, Map.of());
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        browse(url, headers);
    }

    private void browse(String url, Map<String, String> headers) {
        if (!url.startsWith("http")) return;
        String next;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            headers.forEach(connection::setRequestProperty);
            next = connection.getHeaderField("Location");
            if (next == null) try (InputStream in = connection.getInputStream()) {
                Matcher m = SCRIPT_NAVIGATION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!m.find()) return;
                next = m.group(1);
            }
        } catch (Exception e) {
            return;
        }
        String target = URI.create(url).resolve(next).toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(view, target)) view.loadUrl(target);
        });
    }
}
