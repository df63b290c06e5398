/*
 * Loads photo data from PhotoListsModel through the view's content resolver and passes the results
 * to an IPhotoGridView. initData fetches the bottom type list and the photos, and togglePhotoType
 * fetches the photos again limited to one folder. Both photo loads share dialogListCallback. The
 * callbacks skip the view once onDestroy has set it to null.
 */
package com.talnetor.examinationtreasure.view.presenter

import android.provider.MediaStore

import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.view.model.ICallback
import com.talnetor.examinationtreasure.view.model.PhotoListsModel
import com.talnetor.examinationtreasure.view.photos.IPhotoGridView

class PhotoListsPresenter (var view: IPhotoGridView?) {

    private val model: PhotoListsModel = PhotoListsModel()

    private val dialogListCallback = object : ICallback<List<PhotoListsModel.GridItemData>>{
        override fun onData(t: List<PhotoListsModel.GridItemData>) {
            view?.apply { setPhotoData(t) }
        }

        override fun onSuccess(t: String?) {}

        override fun onFailed(t: String?) {}
    }

    fun initData() {
        val gridView = view
        gridView ?: return
        model.getBottomList(gridView.contentResolver, object : ICallback<List<Model.PhotoList>> {
            override fun onData(t: List<Model.PhotoList>) {
                view?.apply { setBottomTypeData(t) }
            }

            override fun onSuccess(t: String?) {}

            override fun onFailed(t: String?) {}
        })
        model.getPhotos(view!!.contentResolver, "", dialogListCallback)
    }

    fun onDestroy() {
        view = null
    }

    fun togglePhotoType(path: String) {
        // single quotes are doubled so the path stays inside the SQL literal
        val condition = MediaStore.Images.Media.DATA + " LIKE " + "'%" + path.replace("'", "''") +"/%'"
        model.getPhotos(view!!.contentResolver, condition, dialogListCallback)
    }
}
