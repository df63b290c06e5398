/*
 * Shows a screen-wide crop view for the image at the launching intent's data URI. Cancel closes
 * the screen. Confirm calls generateUriAndReturn, which uses the "type" extra stored by initArgs
 * to pick a branch. For the WeChat type it writes the clipped bitmap as a JPEG into a
 * display-picture file and returns that file's URI as an OK result.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.Activity;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class ImageCropActivity extends Activity {
    /**
     * Values compared against the "type" extra; the QQ value makes confirm do nothing.
     */
    public static final String TYPE_QQ = "1";
    public static final String TYPE_WE_CHAT = "2";

    private String type;
    private ClipViewLayout clipViewLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop;
    }

    @Override
    protected boolean initArgs(@Nullable Bundle bundle) {
        // Launchers must pass a "type" extra, since generateUriAndReturn calls equals on this
        // field.
        type = getIntent().getStringExtra("type");
        return super.initArgs(bundle);
    }

    @Override
    protected void initWidget() {
        clipViewLayout = findViewById(R.id._clip_layout);
        findViewById(R.id._cancel).setOnClickListener(v -> finish());
        findViewById(R.id._confirm).setOnClickListener(v -> generateUriAndReturn());
        // The image comes from the intent's data URI; getWidth supplies the display width in
        // pixels.
        clipViewLayout.setImageSrc(getIntent().getData(), getWidth());
    }

    private void generateUriAndReturn() {
        //调用返回剪切图
        Uri uri;
        // With the QQ type, confirm leaves the activity open and sets no result.
        if (type.equals(TYPE_QQ)) {     // 目前不处理QQ的截图

        } else if (type.equals(TYPE_WE_CHAT)) {
            //裁切后的图
            Bitmap bitmap = clipViewLayout.clip();
            // A null clip also leaves the activity open with no result.
            if (bitmap == null) return;
            // Directory and file name both come from KtToJavaExt, so each confirm writes to
            // whatever name it currently reports.
            uri = Uri.fromFile(new File(
                    KtToJavaExt.getInstance().getAbsoluteDisplayPicturePath(),
                    KtToJavaExt.getInstance().currentDisplayPictureName()));
            if (uri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    }
                } catch (IOException e) {
                    // A failed write is only logged; the URI is still returned as RESULT_OK below.
                    Log.e("android", "Cannot open file: " + uri, e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setData(uri);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Width of the default display in pixels, for example 1080 on a 1080x2340 screen.
     */
    private int getWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
