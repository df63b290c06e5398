package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.GalleryStandIn;
import com.talnetor.examinationtreasure.common.ZoomableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    /** The reports the stand-in keeps. */
    private static JsonArray reports() throws IOException {
        Path file = Paths.get("target/stub-state/feedback.json");
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
    }

    private static AppHost feedbackOnAQuestion() {
        AppHost host = AppHost.home(1);
        host.tap("顺序练习");
        host.settle(2000);
        host.tap("纠错");
        host.settle(1000);
        assertTrue(host.screen(), host.top() instanceof EditFeedbackActivity);
        return host;
    }

    /** Opens the gallery picker from the report page. */
    private static Activity galleryPicker(AppHost host) {
        host.tap("添加图片");
        host.tap("从相册选择");
        host.settle(1000);
        return host.top();
    }

    @Test
    public void reportWithACameraPhotoAndTwoFromTheGalleryIsKeptByTheServer() throws IOException {
        List<String> gallery = GalleryStandIn.putPictures(3);
        AppHost host = feedbackOnAQuestion();
        String titleId = host.top().getIntent().getStringExtra("titleId");
        int before = reports().size();
        host.type("_edit", "第1题的答案应为B");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.tap("添加图片");
        host.tap("拍照");
        Intent camera = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app saves its picture there ("caches" is the provider's name for the external cache)
        File shot = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), output.getPath().replaceFirst("^/caches/", ""));
        assertTrue(shot.getPath(), shot.exists());
        Files.copy(Paths.get(gallery.get(0)), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle(300);

        Activity picker = galleryPicker(host);
        host.tap("选择#1");
        host.tap("选择#2");
        host.tap("选择#3");
        host.tap("选择#1");   // deselected: the other two keep their order
        host.tap("(2/8)确定");
        assertArrayEquals(new String[]{gallery.get(1), gallery.get(2)}, shadowOf(picker).getResultIntent().getStringArrayExtra("paths"));

        host.tap("添加图片#2");   // a photo shown full size
        assertTrue(host.screen(), host.screen().contains("-- dialog --"));
        host.back();

        host.tap("提交");
        for (int i = 0; i < 50 && host.top() instanceof EditFeedbackActivity; i++) host.settle(100);
        assertTrue(host.screen(), host.top() != null && !(host.top() instanceof EditFeedbackActivity));
        JsonArray reports = reports();
        assertEquals(before + 1, reports.size());
        JsonObject report = reports.get(reports.size() - 1).getAsJsonObject();
        assertEquals("第1题的答案应为B", report.get("content").getAsString());
        assertEquals(titleId, report.get("titleId").getAsString());
        assertEquals(3, report.getAsJsonArray("images").size());
    }

    @Test
    public void aPhotoDeselectedFullSizeLeavesTheOtherSelected() {
        List<String> gallery = GalleryStandIn.putPictures(3);
        AppHost host = feedbackOnAQuestion();
        Activity picker = galleryPicker(host);
        host.tap("选择#1");
        host.tap("选择#2");
        host.tap("图片#2");   // one full size, then another one, deselected there
        host.back();
        host.tap("图片#1");
        host.tap("选择");
        host.back();
        host.tap("(1/9)确定");
        assertArrayEquals(new String[]{gallery.get(1)}, shadowOf(picker).getResultIntent().getStringArrayExtra("paths"));
    }

    @Test
    public void aZoomedGalleryPictureFollowsASlowDrag() {
        GalleryStandIn.putPictures(1);
        AppHost host = feedbackOnAQuestion();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        galleryPicker(host);
        host.find(v -> v.getParent() instanceof RecyclerView).performClick();
        host.settle(1000);
        ZoomableImageView picture = (ZoomableImageView) host.find(v -> v instanceof ZoomableImageView && v.getParent() != null);
        long t = SystemClock.uptimeMillis();
        touch(picture, t, t, MotionEvent.ACTION_DOWN, 300, 300);
        touch(picture, t, t + 50, MotionEvent.ACTION_UP, 300, 300);
        touch(picture, t + 100, t + 100, MotionEvent.ACTION_DOWN, 300, 300);
        touch(picture, t + 100, t + 150, MotionEvent.ACTION_UP, 300, 300);
        host.settle(2000);
        float[] zoomed = new float[9];
        picture.getImageMatrix().getValues(zoomed);
        // a finger moving 2 px at a time, below the touch slop each time, 40 px in all
        t = SystemClock.uptimeMillis();
        touch(picture, t, t, MotionEvent.ACTION_DOWN, 300, 300);
        for (int i = 1; i <= 20; i++) touch(picture, t, t + 20 * i, MotionEvent.ACTION_MOVE, 300 + 2 * i, 300);
        touch(picture, t, t + 500, MotionEvent.ACTION_UP, 340, 300);
        float[] dragged = new float[9];
        picture.getImageMatrix().getValues(dragged);
        assertTrue(dragged[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X]);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void emptyTextIsRefusedTextAloneIsSent() throws IOException {
        AppHost host = feedbackOnAQuestion();
        int before = reports().size();
        host.tap("提交");
        host.settle(500);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EditFeedbackActivity);
        assertEquals(before, reports().size());

        host.type("_edit", "题干缺少条件");
        host.tap("提交");
        for (int i = 0; i < 50 && host.top() instanceof EditFeedbackActivity; i++) host.settle(100);
        assertTrue(host.screen(), !(host.top() instanceof EditFeedbackActivity));
        JsonArray reports = reports();
        assertEquals(before + 1, reports.size());
        JsonObject report = reports.get(reports.size() - 1).getAsJsonObject();
        assertEquals("题干缺少条件", report.get("content").getAsString());
        assertEquals(0, report.getAsJsonArray("images").size());
    }
}
