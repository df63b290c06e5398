/*
 * Provides a base fragment that inflates its layout once and keeps it in mRoot, reusing it on
 * later onCreateView calls. initArgs receives the arguments bundle at attach time, and initWidget
 * runs only when the root is first inflated. initData runs after every view creation. The hosting
 * base Activity calls onBackPressed to let the fragment intercept the back key.
 */
package com.talnetor.examinationtreasure.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R

abstract class Fragment : androidx.fragment.app.Fragment() {

    /**
     * Assigned in onCreateView, so reading it earlier throws an uninitialized-property exception.
     */
    protected lateinit var mContext: Context
    protected open var mRoot: View? = null

    protected abstract fun getLayoutId(): Int

    protected open fun initWidget(root: View) {}

    protected open fun initData() {}

    protected open fun initArgs(bundle: Bundle?) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initArgs(arguments)
    }

    /**
     * 返回按钮触发时调用
     *
     * @return 返回True代表Fragment拦截了返回按钮事件
     *
     */
    open fun onBackPressed() = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mContext = context!!
        // Once a root exists, recreating the view returns the same root without calling initWidget
        // again, although initData still runs.
        if (mRoot == null) {
            val root = layoutInflater.inflate(getLayoutId(), container, false)
            initWidget(root)
            mRoot = root
        }
        return mRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    /**
     * Mirrors the activity's loading dialog but builds it with mContext, so it works only after
     * onCreateView has run.
     */
    protected fun showLoading(rootView: ViewGroup, title: String? = null): AlertDialog {
        val view = layoutInflater.inflate(R.layout.dialog_loading, rootView, false)
        val builder = AlertDialog.Builder(mContext).setView(view)
        val dialog = builder.create()
        if (title != null) {
            view.findViewById<TextView>(R.id.dialog_title).text = title
        }
        dialog.window?.setBackgroundDrawableResource(R.drawable.radius_loading_bg)
        dialog.window?.setDimAmount(0f)
        dialog.setCancelable(false)
        dialog.show()
        dialog.window?.apply {
            val attrs = attributes
            attrs.width = (MyApplication.screenWidth * 0.33f).toInt()
            attrs.height = (MyApplication.screenHeight * 0.18f).toInt()
            attributes = attrs
        }
        return dialog
    }

}
