package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.HomeFragment;
import com.talnetor.examinationtreasure.view.SwitchAccountActivity;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    /** A start of the signed-in app, on to the Me tab. */
    private static AppHost meTab() {
        AppHost host = AppHost.launch();
        host.settle(4500);
        if (host.screen().contains("[取消]")) step(host, "取消");
        step(host, "我的");
        return host;
    }

    /** One word as README's start command acts it out, with the time a page takes to slide in. */
    private static void step(AppHost host, String word) {
        host.act(word);
        host.settle(1500);
    }

    @Test
    public void nicknameChangeShowsOnBothPagesAndAfterANewStart() {
        String name = "考友" + System.currentTimeMillis() % 100000;
        AppHost.signIn(1);
        AppHost host = meTab();
        step(host, "个人资料");
        step(host, "昵称");
        step(host, "保存");
        assertTrue(host.screen().contains("-- toast: 请输入昵称"));
        host.type("edit_nickname", name);
        step(host, "保存");
        String screen = host.screen();
        assertTrue(screen, screen.contains(name) && screen.contains("[退出登录]"));
        step(host, "back");
        screen = host.screen();
        assertTrue(screen, screen.contains(name) && screen.contains("正 确 率"));

        // the server kept it: a new login and start show it too
        AppHost.signIn(1);
        screen = meTab().screen();
        assertTrue(screen, screen.contains(name));
    }

    @Test
    public void signOutViaTheServerEndsTheLogin() {
        AppHost.signIn(1);
        AppHost host = meTab();
        step(host, "个人资料");
        step(host, "注销账号");
        step(host, "取消");
        step(host, "退出登录");
        assertTrue(host.screen(), host.screen().contains("确认退出登录吗？") && !host.screen().contains("不可逆"));
        step(host, "取消");
        step(host, "退出登录");
        AppHost.server().stop();
        step(host, "确认");
        String screen = host.screen();
        assertTrue(screen, screen.contains("-- toast: 请检查网络后重试") && screen.contains("[退出登录]"));
        assertTrue(new Tools().getUserInfo().isLogin);

        AppHost.server();
        step(host, "退出登录");
        step(host, "确认");
        SharedPreferences config = MyApplication.getConfigPreferences();
        assertFalse(new Tools().getUserInfo().isLogin);
        assertFalse(config.getBoolean("login", true));
        assertEquals("000000", config.getString("userId", ""));
        step(host, "我的");
        assertTrue(host.screen(), host.top() instanceof LoginViewImpl);
    }

    @Test
    public void subjectListOpensWithoutAppInfo() {
        AppHost host = AppHost.home(1);
        SwitchAccountActivity.startActivity(host.top(), 1);
        host.settle(3000);
        assertTrue(host.screen(), host.top() instanceof SwitchAccountActivity && host.screen().contains("信息系统项目管理师"));
    }

    @Test
    public void rowsOpenTheirPagesAndNeedALogin() {
        AppHost.signIn(1);
        SQLiteDatabase db = Tools.getWritableDatabase();
        db.execSQL("INSERT INTO table_cache(id, record_id, user_id) VALUES('c1', 'chapter-1', ?);", new Object[]{new Tools().getUserInfo().userId});
        db.execSQL("INSERT INTO table_cache_menu(id, record_id, title_id, is_correct, flag) VALUES('m1', 'c1', 1, 1, 1), ('m2', 'c1', 2, 0, 1);");
        AppHost host = meTab();
        assertTrue(host.screen(), host.screen().contains("50% 正 确 率"));

        step(host, "网盘资料");
        assertTrue(host.screen().contains("暂无网盘资料"));
        step(host, "back");
        step(host, "关于");
        assertTrue(host.screen().contains("版本 " + Constants.APP_VERSION));
        step(host, "back");
        int sent = host.externalIntents.size();
        step(host, "交流群号");
        step(host, "联系客服");
        assertTrue(host.externalIntents.get(sent).getDataString().startsWith("mqqapi://"));
        assertTrue(host.externalIntents.get(sent + 1).getDataString().startsWith("mqqwpa://"));

        // the login has ended while the tab is open: a row asks for it first
        for (Fragment page : ((MainActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (page instanceof HomeFragment) ((Model.UserInfo) page.getArguments().getParcelable("key_user")).isLogin = false;
        }
        step(host, "关于");
        String screen = host.screen();
        assertTrue(screen, screen.contains("需要登录") && !screen.contains("版本 "));
        step(host, "现在登录");
        assertTrue(host.screen(), host.top() instanceof LoginViewImpl);
    }
}
