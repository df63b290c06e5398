package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.libbielibrary.StackLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Issue 10: the mock exam hub with its timed free-combination paper, the daily practice and the high-frequency groups. */
@RunWith(RobolectricTestRunner.class)
public class PracticeHubTest {
    private AppHost host;
    private Model.UserInfo user;

    @Before
    public void setUp() {
        AppHost.resetStatics();
        host = AppHost.home(1);
        user = page(HomeFragment.class).getArguments().getParcelable("key_user");
    }

    private boolean shows(String text) {
        return host.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null;
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String countdown() {
        // the exam page's own clock, also under the time-up dialog
        return ((TextView) page(ExamPractice.class).getView().findViewById(R.id.remaining_days)).getText().toString();
    }

    /** Taps option i of the question the exam page shows. */
    private void answer(ExamPractice exam, int option) {
        ViewPager pager = exam.getView().findViewById(R.id.viewPager);
        String question = exam.queryModel.dataList.get(pager.getCurrentItem()).question;
        host.find(v -> {
            if (!(v instanceof OptionView) || ((OptionView) v).getIndex() != option) return false;
            while (v.getParent() != pager) v = (View) v.getParent();
            return question.contentEquals(((TextView) v.findViewById(R.id.question)).getText());
        }).performClick();
        host.settle(500);
    }

    /** Back, then waits for the page below to be shown. */
    private void back(String below) {
        host.back();
        AppHost.await(() -> shows(below) && !((StackLayout) host.top().findViewById(R.id.stack)).isAnimating());
    }

    @Test
    public void freeCombinationCountsDownAndTheHubShowsTheTimeUsed() {
        host.tap("模拟考试");
        host.tap("自由组卷");
        host.settle(1500);
        String left = countdown();
        assertTrue(left, left.matches("剩余 14\\d:\\d\\d"));
        host.settle(2000);
        assertNotEquals(left, countdown());

        host.tap("交卷");
        assertTrue(host.screen(), shows("已做：0，未做：37"));
        host.tap("提交");
        AppHost.await(() -> shows("考试用时："));
        String hub = host.screen();
        assertTrue(hub, hub.matches("(?s).*考试用时：0\\d:\\d\\d.*") && hub.contains("交卷时间："));

        host.tap("查看历史");
        AppHost.await(() -> shows("答案是："));
    }

    @Test
    public void timeUpSubmitsAndKeepsTheRecordUnderHistory() {
        String free = "free" + user.subjectId + user.userId, history = "history" + user.subjectId + user.userId;
        // an exam left earlier with two seconds to go
        Tools.getWritableDatabase().execSQL("INSERT INTO table_cache (id, record_id, current_index, is_display_color, countdown_time, user_id, submitted, submit_time) VALUES (?, ?, 0, 0, 2, ?, 0, 0);",
                new Object[]{UUID.randomUUID().toString(), free, user.userId});
        host.tap("模拟考试");
        host.tap("自由组卷");
        AppHost.await(() -> shows("时间到啦!"));
        assertEquals("剩余 00:00", countdown());
        host.tap("确定");
        AppHost.await(() -> shows("考试用时："));
        assertTrue(host.screen(), shows("考试用时：150:00"));
        Cursor c = Tools.getReadableDatabase().rawQuery("SELECT record_id, submitted, countdown_time FROM table_cache WHERE record_id IN (?, ?);", new String[]{free, history});
        assertTrue(c.moveToFirst());
        assertEquals(history, c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(0, c.getInt(2));
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void dailyPracticePostsItsResultAndTheDayFiguresChange() {
        host.tap("每日一练");
        host.settle(1000);
        String before = host.screen();
        // an earlier run may have practised today already: practising again is for members
        if (shows("再次练习")) user.veryImportantPerson = user.videoPermission = 2;
        host.tap("练习");
        host.settle(1000);
        ExamPractice exam = page(ExamPractice.class);
        int correct = exam.queryModel.dataList.get(0).correctOptionIndex;
        answer(exam, correct);
        answer(exam, (exam.queryModel.dataList.get(1).correctOptionIndex + 1) % 4);
        host.tap("交卷");
        assertTrue(host.screen(), shows("已做：2，未做：18"));
        host.tap("提交");
        AppHost.await(() -> shows("2题"));

        String after = host.screen();
        assertNotEquals(before, after);
        assertTrue(after, after.contains("2题") && after.contains("5%") && after.contains("再次练习")
                && after.matches("(?s).*第\\d+名.*") && after.matches("(?s).*\\d+天.*"));
        host.tap("查看今日答案");
        AppHost.await(() -> shows("答案是："));
    }

    @Test
    public void highFrequencyGroupsAndTheMemberGates() {
        host.tap("高频易错");
        host.settle(1500);
        assertTrue(host.screen(), shows("易错率较高") && shows("总题数14"));

        user.underReview = 1;
        user.veryImportantPerson = 1;
        host.tap("易错率较高");
        assertTrue(host.screen(), shows("该服务需要开通VIP会员") && shows("立即开通"));
        host.tap("下次再说");

        user.veryImportantPerson = 0;
        host.tap("易错率较高");
        assertTrue(host.screen(), shows("无法获取您的信息"));
        host.tap("确定");

        user.veryImportantPerson = user.videoPermission = 2;
        host.tap("易错率较高");
        host.settle(1000);
        assertTrue(host.screen(), page(ExamPractice.class).isAdded() && shows("1/14"));
        back("总题数14");
        back("模拟考试");

        user.veryImportantPerson = 1;
        host.tap("模拟考试");
        host.tap("未做优先");
        assertTrue(host.screen(), shows("该服务需要开通VIP会员"));
        host.tap("下次一定");
        user.underReview = 0;
        host.tap("未做优先");
        assertTrue(host.screen().contains("无法获取您的用户信息，请检查网络"));
    }
}
