// Stand-in for the app's server: memberships (nobody has one), prices, unpaid orders and the pay pages
// (which never report paid), the VIP page, and the video courses with their episodes.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.ExamServer.Req;
import stub.Store.Order;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static stub.ExamServer.esc;
import static stub.ExamServer.fill;
import static stub.ExamServer.html;
import static stub.ExamServer.now;
import static stub.ExamServer.obj;
import static stub.Seed.num;
import static stub.Seed.str;

final class ShopApi {
    private static final String[] COURSE_FIELDS = {"id", "money", "zMoney", "subjectId", "couponMoney", "name",
            "classHour", "moneyDate", "img", "titleImg", "subjectImg", "contentImg"};

    private final ExamServer srv;
    private final Seed seed;
    private final Store store;

    ShopApi(ExamServer srv) {
        this.srv = srv;
        this.seed = srv.seed;
        this.store = srv.store;
    }

    void register() {
        srv.route("android/119", this::memberships);
        srv.route("android/134", r -> {
            JsonObject row = StartApi.subjectRow(seed, r.i("subjectId", -1), r);
            if (row == null) return obj("status", 1, "userVideoMember", null);
            return obj("status", 0, "userVideoMember", obj("videoStatus", row.get("videoStatus"),
                    "yearStatus", row.get("yearStatus"), "wrongStatus", row.get("wrongStatus"), "videoImg", row.get("videoImg")));
        });
        srv.route("android/144", r -> obj("status", 0, "userVideoMember", new JsonArray()));
        srv.route("android/106", r -> {
            JsonObject plan = plan(r.i("type", -1));
            return plan == null ? obj("status", 1, "resultList", null) : obj("status", 0, "resultList", plan);
        });
        srv.route("user/106", r -> obj("status", 0, "resultList", seed.app.get("plans")));
        srv.route("WXVideoPayH5", this::order);
        srv.route("user/getOrderId", r -> {
            Order o = order(r.s("orderId"));
            if (o == null) return obj("status", "1");
            String page = r.base + "user/payPage?orderId=" + o.orderId;
            return obj("status", "0", "redirect_url", page + "&redirect_url=" + URLEncoder.encode(page, StandardCharsets.UTF_8));
        });
        srv.route("user/payPage", this::payPage);
        srv.route("admin/jsp/newIOS5.jsp", r -> order(r.s("orderId")) == null ? null
                : ExamServer.redirect(r.base + "user/payPage?orderId=" + r.s("orderId")));
        srv.route("user/newIOS5", this::vipPage);
        srv.route("android/143", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : seed.coursesOf(r.i("subjectId", -1))) {
                JsonObject menu = new JsonObject();
                for (String f : COURSE_FIELDS) menu.add(f, c.get(f));
                list.add(fill(menu, r));
            }
            return obj("status", 0, "newDate", now(), "SubejctVideoMenuList", list);
        });
        srv.route("android/133", this::episodes);
        // "1" while the course's offer (moneyDate) is running.
        srv.route("android/148", r -> {
            JsonObject c = seed.course(r.i("videoId", -1));
            boolean offer = c != null && ExamServer.time(str(c, "moneyDate")).isAfter(LocalDateTime.now());
            return obj("status", "0", "userVideoStatus", offer ? "1" : "0");
        });
        srv.prefix("video/", r -> {
            String[] p = r.path.split("/");   // video/<courseId>/<chapter>-<episode>-hd|sd.mp4
            if (p.length != 3 || !p[2].matches("\\d+-\\d+-(hd|sd)\\.mp4")) return null;
            String[] ce = p[2].split("-");
            JsonObject c = p[1].matches("\\d+") ? seed.course(Integer.parseInt(p[1])) : null;
            if (c == null || episode(c, Integer.parseInt(ce[0]), Integer.parseInt(ce[1])) == null) return null;
            return ExamServer.ranged(r, Images.video(r.path), "video/mp4");
        });
    }

    private JsonObject plan(int type) {
        for (JsonElement e : seed.app.getAsJsonArray("plans"))
            if (num(e.getAsJsonObject(), "type", 0) == type) return e.getAsJsonObject();
        return null;
    }

    private Order order(String id) {
        synchronized (store) {
            for (Order o : store.orders) if (o.orderId.equals(id)) return o;
        }
        return null;
    }

    /** No member has any membership; resultList lists the subject's paid papers as "<year_name>上午". */
    private Object memberships(Req r) {
        Seed.Bank b = seed.banks.get(r.i("subjectId", -1));
        JsonArray paid = new JsonArray();
        if (b != null) for (JsonElement e : b.years) {
            JsonObject y = e.getAsJsonObject();
            if (y.has("paid") && y.get("paid").getAsBoolean()) for (String half : new String[]{"上午", "下午"})
                paid.add(obj("id", y.get("id"), "yearName", str(y, "name") + half, "subjectId", String.valueOf(b.subjectId), "status", 1));
        }
        return obj("status", b == null ? 1 : 0, "memberStatus", 0, "resultList", paid, "userYearMember", new JsonArray(),
                "userVideoMember", new JsonArray(), "userWrongMember", new JsonArray());
    }

    /** Records an unpaid order for a known user; without a price sent, the plan's price for the type is used. */
    private Object order(Req r) {
        if (store.user(r.s("userId")) == null) return obj("status", "1", "msg", "请先登录");
        String money = r.s("money");
        double m;
        try {
            m = Double.parseDouble(money);
        } catch (NumberFormatException e) {
            m = 0;
        }
        JsonObject plan = plan(r.i("type", 3));
        if (m <= 0 && plan != null) money = plan.get("money").getAsString();
        else if (m <= 0) return obj("status", "1", "msg", "价格有误");
        synchronized (store) {
            Order o = new Order();
            List<String> ids = new ArrayList<>();
            for (Order x : store.orders) ids.add(x.orderId);
            o.orderId = Store.nextId(ids, 100001);
            o.userId = r.s("userId");
            o.videoId = r.s("videoId");
            o.subjectId = r.s("subjectId");
            o.type = r.s("type").isEmpty() ? "3" : r.s("type");
            o.money = money;
            o.status = "unpaid";
            o.createDate = now();
            store.orders.add(o);
            store.save("orders");
            return obj("status", "0", "orderId", o.orderId);
        }
    }

    /** The pay page: it sends the browser to WeChat's H5 pay link and never reports the order paid. */
    private Object payPage(Req r) {
        Order o = order(r.s("orderId"));
        if (o == null) return null;
        String sign = String.format("%08X", (o.orderId + o.money + o.createDate).hashCode());
        String link = "weixin://wap/pay?prepayid%3Dwx" + o.orderId + "%26package%3D" + Math.abs(o.createDate.hashCode())
                + "%26noncestr%3D" + o.orderId + sign.toLowerCase() + "%26sign%3D" + sign;
        return html("订单支付", "<p>订单号：" + esc(o.orderId) + "</p><p>金额：￥" + esc(o.money) + "</p>"
                + "<p>订单状态：未支付</p><p>正在打开微信支付…支付完成前本页不会显示已支付。</p>"
                + "<a class=\"btn\" href=\"" + link + "\">打开微信支付</a>"
                + "<script>setTimeout(function(){location.href=\"" + link + "\";},300);</script>");
    }

    /** The VIP page: the plans from app.json and a pay button that makes an order and opens the pay page. */
    private Object vipPage(Req r) {
        String user = r.s("userId");
        StringBuilder b = new StringBuilder("<p>开通会员，解锁全部真题解析、易错题与考点总结。</p>");
        for (JsonElement e : seed.app.getAsJsonArray("plans")) {
            JsonObject p = e.getAsJsonObject();
            b.append("<label class=\"plan\" style=\"display:block\"><input type=\"radio\" name=\"plan\" value=\"")
                    .append(num(p, "type", 3)).append("|").append(esc(str(p, "money"))).append("\"")
                    .append(num(p, "type", 0) == 3 ? " checked" : "").append("> ").append(esc(str(p, "member_name")))
                    .append("　￥").append(esc(str(p, "money"))).append(" <small>").append(esc(str(p, "member_date")))
                    .append("</small></label>");
        }
        if (store.user(user) == null) return html("开通会员", b + "<p>请先登录后再开通会员。</p>");
        b.append("<a class=\"btn\" id=\"pay\" href=\"#\">立即开通</a><p id=\"msg\"></p><script>")
                .append("document.getElementById('pay').onclick=function(){")
                .append("var v=document.querySelector('input[name=plan]:checked').value.split('|');")
                .append("var body=btoa(JSON.stringify({userId:'").append(esc(user)).append("',videoId:0,money:v[1],subjectId:'")
                .append(esc(r.s("subjectId"))).append("',type:v[0]}));")
                .append("fetch('../WXVideoPayH5',{method:'POST',body:body}).then(function(x){return x.json();})")
                .append(".then(function(o){if(o.orderId){location.href='../admin/jsp/newIOS5.jsp?orderId='+o.orderId;}")
                .append("else{document.getElementById('msg').textContent='下单失败，请稍后重试';}});return false;};</script>");
        return html("开通会员", b.toString());
    }

    private static JsonObject episode(JsonObject course, int chapter, int index) {
        JsonArray chapters = course.getAsJsonArray("chapters");
        if (chapter < 1 || chapter > chapters.size()) return null;
        JsonArray eps = chapters.get(chapter - 1).getAsJsonObject().getAsJsonArray("episodes");
        return index < 1 || index > eps.size() ? null : eps.get(index - 1).getAsJsonObject();
    }

    /** A course's chapters and episodes; free episodes have playStatus 1, HD and SD URLs differ. */
    private Object episodes(Req r) {
        JsonObject c = seed.course(r.i("videoMenuId", -1));
        if (c == null || num(c, "subjectId", -1) != r.i("subjectId", -2)) return obj("status", 1, "subjectVideoList", new JsonArray());
        JsonArray tags = new JsonArray();
        JsonArray chapters = c.getAsJsonArray("chapters");
        int lesson = 0;
        for (int ci = 1; ci <= chapters.size(); ci++) {
            JsonObject ch = chapters.get(ci - 1).getAsJsonObject();
            JsonArray list = new JsonArray();
            JsonArray eps = ch.getAsJsonArray("episodes");
            for (int ei = 1; ei <= eps.size(); ei++) {
                JsonObject ep = eps.get(ei - 1).getAsJsonObject();
                String url = r.base + "video/" + num(c, "id", 0) + "/" + ci + "-" + ei;
                list.add(obj("playStatus", ep.has("free") && ep.get("free").getAsBoolean() ? 1 : 0,
                        "subject_name", str(ep, "title"), "video_big", "第" + (++lesson) + "讲", "video_long", "时长 " + str(ep, "length"),
                        "video_url", url + "-hd.mp4", "sd_video_url", url + "-sd.mp4"));
            }
            tags.add(obj("video_url", null, "subject_name", str(ch, "name"), "subjectVideoParentList", list));
        }
        return obj("status", 0, "subjectVideoList", tags);
    }
}
