/*
 * Lets the user pick up to max images from the device's media store and returns their paths to the
 * caller. initData queries the images off the main thread and posts the rows to the grid adapter;
 * each bound cell toggles its own selection, keeps selectedSum and the path map in step, and
 * rewrites the confirm menu title. Pressing confirm writes the map's values as the paths extra and
 * finishes with RESULT_OK.
 */
package com.talnetor.examinationtreasure.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhotoDisplay extends Activity {
    private MenuItem confirmItem;
    private AdapterJ<Items> mAdapter;// The adapter for select images, it's makes the select easy.
    private int max, selectedSum = 0;
    /**
     * Selected paths keyed by themselves, so a path is never listed twice; HashMap iteration
     * order, not tap order, decides the order of the returned array.
     */
    private Map<String, String> selectedPaths = new HashMap<>();

    /**
     * The chosen paths come back to the given activity's onActivityResult as a String array under
     * the paths extra.
     */
    public static void startActivityForResult(Activity activity, int max, int requestCode) {
        Intent intent = new Intent(activity, PhotoDisplay.class);
        intent.putExtra("max", max);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photos;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        max = getIntent().getIntExtra("max", 9);
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        MyApplication.runInBackground(() -> {
            KtToJavaExt ext = KtToJavaExt.getInstance();
            List<Items> list = new ArrayList<>();
            ContentResolver contentResolver = getContentResolver();
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };
            // Every image but paths containing newWorldExam, the newest first.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Images.Media.DATA + " NOT LIKE '%newWorldExam%'",
                    null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // With no cursor the adapter is left empty.
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    String resultPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    Items items = new Items();
                    items.path = resultPath;
                    list.add(items);
                    ext.logE("selected path = " + resultPath);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            // The adapter is changed only on the main thread, after the whole list is built.
            MyApplication.postToMainThread(() -> {
                mAdapter.add(list);
                mAdapter.notifyDataSetChanged();
            });
        });
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        RecyclerView recyclerView = findViewById(R.id._recycler);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(mAdapter = new AdapterJ<>(new ArrayList<>(), bindListener, new Integer[]{R.layout.item_photo_display}));
        recyclerView.addItemDecoration(new SpaceItemDecoration(3, getResources().getDimension(R.dimen.dp5), false));
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.default_background), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_select, menu);
        // Stored so cell taps can rewrite the confirm title with the current count.
        confirmItem = menu.findItem(R.id.confirm);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm) {
            // The result reuses the intent that started this activity, with the selected paths
            // added as the paths extra.
            Intent data = getIntent();
            Set<Map.Entry<String, String>> set = selectedPaths.entrySet();
            KtToJavaExt.getInstance().logI("entries size = " + set.size());
            String[] paths = new String[set.size()];
            int j = 0;
            for (Map.Entry<String, String> entry : set) {
                paths[j++] = entry.getValue();
            }
            data.putExtra("paths", paths);
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private AdapterJ.OnBindListener<Items> bindListener = new AdapterJ.OnBindListener<Items>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<Items> list, int position) {
            Items items = list.get(position);
            ImageView icon = holder.find(R.id.item_icon), choice = holder.find(R.id.item_choice);

            // Visibility is reset from the Items flag on every bind, since holders are reused
            // across positions.
            choice.setVisibility(items.selected ? View.VISIBLE : View.GONE);

            Glide.with(icon).load(items.path).into(icon);

            holder.itemView.setOnClickListener(v -> {
                String title;
                if (items.selected) {
                    items.selected = false;
                    choice.setVisibility(View.GONE);
                    // Deselecting hides the mark first; the count and selectedPaths change only while
                    // selectedSum is above zero.
                    if (selectedSum == 0) return;
                    selectedSum--;
                    selectedPaths.remove(items.path);
                    title = String.format("确认(%s/%s)", selectedSum, max);
                } else {
                    // With max 9 and nine already chosen, 10 > 9 and the tap is ignored, leaving
                    // the cell unmarked.
                    if (selectedSum + 1 > max) return;
                    choice.setVisibility(View.VISIBLE);
                    items.selected = true;
                    selectedSum++;
                    selectedPaths.put(items.path, items.path);
                    title = String.format("确认(%s/%s)", selectedSum, max);
                }
                // The title shows the selected count over max, for example 3/9; confirmItem must already
                // be set by onCreateOptionsMenu.
                confirmItem.setTitle(title);
            });
        }
    };

    /**
     * Per-image row data; the selected flag lives here rather than in the view so it survives
     * rebinding.
     */
    static class Items {
        String path;
        boolean selected;
    }
}
