/*
 * Shows a user's profile picture and lets them replace it with a camera shot or a gallery pick.
 * initArgs reads the user id, initWidget binds the image view and builds the bottom-sheet menu,
 * and initData loads the stored picture path from t_user through Glide. The camera shot and the
 * gallery pick are each sent to ImageCropActivity through startActivityForResult. onActivityResult
 * chains capture or pick into the crop step, and the crop result into sendImageMsg. That last step
 * writes the path to the database, redraws the view, posts refresh events, returns the path to the
 * caller and uploads a Base64 JPEG on a background thread.
 */
package com.talnetor.examinationtreasure.common;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.tools.CursorUtil;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.ImageCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DisplayPictureView extends Activity {
    /**
     * Request codes that onActivityResult switches on to tell the camera, gallery and crop returns
     * apart, so they must stay distinct from each other.
     */
    private final int REQUEST_CAPTURE = 0x08;
    private final int REQUEST_CROP_PHOTO = 0x12;
    private final int REQUEST_PICK = 0x0a;
    private ZoomableImageView icon;
    /**
     * Target file for the camera shot, set in gotoCamera and read again when the capture result
     * arrives, so it must still hold that file until then.
     */
    private File tempFile;
    /**
     * Key for every t_user read and write in this screen; sendImageMsg uploads with a separate id
     * read from preferences.
     */
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dp;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Expects a Model.UserInfo parcelable under "key_user" in the launching intent.
        userId = ((Model.UserInfo) getIntent().getParcelableExtra("key_user")).userId;
        return super.initArgs(bundle);
    }

    @Override
    protected void initData() {
        // icon is bound in initWidget, so that must have run before this for Glide to have a
        // target.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        String sql = "SELECT face_img FROM t_user WHERE user_id = ?;";
        Cursor cursor = db.rawQuery(sql, new String[]{userId});
        CursorUtil row = CursorUtil.build(cursor);
        RequestBuilder<Drawable> request;
        // No row for the user falls back to the launcher icon; a row's face_img is handed to Glide
        // as it is stored.
        if (cursor.moveToFirst()) {
            String img = row.getString("face_img");
            request = Glide.with(icon).load(img);
        } else
            request = Glide.with(icon).load(R.mipmap.ic_launcher_round);
        request.into(icon);
        cursor.close();
    }

    @Override
    protected void initWidget() {
        Toolbar toolbar = findViewById(R.id._toolbar);
        ImageView more = findViewById(R.id._more);
        icon = findViewById(R.id._content_icon);
        ConstraintLayout parent = findViewById(R.id._parent);

        // The sheet is built once and reused: the toolbar's more button shows it, and each of its
        // three buttons dismisses it.
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.bottomSheetDialogHeight);
        View view = getLayoutInflater().inflate(R.layout.dialog_take_photo, parent, false);
        view.findViewById(R.id._take_photo).setOnClickListener(v -> {
            /**
             * 判断是否具备拍照要求
             * */
            takePhoto();
            dialog.dismiss();
        });
        view.findViewById(R.id._local_picture).setOnClickListener(v -> {
            choosePhoto();
            dialog.dismiss();
        });
        view.findViewById(R.id._cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);

        ActionBar bar;
        setSupportActionBar(toolbar);
        if ((bar = getSupportActionBar()) != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        more.setOnClickListener(v -> dialog.show());
        StatusBarColorTool.setLightMode(this, ContextCompat.getColor(this, R.color.white), true);
    }

    private void takePhoto() {
        String camera = Manifest.permission.CAMERA;
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Only the case where camera and storage are both already granted opens the camera; every
        // other case ends in a permission request. When both are missing, the combined request is
        // issued and the camera-only check below still runs.
        if ((ContextCompat.checkSelfPermission(this, camera) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, storage) != PackageManager.PERMISSION_GRANTED))
            ActivityCompat.requestPermissions(this, new String[]{storage, camera}, 0x04);
        else if ((ContextCompat.checkSelfPermission(this, camera) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, storage) == PackageManager.PERMISSION_GRANTED)) {
            gotoCamera();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, camera) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{camera}, 0x03);
        else if (ContextCompat.checkSelfPermission(this, storage) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{storage}, 0x02);
    }

    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "请选择图片"), REQUEST_PICK);
    }

    /**
     * Creates the directory when it is absent and returns the path unchanged; an empty path
     * returns an empty string without touching the file system.
     */
    private String checkDirPath(String dirPath) {
        if (TextUtils.isEmpty(dirPath))
            return "";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            KtToJavaExt.getInstance().logI("make success ? " + dir.mkdirs());
        }
        return dirPath;
    }

    private void gotoCamera() {
        tempFile = new File(checkDirPath(KtToJavaExt.getInstance().getAbsoluteDisplayPicturePath()),
                KtToJavaExt.getInstance().currentDisplayPictureName());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this,
                    "com.talnetor.examinationtreasure.fileProvider",
                    tempFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            imageUri = Uri.fromFile(tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void gotoClipActivity(Uri uri) {
        Intent intent = new Intent(DisplayPictureView.this, ImageCropActivity.class);
        // ImageCropActivity gets the source as the intent data plus a "type" extra of "2"; its
        // returned Uri is read under REQUEST_CROP_PHOTO.
        intent.putExtra("type", "2");
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * Persists the path, shows the decoded file, notifies listeners through two EventBus levels,
     * then returns the picture as Base64 of a quality-80 JPEG re-encode.
     */
    @NonNull
    private String parseFile(String filePath) {
        EventBus bus = EventBus.getInstance();
        savePictureToDatabase(filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        this.icon.setImageBitmap(bitmap);
        icon.notifyChangeImage();
        bus.postEvent(Constants.LEVEL_USER_REFERENCE_DATA, null, null);
        bus.postEvent(Constants.LEVEL_PAGE_ME_REFERENCE, null, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        String iconString = android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.DEFAULT);
        // Form-style decoding reads a raw '+' as a space, so each one is replaced by its
        // percent-escape %2B; the other Base64 characters, including the line breaks from DEFAULT,
        // are left as they are.
        return iconString.replace("+", "%2B");
    }

    private void savePictureToDatabase(String filePath) {
        String sql = String.format("UPDATE %s SET face_img = ? WHERE user_id = ?;", "t_user");
        DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, new Object[]{filePath, userId});
    }

    private void sendImageMsg(String filePath) {
        String iconString = parseFile(filePath);
        Intent intent = getIntent();
        // The picture path is returned to the caller before the upload starts, so the caller gets
        // RESULT_OK whatever the upload's outcome.
        setResult(RESULT_OK, intent.putExtra("filePath", filePath));

        SharedPreferences sp = MyApplication.getConfigPreferences();
        // This local shadows the userId field. Without a logged-in id in preferences, the picture
        // stays local and nothing is uploaded.
        String userId = sp.getString("userId", "");
        if (TextUtils.isEmpty(userId))
            return;

        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("iconString", iconString);
        map.put("imageType", "jpeg");
        // The synchronous request runs off the main thread; an empty response blanks face_img_url
        // for that user.
        new Thread(() -> {
            String result = HttpUtil.syncRequest(map, "user/104");
            if (TextUtils.isEmpty(result)) {
                String sql = String.format("UPDATE %s SET face_img_url = '' WHERE user_id = ?", "t_user");
                DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, new Object[]{userId});
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns from any of the three steps stop the chain here, so data is
        // only read for successful results.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE: //调用相机后返回
                // The camera writes to tempFile instead of returning data, so the crop source is
                // rebuilt from that file.
                gotoClipActivity(Uri.fromFile(tempFile));
                break;
            case REQUEST_PICK:  //调用相册后返回
                gotoClipActivity(data.getData());
                break;
            case REQUEST_CROP_PHOTO:  //裁剪完成后返回
                //上传
                Uri uri = data.getData();
                if (uri != null) {
                    // Only the Uri's path part is used, so this relies on the crop step returning
                    // a file-path Uri.
                    String path = uri.getPath();
                    sendImageMsg(path);
                }
                break;
        }
    }
}
