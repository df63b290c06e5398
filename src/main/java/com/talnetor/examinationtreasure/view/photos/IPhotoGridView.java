/*
 * Callbacks a thumbnail grid offers its presenter: a ContentResolver for reading media, one method
 * that replaces the grid's photo items, and one that receives the bottom folder list.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.ContentResolver;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;

import java.util.List;

/**
 * 缩略图界面
 */
public interface IPhotoGridView {

    ContentResolver getContentResolver();

    /**
     * 更新适配器
     * @param list 数据
     */
    void setPhotoData(List<PhotoListsModel.GridItemData> list);

    /**
     * 底部文件夹列表
     * @param paths 底部目录
     */
    void setBottomTypeData(List<Model.PhotoList> paths);

}
