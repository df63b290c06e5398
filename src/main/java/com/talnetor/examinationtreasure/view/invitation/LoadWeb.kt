/*
 * Shows a web page in a WebView with the URL exactly as it was passed in, puts the title in a text
 * view, and hides a linear progress bar once loading completes. The companion starter writes the
 * title, URL and flag into the intent, and initArgs reads them back. initWidget sets up the
 * clients and the back button, and initData loads the page. Link handling works the same way as on
 * the other web screen: a share address copies its text to the clipboard, and a payment link opens
 * in another app, after which two bus events are posted and the screen closes five seconds later.
 */
package com.talnetor.examinationtreasure.view.invitation

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.ViewIds
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.common.TipsDialog
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.tools.localConfig
import com.talnetor.examinationtreasure.tools.logI
import com.talnetor.libbielibrary.BackView
import com.talnetor.libbielibrary.LinearProgress
import java.net.URLDecoder

/**
 * 加载网页
 */
class LoadWeb : Activity() {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun startActivity(
            context: Context,
            title: String,
            url: String,
            checked : Int = 1
        ) {
            context.startActivity(
                Intent(context, LoadWeb::class.java).putExtra("title", title)
                    .putExtra("joinUrl", url)
                    .putExtra("checked", checked)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private lateinit var title: String
    private lateinit var joinUrl: String
    /**
     * Backed by local configuration under the key userId, with an empty string when nothing is
     * stored.
     */
    private var userId: String by localConfig("userId", "")
    private var checked = 1

    override fun getLayoutId() = R.layout.activity_load_web

    override fun initArgs(bundle: Bundle?): Boolean {
        // Without an intent these properties stay unset; initData checks only joinUrl.
        if (intent != null) {
            title = intent.getStringExtra("title")
            joinUrl = intent.getStringExtra("joinUrl")
            checked = intent.getIntExtra("checked", 1)
        }
        return super.initArgs(bundle)
    }

    override fun initData() {
        // The title from the intent is shown in the layout's own title view, not in an action bar.
        findViewById<TextView>(ViewIds._title).text = title
        val subjectId = MyApplication.getConfigPreferences().getInt("subject_id", -1)

        // With no URL the screen reports an error and closes; the return keeps loadUrl from
        // reading the uninitialized property, which would throw.
        if (!::joinUrl.isInitialized){
            Toast.makeText(
                this,
                "糟糕！出现错误了！请您反馈此问题！",
                Toast.LENGTH_SHORT
            ).show()
            finish()

            return
        }

        // The URL is loaded as given, with no user id, subject id or flag added.
        findViewById<WebView>(ViewIds._web)
            .loadUrl(joinUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initWidget() {
        findViewById<WebView>(ViewIds._web).settings.javaScriptEnabled = true
        findViewById<WebView>(ViewIds._web).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                logI("url = $url;")
                // Returning true keeps the WebView from loading the link itself; the super call
                // gives false, so ordinary links load in the page.
                var callback = super.shouldOverrideUrlLoading(view, url)
                if (url.contains("http://203.0.113.10/answer/user/154?text=")) {
                    // 执行复制操作
                    // 获取剪切板管理器
                    val cmb =
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    // 设置内容到剪切板
                    cmb.setPrimaryClip(ClipData.newPlainText(
                        "Label",
                        "${URLDecoder.decode(
                            url.split("text=")[1].split("http")[0],
                            "UTF-8"
                        )}http${url.split("text=")[1].split("http")[1]}"
                    ))
                    // The confirmation dialog is attached to the root layout so it shows over the
                    // page.
                    TipsDialog(this@LoadWeb, findViewById<ConstraintLayout>(ViewIds._parent)).show()
                    callback = true
                } else if (url.contains("weixin://wap/pay")) {
                    // 调用微信后再关闭此页面
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)
                    try {
                        // When no app can open the link the exception is caught and an install
                        // hint is shown; the close five seconds later still happens.
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@LoadWeb,
                            "请您安装微信后支付",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // 5S后关闭本页面
                    view?.postDelayed({
                        // Both events are posted before finish so that bus listeners react while
                        // this screen closes.
                        with(EventBus.getInstance()) {
                            postEvent<Any?, Any?>(11, null, null)
                            postEvent<Any?, Any?>(13, null, null)
                            finish()
                        }
                    }, 5000)
                    callback = true
                }
                return callback
            }
        }
        findViewById<WebView>(ViewIds._web).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // 100 means the page has fully loaded; the bar is then hidden and is not shown
                // again for later pages on this screen.
                if(newProgress == 100) {
                    findViewById<LinearProgress>(ViewIds.linearProgress).visibility = View.GONE
                }
            }
        }
        // The ?. skips these settings when no action bar exists; going back is handled by the
        // BackView below.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // Tapping the back view closes the screen rather than moving back in the WebView history.
        findViewById<BackView>(ViewIds.back).setOnClickListener {
            finish()
        }

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true)
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView with the activity stops its page work while hidden; onResume below
        // restarts it.
        findViewById<WebView>(ViewIds._web).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(ViewIds._web).onResume()
    }
}
