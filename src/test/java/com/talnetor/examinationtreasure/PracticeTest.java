package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnetor.libbielibrary.BackView;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.ChapterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.resetStatics();
        host = AppHost.home(1);
    }

    private void open(String... words) {
        for (String word : words) {
            host.tap(word);
            host.settle(1000);
        }
    }

    private void back() {
        host.back();
        host.settle(1000);
    }

    private String shown(int id) {
        return ((TextView) host.find(v -> v.getId() == id)).getText().toString();
    }

    private int gridCell(String index) {
        View cell = host.find(v -> v.getId() == R.id.item_index && index.contentEquals(((CheckBox) v).getText()));
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    @Test
    public void sequentialPracticeMarksAnswersAndFillsWrongBookAndFavourites() {
        open("顺序练习");
        host.tap("提出新系统的逻辑模型");
        assertEquals("2/22", shown(R.id.totalView));
        host.tap("收藏");
        host.tap("IaaS 向用户提供操作系统之上的应用软件");
        String screen = host.screen();
        assertTrue(screen, screen.contains("A、IaaS 向用户提供操作系统之上的应用软件 ✗") && screen.contains("答案是：C"));
        assertEquals("1", shown(R.id.correctView));
        assertEquals("1", shown(R.id.errorView));
        assertEquals(R.drawable.round_true, gridCell("1"));
        assertEquals(R.drawable.round_false, gridCell("2"));
        assertEquals(R.drawable.round_bg, gridCell("3"));
        host.tap("4");
        assertEquals("4/22", shown(R.id.totalView));
        back();

        open("顺序练习");
        assertEquals("4/22", shown(R.id.totalView));
        back();
        open("错题");
        assertTrue(host.screen(), host.screen().contains("以下关于云计算服务模式的描述") && host.screen().contains("1/1"));
        back();
        open("我的", "我的收藏");
        assertTrue(host.screen(), host.screen().contains("以下关于云计算服务模式的描述") && host.screen().contains("收藏] (checked)"));
    }

    @Test
    public void chapterAndPaperListsShowProgressAfterBack() {
        // another user of this device has practised the same chapter before
        SQLiteDatabase db = Tools.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT id FROM t_section WHERE section_name = '进度与成本管理';", null);
        c.moveToFirst();
        String chapter = ChapterFragment.class.getName() + c.getInt(0);
        c.close();
        db.execSQL("INSERT INTO table_cache(id, record_id, user_id) VALUES('other', ?, 7);", new Object[]{chapter});
        db.execSQL("INSERT INTO table_cache_menu(id, record_id, title_id) VALUES('o1', 'other', 1), ('o2', 'other', 2);");

        open("章节练习", "进度与成本管理", "开始练习");
        assertTrue(host.screen(), host.screen().contains("1/6"));
        host.tap(firstOption());
        back();
        String chapters = host.screen();
        assertTrue(chapters, chapters.contains("已完成 1"));
        inRow("进度与成本管理", R.id.clear).performClick();
        host.tap("确认");
        assertTrue(host.screen(), !host.screen().contains("已完成 1"));
        c = db.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{chapter});
        assertTrue(c.getCount() == 1 && c.moveToFirst() && "other".equals(c.getString(0)));
        c.close();
        back();

        open("真题", "2025下半年信息系统项目管理师上午真题");
        host.tap("数字孪生只能在产品设计阶段使用");
        back();
        String papers = host.screen();
        assertTrue(papers, papers.contains("已完成：1") && papers.contains("正确率100%"));
        View bar = inRow("2025下半年信息系统项目管理师上午真题", R.id.linearProgress);
        assertEquals(5f, (float) org.robolectric.util.ReflectionHelpers.getField(bar, "max"), 0f);
    }

    @Test
    public void favouritesTappedWhileQuestionsLoadIsIgnored() {
        host.find(v -> v.getId() == R.id.sequentialTest).performClick();
        host.find(v -> v.getId() == R.id.favorites).performClick();
        host.settle(1000);
        assertEquals("1/22", shown(R.id.totalView));
        assertTrue(host.screen(), host.screen().contains("[收藏]\n"));
    }

    @Test
    public void practiceTitleDrawsOneArrowEachTime() {
        open("顺序练习");
        View title = host.find(v -> v instanceof BackView);
        Canvas first = new Canvas();
        Canvas again = new Canvas();
        title.draw(first);
        title.draw(again);
        assertEquals(shadowOf(first).getDescription(), shadowOf(again).getDescription());
    }

    /** The view with this id in the list row titled so. */
    private View inRow(String title, int id) {
        return host.find(v -> v.getId() == id && v.getParent() instanceof View
                && ((View) v.getParent()).findViewById(R.id.title) instanceof TextView
                && title.contentEquals(((TextView) ((View) v.getParent()).findViewById(R.id.title)).getText()));
    }

    private String firstOption() {
        return AppHost.optionText(host.find(v -> v instanceof com.talnetor.examinationtreasure.view.OptionView
                && ((com.talnetor.examinationtreasure.view.OptionView) v).getIndex() == 0));
    }
}
