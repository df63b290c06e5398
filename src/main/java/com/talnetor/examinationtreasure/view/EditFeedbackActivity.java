/*
 * Runs a feedback screen where the user types text and attaches up to nine images, taken with the
 * camera or picked from local photos, shown in a three-column grid of nine slots. Every slot
 * shares one Sum counter, so the filled count is also the index of the next free slot, and the
 * slot at that index becomes the add button. Submitting posts the text first, keeps the bugId from
 * the reply, then uploads each image with that bugId on a background thread. Results come back to
 * the main thread through CallBack, and camera files are deleted when the screen is destroyed.
 */
package com.talnetor.examinationtreasure.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.ImagePageDialog;
import com.talnetor.examinationtreasure.common.SpaceItemDecoration;
import com.talnetor.examinationtreasure.common.StatusBarColorTool;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.photos.PhotoListsViewImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditFeedbackActivity extends Activity {
    /**
     * Holds the nine grid slots; it is created in initWidget and filled in initData, which relies
     * on it already being set.
     */
    private AdapterJ<Items> adapter;
    private AlertDialog dialog;
    private ConstraintLayout parent;
    private EditText editText;

    private static final int REQUEST_PICK_PHOTOS = 3;
    /**
     * Number of photos the picker may return, set when the add slot is tapped; with 4 slots filled
     * it is 9 - 4 = 5.
     */
    private int pickLimit;
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog;

    private final int REQUEST_CAPTURE = 8;
    /**
     * Camera files recorded after each successful capture, deleted in onDestroy.
     */
    private List<File> cachePaths = new ArrayList<>();
    /**
     * File the camera writes into; set by gotoCamera and read back in onActivityResult for
     * REQUEST_CAPTURE.
     */
    private File tempFile;

    private String titleId;
    /**
     * Read once when the activity is constructed, falling back to an empty string when no userId
     * is stored.
     */
    private String userId = MyApplication.getConfigPreferences().getString("userId", "");
    /**
     * Filled from the reply in commitText and sent with every image in commitIcon, so images can
     * only be uploaded after the text succeeds.
     */
    private String bugId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        titleId = getIntent().getStringExtra("titleId");
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        List<Items> beans = new ArrayList<>();
        // A single Sum instance is shared by all slots, so any slot can read the current count; it
        // starts at zero.
        Sum sum = new Sum();
        // Slot 0 starts as the add button because no image is attached yet.
        Items first = new Items();
        first.type = 2;
        first.sum = sum;
        beans.add(first);

        // Eight hidden placeholders bring the grid to nine slots, which images replace in order
        // from index 0.
        for (int i = 0; i < 8; i++) {
            Items item = new Items();
            item.type = 3;
            item.sum = sum;
            beans.add(item);
        }
        adapter.add(beans);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        RecyclerView recycler = findViewById(R.id._recycler);
        parent = findViewById(R.id._parent);
        editText = findViewById(R.id._edit);
        dialog = createProgressDialog(parent);
        // The bottom sheet offers camera, local pictures or cancel; each choice dismisses it
        // first.
        bottomSheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.bottomSheetDialogHeight);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_take_photo, parent, false);
        dialogView.findViewById(R.id._take_photo).setOnClickListener(view -> {
            bottomSheetDialog.dismiss();
            openCamera();
        });
        dialogView.findViewById(R.id._local_picture).setOnClickListener(view -> {
                    bottomSheetDialog.dismiss();
                    // pickLimit was computed when the add slot was tapped, so the picker cannot
                    // return more photos than there are free slots.
                    PhotoListsViewImpl.startActivityForResult(this, pickLimit, REQUEST_PICK_PHOTOS);
                }
        );
        dialogView.findViewById(R.id._cancel).setOnClickListener(view -> bottomSheetDialog.dismiss());
        bottomSheetDialog.setContentView(dialogView);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Every slot uses the same item layout; bindListener picks image, add button or blank by
        // type.
        adapter = new AdapterJ<>(new ArrayList<>(), bindListener, new Integer[]{R.layout.item_edit_feedback});
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(adapter);
        // Spacing is set for three columns to match the GridLayoutManager above.
        recycler.addItemDecoration(new SpaceItemDecoration(3, getResources().getDimension(R.dimen.dp5), false));

        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    private AdapterJ.OnBindListener<Items> bindListener = new AdapterJ.OnBindListener<Items>() {
        @Override
        public void onBind(@NotNull Adapter.Holder holder, @NotNull List<Items> beans, int i) {
            Items item = beans.get(i);
            ImageView imgItem = holder.find(R.id.item_add);
            imgItem.setVisibility(View.VISIBLE);
            // Filled slots always sit at indexes below currentSum, so copying the first currentSum
            // src values gives every image path in grid order, and i opens the viewer on the
            // tapped image.
            if (item.type == 1) {
                List<Items> sums = adapter.getBean();
                String[] path = new String[sums.get(0).sum.currentSum];
                for (int j = 0; j < sums.get(0).sum.currentSum; j++) {
                    path[j] = sums.get(j).src;
                }
                holder.itemView.setOnClickListener(v -> {
                    new ImagePageDialog.Builder(EditFeedbackActivity.this, parent, path, i).create().show();
                });
                Glide.with(imgItem).load(item.src).into(imgItem);

            } else if (item.type == 2) {
                holder.itemView.setOnClickListener(v -> {
                    bottomSheetDialog.show();
                    // Computed at tap time from the shared count; with 3 images attached the
                    // picker may return 6.
                    pickLimit = 9 - item.sum.currentSum;
                });
                imgItem.setImageResource(R.drawable.add_img);
            } else {
                // Type 3 slots stay INVISIBLE rather than GONE, so they keep their cell in the
                // grid.
                imgItem.setImageResource(R.drawable.add_img);
                imgItem.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked paths fill slots from currentSum onward; with 2 filled and three paths, slots 2
        // to 4 become images, the count becomes 5 and slot 5 becomes the add button. This relies
        // on the picker returning no more than pickLimit paths, or beans.get would run past the
        // nine slots.
        if (requestCode == REQUEST_PICK_PHOTOS && resultCode == RESULT_OK) {
            String[] paths = data.getStringArrayExtra("paths");
            List<Items> beans = adapter.getBean();
            Sum sum = beans.get(0).sum;
            int current = sum.currentSum;
            for (String path : paths) {
                Items item = beans.get(current);
                item.type = 1;
                item.src = path;
                current++;
            }
            sum.currentSum += paths.length;
            // When all nine slots are filled, no add button is left.
            if (sum.currentSum < beans.size()) {
                beans.get(sum.currentSum).type = 2;
            }
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            List<Items> beans = adapter.getBean();
            Sum sum = beans.get(0).sum;
            // A capture fills one slot only while a free slot remains.
            if (sum.currentSum < beans.size()) {
                Items item = beans.get(sum.currentSum);
                item.type = 1;
                item.src = tempFile.getPath();
                sum.currentSum++;
            }
            if (sum.currentSum < beans.size()) {
                beans.get(sum.currentSum).type = 2;
            }
            // The captured file is kept on the list so onDestroy can delete it.
            cachePaths.add(tempFile);
        } else {
            // Cancelled or unrelated results return early and skip the grid refresh.
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_feed_back, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // RESULT_OK is set whenever the screen is destroyed, whether or not anything was
        // submitted.
        setResult(RESULT_OK);

        for (File file : cachePaths) {
            // A failed delete is only logged; it does not stop the loop.
            boolean success = file.delete();
            KtToJavaExt.getInstance().logI("delete success ? " + success);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.commit) {
            String content = editText.getText().toString();
            // Empty text blocks submission with a toast, and no request is sent.
            if (TextUtils.isEmpty(content)) {
                showShortToast("请输入内容");
            } else {
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // The progress dialog is sized after show() to a square of 30% of the screen
                    // width; on a 1080-pixel-wide screen that is 324 by 324.
                    attributes.height = attributes.width = (int) (size.x * 0.3);
                    window.setAttributes(attributes);
                }
                // Text is sent before images because commitIcon needs the bugId that commitText
                // stores; any failure dismisses the dialog and shows the message.
                commitText(new CallBack() {
                    @Override
                    public void onSuccess() {
                        commitIcon(new CallBack() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                EditFeedbackActivity.this.finish();
                            }

                            @Override
                            public void onFailed(String msg) {
                                dialog.dismiss();
                                KtToJavaExt.getInstance().toast(msg);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String msg) {
                        dialog.dismiss();
                        showShortToast(msg);
                    }
                });


            }


        }

        // Every item, commit included, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void commitIcon(CallBack callBack) {
        // Images are sent one synchronous request each, off the main thread, and the loop stops at
        // the first failure.
        MyApplication.runInBackground(() -> {
            Runnable r = null;
            List<Items> beans = adapter.getBean();
            Sum sum = beans.get(0).sum;
            // The number of images is sent in every request as both sumCount and sum.
            String count = String.valueOf(sum.currentSum);
            // With no images attached, success is reported at once and no request is made.
            if (!count.equals("0")) {
                for (int i = 0; i < sum.currentSum; i++) {
                    Items item = beans.get(i);
                    Map<String, String> body = new HashMap<>();
                    body.put("userId", userId);
                    body.put("bugId", bugId);
                    body.put("iconString", convertImage(item.src));
                    body.put("imageType", "jpeg");
                    body.put("sumCount", count);
                    body.put("sum", count);

                    String reply = HttpUtil.syncRequest(body, "android/110");
                    if (TextUtils.isEmpty(reply)) {
                        // An empty reply is treated as a network failure.
                        r = () -> callBack.onFailed("网络连接失败，请检查网络");
                        break;
                    } else {
                        Map<String, String> map = new Gson().fromJson(reply, new TypeToken<Map<String, String>>() {
                        }.getType());
                        String result = map.get("result");
                        // A reply whose result is missing or empty counts as success; only a
                        // non-empty value other than "0" fails.
                        if (!TextUtils.isEmpty(result)) {
                            if (!result.equals("0")) {
                                r = () -> callBack.onFailed("服务器状态异常，请稍后再试");
                                break;
                            }
                        }
                    }
                }
                // r is still null here only when every upload passed.
                if (r == null) r = callBack::onSuccess;

            } else {
                r = callBack::onSuccess;
            }
            // r is always set by this point, so the outcome is always posted to the main thread.
            if (r != null) {
                MyApplication.postToMainThread(r);
            }
        });
    }

    private String convertImage(String path) {
        // The whole file is decoded and re-encoded as JPEG at quality 80 before Base64, whatever
        // its original format.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        // DEFAULT flags insert line breaks into the Base64 text, and '+' is escaped as %2B, the
        // form-encoding for a literal plus.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT).replace("+", "%2B");
    }

    private void commitText(CallBack callBack) {
        MyApplication.runInBackground(() -> {
            Map<String, String> body = new HashMap<>();
            body.put("userId", userId);
            body.put("content", editText.getText().toString());
            // bugId is sent as "0" with the text; the server's reply supplies the real bugId used
            // for the images.
            body.put("bugId", "0");
            body.put("titleId", titleId);
            String reply = HttpUtil.syncRequest(body, "android/109");
            Runnable r;
            // An empty reply fails with an empty message; any non-empty reply counts as success,
            // even one without a bugId.
            if (TextUtils.isEmpty(reply)) {
                r = () -> callBack.onFailed("");
            } else {
                Map<String, String> map = new Gson().fromJson(reply, new TypeToken<Map<String, String>>() {
                }.getType());
                // Stored in the field so the image uploads that follow can send it.
                bugId = map.get("bugId");
                r = callBack::onSuccess;
            }
            MyApplication.postToMainThread(r);
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The soft keyboard is hidden before navigating up so it does not stay on screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
        return super.onSupportNavigateUp();
    }

    /**
     * commitText and commitIcon post their outcome to the main thread, so implementations may
     * touch views directly.
     */
    interface CallBack {
        void onSuccess();

        void onFailed(String msg);
    }

    private void openCamera() {
        //申请权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When both permissions are missing, both are requested together with request code 4.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    4);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // The camera opens only when both camera and storage permissions are already granted;
            // after any permission request the user has to tap again.
            gotoCamera();
            return;
        }

        // With only one permission missing, just that one is requested: code 3 for camera, code 2
        // for storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    3);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    private void gotoCamera() {
        // The timestamp in the name gives each capture its own file under the external cache's
        // caches folder.
        tempFile = new File(getExternalCacheDir() + "/caches/", "temp" + System.currentTimeMillis() + ".jpeg");
        File file = tempFile.getParentFile();
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            KtToJavaExt.getInstance().logE("mkdirs : " + mkdirs);
        }
        try {
            boolean newFile = tempFile.createNewFile();
            KtToJavaExt.getInstance().logE("createNewFile : " + newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        // From Android N onward a file URI cannot be handed to another app, so a FileProvider
        // content URI is used and read access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(this, "com.talnetor.examinationtreasure.fileProvider", tempFile);

        } else {
            imageUri = Uri.fromFile(tempFile);
        }
        // EXTRA_OUTPUT makes the camera write the full image into tempFile instead of returning a
        // thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CAPTURE);

    }

    /**
     * A grid slot: type 1 is an attached image at src, type 2 is the add button and type 3 is a
     * blank placeholder.
     */
    static class Items {
        int type;
        String src;
        Sum sum;
    }

    /**
     * Number of filled slots, which is also the index of the next free slot.
     */
    static class Sum {
        int currentSum;
    }
}
