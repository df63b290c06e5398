/*
 * Provides a base activity whose onCreate runs a fixed sequence of hooks: initWindow, then
 * initArgs, then the layout, portrait lock, initWidget and initData. If initArgs returns false,
 * the activity finishes without setting any layout. Back presses are offered to the base Fragment
 * subclasses it hosts before the default handling runs. It also supplies toast helpers and two
 * non-cancelable dialogs, a progress dialog and an auto-shown loading dialog.
 */
package com.talnetor.examinationtreasure.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.tools.toast

abstract class Activity : AppCompatActivity() {

    protected abstract fun getLayoutId(): Int

    protected open fun initWidget() {}

    protected open fun initData() {}

    /**
     * Receives savedInstanceState, which is null on a first launch. Returning false skips the
     * layout and all later hooks and finishes the activity.
     */
    protected open fun initArgs(bundle: Bundle?) = true

    protected open fun initWindow() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, while window features can still be requested.
        initWindow()
        if (initArgs(savedInstanceState)) {
            setContentView(getLayoutId())
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            initWidget()
            initData()
        } else {
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routed through onBackPressed so that the toolbar up arrow gets the same fragment
        // interception as the hardware back key.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    protected fun showLongToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    protected fun showShortToast(message: String) {
        toast(message)
    }

    @JvmOverloads
    protected fun createProgressDialog(rootView: ViewGroup, title: String = ""): AlertDialog {
        val view = layoutInflater.inflate(R.layout.dialog_progress, rootView, false)
        val builder = AlertDialog.Builder(this).setView(view)
        val dialog = builder.create()
        val titleView = view.findViewById<TextView>(R.id._item_title)
        if (title.isEmpty()) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = title
        }
        dialog.window?.setBackgroundDrawableResource(R.drawable.round5_white_bg)

        dialog.setCancelable(false)
        return dialog
    }

    @JvmOverloads
    protected fun showLoading(rootView: ViewGroup, title: String? = null): AlertDialog {
        val view = layoutInflater.inflate(R.layout.dialog_loading, rootView, false)
        val builder = AlertDialog.Builder(this).setView(view)
        val dialog = builder.create()
        if (title != null) {
            view.findViewById<TextView>(R.id.dialog_title).text = title
        }
        dialog.window?.setBackgroundDrawableResource(R.drawable.radius_loading_bg)
        dialog.window?.setDimAmount(0f)
        dialog.setCancelable(false)
        // The dialog is shown before it is resized. The width is 33% of the screen and the height
        // 18%, so a 1080x1920 screen gives a 356x345 dialog.
        dialog.show()
        dialog.window?.apply {
            val attrs = attributes
            attrs.width = (MyApplication.screenWidth * 0.33f).toInt()
            attrs.height = (MyApplication.screenHeight * 0.18f).toInt()
            attributes = attrs
        }
        return dialog
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        // Fragments are asked in the fragment manager's order, and the first that returns true
        // consumes the press. Fragments that are not base Fragment subclasses are skipped.
        if (fragments.isNotEmpty()) {
            for (f in fragments) {
                //必须是自定义的Fragment
                if (f is Fragment && f.onBackPressed()) {
                    return
                }
            }
        }
        super.onBackPressed()
    }
}
