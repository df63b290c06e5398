/*
 * Pages an array of HTML strings through a ViewPager. It keeps a fixed pool of at most five
 * WebView pages and reuses them by position modulo the pool size. setData must run first: it
 * stores the strings and the shared CSS head, then inflates and configures the pooled pages.
 * Returning POSITION_NONE from getItemPosition makes notifyDataSetChanged rebuild every page. Link
 * clicks are intercepted, and only the login and VIP addresses open other screens.
 */
package com.talnetor.examinationtreasure.view.simulation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.view.invitation.LoadViewWithWeb;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;

public class HtmlDetailAdapter extends PagerAdapter {

    /**
     * Holds one HTML body per page; it is null before setData, which gives zero pages.
     */
    private String[] src;
    /**
     * The head with the viewport and styles, including the .line separator that DetailsModelImpl
     * emits.
     */
    private String cssStyle;
    private View[] children;
    /**
     * The pool size, min(src.length, 5).
     */
    private int len;


    @Override
    public int getCount() {
        return src == null ? 0 : src.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(children[position % len]);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Pages share pooled views. With 8 pages and a pool of 5, pages 0 and 5 both use
        // children[0], which works while the pager keeps fewer than 5 pages alive at once.
        View target = children[position % len];
        WebView webView = target.findViewById(R.id._web);
        String html = src[position];

        // Each call reloads the reused WebView, so coming back to a page loads its HTML again.
        webView.loadDataWithBaseURL("", String.format("%s<body>%s</body>", cssStyle, html), "text/html", "utf-8", "");//在webView中显示html的内容
        // detach the reused page before adding it again
        container.removeView(target);
        container.addView(target);

        return target;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The pager destroys and re-instantiates every page on notifyDataSetChanged, so new
        // strings reach the pooled views.
        return POSITION_NONE;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setData(Activity context, String[] src) {
        this.src = src;
        cssStyle = "<head><meta charset=\"utf-8\" name=\"viewport\" content=\"width=width-device, initial-scale=1.0, user-scalable=no\"><style>img { max-width:100% !important; }</style><style>p { text-align:justify; word-wrap:break-word; }</style><style type=\"text/css\">*{margin:5;padding:0} html,body{ font: 18px Verdana, Geneva, Arial, Helvetica, sans-serif; background:#FFF; }</style><style>.line { height:1px; border-top:1px solid #DDD; text-align:center; } .line span { position:relative; top:-12px; background:#FFF; padding:15px; }</style></head>";

        // For example, 3 strings give a pool of 3, 12 strings give a pool of 5, and an empty array
        // gives a pool of 0.
        len = src.length <= 5 ? src.length : 5;
        children = new View[len];
        for (int i = 0; i < len; i++) {
            // The content frame serves only as the inflate parent for layout params; the view is
            // not attached here.
            ViewGroup group = context.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            View target = context.getLayoutInflater().inflate(R.layout.layout_contain_top_progress_webview, group, false);
            ProgressBar progressBar = target.findViewById(R.id.web_progress);
            WebView webView = target.findViewById(R.id._web);
            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);//你的webview 控件的加载网页内容的属性，支持JavaScript脚本，
            webView.setHorizontalScrollBarEnabled(false); // 去掉webView的水平滚动条
            webView.setVerticalScrollBarEnabled(false); // 去掉webView的垂直滚动条
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            webView.setWebViewClient(new WebViewClient() {
                // Each page's top progress bar shows while its page loads and hides when loading
                // finishes.
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true means a clicked link never loads inside the WebView. The
                    // login address opens the login screen, the VIP address opens in a separate
                    // web screen, and any other link does nothing.
                    String vipPageOfPayment = context.getResources().getString(R.string.vipPageOfPayment);
                    if (url.equals("http://user.login.go/")) {
                        LoginViewImpl.startActivity(context, null, true);
                    } else if (url.equals(vipPageOfPayment)) {
                        LoadViewWithWeb.startActivity(context, "开通VIP会员", vipPageOfPayment);
                    }
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                }
            });

            webView.setOnLongClickListener(v -> true); // 禁止长按
            children[i] = target;
        }
    }
}
