package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.PrivacyPolicyActivity;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private HttpServer standIn;

    @Before
    public void setUp() {
        AppHost.resetStatics();
        MyApplication.getConfigPreferences().edit().putBoolean("agree_private", true).apply();
    }

    @After
    public void tearDown() {
        if (standIn != null) standIn.stop(0);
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

    /**
     * A server in the stand-in's place: it holds each request until the latch opens, then gives the
     * answer to the path and an empty answer to the others.
     */
    private void serverAnswering(CountDownLatch open, String path, String answer) throws IOException {
        AppHost.server().stop();
        standIn = HttpServer.create(new InetSocketAddress(AppHost.PORT), 0);
        standIn.createContext("/", exchange -> {
            try {
                open.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 0);
            if (exchange.getRequestURI().getPath().endsWith(path)) exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        standIn.setExecutor(Executors.newCachedThreadPool());
        standIn.start();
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

    @Test
    public void failedRequestsGiveTheButtonsBack() {
        AppHost host = loginScreen();
        host.type("phone", "13800000000");
        host.tap("获取验证码");
        host.settle(500);
        AppHost.server().stop();
        host.tap("看不清？换一张");
        host.settle(500);
        assertToast(host, "获取验证码失败，请您检查网络后重试");
        AppHost.server();
        host.tap("看不清？换一张");
        host.settle(500);
        assertFalse(host.screen().contains("-- toast: 请稍等.."));
        host.tap("关闭");

        AppHost.server().stop();
        host.type("captcha", "123456+-+-");
        host.tap("登录");
        host.settle(1000);
        assertToast(host, "网络连接失败，请检查网络");
        AppHost.server();
        host.tap("登录");
        host.settle(3000);
        assertTrue(host.screen(), host.top() instanceof MainActivity);
    }

    @Test
    public void answersArrivingAfterTheScreenClosedAreDropped() throws IOException {
        AppHost host = loginScreen();
        CountDownLatch open = new CountDownLatch(1);
        serverAnswering(open, "android/100_1", "{\"status\":\"0\",\"url\":\"http://localhost/c.png\"}");
        host.type("phone", "13800000000");
        host.tap("获取验证码");
        host.tap("关闭");
        host.type("captcha", "123456+-+-");
        host.tap("登录");
        host.back();
        assertFalse(host.screen(), host.top() instanceof LoginViewImpl);
        // the captcha picture's address and the failed login come in after that
        open.countDown();
        host.settle(1000);
        assertFalse(new Tools().getUserInfo().isLogin);
    }

    @Test
    public void loginGoesThroughWhenTheUserRecordCannotBeFetched() throws IOException {
        AppHost host = loginScreen();
        serverAnswering(new CountDownLatch(0), "android/102_2",
                "{\"selected\":\"0\",\"userId\":\"10001\",\"mac\":\"m1\"}");
        host.type("captcha", "123456+-+-");
        host.tap("登录");
        host.settle(1000);
        assertFalse(host.screen(), host.top() instanceof LoginViewImpl);
        assertTrue(new Tools().getUserInfo().isLogin);
    }
}
