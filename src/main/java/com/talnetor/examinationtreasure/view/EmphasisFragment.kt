/*
 * Shows a section's content as horizontally paged WebViews, one page per HTML item, and remembers
 * the reader's page in the local table_emphasis_history table. initArgs reads the app info, user,
 * section id, section count and an optional history record id from the arguments, and initWidget
 * builds the pager. initData then loads the saved page, fetches an encrypted payload through
 * Http.getJson, decrypts it with desDecrypt, parses it into items and appends a purchase page when
 * wrongMemberStatus is 0. That page calls payment() through a JavaScript bridge, and a finished
 * payment runs initData again. savePos writes the current 1-based page back and stores the record
 * id in the arguments, so the next save updates the same row.
 */
package com.talnetor.examinationtreasure.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.bean.Model
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.examinationtreasure.tools.Http
import com.talnetor.examinationtreasure.tools.uiThread
import com.talnetor.libbielibrary.ItemAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EmphasisFragment : PaymentFragment() {
    /**
     * Page JavaScript reaches this as c.payment(), registered in onBind. Bridge calls arrive off
     * the main thread, so all UI work is posted through uiThread.
     */
    @JavascriptInterface
    fun payment() {
        uiThread {
            showLoading("Loading..")
            onPay(userInfo, object : PayCall() {
                override fun dismissLoading() {
                    hideLoading()
                }

                override fun onStartActivity(intent: Intent?) {
                    startActivity(intent)
                }

                override fun onToast(content: String) {
                    makeToast(content)
                }

                // Reloads the whole list so it reflects the user's status after paying.
                override fun onPayDone() {
                    initData()
                }
            }, 3)
        }
    }

    /**
     * Outer response parsed by Gson: meansSectionList holds the encrypted inner JSON, and
     * wrongMemberStatus 0 makes initData append the purchase page.
     */
    private data class EncryptedData(val meansSectionList: String?, val wrongMemberStatus: Int = 0)
    private data class WebHyperTextData(val titleList: MutableList<HTMLItem>)
    /**
     * id -1 marks the locally built purchase page; onBind enables JavaScript only when binding an
     * item with that id.
     */
    private data class HTMLItem(val id: Int, val subjectId: Int, val content: String)

    private lateinit var mAdapter: ItemAdapter<HTMLItem>

    private lateinit var appInfo: Model.AppInfo
    private var recycle: RecyclerView? = null
    private lateinit var pagesText: TextView
    /**
     * -1 means no history row exists yet; after the first savePos it holds that row's id.
     */
    private var recordId = -1
    private lateinit var userInfo: Model.UserInfo
    private var sectionId = 0
    private var sectionCount = 0

    /**
     * The section keys are removed once read, so these arguments later hold only the key-record_id
     * that savePos puts back.
     */
    override fun initArgs(arguments: Bundle) {
        appInfo = arguments.getParcelable<Model.AppInfo>("key_app_info")!!
        userInfo = arguments.getParcelable<Model.UserInfo>("key_user")!!
        sectionId = arguments.getInt("key-id")
        recordId = arguments.getInt("key-record_id", -1)
        sectionCount = arguments.getInt("key-count")

        arguments.remove("key-id")
        arguments.remove("key-record_id")
        arguments.remove("key-count")
    }

    /**
     * Base64-decodes the input, then decrypts it with a key, algorithm, transformation and IV
     * taken from string resources and decodes the result as UTF-8. Any exception returns the
     * marker "nil", which initData treats as a load failure.
     */
    private fun desDecrypt(ciphers: String): String {
        try {
            val cipherBytes = Base64.decode(ciphers, Base64.DEFAULT)
            val bs = Base64.decode("YOUR_DES_KEY_BASE64", Base64.DEFAULT)
            val secretKeySpec = SecretKeySpec(bs, MyApplication.appContext.resources.getString(R.string.de1))
            val cipher = Cipher.getInstance(MyApplication.appContext.resources.getString(R.string.de2))
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(MyApplication.appContext.resources.getString(R.string.pd).toByteArray()))
            return String(cipher.doFinal(cipherBytes), Charset.forName("UTF-8"))
        } catch (ignore: Exception) {
            return "nil"
        }
    }

    override fun initData() {
        doAsync {
            // The page is 1-based and defaults to the first page when there is no history record
            // or no row matches.
            var pos = 1
            if (recordId != -1) {
                val byRecordId = DatabaseHelper.getInstance().readableDatabase.rawQuery("SELECT pos FROM table_emphasis_history WHERE id = $recordId;", null)
                if (byRecordId.moveToFirst())
                    pos = byRecordId.getInt(byRecordId.getColumnIndex("pos"))
                byRecordId.close()
            }
            // "153" is passed through to Http.getJson as it stands.
            val jsonStr = Http.getJson(String.format("{\"subjectId\":%s, \"userId\":%s, \"sectionId\": %s}", userInfo.subjectId, userInfo.userId, sectionId), "153")
            // Each failure path (empty response, missing field, failed decryption or an empty "{}"
            // object) shows the same modal and closes the screen.
            if (TextUtils.isEmpty(jsonStr)) {
                uiThread {
                    showModal("数据加载失败，请稍后重试", appInfo.windowWidth)
                    finishSelf()
                }
                return@doAsync
            }
            val gson = Gson()
            val encryptedData = gson.fromJson(jsonStr, EncryptedData::class.java)
            if (encryptedData.meansSectionList == null) {
                uiThread {
                    showModal("数据加载失败，请稍后重试", appInfo.windowWidth)
                    finishSelf()
                }
                return@doAsync
            }
            val data = desDecrypt(encryptedData.meansSectionList)
            if (data == "nil" || data == "{}") {
                uiThread {
                    showModal("数据加载失败，请稍后重试", appInfo.windowWidth)
                    finishSelf()
                }
                return@doAsync
            }

            val webHyperTextData = gson.fromJson(data, WebHyperTextData::class.java)

            // Added last, so the purchase page is always the final page after the decrypted items.
            if (encryptedData.wrongMemberStatus == 0)
                webHyperTextData.titleList.add(HTMLItem(-1, userInfo.subjectId, """<html lang="zh-CN">
    <head>
        <meta charset="utf-8">
        <meta http-equiv="X-UA-Compatible" content="IE=edge">
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
        <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
        <meta http-equiv="Access-Control-Allow-Origin" content="*">

        <style>
         .center {
    position: absolute;
    top: 50%;
    left: 50%;
    transform: translate(-50%, -50%);
    display: flex;
    align-items: center;
    flex-direction: column;
    width: 80%;
}

.center > p {
    color: #333333;
    font-size: 15px;
    font-weight: 500;
    text-align: center;
    margin: 5px 0;
}

p.jump {
    font-size: 14px;
    background-color: #d19636;
    color: white;
    font-weight: 400;
    border-radius: 8px;
    padding: .4em .8em;
    width: 6em;
}
        </style>
       
    </head>
    <body><div class="center">
    <p>开通VIP解锁查看全部题目权限！</p>
    <p class="jump" onclick="purchase()">立即开通</p>
</div>
<script> function purchase() { c.payment() }</script>
    </body>
</html>"""))
            // The adapter list is only changed on the main thread. For example, a saved pos of 3
            // with 10 items scrolls to index 2 and shows "3/10".
            uiThread {
                mAdapter.items.clear()
                mAdapter.items.addAll(webHyperTextData.titleList)
                mAdapter.notifyDataSetChanged()
                // the stored position is 1-based
                recycle?.scrollToPosition(pos - 1)
                pagesText.text = String.format("%d/%d", pos, mAdapter.items.size)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun onBind(holder: ItemAdapter.ViewHolder, item: HTMLItem, position: Int) {
        val v = holder.findView<WebView>(R.id.web)
        // Only the purchase page gets JavaScript and the "c" bridge, which exposes this fragment's
        // payment().
        if (item.id == -1) {
            v.settings.javaScriptEnabled = true
            v.addJavascriptInterface(this, "c")
        }
        // A null base URL makes each item load as standalone inline HTML.
        v.loadDataWithBaseURL(null, item.content, "text/html", "UTF-8", null)
    }

    override fun beforeDestroy() {
        savePos()
    }

    /**
     * Takes the page from the first attached child; the snap helper settles one page per screen.
     * For example, viewLayoutPosition 4 is stored as pos 5.
     */
    private fun savePos() {
        // Returns without saving if the view is gone or no page is attached yet, for example
        // before data has loaded.
        val recycler = recycle?:return
        val firstChild = recycler.getChildAt(0) ?: return
        val pos = (firstChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition + 1
        val db = DatabaseHelper.getInstance().writableDatabase
        val sql = StringBuilder()
        // Inserts a new row the first time and updates only pos on later saves.
        if (recordId == -1) {
            sql.append("INSERT INTO table_emphasis_history (user_id, subject_id, section_id, section_count, pos) VALUES (")
            sql.append(userInfo.userId).append(", ")
            sql.append(userInfo.subjectId).append(", ")
            sql.append(sectionId).append(", ")
            sql.append(sectionCount).append(", ")
            sql.append(pos).append(");")
        } else {
            sql.append("UPDATE table_emphasis_history SET pos = ").append(pos).append(" WHERE id = ").append(recordId).append(";")
        }
        db.execSQL(sql.toString())
        // Selects the row again by user, subject, section and count to learn the id of the
        // inserted row. If several rows match, the first one returned is used.
        val rawQuery = db.rawQuery("SELECT id FROM table_emphasis_history WHERE " +
                "user_id = ${userInfo.userId} AND subject_id = ${userInfo.subjectId} AND section_id = $sectionId AND section_count = $sectionCount;", null)
        if (rawQuery.moveToFirst())
            recordId = rawQuery.getInt(rawQuery.getColumnIndex("id"))
        rawQuery.close()
        // Written back so a recreated screen reads the same record and updates it instead of
        // inserting again.
        arguments!!.putInt("key-record_id", recordId)
        notifyBeforeView(pos)
    }

    override fun initWidget(root: View) {
        enableHardware(root)

        // On aboveVersion23 the toolbar grows by the status bar height, and an equal top padding
        // keeps its content below the status bar.
        if (appInfo.aboveVersion23) {
            val vToolbar = root.findViewById<View>(R.id.toolbar)
            val lp = vToolbar.layoutParams
            lp.height += appInfo.statusBarHeight
            vToolbar.layoutParams = lp

            vToolbar.setPadding(0, appInfo.statusBarHeight, 0, 0)
        }

        root.findViewById<View>(R.id.back).setOnClickListener { finishSelf() }

        mAdapter = ItemAdapter(ArrayList(), ::onBind, R.layout.emphasis_web_item)

        recycle = root.findViewById(R.id.recycle)
        recycle!!.layoutManager = LinearLayoutManager(root.context, RecyclerView.HORIZONTAL, false)
        recycle!!.adapter = mAdapter
        recycle!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Updates the page label only once a swipe has settled, using the first attached
                // child's position plus one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lp = recyclerView.getChildAt(0).layoutParams as RecyclerView.LayoutParams
                    val pos = lp.viewLayoutPosition

                    pagesText.text = String.format("%d/%d", pos + 1, mAdapter.items.size)
                }
            }
        })
        // The scroll listener reads pagesText only after a scroll, by which time this assignment
        // has run.
        pagesText = root.findViewById(R.id.pages)

        // Snapping makes every fling settle on exactly one full page.
        PagerSnap().attachToRecyclerView(recycle)
    }

    /**
     * Only delegates to PagerSnapHelper and adds no behaviour of its own.
     */
    private class PagerSnap : PagerSnapHelper() {
        override fun attachToRecyclerView(recyclerView: RecyclerView?) {
            super.attachToRecyclerView(recyclerView)
        }
    }

    override fun layoutId(): Int = R.layout.emphasis_content

    /**
     * Saves the reading position to the database whenever state is saved, in addition to the save
     * in beforeDestroy.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        savePos()
    }
}
