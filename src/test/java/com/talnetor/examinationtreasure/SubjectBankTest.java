package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stub.ExamServer;

@RunWith(RobolectricTestRunner.class)
public class SubjectBankTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @After
    public void tearDown() {
        AppHost.server().stop();
    }

    private static String one(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        Cursor c = Tools.getReadableDatabase().rawQuery(sql, values);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** Logged in with subject 2's bank stored, but no subject chosen: the start asks for one. */
    private static AppHost chooser() {
        AppHost.signIn(2);
        Tools.getWritableDatabase().execSQL("UPDATE t_user SET subject_id = -1;");
        AppHost host = AppHost.launch();
        host.settle(5000);
        assertTrue(host.screen(), host.screen().contains("请选择科目"));
        return host;
    }

    /**
     * A start with the subject's stored bank older than the server's, against a copy of the seed data
     * that offers no app update (so the start goes on to the bank check) and, if given, another
     * update status for the subject's bank.
     */
    private static AppHost startWithNewerBank(int subjectId, String updateStatus) throws IOException {
        AppHost.signIn(subjectId);
        Tools.getWritableDatabase().execSQL("UPDATE t_subject_version SET version_name = '2020.01';");
        Path dir = Files.createTempDirectory("seed");
        for (Path f : (Iterable<Path>) Files.list(Paths.get("stubs/server/data"))::iterator) Files.copy(f, dir.resolve(f.getFileName()));
        edit(dir.resolve("update.json"), "versionName", "2.2.1");
        if (updateStatus != null) edit(dir.resolve("bank-" + subjectId + ".json"), "updateStatus", updateStatus);
        AppHost.server().stop();
        ExamServer.start(AppHost.PORT, dir, Paths.get("target/stub-state"));
        AppHost host = AppHost.launch();
        host.settle(6000);
        return host;
    }

    private static void edit(Path file, String key, String value) throws IOException {
        JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        o.addProperty(key, value);
        Files.writeString(file, o.toString());
    }

    @Test
    public void choosingSubjectStoresItsBankAndShowsChaptersAndPapers() {
        AppHost host = chooser();
        host.tap("信息系统项目管理师");
        host.tap("确认");
        host.settle(2000);
        assertTrue(host.screen(), host.screen().contains("完成"));
        host.tap("确定");
        host.settle(1500);

        assertEquals("1", one("SELECT subject_id FROM t_user WHERE login_status = 1;"));
        assertEquals("2026.11", one("SELECT version_name FROM t_subject_version WHERE subject_id = 1;"));
        assertEquals("38", one("SELECT COUNT(*) FROM t_question WHERE subject_id = 1;"));
        assertEquals("高级", one("SELECT grade FROM t_subject WHERE id = 1;"));
        assertEquals("信息化与信息系统", one("SELECT section_name FROM t_section WHERE id = 101;"));
        assertEquals("2025下半年", one("SELECT year_name FROM t_year WHERE id = 11;"));
        assertEquals("4", one("SELECT COUNT(*) FROM t_short WHERE subject_id = 1;"));
        assertEquals("[{\"correct\":\"0\",\"title\":\"确定系统的物理配置方案\"},{\"correct\":\"1\",\"title\":\"提出新系统的逻辑模型\"},"
                        + "{\"correct\":\"0\",\"title\":\"编写程序代码\"},{\"correct\":\"0\",\"title\":\"进行新旧系统切换\"}]",
                one("SELECT options FROM t_question WHERE id = 1001;"));

        host.tap("真题");
        String papers = host.screen();
        assertTrue(papers, papers.contains("2025下半年信息系统项目管理师上午真题") && papers.contains("论文写作"));
        host.tap("首页");
        host.tap("章节练习");
        host.settle(1000);
        String chapters = host.screen();
        assertTrue(chapters, chapters.contains("信息化与信息系统") && chapters.contains("考题数 8"));
    }

    @Test
    public void failedDownloadShowsItsTipAndRetries() {
        AppHost host = chooser();
        AppHost.server().stop();
        host.tap("确认");
        host.settle(1500);
        String failed = host.screen();
        assertTrue(failed, failed.contains("Download failed"));

        AppHost.server();
        host.tap("确定");
        host.settle(2000);
        assertTrue(host.screen(), host.screen().contains("完成"));
        assertEquals("2026.11", one("SELECT version_name FROM t_subject_version WHERE subject_id = 1;"));
    }

    @Test
    public void switchingSubjectDownloadsTheOtherBank() {
        AppHost host = AppHost.home(1);
        host.tap("我的");
        host.tap("切换科目");
        host.settle(1000);
        host.tap("软件设计师");
        host.settle(2000);
        host.tap("确定");
        host.settle(1500);

        assertTrue(host.top() instanceof MainActivity);
        assertEquals("2", one("SELECT subject_id FROM t_user WHERE login_status = 1;"));
        assertEquals("2026.10", one("SELECT version_name FROM t_subject_version WHERE subject_id = 2;"));
        host.tap("首页");
        host.tap("章节练习");
        host.settle(1000);
        assertTrue(host.screen(), host.screen().contains("计算机组成与体系结构"));
    }

    @Test
    public void newerBankIsOfferedOnTheNextStart() throws IOException {
        AppHost host = startWithNewerBank(1, null);
        String offer = host.screen();
        assertTrue(offer, offer.contains("题库已更新：新增2026上半年真题及解析") && offer.contains("取消"));
        host.tap("确定");
        host.settle(2000);
        assertFalse(host.screen(), host.screen().contains("题库下载中"));
        assertEquals("2026.11", one("SELECT version_name FROM t_subject_version WHERE subject_id = 1;"));
    }

    @Test
    public void forcedBankUpdateCannotBeCancelled() throws IOException {
        AppHost host = startWithNewerBank(1, "1");
        String offer = host.screen();
        assertTrue(offer, offer.contains("题库已更新") && !offer.contains("取消"));
    }

    @Test
    public void silentBankUpdateDownloadsWithoutAsking() throws IOException {
        AppHost host = startWithNewerBank(2, null);
        assertFalse(host.screen(), host.screen().contains("题库已更新"));
        assertEquals("2026.10", one("SELECT version_name FROM t_subject_version WHERE subject_id = 2;"));
    }

    @Test
    public void failedBankUpdateShowsItsMessage() throws IOException {
        AppHost host = startWithNewerBank(1, null);
        AppHost.server().stop();
        host.tap("确定");
        host.settle(1500);
        String failed = host.screen();
        assertTrue(failed, failed.contains("题库下载失败，请检查您的网络后重试") && !failed.contains("题库下载中"));
        assertEquals("2020.01", one("SELECT version_name FROM t_subject_version WHERE subject_id = 1;"));
    }
}
