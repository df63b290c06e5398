package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key-point summaries: the Me tab's section list (152), its VIP gate and the reader (153). */
@RunWith(RobolectricTestRunner.class)
public class EmphasisTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    private static AppHost openList() {
        AppHost.signIn(1);
        String userId = new Tools().getUserInfo().userId;
        // the place the reader kept in the first section: page 2 of 3
        Tools.getWritableDatabase().execSQL("INSERT INTO table_emphasis_history (user_id, subject_id, section_id, section_count, pos) VALUES (?, 1, 501, 3, 2);", new Object[]{userId});
        AppHost host = AppHost.launch();
        host.settle(4500);
        if (host.screen().contains("取消")) host.tap("取消");
        host.tap("我的");
        host.tap("考点总结");
        host.settle(1500);
        return host;
    }

    @Test
    public void listShowsSectionsWithKeptPageAndGatesTheRest() {
        AppHost host = openList();
        String list = host.screen();
        assertTrue(list, list.contains("信息化发展考点\n  2/3"));
        assertTrue(list, list.contains("项目管理过程考点\n  1/2"));
        host.tap("项目管理过程考点");
        assertTrue(host.screen(), host.screen().contains("该服务需要开通VIP会员"));
        host.tap("下次再说");
        assertTrue(host.screen(), !host.screen().contains("该服务需要开通VIP会员"));
    }

    @Test
    public void readerEndsInFailureMessageAndListStays() {
        AppHost host = openList();
        host.tap("信息化发展考点");
        host.settle(1500);
        String screen = host.screen();
        assertTrue(screen, screen.contains("数据加载失败，请稍后重试"));
        host.tap("确定");
        screen = host.screen();
        assertTrue(screen, screen.contains("信息化发展考点\n  2/3"));
        assertTrue(screen, screen.contains("计算题公式汇总"));
    }

    @Test
    public void sectionListSurvivesParcel() {
        UserViewCtrl.EmphasisSectionList data = new Gson().fromJson("{\"meansSectionList\":[{\"id\":501,\"section_name\":\"a\",\"sectionCount\":3,\"pos\":2,\"record_id\":7}],\"subjectCount\":1,\"wrongMemberStatus\":1}", UserViewCtrl.EmphasisSectionList.class);
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserViewCtrl.EmphasisSectionList back = UserViewCtrl.EmphasisSectionList.CREATOR.createFromParcel(parcel);
        UserViewCtrl.EmphasisSection item = back.meansSectionList.get(0);
        assertEquals("501 a 3 2 7 1 1", item.id + " " + item.section_name + " " + item.sectionCount + " " + item.pos + " " + item.record_id + " " + back.subjectCount + " " + back.wrongMemberStatus);
    }
}
