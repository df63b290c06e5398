// Stand-in for the app's server: start-up and home calls (review status, subject list, subject banks
// and their versions, app update and its APK, banners, announcement, splash ad) and the pictures and pages it serves.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.ExamServer.Raw;
import stub.ExamServer.Req;

import java.util.HashMap;
import java.util.Map;

import static stub.ExamServer.fill;
import static stub.ExamServer.html;
import static stub.ExamServer.obj;
import static stub.Seed.str;

final class StartApi {
    private final ExamServer srv;
    private final Seed seed;
    private byte[] apk;

    StartApi(ExamServer srv) {
        this.srv = srv;
        this.seed = srv.seed;
    }

    void register() {
        // Review status: never under review.
        srv.route("android/s100", r -> obj("status", 0, "userBean",
                obj("id", 1, "inspectStatus", 0, "versionName", str(seed.update, "versionName"))));
        srv.route("android/113", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.subjects) list.add(subjectRow(seed, e.getAsJsonObject().get("id").getAsInt(), r));
            return obj("status", 0, "resultList", list);
        });
        srv.route("android/subjectBank", r -> {
            Seed.Bank b = seed.banks.get(r.i("subjectId", -1));
            if (b == null) return obj("status", 1, "msg", "没有该科目的题库");
            return obj("status", 0, "versionName", b.versionName, "data", b.data);
        });
        srv.route("android/subjectVersion", r -> {
            Seed.Bank b = seed.banks.get(r.i("subjectId", -1));
            if (b == null) return obj("status", 1, "userBean", null);
            boolean same = b.versionName.equals(r.s("versionName"));
            return obj("status", 0, "userBean", obj("subjectId", String.valueOf(b.subjectId),
                    "msg", same ? "题库已是最新版本" : b.updateMessage, "status", same ? 0 : b.updateStatus));
        });
        srv.route("android/115", this::update);
        srv.route("android/et.apk", r -> ExamServer.ranged(r, apk(), "application/vnd.android.package-archive"));
        srv.route("android/116", r -> obj("status", 0, "BannerInviteBean", fill(seed.app.get("banners"), r)));
        srv.route("android/142", r -> {
            JsonObject a = fill(seed.app.get("announcement"), r).getAsJsonObject();
            return obj("status", 0, "bannerStatus", str(a, "status"), "bannerImg", str(a, "image"));
        });
        // imgStatus "0" means there is an ad; "1" (or no field) means none.
        srv.route("android/145", r -> {
            JsonObject a = fill(seed.app.get("splashAd"), r).getAsJsonObject();
            return obj("status", 0, "imgStatus", str(a, "imgStatus"), "imgStr", str(a, "image"));
        });
        srv.route("android/146", r -> page("ad", r));
        srv.prefix("page/", r -> page(r.path.substring("page/".length()), r));
        srv.prefix("img/", r -> {
            String name = r.path.substring("img/".length()).replaceAll("\\.(png|jpg)$", "");
            return new Raw(200, "image/png", Images.solid(name, Math.min(r.i("w", 240), 1440), Math.min(r.i("h", 160), 2560)));
        });
    }

    /** One row of the subject list; videoStatus 0 when the subject has video courses, 1 when not. */
    static JsonObject subjectRow(Seed seed, int id, Req r) {
        JsonObject s = seed.subject(id);
        if (s == null) return null;
        return obj("id", id, "grade", str(s, "grade"), "subject_name", str(s, "subject_name"),
                "wrongStatus", Seed.num(s, "wrongStatus", 1), "yearStatus", Seed.num(s, "yearStatus", 1),
                "videoStatus", seed.coursesOf(id).isEmpty() ? 1 : 0, "videoImg", fill(s.get("videoImg"), r));
    }

    /** App update: status 0 when the client has the newest version, else the file's status (1 optional, 2 forced). */
    private Object update(Req r) {
        JsonObject u = seed.update;
        String newest = str(u, "versionName");
        boolean latest = compare(r.s("versionName"), newest) >= 0;
        return obj("status", 0, "userBean", obj("inspectStatus", 0, "versionName", newest, "id", Seed.num(u, "id", 1),
                "msg", latest ? "已是最新版本" : str(u, "msg"), "status", latest ? 0 : Seed.num(u, "status", 1)));
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private synchronized byte[] apk() {
        if (apk == null) apk = Images.apk(str(seed.update, "versionName"));
        return apk;
    }

    /** A small web page from app.json "pages"; "{subjectName}" is the subject asked for. */
    private Object page(String name, Req r) {
        JsonElement p = seed.app.getAsJsonObject("pages").get(name);
        if (p == null) return null;
        JsonObject subject = seed.subject(r.i("subjectId", -1));
        Map<String, String> vars = new HashMap<>();
        vars.put("base", r.base);
        vars.put("subjectName", subject == null ? "软考" : str(subject, "subject_name"));
        JsonObject page = fill(p, vars).getAsJsonObject();
        return html(str(page, "title"), str(page, "html"));
    }
}
