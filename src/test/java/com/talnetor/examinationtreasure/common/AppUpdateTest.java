package com.talnetor.examinationtreasure.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.ResumeBrokenTransferTool;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.ExamServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @After
    public void tearDown() {
        AppHost.server().stop();   // the next test starts the stand-in on its own data again
    }

    /** Restarts the stand-in with its data, but this update.json. */
    private static void serveUpdate(String updateJson) throws IOException {
        AppHost.server().stop();
        Path data = Files.createTempDirectory("data");
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Files.writeString(data.resolve("update.json"), updateJson);
        ExamServer.start(AppHost.PORT, data, Paths.get("target/stub-state"));
    }

    private static byte[] get(String path) throws IOException {
        try (InputStream in = new URL(Constants.BASE_URL + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Intent installer(AppHost host) {
        for (Intent i : host.externalIntents) if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void newerVersionIsDownloadedFromWhereItBrokeOffAndHandedToTheInstaller() throws IOException {
        AppHost.signIn(1);
        byte[] apk = get("android/et.apk");
        File file = new File(Constants.ZIP_PATH, "et.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(apk, apk.length / 2));   // an earlier download broke off halfway

        AppHost host = AppHost.launch();
        host.settle(4500);
        assertTrue(host.screen(), host.screen().contains("发现新版本 2.3.0") && host.screen().contains("取消"));
        TextView progress = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.dialog_progress_text) != null) progress = d.findViewById(R.id.dialog_progress_text);
        host.tap("确定");
        for (int i = 0; i < 100 && installer(host) == null; i++) host.settle(100);

        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = installer(host);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.talnetor.examinationtreasure.fileProvider/external/newWorldExam/et.apk", install.getData().toString());
        assertEquals("100 %", progress.getText().toString());
        assertFalse(host.screen(), host.screen().contains("发现新版本"));
    }

    @Test
    public void sameVersionGoesOnToTheBankCheck() throws IOException {
        serveUpdate("{\"id\": 7, \"versionName\": \"2.2.1\", \"status\": 1, \"msg\": \"新版本\"}");
        AppHost.signIn(1);
        Tools.getWritableDatabase().execSQL("UPDATE t_subject_version SET version_name = ? WHERE subject_id = ?;", new Object[]{"2025.01", 1});
        AppHost host = AppHost.launch();
        host.settle(4500);
        assertTrue(host.screen(), host.screen().contains("题库已更新"));
        assertFalse(host.screen(), host.screen().contains("新版本"));
    }

    @Test
    public void updateAnswerIsOptionalForcedLatestOrMissing() throws IOException {
        AppHost.signIn(1);
        List<String> shown = new ArrayList<>();
        CheckUpdate check = CheckUpdate.getInstance();
        check.setUpdateCallback(new CheckUpdate.UpdateCallback() {
            public void show(String msg, boolean cancelable, CheckUpdate.ConfirmCallback confirm) {
                shown.add(msg + (cancelable ? " (may cancel)" : ""));
            }

            public void onProgress(int update) {
            }

            public void complete() {
            }

            public void failed(String e) {
            }

            public void pause() {
            }

            public void resume() {
            }

            public void show() {
            }
        });

        Map<String, String> result = check.checkUpdate();   // the stand-in's own data: 2.3.0, optional
        assertEquals("1", result.get("type"));
        AppHost.await(() -> shown.size() == 1);
        assertTrue(shown.get(0), shown.get(0).startsWith("发现新版本 2.3.0") && shown.get(0).endsWith("(may cancel)"));

        serveUpdate("{\"id\": 8, \"versionName\": \"3.0.0\", \"status\": 2, \"msg\": \"必须更新\"}");
        assertEquals("1", check.checkUpdate().get("type"));
        AppHost.await(() -> shown.size() == 2);
        assertEquals("必须更新", shown.get(1));

        File apk = new File(Constants.ZIP_PATH, "et.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[10]);
        serveUpdate("{\"id\": 7, \"versionName\": \"2.2.1\", \"status\": 1, \"msg\": \"新版本\"}");
        result = check.checkUpdate();
        assertEquals("0", result.get("type"));
        assertEquals("您已是最新版本！(*/ω＼*)", result.get("msg"));
        assertFalse(apk.exists());   // an old download is cleared

        AppHost.server().stop();
        result = check.checkUpdate();
        assertEquals("0", result.get("type"));
        assertTrue(result.get("msg"), result.get("msg").startsWith("哎呀，出错啦"));
        AppHost.server();
        assertEquals(2, shown.size());
    }

    @Test
    public void downloadResumesStartsOverOrIsAlreadyComplete() throws IOException {
        AppHost.server();
        byte[] apk = get("android/et.apk");
        File dir = new File(Constants.ZIP_PATH);
        File file = new File(dir, "part.apk");
        dir.mkdirs();
        List<String> events = new ArrayList<>();
        ResumeBrokenTransferTool.DownloadCallback record = new ResumeBrokenTransferTool.DownloadCallback() {
            public void onProgress(int progress) {
            }

            public void onFailed() {
                events.add("failed");
            }

            public void onComplete() {
                events.add("complete");
            }
        };

        Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
        new ResumeBrokenTransferTool(dir.getPath(), "part.apk", Constants.BASE_URL + "android/et.apk", record).invoke();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        new ResumeBrokenTransferTool(dir.getPath(), "part.apk", Constants.BASE_URL + "android/et.apk", record).invoke();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("complete", "complete"), events);

        // a server that ignores the Range sends the whole file (the stand-in's pictures have no Range)
        byte[] png = get("img/x.png?w=40&h=40");
        new ResumeBrokenTransferTool(dir.getPath(), "part.apk", Constants.BASE_URL + "img/x.png?w=40&h=40", record).invoke();
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        // an error status is a failure
        new ResumeBrokenTransferTool(dir.getPath(), "part.apk", Constants.BASE_URL + "android/none.apk", record).invoke();
        assertEquals(List.of("complete", "complete", "complete", "failed"), events);

        AppHost.server().stop();
        new ResumeBrokenTransferTool(dir.getPath(), "part.apk", Constants.BASE_URL + "android/et.apk", record).invoke();
        assertEquals(List.of("complete", "complete", "complete", "failed", "failed"), events);
    }
}
