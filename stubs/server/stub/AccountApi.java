// Stand-in for the app's server: sign-in (server time, captcha picture, SMS-code stand-in, login that
// makes users), the user record, nickname, avatar, sign-out, and feedback reports with their pictures.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.ExamServer.Raw;
import stub.ExamServer.Req;
import stub.Store.Feedback;
import stub.Store.User;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stub.ExamServer.now;
import static stub.ExamServer.obj;

final class AccountApi {
    private final ExamServer srv;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** Captcha digits issued per mobile (android/100_1), kept until checked once. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();

    AccountApi(ExamServer srv) {
        this.srv = srv;
        this.store = srv.store;
    }

    void register() {
        srv.route("android/100", r -> obj("date", now()));
        srv.route("android/100_1", r -> {
            String mobile = r.s("mobile");
            if (mobile.isEmpty()) return obj("status", "1");
            captchas.put(mobile, digits(4));
            return obj("status", "0", "url", r.base + "img/captcha.png?mobile="
                    + java.net.URLEncoder.encode(mobile, java.nio.charset.StandardCharsets.UTF_8) + "&t=" + System.nanoTime());
        });
        srv.route("img/captcha.png", r -> {
            String code = captchas.get(r.s("mobile"));
            return code == null ? null : new Raw(200, "image/png", Images.captcha(code)).header("Cache-Control", "no-store");
        });
        srv.route("android/101", this::checkCaptcha);
        srv.route("android/102_2", this::login);
        srv.route("android/102_1", r -> {
            User u = store.user(r.s("userId"));
            return obj("macStatus", u != null && u.mac != null && u.mac.equals(r.s("mac")) ? "1" : "0");
        });
        srv.route("android/103", this::userInfo);
        srv.route("android/112", r -> {
            User u = store.user(r.s("userId"));
            if (u == null) return obj("status", "1");
            synchronized (store) {
                u.mac = null;
                store.save("users");
            }
            return obj("status", "0");
        });
        srv.route("android/105", this::nickname);
        srv.route("user/105", this::nickname);
        srv.route("user/104", this::avatar);
        srv.prefix("img/avatar/", r -> {
            String id = r.path.substring("img/avatar/".length()).replaceAll("\\.\\w+$", "");
            byte[] jpg = id.matches("\\d+") ? store.read("avatars/" + id + ".jpg") : null;
            return jpg != null ? new Raw(200, "image/jpeg", jpg) : new Raw(200, "image/png", Images.solid("avatar-" + id, 160, 160));
        });
        srv.route("android/109", this::report);
        srv.route("android/110", this::reportImage);
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    /**
     * testingStatus "0" when the typed captcha is the one issued for the mobile. The client derives the rsaKey
     * from key material that the app hides, so this stand-in cannot check it and answers keyStatus "1";
     * authCode is still a fresh six-digit SMS-code stand-in.
     */
    private Object checkCaptcha(Req r) {
        String mobile = r.s("mobile"), issued = captchas.get(mobile);
        boolean ok = issued != null && issued.equalsIgnoreCase(r.s("inputRandomCode"));
        if (!ok) return obj("testingStatus", "1", "keyStatus", "1", "authCode", "");
        captchas.remove(mobile);
        return obj("testingStatus", "0", "keyStatus", "1", "authCode", digits(6));
    }

    /** Finds the user with this phone or makes one; each login gets a new mac (the session token). */
    private Object login(Req r) {
        String mobile = r.s("mobile");
        if (mobile.isEmpty()) return obj("selected", "1");
        synchronized (store) {
            User u = store.userByPhone(mobile);
            if (u == null) {
                u = new User();
                List<String> ids = new ArrayList<>();
                for (User x : store.users) ids.add(x.userId);
                u.userId = Store.nextId(ids, 10001);
                u.phone = mobile;
                u.nickName = "考友" + mobile.substring(Math.max(0, mobile.length() - 4));
                u.createDate = now();
                u.beInviteCode = r.s("BeInviteCode");
                store.users.add(u);
            }
            byte[] mac = new byte[8];
            random.nextBytes(mac);
            u.mac = String.format("%016x", new java.math.BigInteger(1, mac));
            store.save("users");
            return obj("selected", "0", "status", "0", "userId", u.userId, "mac", u.mac);
        }
    }

    /** The user record in the shapes the client reads from 103; no membership (usermember null). */
    private Object userInfo(Req r) {
        User u = store.user(r.s("userId"));
        JsonObject exam = srv.seed.app.getAsJsonObject("examCountdown");
        String countdown = "";
        for (JsonElement d : exam.getAsJsonArray("dates")) {
            countdown = d.getAsString();
            if (ExamServer.time(countdown).isAfter(LocalDateTime.now())) break;
        }
        JsonObject menu = null;
        if (u != null) {
            String face = r.base + "img/avatar/" + u.userId + ".jpg?v=" + u.avatarVersion;
            menu = obj("id", Integer.parseInt(u.userId), "userAccount", u.phone, "phone", u.phone, "nickName", u.nickName,
                    "userName", u.nickName, "role", 0, "model", 0, "createDate", u.createDate, "faceImg", face,
                    "mac", u.mac, "status", 0);
        }
        return obj("status", u == null ? 1 : 0, "newDate", now(), "menuList", menu, "usermember", null,
                "countdown", countdown, "countdownName", Seed.str(exam, "name"));
    }

    private Object nickname(Req r) {
        User u = store.user(r.s("userId"));
        String name = r.s("nickName");
        if (u == null || name.isEmpty() || name.length() > 20) return obj("status", "1", "selected", "1");
        synchronized (store) {
            u.nickName = name;
            store.save("users");
        }
        return obj("status", "0", "selected", "0");
    }

    /** Base64 JPEG with "+" written as "%2B"; line breaks allowed. */
    private static byte[] image(String s) {
        return Base64.getMimeDecoder().decode(s.replace("%2B", "+").replace(' ', '+'));
    }

    private Object avatar(Req r) {
        User u = store.user(r.s("userId"));
        if (u == null || r.s("iconString").isEmpty()) return obj("status", "1");
        byte[] jpg = image(r.s("iconString"));
        synchronized (store) {
            store.write("avatars/" + u.userId + ".jpg", jpg);
            u.avatarVersion++;
            store.save("users");
        }
        return obj("status", "0", "faceImg", r.base + "img/avatar/" + u.userId + ".jpg?v=" + u.avatarVersion);
    }

    /** A feedback report (also the client's login error reports); it gets a new bugId. */
    private Object report(Req r) {
        if (r.s("content").isEmpty()) return obj("status", "1", "bugId", "");
        synchronized (store) {
            Feedback f = new Feedback();
            List<String> ids = new ArrayList<>();
            for (Feedback x : store.feedback) ids.add(x.bugId);
            f.bugId = Store.nextId(ids, 1);
            f.userId = r.s("userId");
            f.content = r.s("content");
            f.titleId = r.s("titleId");
            f.createDate = now();
            store.feedback.add(f);
            store.save("feedback");
            return obj("status", "0", "bugId", f.bugId);
        }
    }

    /** One picture of a report; it is kept as a file and listed with the report. */
    private Object reportImage(Req r) {
        synchronized (store) {
            Feedback f = null;
            for (Feedback x : store.feedback) if (x.bugId.equals(r.s("bugId"))) f = x;
            if (f == null || r.s("iconString").isEmpty()) return obj("result", "1");
            String type = r.s("imageType").toLowerCase().replaceAll("[^a-z]", "");
            String name = "feedback/" + f.bugId + "-" + (f.images.size() + 1) + "." + (type.isEmpty() ? "jpeg" : type);
            store.write(name, image(r.s("iconString")));
            f.images.add(name);
            store.save("feedback");
            return obj("result", "0", "count", String.valueOf(f.images.size()), "sum", r.s("sum"));
        }
    }
}
