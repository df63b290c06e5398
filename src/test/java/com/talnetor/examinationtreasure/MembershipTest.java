package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Memberships;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import stub.ExamServer;

/** What the server says is paid for (103, 119, 134) and whether the app is in review (s100). */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    private final Map<String, Object> replaced = new HashMap<>();

    @Before
    public void setUp() {
        AppHost.resetStatics();
        MyApplication.isFirstLaunch = MyApplication.isAgreed = MyApplication.isUnderReview = null;
    }

    @After
    public void restore() throws Exception {
        routes().putAll(replaced);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> routes() throws Exception {
        Field f = ExamServer.class.getDeclaredField("routes");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(AppHost.server());
    }

    /** Changes the stand-in's answer for one endpoint, from this test alone (undone after it). */
    private void answer(String path, Consumer<JsonObject> change) throws Exception {
        Object original = routes().get(path);
        replaced.putIfAbsent(path, original);
        Class<?> handler = Class.forName("stub.ExamServer$Handler");
        Method handle = handler.getDeclaredMethods()[0];
        handle.setAccessible(true);
        routes().put(path, Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[]{handler}, (p, m, args) -> {
            JsonObject out = (JsonObject) handle.invoke(original, args);
            change.accept(out);
            return out;
        }));
    }

    private static String bytes(Model.UserInfo user) {
        new Tools().CheckUserPermission(user);
        AppHost.await(() -> user.tryoutPermission != 0);
        return user.yearExplainPermission + " " + user.videoPermission + " " + user.veryImportantPerson + " " + user.tryoutPermission;
    }

    private static String flags() {
        MyApplication.isFirstLaunch = MyApplication.isAgreed = MyApplication.isUnderReview = null;
        Memberships.getInstance().get();
        // a non-member's check ends at isFirstLaunch; a member's goes on to the other two
        AppHost.await(() -> MyApplication.isFirstLaunch != null && (!MyApplication.isFirstLaunch || MyApplication.isUnderReview != null));
        return MyApplication.isFirstLaunch + " " + MyApplication.isAgreed + " " + MyApplication.isUnderReview;
    }

    @Test
    public void permissionsFollowTheServersMemberships() throws Exception {
        AppHost.signIn(1);
        assertEquals("1 1 1 1", bytes(new Tools().getUserInfo()));
        assertEquals("false null null", flags());

        // paid, set here
        JsonArray valid = JsonParser.parseString("[{\"member_date\":\"2099-01-01 00:00:00\"}]").getAsJsonArray();
        answer("android/103", o -> o.add("usermember", valid.get(0)));
        answer("android/119", o -> {
            o.addProperty("memberStatus", 1);
            o.add("userYearMember", valid);
            o.add("userVideoMember", valid);
            o.add("userWrongMember", valid);
        });
        assertEquals("2 2 2 2", bytes(new Tools().getUserInfo()));
        assertEquals("true true true", flags());
    }

    @Test
    public void inReviewTheMeTabHasNoMemberRows() throws Exception {
        answer("android/s100", o -> o.getAsJsonObject("userBean").addProperty("inspectStatus", 1));
        AppHost host = AppHost.home(1);
        host.tap("我的");
        String screen = host.screen();
        assertTrue(screen, screen.contains("我的收藏"));
        assertFalse(screen, screen.contains("考点总结") || screen.contains("会员中心") || screen.contains("视频"));
    }
}
