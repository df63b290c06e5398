/*
 * Queries the device's external image store through a ContentResolver on a background thread and
 * hands the results to an ICallback on the UI thread. getBottomList builds one entry per album
 * bucket, with an id, a cover path, a bucket id, a name and an image count. getPhotos lists image
 * paths filtered by a caller-supplied where clause. Both queries skip any file whose path contains
 * newWorldExam and sort by date_modified, newest first. GridItemData and PhotoItemData carry these
 * results as Parcelables, and PhotoItemData wraps a grid list together with an index.
 */
package com.talnetor.examinationtreasure.view.model

import android.content.ContentResolver
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.tools.CursorUtil
import com.talnetor.examinationtreasure.tools.uiThread
import org.jetbrains.anko.doAsync

class PhotoListsModel{
    /**
     * 获取底部弹出菜单列表
     */
    fun getBottomList(resolver :ContentResolver,callback : ICallback<List<Model.PhotoList>>){
        doAsync {
            val list = mutableListOf<Model.PhotoList>()
            // The parentheses are unbalanced on purpose. The provider wraps the selection in its
            // own parentheses, which gives "(0 == 0) AND _data NOT LIKE ... GROUP BY (bucket_id)".
            // Rows are therefore grouped per bucket, and COUNT(1) in the projection counts each
            // bucket's images.
            val where: String = "0 == 0) AND _data NOT LIKE '%newWorldExam%' GROUP BY " + "(bucket_id"
            val sort: String = "date_modified DESC"
            val projection: Array<String> = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "COUNT(1) AS count")
            // If the query returns null, the coroutine ends and the callback is never called.
            val cursor: Cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, sort) ?: return@doAsync
            val cu = CursorUtil.build(cursor)
            cursor.run {
                if (moveToFirst()) {
                    do {
                        val id = cu.getInt(MediaStore.Images.Media._ID)//id
                        val coverUrl = cu.getString(MediaStore.Images.Media.DATA)//封面url
                        val bucketId = cu.getString(MediaStore.Images.Media.BUCKET_ID)//相册id,用来选取时用的where比对参数
                        val bucketName = cu.getString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)//相册名称
                        // This reads the COUNT(1) AS count column from the projection, which is
                        // the number of images grouped into this bucket.
                        val count = cu.getInt("count")//相册数量
                        list.add(Model.PhotoList(id,coverUrl,bucketId,bucketName,count))
                    } while (moveToNext())
                }
                cursor.close()
            }
            uiThread {
                callback.onData(list)
            }
        }
    }
    /**
     * 根据桶获得图片列表
     */
    fun getPhotos(resolver: ContentResolver,where:String,callback: ICallback<List<GridItemData>>){
        doAsync {
            val projection = arrayOf(MediaStore.Images.Media.DATA) //图片地址
            // A non-empty where is appended verbatim after AND and must be valid SQL. For example,
            // "bucket_id = 5" yields "... AND bucket_id = 5", while an empty string lists every
            // image not excluded.
            val selection = if (where.isNotEmpty()) "0 == 0 AND _data NOT LIKE '%newWorldExam%' AND $where" else "0 == 0 AND _data NOT LIKE '%newWorldExam%'"
            val sort: String = "date_modified DESC"
            val cursor: Cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sort) ?: return@doAsync
            val data = mutableListOf<GridItemData>()
            cursor.run {
                if (moveToFirst()) {
                    do {
                        // The projection holds only DATA, so this index lookup resolves to the
                        // single column on every row.
                        val coverUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))//封面url
                        data.add(GridItemData(coverUrl))
                    } while (moveToNext())
                }
                close()
            }
            uiThread {
                callback.onData(data)
            }
        }
    }
    /**
     * 数据实体
     */
    data class PhotoItemData(val data:ArrayList<PhotoListsModel.GridItemData>, val index: Int) : Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them: first the typed list through
         * the GridItemData CREATOR, then the index.
         */
        constructor(parcel: Parcel) : this(
                ArrayList<PhotoListsModel.GridItemData>().apply { parcel.readTypedList(this, PhotoListsModel.GridItemData.CREATOR) },
                parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeTypedList(data)
            parcel.writeInt(index)
        }

        override fun describeContents(): Int {
            return 0
        }
        /**
         * The companion object is named CREATOR so the Parcelable machinery finds it as the
         * class's static CREATOR field.
         */
        companion object CREATOR : Parcelable.Creator<PhotoItemData> {
            override fun createFromParcel(parcel: Parcel): PhotoItemData {
                return PhotoItemData(parcel)
            }

            override fun newArray(size: Int): Array<PhotoItemData?> {
                return arrayOfNulls(size)
            }
        }
    }
    /**
     * 网格数据实体
     * path:图片路径
     * isSelected:是否被选中
     */
    data class GridItemData(val path:String,var isSelected:Boolean = false) : Parcelable{
        /**
         * A null string becomes an empty path, and any nonzero byte reads as selected, matching
         * the 1 or 0 that writeToParcel writes.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()?: "",
                parcel.readByte() != 0.toByte())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeByte(if (isSelected) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }
        companion object CREATOR : Parcelable.Creator<GridItemData> {
            override fun createFromParcel(parcel: Parcel): GridItemData {
                return GridItemData(parcel)
            }

            override fun newArray(size: Int): Array<GridItemData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
