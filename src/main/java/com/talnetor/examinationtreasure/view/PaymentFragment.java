/*
 * An abstract fragment base that runs a payment flow for its subclasses. Every onPay overload
 * funnels into the five-argument version. On a background thread, that version looks up the price
 * when it is zero, creates an order, and fetches a redirect URL. Then, on the main thread, it
 * loads that URL in a new WebView that passes pay-scheme links to the caller. Any empty reply
 * posts dismissLoading and a toast through PayCall on the main thread and ends the flow.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.libbielibrary.BaseFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class PaymentFragment extends BaseFragment {
    /**
     * Gson target for the price reply; the field names must match the JSON keys resultList and
     * money.
     */
    private static final class PriceData {
        PriceMenuData resultList;
    }

    private static final class PriceMenuData {
        float money;
    }

    /**
     * Callbacks from the caller. The flow invokes dismissLoading and onToast through
     * postToMainThread or from the WebViewClient. onPayDone is optional and does nothing by
     * default.
     */
    protected abstract class PayCall {
        abstract void dismissLoading();

        abstract void onToast(String toast);

        abstract void onStartActivity(Intent intent);

        protected void onPayDone() {
        }
    }

    /**
     * Fixed price with type 0 and no video.
     */
    protected final void onPay(final Model.UserInfo userInfo, final PayCall payCall, final float price) {
        onPay(userInfo, payCall, 0, price, 0);
    }

    /**
     * Video purchase: type 2 at the given price.
     */
    protected final void onPay(final Model.UserInfo userInfo, final PayCall payCall, final float price, final int videoId) {
        onPay(userInfo, payCall, 2, price, videoId);
    }

    /**
     * Price 0 makes the flow fetch the price for this type from the server.
     */
    protected final void onPay(final Model.UserInfo userInfo, final PayCall payCall, final int type) {
        onPay(userInfo, payCall, type, 0, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected final void onPay(final Model.UserInfo userInfo, final PayCall payCall, final int type, final float price, final int videoId) {
        MyApplication.runInBackground(() -> {
            float priceFinal = price;
            Gson gson = new Gson();
            // A zero price is the signal to ask "android/106" for the price of this type.
            if (priceFinal == 0) {
                String result = HttpUtil.getJson("{\"type\": " + type + "}", "android/106");
                if (TextUtils.isEmpty(result)) {
                    MyApplication.postToMainThread(() -> {
                        payCall.dismissLoading();
                        payCall.onToast("网络请求失败，请稍后重试");
                    });
                    return;
                }
                PriceData priceData = gson.fromJson(result, PriceData.class);
                priceFinal = priceData.resultList.money;
            }
            // The values are inserted unquoted. For example, userId 12, videoId 7, price 9.9,
            // subjectId 3 and type 2 give {"userId": 12, "videoId": 7, "money": 9.9, "subjectId":
            // 3, "type": 2}.
            String json = String.format("{\"userId\": %s, \"videoId\": " + videoId + ", \"money\": %s, \"subjectId\": %s, \"type\": " + type + "}", userInfo.userId, priceFinal, userInfo.subjectId);
            String result = HttpUtil.getJson(json, "WXVideoPayH5");
            if (TextUtils.isEmpty(result)) {
                MyApplication.postToMainThread(() -> {
                    payCall.dismissLoading();
                    payCall.onToast("网络请求失败，请稍后重试");
                });
                return;
            }
            // Both replies are read as flat string maps through this TypeToken.
            Type type_reflect = new TypeToken<Map<String, String>>() {
            }.getType();
            String orderId = ((Map<String, String>) gson.fromJson(result, type_reflect)).get("orderId");
            if (TextUtils.isEmpty(orderId)) {
                MyApplication.postToMainThread(() -> {
                    payCall.dismissLoading();
                    payCall.onToast("获取订单失败，请您检查网络后重试");
                });
                return;
            }
            // A second request turns the orderId into the payment page address under
            // "redirect_url".
            String URL = ((Map<String, String>) gson.fromJson(HttpUtil.getJson("{\"orderId\": " + orderId + "}", "user/getOrderId"), type_reflect)).get("redirect_url");
            if (TextUtils.isEmpty(URL)) {
                MyApplication.postToMainThread(() -> {
                    payCall.dismissLoading();
                    payCall.onToast("获取支付地址失败，请检查网络后重试");
                });
                return;
            }
            MyApplication.postToMainThread(() -> {
                payCall.dismissLoading();
                // mRoot comes from BaseFragment; its context builds the WebView on the main
                // thread.
                WebView webView = new WebView(mRoot.getContext());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        if (url != null) {
                            // A pay-scheme link is handed to another app through ACTION_VIEW.
                            // Returning true keeps the WebView from loading it, and a failure to
                            // start the activity becomes an install-required toast.
                            if (url.startsWith("weixin://wap/pay")) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                try {
                                    payCall.onStartActivity(intent);
                                } catch (Exception e) {
                                    payCall.onToast("需要安装微信");
                                }
                                return true;
                            } else if (url.contains("www.paysite.example")) {
                                // The payment-site host marks completion, but the load still falls
                                // through to default handling.
                                payCall.onPayDone();
                            }
                        }
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                });

                Map<String, String> extraHeaders = new HashMap<>();
                // The Referer header is sent only with this first load.
                extraHeaders.put("Referer", "http://www.paysite.example");
                webView.loadUrl(URL, extraHeaders);
            });
            MyApplication.postToMainThread(payCall::dismissLoading);
        });
    }
}
