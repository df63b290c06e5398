/*
 * Bottom sheet offering three choices: take a photo, pick one from the gallery, or cancel. Each
 * choice dismisses the sheet after starting its action. Taking a photo first checks the camera and
 * storage permissions and writes the capture to a fixed external file, which the activity reads
 * back through getTempFile. Results come back to the activity's onActivityResult under the request
 * codes passed to the constructor.
 */
package com.talnetor.examinationtreasure.view.model;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.io.File;

/**
 * 底部弹窗
 */
public class SheetDialogTake {
    private BottomSheetDialog dialog;
    /**
     * Assigned only when the camera is launched, and null before then; the activity reads it after
     * the capture result to find the image.
     */
    private File tempFile;

    public SheetDialogTake(Activity activity, int themeResId, ViewGroup parent, int takePhotoCode,
                           int allPhotoCode) {

        // The view is inflated with the given parent but not attached to it, because
        // setContentView below attaches it to the dialog.
        dialog = new BottomSheetDialog(activity, themeResId);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_take_photo,
                parent, false);
        view.findViewById(R.id._take_photo).setOnClickListener(v -> {
            takePhoto(activity, takePhotoCode);
            dialog.dismiss();
        });
        view.findViewById(R.id._local_picture).setOnClickListener(v -> {
            choosePhoto(activity, allPhotoCode);
            dialog.dismiss();
        });
        view.findViewById(R.id._cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
    }

    /* 检查文件是否存在，不存在则新建 */
    private String checkDirPath(String dirPath) {
        // An empty path returns "" without touching the file system.
        if (TextUtils.isEmpty(dirPath)) {
            return "";
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // The mkdirs result is only logged; a failure is not reported to the caller.
            boolean result = dir.mkdirs();
            KtToJavaExt.getInstance().logI("make success ? " + result);
        }
        return dirPath;
    }

    /* 打开手机图库 */
    private void choosePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in the result Intent under requestCode, not through
        // tempFile.
        activity.startActivityForResult(Intent.createChooser(intent, "请选择图片"), requestCode);
    }

    /* 调用相机 */
    private void gotoCamera(Activity activity, int requestCode) {
        // The file name is fixed, so each capture replaces the previous one in the displayPicture
        // directory.
        tempFile = new File(checkDirPath(Environment.getExternalStorageDirectory().getPath() + "/displayPicture/"), "dpET" + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(activity,
                    "com.talnetor.examinationtreasure.fileProvider", tempFile);
        } else {
            uri = Uri.fromFile(tempFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /* 拍照 */
    private void takePhoto(Activity activity, int requestCode) {
        // If both permissions are missing, both are requested under code 4; if both are granted,
        // the camera opens at once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 4);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            gotoCamera(activity, requestCode);
            return;
        }
        // When exactly one permission is missing, only that one is requested: camera under code 3,
        // storage under code 2. The camera is not opened here, so the user has to tap again after
        // granting.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, 3);
        } else if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    public BottomSheetDialog getDialog() {
        return dialog;
    }

    public File getTempFile() {
        return tempFile;
    }
}
