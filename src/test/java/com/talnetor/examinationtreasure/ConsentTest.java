package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetor.examinationtreasure.view.invitation.LoadWeb;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    private static boolean agreed() {
        return MyApplication.getConfigPreferences().getBoolean("agree_private", false);
    }

    @Test
    public void agreeLeadsToTheHomeScreenAndItsTabs() {
        AppHost host = AppHost.launch();
        assertTrue(host.screen(), host.top() instanceof SplashActivity);
        host.tap("同意");
        host.settle(1500);
        String screen = host.screen();
        assertTrue(agreed());
        assertTrue(screen, host.top() instanceof MainActivity);
        for (String text : new String[]{"章节练习", "[首页]", "[真题]", "[我的]"}) {
            assertTrue(screen, screen.contains(text));
        }
        // nobody is logged in: MainActivity asks for the login
        host.settle(4000);
        assertTrue(host.screen(), host.top() instanceof LoginViewImpl);
    }

    @Test
    public void disagreeFinishesSplashActivity() {
        AppHost host = AppHost.launch();
        host.tap("不同意");
        assertTrue(host.closed());
        assertFalse(agreed());
    }

    /** The code links characters 153–159 and 160–166 of the text: those must be the two titles. */
    @Test
    public void linkWordsOpenTheirPages() {
        AppHost host = AppHost.launch();
        host.tap("《隐私政策》");
        assertEquals(LoadWeb.class, host.top().getClass());
        assertEquals("http://www.app.example/appStatement.html", host.top().getIntent().getStringExtra("joinUrl"));
        // the page covered the consent dialog; back leaves the page and shows the dialog again
        assertFalse(host.screen(), host.screen().contains("温馨提示"));
        host.back();
        assertTrue(host.screen(), host.top() instanceof SplashActivity && host.screen().contains("温馨提示"));
        host.tap("《用户协议》");
        assertEquals(LoadWeb.class, host.top().getClass());
        assertEquals("http://www.app.example/userTreaty.html", host.top().getIntent().getStringExtra("joinUrl"));
        assertFalse(agreed());
    }
}
