/*
 * Shows a titled web page inside a fragment and steers some of the page's navigations to native
 * actions. initArgs reads the app, user and page settings from the arguments bundle. initWidget
 * styles the toolbar, builds a shared tips dialog and sets up the WebView, including a client that
 * intercepts matching URL prefixes. initData then loads the first page. Both later steps
 * dereference appInfo and webInfo, so initArgs must have run with those entries present.
 */
package com.talnetor.examinationtreasure.view.invitation;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.LinearProgress;
import com.talnetor.libbielibrary.TipsDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WebFragment extends BaseFragment {


    /**
     * Supplies the window width for the dialog, plus the version flag and status bar height used
     * to pad the toolbar.
     */
    private Model.AppInfo appInfo;
    private Model.UserInfo userInfo;
    private WebView webView;
    /**
     * Title, URL, toolbar colour, load mode and optional referrer for this screen.
     */
    private WebInfo webInfo;
    private TipsDialog tipsDialog;


    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        appInfo = bundle.getParcelable("key_app_info");
        userInfo = bundle.getParcelable("key_user");
        webInfo = bundle.getParcelable("webInfo");
        // After this, later reads of the same bundle no longer find the page settings; the field
        // keeps the only reference.
        bundle.remove("webInfo");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initWidget(View root) {
        webView = root.findViewById(R.id._web);
        View header = root.findViewById(R.id._toolbar);

        LinearProgress linearProgress = root.findViewById(R.id.linearProgress);
        TextView title = root.findViewById(R.id.title);
        View back = root.findViewById(R.id.back);
        back.setOnClickListener(v -> finishSelf());
        if (webInfo != null) {
            header.setBackgroundColor(webInfo.color);
            // A white toolbar keeps the layout's title colour; any other colour switches the title
            // text to white.
            if (webInfo.color != Color.WHITE)
                title.setTextColor(Color.WHITE);
        }
        // One dialog instance is reused by the copy handler and the payment fallback, which only
        // change its title before showing it.
        tipsDialog = new TipsDialog(root.getContext(), (ViewGroup) root, appInfo.windowWidth, () -> null, "");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 支持 viewport 宽度
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        // 设置出现放大缩小工具
        settings.setBuiltInZoomControls(true);
        // Returning true means the WebView does not load the URL itself; returning false, or the
        // super result, lets it load normally.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //url控制
                if (url.startsWith("http://203.0.113.10/answer/user/154?text=")) {//复制控制
                    ClipboardManager cmb = (ClipboardManager) root.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb == null)
                        return super.shouldOverrideUrlLoading(view, url);
                    String[] tempS = url.split("text=")[1].split("http");
                    try {
                        cmb.setPrimaryClip(ClipData.newPlainText("Label", String.format("%s http%s", URLDecoder.decode(tempS[0], "utf-8"), tempS[1])));
                        tipsDialog.setTitle(getString(R.string.successfulCopy));
                        tipsDialog.show();
                        return true;
                    } catch (UnsupportedEncodingException e) {
                        // Returning false here hands the URL back to the WebView to load.
                        tipsDialog.setTitle("内容复制失败");
                        e.printStackTrace();
                        return false;
                    }
                } else if (url.startsWith("https://wx.tenpay.com")) {//微信H5支付控制
                    // Payment pages are reloaded manually with a fixed Referer header, so true is
                    // returned to stop the default load.
                    Map<String, String> params = new HashMap<>();
                    params.put("Referer", "http://www.quizhost.example");
                    view.loadUrl(url, params);
                    return true;
                } else if (url.startsWith("weixin://wap/pay")) {//自动跳转微信控制
                    // The payment scheme is handed to whatever installed app handles it. If none
                    // does, startActivity throws and the dialog is shown instead. Both branches
                    // return true, so the WebView never tries to load the custom scheme.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        tipsDialog.setTitle("需要安装微信后支付");
                        tipsDialog.show();
                        return true;
                    }
                } else if (url.startsWith(Constants.BASE_URL + "admin/jsp/newIOS5.jsp")) {//获取订单跳转地址
                    String[] split = url.split("=");
                    // The order id is the text after the last "="; for example
                    // "...newIOS5.jsp?id=42" yields "42".
                    String orderId = split[split.length - 1];
                    // The network call runs off the main thread. Its result is posted back because
                    // the Toast and view.loadUrl must run on the UI thread.
                    MyApplication.runInBackground(() -> {
                        JsonObject body = new JsonObject();
                        body.addProperty("orderId", orderId);
                        String json = Http.getJson(body.toString(), Constants.BASE_URL + "user/", "getOrderId");
                        String out_trade_no = new Gson().<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() {
                        }.getType()).get("redirect_url");
                        MyApplication.postToMainThread(() -> {
                            if (TextUtils.isEmpty(out_trade_no))
                                Toast.makeText(root.getContext(), "获取订单失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            else {
                                String[] split1 = out_trade_no.split("redirect_url");
                                String replace = split1[0].substring(0, split1[0].length() - 1);
                                Map<String, String> params = new HashMap<>();
                                params.put("Referer", "http://www.quizhost.example");
                                view.loadUrl(replace, params);
                            }
                        });
                    });
                    // True is returned at once; the actual load happens later from the posted
                    // callback.
                    return true;
                } else if (url.startsWith("www.quizhost.example:8081/answer/admin/jsp/titleQQ")) {//QQ咨询控制
                    // The text after the first "?" becomes the chat id; for example
                    // "...titleQQ?12345" opens a chat with uin 12345. These prefixes carry no
                    // scheme, so only URLs written in that exact form match.
                    String info = url.split("\\?")[1];
                    String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + info + "&version=1";
                    Intent the_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
                    try {
                        startActivity(the_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing chat app only produces a message; the URL is still consumed by
                        // returning true.
                        makeToast("需要安装QQ");
                    }
                    return true;
                } else if (url.startsWith("www.quizhost.example:8081/answer/admin/jsp/err.jsp"))//拦截错误页
                    return true;
                else if (url.startsWith("www.quizhost.example:8081/answer/admin/jsp/titleBanner.jsp")) {//返回按钮控制
                    // This page acts as a back signal and closes the fragment instead of loading.
                    finishSelf();
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Once the progress reaches 100, the bar is hidden and nothing here makes it visible again
        // for later loads.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100)
                    linearProgress.setVisibility(View.GONE);
                else
                    linearProgress.setProgress(newProgress);
            }
        });
        title.setText(webInfo.title);
        // On newer versions the header grows by the status bar height and is top-padded, so its
        // content sits below the status bar.
        if (appInfo.aboveVersion23) {
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            layoutParams.height = layoutParams.height + appInfo.statusBarHeight;
            header.setLayoutParams(layoutParams);
            header.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_invitation;
    }

    @Override
    public void initData() {
        // Only mode 1 uses the referrer or the user's data; any other mode loads webInfo.url
        // unchanged.
        if (webInfo.defMode == 1)
            if (!TextUtils.isEmpty(webInfo.Referer)) {
                // Loads a one-line script page whose base URL is the Referer value, then redirects
                // to the real URL, so the navigation starts from a document at that origin.
                webView.loadDataWithBaseURL(webInfo.Referer, "<script>window.location.href=\"" + webInfo.url + "\";</script>", "text/html", "utf-8", null);
            } else
                webView.loadUrl(String.format("%s?userId=%s&subjectId=%s&checked=%s", webInfo.url, userInfo.userId, userInfo.subjectId, webInfo.checked));
        else
            webView.loadUrl(webInfo.url);
    }

    /**
     * Parcelable carrier for the page settings, passed to the fragment under the "webInfo" key.
     */
    public static class WebInfo implements Parcelable {
        public final String title;
        public final String url;
        public final int checked;
        public int color;
        public final int defMode;
        private final String Referer;

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing either order
         * without the other mixes up the values.
         */
        WebInfo(Parcel in) {
            title = in.readString();
            url = in.readString();
            checked = in.readInt();
            color = in.readInt();
            defMode = in.readInt();
            Referer = in.readString();
        }

        /**
         * The defaults give a white toolbar, mode 1 (user query parameters appended) and no
         * referrer.
         */
        public WebInfo(String title, String url, int checked) {
            this(title, url, checked, Color.WHITE, 1);
        }

        public WebInfo(String title, String url, int checked, int color, int defMode) {
            this(title, url, checked, color, defMode, null);
        }

        public WebInfo(String title, String url, int checked, int color, int defMode, String Referer) {
            this.title = title;
            this.url = url;
            this.checked = checked;
            this.color = color;
            this.defMode = defMode;
            this.Referer = Referer;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(url);
            dest.writeInt(checked);
            dest.writeInt(color);
            dest.writeInt(defMode);
            dest.writeString(Referer);
        }

        /**
         * Android uses this CREATOR to rebuild WebInfo from the bundle that initArgs reads.
         */
        public static final Creator<WebInfo> CREATOR = new Creator<WebInfo>() {
            @Override
            public WebInfo createFromParcel(Parcel in) {
                return new WebInfo(in);
            }

            @Override
            public WebInfo[] newArray(int size) {
                return new WebInfo[size];
            }
        };
    }
}
