package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Paying through WeChat's H5 pay: price (106), order (WXVideoPayH5), pay page (getOrderId), WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    private static String weChatLink(AppHost host) {
        return host.externalIntents.get(host.externalIntents.size() - 1).getDataString();
    }

    @Test
    public void vipDialogPaysThroughOrderToWeChat() throws Exception {
        AppHost host = AppHost.home(1);
        host.tap("模拟考试");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.tap("未做优先");
        host.tap("立即开通");
        host.settle(1500);
        String screen = host.screen();
        assertTrue(screen, screen.contains("需要安装微信"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        host.tap("未做优先");
        host.tap("立即开通");
        host.settle(1500);
        JsonArray orders = JsonParser.parseString(Files.readString(Paths.get("target/stub-state/orders.json"))).getAsJsonArray();
        JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        // the price is the one 106 gives for type 3
        assertEquals(new Tools().getUserInfo().userId + " 128.0 3 unpaid", order.get("userId").getAsString() + " "
                + order.get("money").getAsString() + " " + order.get("type").getAsString() + " " + order.get("status").getAsString());
        assertTrue(weChatLink(host), weChatLink(host).startsWith("weixin://wap/pay?prepayid%3Dwx" + order.get("orderId").getAsString()));
    }

    @Test
    public void vipPageOrderLinkGoesToItsPayPageAndWeChat() {
        AppHost host = AppHost.home(1);
        host.tap("我的");
        host.tap("会员中心");
        host.settle(1000);
        WebView web = (WebView) host.find(v -> v instanceof WebView);
        assertTrue(web.getUrl(), web.getUrl().startsWith(Constants.BASE_URL + "user/newIOS5?userId="));

        // what the page's 立即开通 does: it makes the order, then follows its order link
        String userId = new Tools().getUserInfo().userId;
        String made = HttpUtil.getJson("{\"userId\":\"" + userId + "\",\"videoId\":0,\"money\":\"128.0\",\"subjectId\":\"1\",\"type\":\"3\"}", "WXVideoPayH5");
        String orderId = JsonParser.parseString(made).getAsJsonObject().get("orderId").getAsString();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.BASE_URL + "admin/jsp/newIOS5.jsp?orderId=" + orderId));
        host.settle(1500);
        assertTrue(weChatLink(host), weChatLink(host).startsWith("weixin://wap/pay?prepayid%3Dwx" + orderId));
    }
}
