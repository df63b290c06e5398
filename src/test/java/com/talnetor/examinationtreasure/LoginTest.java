package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.PrivacyPolicyActivity;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
        MyApplication.getConfigPreferences().edit().putBoolean("agree_private", true).apply();
    }

    /** Nobody is logged in: 3.7 s after the start MainActivity asks for the login. */
    private static AppHost loginScreen() {
        AppHost host = AppHost.launch();
        for (int i = 0; i < 40 && !(host.top() instanceof LoginViewImpl); i++) host.settle(250);
        assertTrue(host.screen(), host.top() instanceof LoginViewImpl);
        return host;
    }

    private static void assertToast(AppHost host, String text) {
        String screen = host.screen();
        assertTrue(screen, screen.contains("-- toast: " + text));
    }

    @Test
    public void testCodeLoginIsKeptAndGoesOnToTheSubjectChoice() {
        AppHost host = loginScreen();
        host.type("phone", "13800000000");
        host.type("captcha", "123456+-+-");
        host.tap("登录");
        host.settle(3000);
        String screen = host.screen();
        assertTrue(screen, host.top() instanceof MainActivity);
        assertTrue(screen, screen.contains("请选择科目"));
        Model.UserInfo user = new Tools().getUserInfo();
        assertTrue(user.isLogin);
        assertEquals("123456789", user.phone);

        // a MainActivity created again still finds the user: no login screen this time
        AppHost again = AppHost.launch();
        again.settle(6000);
        assertTrue(again.screen(), again.top() instanceof MainActivity);
    }

    @Test
    public void wrongPhoneAndCodesAreRefused() {
        AppHost host = loginScreen();
        host.tap("登录");
        assertToast(host, "请输入手机号并获取验证码");
        host.type("phone", "1380000");
        host.tap("获取验证码");
        assertToast(host, "请输入正确手机号");

        host.type("phone", "13800000000");
        host.tap("获取验证码");
        host.settle(500);
        assertTrue(host.screen().contains("看不清？换一张"));
        host.tap("确认");
        assertToast(host, "校验码不能为空");
        host.type("inputVerifyCode", "1234");
        host.tap("确认");
        host.settle(1000);
        // the SMS step needs the hidden hash: the code's own failure toast
        assertToast(host, "未知错误");
        host.tap("关闭");

        host.type("captcha", "654321");
        host.tap("登录");
        host.settle(500);
        assertToast(host, "网络连接失败，请检查网络");
        assertFalse(new Tools().getUserInfo().isLogin);

        host.tap("隐私政策");
        assertTrue(host.top() instanceof PrivacyPolicyActivity);
        assertTrue(host.screen().contains("手机号码仅用于登录"));
    }
}
