/*
 * Four-column thumbnail grid. Tapping a cell's check area selects or unselects a photo, and
 * tapping the cell opens the viewer. PhotoListsPresenter is created in initData with this fragment
 * as its IPhotoGridView, and setPhotoData is the callback through which item lists reach the grid.
 * Selection lives in selectedPaths, selectedCount and each item's flag, and every change posts
 * LEVEL_PHOTO_ARRAY_CHANGED. A LEVEL_NOTIFY_GRID event redraws the grid.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.SpaceItemDecoration;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;
import com.talnetor.examinationtreasure.view.presenter.PhotoListsPresenter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 缩略图界面
 */
public class PhotosGridDisplay extends Fragment
        implements IPhotoGridView {

    private PhotoListsPresenter presenter;
    private AdapterJ<PhotoListsModel.GridItemData> adapter;
    private String[] selectedPaths;
    private int maxCount;
    private int selectedCount;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photos_grid;
    }

    @Override
    protected void initArgs(@Nullable Bundle bundle) {
        super.initArgs(bundle);
        EventBus eventBus = EventBus.getInstance();
        // The handler is registered under the key "PhotosGridDisplay", the key that onDestroy
        // unregisters. It uses adapter, which only exists once initWidget has run.
        eventBus.register("PhotosGridDisplay", eventBus.obtain(Constants.LEVEL_NOTIFY_GRID, obj -> {
            adapter.notifyDataSetChanged(); // 选择改变后刷新
            return null;
        }));
        if (bundle != null) {
            selectedPaths = bundle.getStringArray("array");
            selectedCount = bundle.getInt("currentSize");
            // maxCount is the array's capacity, so a nine-slot array caps the selection at nine.
            maxCount = selectedPaths.length;
        }
    }

    @Override
    protected void initData() {
        presenter = new PhotoListsPresenter(this);
        presenter.initData();
    }

    @Override
    protected void initWidget(@NotNull View root) {
        float space = getResources().getDimension(R.dimen.dp2);
        RecyclerView recyclerView = root.findViewById(R.id._recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        // The adapter starts with an empty list, and setPhotoData later replaces its contents.
        adapter = new AdapterJ<>(new ArrayList<>(), listener, new Integer[]{R.layout.item_photo_list});
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(4, space, false));
    }

    @Override
    public void setPhotoData(List<PhotoListsModel.GridItemData> list) { // 初始数据完成时刷新
        // Hands the list to the adapter's clearAndFill and then redraws every cell.
        adapter.clearAndFill(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setBottomTypeData(List<Model.PhotoList> paths) {//刷新底部
    }

    @Override
    public ContentResolver getContentResolver() {
        // Read from the host activity, so the fragment must be attached when this is called.
        return getActivity().getContentResolver();
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        EventBus eventBus = EventBus.getInstance();
        // Unregistering the key stops the handler, which refers to this fragment's adapter, from
        // running after destruction.
        eventBus.unregister("PhotosGridDisplay");
        super.onDestroy();
    }

    /**
     * 当前显示
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only when the fragment becomes visible is the count reread from currentSize; hiding
        // changes nothing.
        if (!hidden) {
            Bundle bundle = getArguments();
            if (bundle != null) {// 修改当前选定的图片个数
                selectedCount = bundle.getInt("currentSize");
            }
        }
    }

    /**
     * Binds one cell: it loads the thumbnail, wires the check area to toggle selection and wires
     * the whole cell to open the viewer.
     */
    private AdapterJ.OnBindListener<PhotoListsModel.GridItemData> listener = new AdapterJ.OnBindListener<PhotoListsModel.GridItemData>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<PhotoListsModel.GridItemData> clickList, int position) {
            PhotoListsModel.GridItemData data = clickList.get(position);
            CheckBox checkBox = holder.find(R.id.item_check);
            View parent = holder.find(R.id.item_check_btn_parent);
            ImageView imageView = holder.find(R.id.item_img);
            Glide.with(imageView).load(data.getPath()).into(imageView);

            parent.setOnClickListener(view -> {
                boolean isSelected = !data.isSelected(); // 选择状况
                // At the limit a new selection is ignored and the box stays as it was, because the
                // click lands on the parent view rather than the CheckBox.
                if (selectedCount == maxCount && isSelected) {
                    return;                                 // 大于等于限制数, 停止添加
                }
                if (isSelected) {                           // 没有被选择
                    selectedPaths[selectedCount++] = data.getPath(); //点击check, 选进去
                    KtToJavaExt.getInstance().logE("current size = " + selectedCount);
                } else {                                    // 取消被选择
                    int at = java.util.Arrays.asList(selectedPaths).indexOf(data.getPath());
                    // Same gap-closing removal as the viewer: for [A, B, null] with a count of 2,
                    // removing A gives at = 0 and a count of 1, moves B to index 0 and nulls index
                    // 1.
                    System.arraycopy(selectedPaths, at + 1, selectedPaths, at, --selectedCount - at);
                    selectedPaths[selectedCount] = null;             // 移除
                }
                data.setSelected(isSelected);
                // The box is set by hand because the click target is the surrounding parent view.
                checkBox.setChecked(isSelected);
                // 通知已选数量变化
                EventBus.getInstance().postEvent(Constants.LEVEL_PHOTO_ARRAY_CHANGED, selectedCount, null);
            });
            // Set on every bind because recycled holders may carry another item's checked state.
            // The cell click below posts LEVEL_PAGER_PHOTO with a new list of the adapter's items
            // and this position, so later changes to the adapter's list do not change the posted
            // one.
            checkBox.setChecked(data.isSelected());

            /// 看图
            holder.itemView.setOnClickListener(view -> EventBus.getInstance().postEvent(Constants.LEVEL_PAGER_PHOTO,
                    new PhotoListsModel.PhotoItemData(new ArrayList<>(adapter.getBean()), position), null));

        }
    };
}
