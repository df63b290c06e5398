/*
 * Activity for picking local photos. It shows a grid fragment first and switches to a pager
 * fragment when a LEVEL_PAGER_PHOTO event arrives, hiding whichever fragment was shown. One
 * selection array, sized from the "optional" extra, is placed in the fragments' arguments along
 * with the maximum and current counts. Count events update the confirm item's title, and
 * confirming returns the first selectedCount paths as the "paths" extra. Both event handlers are
 * registered under the class name and removed in onDestroy.
 */
package com.talnetor.examinationtreasure.view.photos

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction

import com.talnetor.examinationtreasure.R
import com.talnetor.examinationtreasure.ViewIds
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.view.model.PhotoListsModel

class PhotoListsViewImpl : Activity() {

    private var currentShowFragment: Fragment? = null//当前显示的是哪个Fragment
    /**
     * Created lazily and reused, so the isAdded checks in toggleContent see the same instance each
     * time.
     */
    private val photoPages: PhotoPagesDisplay by lazy { PhotoPagesDisplay() }
    private val photoGrids: PhotosGridDisplay by lazy { PhotosGridDisplay() }
    private val className = "PhotoListsViewImpl"
    private lateinit var menuItem: MenuItem
    private var selectedCount: Int = 0
    /**
     * Set only when the launching intent is present, and toggleContent checks isInitialized before
     * reading it.
     */
    private lateinit var selectedPaths: Array<String?>
    private var maxCount: Int = 9

    override fun getLayoutId(): Int = R.layout.activity_local_photos

    override fun initArgs(bundle: Bundle?): Boolean {
        val eventBus = EventBus.getInstance()
        // Gives the pager new arguments holding the photo list and start index, shows it, then
        // commits an empty transaction that only pushes a back-stack entry, which onBackPressed
        // counts to know the pager is open.
        val pageEvent = eventBus
                .obtain<PhotoListsModel.PhotoItemData, Unit>(Constants.LEVEL_PAGER_PHOTO) { data ->
                    val b = Bundle()
                    b.putParcelableArrayList("paths", data.data)
                    b.putInt("pager_current_index", data.index)
                    photoPages.arguments = b
                    toggleContent(photoPages)
                    photoPages.notifyPageChange()
                    supportFragmentManager.beginTransaction().apply {
                        addToBackStack("second fragment")//加入到返回栈
                        commit()
                    }
                }

        val countEvent = eventBus
                .obtain<Int, Unit>(Constants.LEVEL_PHOTO_ARRAY_CHANGED){
                    // For example, with maxCount 9 and 3 photos selected the title reads
                    // "(3/9)确定", and with 0 selected it reads just "确定".
                    menuItem.title = if (it != 0) String.format("(%s/%s)确定", it, maxCount) else "确定"
                    selectedCount = it!!
                }

        // Both handlers share the className key, so the single unregister in onDestroy removes
        // both.
        eventBus.register(className, countEvent)
        eventBus.register(className, pageEvent)

        if (intent != null) {
            // Falls back to 9 when the caller passed no "optional" extra.
            maxCount = intent.getIntExtra("optional", 9)
            selectedPaths = arrayOfNulls(maxCount)
            val b = Bundle()
            b.putStringArray("array", selectedPaths)
            b.putInt("size", maxCount)
            b.putInt("currentSize", selectedCount)
            photoGrids.arguments = b
        }
        return super.initArgs(bundle)
    }

    override fun initWidget() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds._toolbar))
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // The empty transaction below pushes the first back-stack entry, so a count of 1 means
        // only the grid is open.
        toggleContent(photoGrids)
        supportFragmentManager.apply {
            beginTransaction().apply {
                addToBackStack("first fragment")//加入到返回栈
                commit()
            }
        }
        StatusBarColorTool.setLightMode(this@PhotoListsViewImpl, Color.parseColor("#303030"), false)
    }

    /**
     * Hides the current fragment, then shows the target or adds it under the _content container.
     * The grid is tagged "first fragment" and the pager "second fragment".
     */
    private fun toggleContent(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        currentShowFragment?.apply { transaction.hide(this) }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        if (fragment is PhotosGridDisplay) {
            if (fragment.isAdded)
                transaction.show(fragment)
            else
                transaction.add(R.id._content, fragment, "first fragment")
        } else {
            if (fragment.isAdded)
                transaction.show(fragment)
            else
                transaction.add(R.id._content, fragment, "second fragment")
        }
        currentShowFragment = fragment
        if (this::selectedPaths.isInitialized) {
            // Existing arguments are reused, so the pager keeps its "paths" and
            // "pager_current_index" values when the selection keys are added.
            var b: Bundle? = fragment.arguments
            if (null == b) b = Bundle()
            b.putStringArray("array", selectedPaths)
            b.putInt("size", maxCount)
            b.putInt("currentSize", selectedCount)
            fragment.arguments = b
        }
        transaction.commit()
    }

    override fun onBackPressed() {
        // With the pager open there are 2 entries: one pop leaves 1 and the grid is shown again.
        // With only the grid's entry left, the activity finishes.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
            toggleContent(photoGrids)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(className)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.photo_select, menu)
        menuItem = menu.findItem(R.id.confirm)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm) {
            // With nothing selected, the activity finishes without calling setResult, so the
            // caller receives Android's default canceled result.
            if (selectedCount > 0) {
                // Takes slots 0 to selectedCount-1, which relies on selections filling the array
                // from the start.
                val paths = arrayOfNulls<String>(selectedCount)
                for (i in 0 until selectedCount)
                    paths[i] = selectedPaths[i]
                intent.putExtra("paths", paths)
                setResult(RESULT_OK, intent)
            }
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun startActivityForResult(activity: Activity, maxCount: Int, requestCode: Int) {
            val bundle = Bundle()
            val intent = Intent(activity, PhotoListsViewImpl::class.java)
            bundle.putInt("optional", maxCount)
            intent.putExtras(bundle)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
