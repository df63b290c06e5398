package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.ExamPagerAdapter;
import com.talnetor.examinationtreasure.tools.ExamQueryFactory;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.ExamPractice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PracticeQueryTest {
    private Model.UserInfo user;
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.resetStatics();
        AppHost.signIn(2);
        AppHost.signIn(1);
        user = new Tools().getUserInfo();
    }

    private ExamPractice.IQuery query(String type, String someId, String recordId) {
        return ExamQueryFactory.get(user, someId, type, recordId);
    }

    private static String ids(Model.ExamModel model) {
        if (model == null) return null;
        StringBuilder out = new StringBuilder();
        for (Model.ExamPagerModel item : model.dataList) out.append(out.length() == 0 ? "" : ",").append(item.titleId);
        return out.toString();
    }

    /** The page the practice screen shows for question index, with its options. */
    private LinearLayout page(ExamPagerAdapter adapter, int index) {
        View page = (View) adapter.instantiateItem(new FrameLayout(RuntimeEnvironment.getApplication()), index);
        return page.findViewById(R.id.optionsParent);
    }

    private ExamPagerAdapter adapter(Model.ExamModel model) {
        ExamPagerAdapter adapter = new ExamPagerAdapter(model, 1080, false);
        adapter.setOnUpgradeState(states::add);
        return adapter;
    }

    @Test
    public void eachQueryGivesItsQuestions() {
        assertEquals("1001,1002,1003,1004,1005,1006,1009,1010,1011,1012,1013,1014,1017,1018,1019,1020,1021,1022,1025,1026,1027,1028",
                ids(query("sequential", "", "sequential1" + user.userId).getData()));
        assertEquals("1001,1002,1003,1004,1005,1006", ids(query("chapter", "101", "chapter101").getData()));
        user.veryImportantPerson = 2;
        assertEquals("1001,1002,1003,1004,1005,1006,1007,1008", ids(query("chapter", "101", "chapter101").getData()));
        assertEquals("1029,1030,1031,1032,1033", ids(query("year", "11", "year11").getData()));
        assertNull(ids(query("wrong", "wrong", "wrong").getData()));
        assertNull(ids(query("favorites", "favorites", "favorites").getData()));

        // a right answer to 1001 and a wrong one to 1002 in sequential practice, then 1003 kept as a favourite
        ExamPractice.IQuery sequential = query("sequential", "", "sequential1" + user.userId);
        ExamPagerAdapter adapter = adapter(sequential.getData());
        page(adapter, 0).getChildAt(1).performClick();
        page(adapter, 1).getChildAt(0).performClick();
        sequential.saveRecord(adapter.getRecord());
        Tools.getWritableDatabase().execSQL("INSERT INTO t_collect (id, title_id, user_id) VALUES ('c1', 1003, ?);", new Object[]{user.userId});

        assertEquals("1002", ids(query("wrong", "wrong", "wrong").getData()));
        Model.ExamModel favorites = query("favorites", "favorites", "favorites").getData();
        assertEquals("1003", ids(favorites));
        assertEquals(Tools.IS_FAVORITES, favorites.dataList.get(0).flag & Tools.IS_FAVORITES);
    }

    @Test
    public void keptProgressResumesWhereItWasLeft() {
        ExamPractice.IQuery chapter = query("chapter", "102", "chapter102");
        ExamPagerAdapter adapter = adapter(chapter.getData());
        page(adapter, 0).getChildAt(0).performClick();
        page(adapter, 1).getChildAt(0).performClick();
        Model.ExamRecordModel record = adapter.getRecord();
        record.currentIndex = 2;
        chapter.saveRecord(record);

        Model.ExamModel resumed = query("chapter", "102", "chapter102").getData();
        assertEquals(2, resumed.currentIndex);
        assertEquals(Tools.IS_SELECTED, resumed.dataList.get(2).flag & Tools.IS_SELECTED);
        assertEquals(2, resumed.correctCount + resumed.errorCount);
        assertEquals(Tools.IS_ANSWERED | 0x10, resumed.dataList.get(0).flag & (Tools.IS_ANSWERED | Tools.IS_ANSWERABLE | Tools.SELECTION_MASK));

    }

    @Test
    public void pagerAdapterAnswerRules() {
        Model.ExamModel model = query("sequential", "", "sequential1" + user.userId).getData();
        ExamPagerAdapter adapter = adapter(model);

        // right: marked right with the explanation shown, and no longer answerable
        LinearLayout options = page(adapter, 0);
        options.getChildAt(1).performClick();
        assertEquals("B、提出新系统的逻辑模型 ✓", AppHost.optionText(options.getChildAt(1)));
        assertEquals(View.VISIBLE, ((View) options.getParent()).findViewById(R.id.explain).getVisibility());
        assertEquals(Tools.IS_ANSWERED | 0x20, model.dataList.get(0).flag & (Tools.IS_ANSWERED | Tools.IS_ANSWERABLE | Tools.SELECTION_MASK));

        // wrong: the chosen option marked wrong and the right one shown
        options = page(adapter, 1);
        options.getChildAt(0).performClick();
        assertEquals("A、IaaS 向用户提供操作系统之上的应用软件 ✗", AppHost.optionText(options.getChildAt(0)));
        assertEquals("C、SaaS 向用户提供可直接使用的应用软件 ✓", AppHost.optionText(options.getChildAt(2)));

        // already answered: another tap changes nothing
        options.getChildAt(2).performClick();
        assertEquals("[2, 0]", states.toString());
        assertEquals(false, adapter.getRecord().menu.get(1002).isCorrect);
        assertEquals(true, adapter.getRecord().menu.get(1001).isCorrect);
        // shown again, an answered page keeps its marks
        assertEquals("A、IaaS 向用户提供操作系统之上的应用软件 ✗", AppHost.optionText(page(adapter, 1).getChildAt(0)));
    }

    @Test
    public void dailyPracticeAndMonthlyMockKeepTheirOwnPapers() {
        assertEquals(20, query("daily", "1", "daily_1").getData().dataList.size());
        // the same day's monthly mock draws its own paper (the free-combination make-up)
        assertEquals(37, query("daily", "2", "daily_2").getData().dataList.size());
    }

    @Test
    public void priorityPapersDrawUndoneQuestionsOfTheSubjectOnly() {
        // 200 more single-choice questions of the subject: room for three papers
        SQLiteDatabase db = Tools.getWritableDatabase();
        for (int id = 5001; id <= 5200; id++)
            db.execSQL("INSERT INTO t_question (id, title, options, subject_id, title_type, title_sum) VALUES (?, ?, ?, ?, 0, 1);",
                    new Object[]{id, id + "、题", "[{\"title\":\"A\",\"correct\":\"1\"}]", user.subjectId});
        Set<Integer> seen = new HashSet<>();
        for (int paper = 0; paper < 3; paper++) {
            ExamPractice.IQuery priority = query("priority", "", "priority" + user.subjectId + user.userId);
            Model.ExamModel model = priority.getData();
            // the third paper finds no multi-choice question left
            assertEquals(paper == 0 ? 75 : paper == 1 ? 71 : 70, model.dataList.size());
            for (Model.ExamPagerModel item : model.dataList)
                assertTrue(ids(model), (item.titleId < 2000 || item.titleId > 5000) && seen.add(item.titleId));
            Model.ExamRecordModel record = adapter(model).getRecord();
            record.submitted = true;
            priority.saveRecord(record);
        }
    }
}
