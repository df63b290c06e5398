/*
 * Full-screen viewer that pages through photo items and lets the user select or unselect the photo
 * on screen. State comes from initArgs and is refreshed from the fragment arguments in
 * notifyPageChange. A selection is written both into selectedPaths and into the item's own flag,
 * and each change posts LEVEL_PHOTO_ARRAY_CHANGED. Hiding after any change posts
 * LEVEL_NOTIFY_GRID, and the pages reuse a pool of five image views.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.common.ZoomableImageView;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 看图界面
 */
public class PhotoPagesDisplay extends Fragment {

    /**
     * 进入看图界面的指标
     */
    public static final String PAGER_CURRENT_INDEX = "pager_current_index";
    /**
     * 图片地址数据
     */
    public static final String PATHS_LIST = "paths";
    private List<PhotoListsModel.GridItemData> mList;
    private ViewPager pager;
    private PageAdapter adapter;
    private int pagerCurrentIndex;
    /**
     * maxCount is the capacity of selectedPaths and serves as the selection limit; selectedCount
     * counts the filled slots at the front of the array, and the slots after them are null.
     */
    private int maxCount;
    private int selectedCount;
    private CheckBox checkBox;
    /**
     * Set after any accepted selection change and checked when the fragment is hidden.
     */
    private boolean isChanged;//是否选择文件改变
    private String[] selectedPaths;

    @Override
    protected void initArgs(@Nullable Bundle savedInstanceState) {
        // Without a saved bundle nothing is read. Otherwise the array's length becomes the limit;
        // for example, a four-slot array allows four photos.
        if (savedInstanceState == null) {
            return;
        }
        mList = savedInstanceState.getParcelableArrayList(PATHS_LIST);
        pagerCurrentIndex = savedInstanceState.getInt(PAGER_CURRENT_INDEX);
        selectedPaths = savedInstanceState.getStringArray("array");
        selectedCount = savedInstanceState.getInt("currentSize");
        maxCount = selectedPaths.length;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photos_page;
    }

    @Override
    protected void initWidget(@NotNull View root) {
        // Relies on initArgs having filled mList and pagerCurrentIndex, because the adapter and
        // the start page come from them.
        checkBox = root.findViewById(R.id._check);
        pager = root.findViewById(R.id._pager);
        adapter = new PageAdapter(mList, mContext);
        pager.setAdapter(adapter);
        // Passing false jumps to the start page without the scroll animation.
        pager.setCurrentItem(pagerCurrentIndex, false);
        adapter.notifyDataSetChanged();

        // The CheckBox toggles itself on click, so the handler works from the item's stored state
        // rather than the box, and it undoes the tick when the limit blocks a selection.
        checkBox.setOnClickListener(view -> {
            PhotoListsModel.GridItemData data = mList.get(pager.getCurrentItem());
            boolean isSelected = !data.isSelected();// 选择状况
            // Only a new selection is refused at the limit; with 9 of 9 chosen, a tap that removes
            // one still works.
            if (selectedCount == maxCount && isSelected) {
                checkBox.setChecked(false);
                return;                             // 超出上限
            }
            if (isSelected) {                       // 选择图片
                selectedPaths[selectedCount++] = data.getPath();
            } else {                                // 取消选择
                // Removal closes the gap: with [A, B, C, null] and a count of 3, removing B gives
                // at = 1 and a count of 2, then copies C to index 1 and nulls index 2, leaving [A,
                // C, null, null].
                int at = java.util.Arrays.asList(selectedPaths).indexOf(data.getPath());
                System.arraycopy(selectedPaths, at + 1, selectedPaths, at, --selectedCount - at);
                selectedPaths[selectedCount] = null;
            }
            // The item keeps its own selected flag, which onPageSelected reads back to draw the
            // checkbox.
            data.setSelected(isSelected);               // 更新选择状态
            // 通知已选数量变化
            EventBus.getInstance().postEvent(Constants.LEVEL_PHOTO_ARRAY_CHANGED,
                    selectedCount, null);
            isChanged = true;
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page switch resyncs the checkbox with the item now shown.
                PhotoListsModel.GridItemData item = mList.get(position);
                checkBox.setChecked(item.isSelected()); // 选择状态
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The page listener only fires on later changes, so the start page's checkbox is set here.
        PhotoListsModel.GridItemData data = mList.get(pagerCurrentIndex);
        checkBox.setChecked(data.isSelected());
    }

    /**
     * 更新界面
     */
    public void notifyPageChange() {
        // Does nothing until initWidget has created the pager. After that it reloads the list and
        // start index from the arguments; because getItemPosition returns POSITION_NONE,
        // notifyDataSetChanged rebuilds every page before the pager jumps to the index.
        if (pager != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mList = bundle.getParcelableArrayList(PATHS_LIST);
                adapter.res = mList;
                pagerCurrentIndex = bundle.getInt(PAGER_CURRENT_INDEX);
            }
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerCurrentIndex, false);
            PhotoListsModel.GridItemData data = mList.get(pagerCurrentIndex);
            checkBox.setChecked(data.isSelected());
        }
    }

    /**
     * 看图界面
     * 当前显示
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding after any change posts LEVEL_NOTIFY_GRID, which the grid fragment handles by
        // redrawing its adapter. Showing again takes the count from the arguments' currentSize.
        if (hidden) { // 有过改变则通知刷新
            if (isChanged) {
                EventBus.getInstance().postEvent(Constants.LEVEL_NOTIFY_GRID, null, null);
            }
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) { // 修改当前选定的图片个数
                selectedCount = bundle.getInt("currentSize");
            }
        }
    }

    /**
     * PagerAdapter
     */
    private static class PageAdapter extends PagerAdapter {

        private List<PhotoListsModel.GridItemData> res;
        /**
         * Pool of five image views picked by position % 5, so pages 2 and 7 share targets[2].
         */
        private ZoomableImageView[] targets;

        /// 需要懒居加载
        PageAdapter(List<PhotoListsModel.GridItemData> res, Context context) {
            // Creates all five views up front and starts loading the first min(5, size) images
            // into them; with three items, views 3 and 4 stay empty until a page uses them.
            this.res = res;
            targets = new ZoomableImageView[5];
            for (int i = 0; i < targets.length; i++) {
                ZoomableImageView zoomableImageView = new ZoomableImageView(context);// Glide
                if (i < res.size()) {
                    PhotoListsModel.GridItemData path = res.get(i);
                    Glide.with(context).load(path.getPath()).into(zoomableImageView);
                }
                targets[i] = zoomableImageView;
            }

        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return res.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and reinstantiate every page, so a
            // replaced list shows its new images.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The view comes from the pool instead of being created, and its image is reloaded for
            // this position because it may last have shown another page.
            int i = position % 5;
            ZoomableImageView target = targets[i];
            PhotoListsModel.GridItemData data = res.get(position);
            String path = data.getPath();
            Glide.with(target).load(path).into(target);
            // A pooled view may still be attached to the container, and adding a view that already
            // has a parent throws IllegalStateException, so it is detached first.
            container.removeView(target);// 防止子View重复添加
            container.addView(target);
            return target;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key.
            return view == object;
        }
    }
}
