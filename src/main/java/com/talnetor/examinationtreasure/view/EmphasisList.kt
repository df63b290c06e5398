/*
 * Shows a list of sections, each row giving the section name and a "pos/sectionCount" counter, and
 * opens a section's detail page or a VIP payment dialog when a row is tapped. initArgs reads the
 * app info, user info and section list from the Bundle. initWidget builds the adapter, the toolbar
 * and the payment dialog. initData looks up each section's saved position and record id on a
 * background thread, then fills the adapter on the UI thread. listData and userInfo must be set
 * and mAdapter created before initData's UI block runs.
 */
package com.talnetor.examinationtreasure.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.bean.Model
import com.talnetor.examinationtreasure.database.DatabaseHelper
import com.talnetor.libbielibrary.DoubleSelectionDialog
import com.talnetor.libbielibrary.ItemAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.security.MessageDigest

/**
 * 重点 列表
 * */
class EmphasisList : PaymentFragment() {
    private lateinit var recycler: RecyclerView
    internal lateinit var mAdapter: ItemAdapter<UserViewCtrl.EmphasisSection>
    private lateinit var choiceDialog: DoubleSelectionDialog
    private lateinit var userInfo: Model.UserInfo
    private lateinit var appInfo: Model.AppInfo
    /**
     * Supplies both the rows (meansSectionList) and wrongMemberStatus, which decides whether rows
     * past the first can be opened.
     */
    internal lateinit var listData: UserViewCtrl.EmphasisSectionList

    private fun md5update(text: String): String {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(text.toByteArray())
            val digest = md5.digest()
            val sb = StringBuilder()
            for (b in digest) {
                sb.append(String.format("%02X", b))
            }
            sb.toString()
        } catch (e: Exception) {
            "nil"
        }
    }

    private fun onBind(holder: ItemAdapter.ViewHolder,
                       data: UserViewCtrl.EmphasisSection, i: Int) {
        val title = holder.findView(R.id.title) as TextView
        val pager = holder.findView(R.id.pages) as TextView
        title.text = data.section_name
        // A section at pos 3 of 20 shows "3/20". pos is 1 when initData found no history row.
        pager.text = String.format("%d/%d", data.pos, data.sectionCount)
        holder.itemView.setOnClickListener {
            // i is the adapter position captured at bind time. When wrongMemberStatus is 0, only
            // the row at position 0 opens its page, and every later row shows the payment dialog.
            if(listData.wrongMemberStatus==0&&i>0) {
                choiceDialog.show()
            }else{
                val section_id = data.id
                val record_id = data.record_id
                // The same Bundle is handed to EmphasisFragment, so the child sees these keys and
                // can write back into it.
                val args = arguments!!
                args.putInt("key-id", section_id)
                args.putInt("key-record_id", record_id)
                args.putInt("key-count", data.sectionCount)
                val emphasis = EmphasisFragment()
                emphasis.arguments = args
                // it is the new position reported back by the page. record_id is read from the
                // shared Bundle because the page may have replaced it, and the key is then
                // removed. Only row i is redrawn.
                openNewPage(emphasis, 16777216){
                    data.pos = it
                    data.record_id = args.getInt("key-record_id")
                    args.remove("key-record_id")
                    mAdapter.notifyItemChanged(i)
                }
            }
        }
    }

    override fun layoutId(): Int = R.layout.emphasis_list

    override fun initArgs(arguments: Bundle) {
        appInfo = arguments.getParcelable("key_app_info")!!
        userInfo = arguments.getParcelable("key_user")!!
        listData = arguments.getParcelable("list-key")!!
        // Dropping the list after reading keeps it out of the Bundle that onBind later passes on
        // to child pages.
        arguments.remove("list-key")
    }

    override fun initData() {
        doAsync {
            val db = DatabaseHelper.getInstance().readableDatabase
            for (data in listData.meansSectionList) {
                // Defaults used when no matching history row exists: no record (-1) and the first
                // position (1).
                var recordId = -1
                var pos=1
                val cursor = db.rawQuery("SELECT id, pos FROM table_emphasis_history "+
                        "WHERE section_id = ${data.id} AND user_id = ${userInfo.userId} "+
                        "AND subject_id = ${userInfo.subjectId} "+
                        "AND section_count = ${data.sectionCount};", null)
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {
                    recordId = cursor.getInt(cursor.getColumnIndex("id"))
                    pos = cursor.getInt(cursor.getColumnIndex("pos"))
                }
                data.pos = pos
                data.record_id = recordId
                cursor.close()
            }
            // Rows are added only after every lookup has finished, so the list appears once with
            // all positions already filled.
            uiThread {
                mAdapter.items.addAll(listData.meansSectionList)
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun initWidget(root: View) {
        // The toolbar grows by the status bar height and is padded by the same amount, so its
        // content sits below the status bar. For example, a height of 56 with a status bar of 24
        // becomes 80 with 24 top padding.
        if (appInfo.aboveVersion23) {
            root.findViewById<View>(R.id.toolbar).run {
                val params = layoutParams
                params.height += appInfo.statusBarHeight
                layoutParams = params
                setPadding(0, appInfo.statusBarHeight, 0, 0)
            }
        }
        recycler = root.findViewById(R.id.recycle)
        mAdapter = ItemAdapter(ArrayList(), ItemAdapter.ViewBinder(::onBind),
                R.layout.emphasis_item)
        recycler.layoutManager = LinearLayoutManager(root.context, RecyclerView.VERTICAL,
                false)
        recycler.addItemDecoration(DividerItemDecoration(root.context, DividerItemDecoration.VERTICAL))
        recycler.adapter = mAdapter
        root.findViewById<View>(R.id.back).setOnClickListener { finishSelf() }

        // The first button shows a loading message and starts payment. The second button does
        // nothing beyond what the dialog does itself.
        choiceDialog=DoubleSelectionDialog(
                root.context,root as ViewGroup, appInfo.windowWidth,
                "立即开通","下次再说",
                {
                    showLoading("请稍等")
                    // Forwards payment events to this fragment's activity launch, toast and
                    // loading indicator.
                    onPay(userInfo, object:PaymentFragment.PayCall(){
                        override fun onStartActivity(intent: Intent?) {
                            startActivity(intent)
                        }

                        override fun onToast(content: String) {
                            makeToast(content)
                        }

                        override fun dismissLoading() {
                            hideLoading()
                        }
                    }, 3)
                },
                {},
                "该服务需要开通VIP会员",
                1
        )
    }
}
