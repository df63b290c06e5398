// Stand-in for the app's server: practice served from the banks and its records (error-prone lists, daily
// questions, results with streak and rank, free-combination paper, share picture, key-point sections).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.ExamServer.Raw;
import stub.ExamServer.Req;
import stub.Seed.Bank;
import stub.Seed.Q;
import stub.Store.Result;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static stub.ExamServer.now;
import static stub.ExamServer.obj;
import static stub.ExamServer.today;

final class PracticeApi {
    static final int DAILY_SIZE = 20;

    private final ExamServer srv;
    private final Store store;

    PracticeApi(ExamServer srv) {
        this.srv = srv;
        this.store = srv.store;
    }

    void register() {
        srv.route("android/135", this::highFrequency);
        srv.route("android/136", r -> daily(r, false));
        srv.route("android/138", r -> daily(r, true));
        srv.route("android/137", this::submit);
        srv.route("android/140", this::freeCombination);
        srv.route("android/141", r -> {
            int p = Math.max(0, Math.min(100, r.i("percentage", 0)));
            return obj("status", "0", "imgUrl", r.base + "img/share.png?p=" + p + "&u=" + r.s("userId") + "&s=" + r.s("subjectId"));
        });
        srv.route("img/share.png", r -> new Raw(200, "image/png", Images.share(r.i("p", 0))));
        srv.route("android/152", this::keyPoints);
        srv.route("android/153", this::keyPointPages);
    }

    private static JsonArray idList(List<Integer> ids, String key, String date) {
        JsonArray a = new JsonArray();
        for (int id : ids) a.add(date == null ? obj(key, String.valueOf(id)) : obj(key, String.valueOf(id), "createDate", date));
        return a;
    }

    private static String joined(List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() == 0 ? "" : ",").append(id);
        return b.toString();
    }

    /**
     * Error-prone lists. The client sends no per-question answers, so the rule works on the bank alone:
     * each question's recorded error rate (errorRate in the bank file) puts it in 极高 (60% and up, titleBean1),
     * 特高 (45-59%, titleBean2) or 较高 (30-44%, titleBean3); 高频考点题 (titleBean4) are the questions of the
     * subject's past papers.
     */
    private Object highFrequency(Req r) {
        Bank b = srv.seed.banks.get(r.i("subjectId", -1));
        if (b == null) return obj("status", 1, "titleBean1", null);
        List<Integer> l1 = new ArrayList<>(), l2 = new ArrayList<>(), l3 = new ArrayList<>(), l4 = new ArrayList<>();
        for (Q q : b.questions) {
            if (q.errorRate >= 60) l1.add(q.id);
            else if (q.errorRate >= 45) l2.add(q.id);
            else if (q.errorRate >= 30) l3.add(q.id);
            if (q.year > 0) l4.add(q.id);
        }
        return obj("status", 0, "titleBean1", idList(l1, "id", null), "titleBean2", idList(l2, "id", null),
                "titleBean3", idList(l3, "id", null), "titleBean4", idList(l4, "id", null),
                "level1Id", joined(l1), "level2Id", joined(l2), "level3Id", joined(l3));
    }

    /** The day's question list for a subject: the same for everyone that day, picked once and kept. */
    private List<Integer> dailyIds(Bank b, String date) {
        String key = b.subjectId + "|" + date;
        synchronized (store) {
            List<Integer> ids = store.daily.get(key);
            if (ids == null) {
                ids = new ArrayList<>();
                for (Q q : b.questions) ids.add(q.id);
                Collections.shuffle(ids, new Random(key.hashCode()));
                ids = new ArrayList<>(ids.subList(0, Math.min(DAILY_SIZE, ids.size())));
                Collections.sort(ids);
                store.daily.put(key, ids);
                store.daily.keySet().removeIf(k -> k.compareTo(k.split("\\|")[0] + "|" + LocalDate.now().minusDays(60)) < 0);
                store.save("daily");
            }
            return ids;
        }
    }

    /**
     * 136 (check-in state) and 138 (the day's questions) share one shape: clockStatus 1 when this user has
     * submitted today's practice of the subject, clock_DateSum the days in a row with a submission (up to today,
     * or up to yesterday when today is still open), rownum the user's rank by today's best correct count.
     */
    private Object daily(Req r, boolean questions) {
        Bank b = srv.seed.banks.get(r.i("subjectId", -1));
        if (b == null) return obj("status", 1, "titleList", null);
        String user = r.s("userId"), today = today();
        Set<String> days = new HashSet<>();
        Map<String, Integer> bestToday = new HashMap<>();
        String last = null;
        synchronized (store) {
            for (Result x : store.results) {
                if (x.subjectId != b.subjectId) continue;
                if (x.userId.equals(user)) {
                    days.add(x.date);
                    if (last == null || x.date.compareTo(last) > 0) last = x.date;
                }
                if (x.date.equals(today)) bestToday.merge(x.userId, x.answerYes, Math::max);
            }
        }
        LocalDate d = LocalDate.now();
        if (!days.contains(today)) d = d.minusDays(1);
        int streak = 0;
        while (days.contains(d.toString())) {
            streak++;
            d = d.minusDays(1);
        }
        Integer mine = bestToday.get(user);
        int rank = 1;
        for (Map.Entry<String, Integer> e : bestToday.entrySet())
            if (mine == null || e.getValue() > mine) rank++;
        return obj("status", 0, "clockStatus", days.contains(today) ? 1 : 0, "clock_DateSum", streak, "rownum", rank,
                "newDate", today, "createDate", questions ? today : (last == null ? "" : last),
                "titleList", idList(dailyIds(b, today), "tId", today));
    }

    /** Records one submitted daily practice for today. */
    private Object submit(Req r) {
        int subject = r.i("subjectId", -1);
        if (store.user(r.s("userId")) == null || !srv.seed.banks.containsKey(subject)) return obj("status", "1");
        Result x = new Result();
        x.userId = r.s("userId");
        x.subjectId = subject;
        x.date = today();
        x.time = now();
        x.answerYes = Math.max(0, r.i("answer_Yes", 0));
        x.answerNo = Math.max(0, r.i("answer_No", 0));
        x.answerSum = Math.max(x.answerYes + x.answerNo, r.i("answerSum", 0));
        synchronized (store) {
            store.results.add(x);
            store.save("results");
        }
        return obj("status", "0");
    }

    /**
     * A free-combination paper in the make-up of the morning exam: single-answer questions up to 70 points and
     * English (title_type 1) up to 5, counted by title_sum, drawn at random from the subject's whole bank.
     */
    private Object freeCombination(Req r) {
        Bank b = srv.seed.banks.get(r.i("subjectId", -1));
        if (b == null) return obj("status", 1, "titleList", null);
        List<Q> pool = new ArrayList<>(b.questions);
        Collections.shuffle(pool);
        List<Integer> ids = new ArrayList<>();
        int[] sums = new int[2], limits = {70, 5};
        for (Q q : pool) {
            int kind = q.titleType == 1 ? 1 : 0;
            if (sums[kind] + q.titleSum <= limits[kind]) {
                sums[kind] += q.titleSum;
                ids.add(q.id);
            }
        }
        return obj("status", 0, "newDate", today(), "createDate", today(), "titleList", idList(ids, "tId", today()));
    }

    private JsonArray sections(int subjectId) {
        JsonElement e = srv.seed.keypoints.get(String.valueOf(subjectId));
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    private Object keyPoints(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : sections(r.i("subjectId", -1))) {
            JsonObject s = e.getAsJsonObject();
            list.add(obj("id", s.get("id"), "section_name", s.get("section_name"), "sectionCount", s.get("sectionCount"),
                    "pos", 1, "record_id", -1));
        }
        return obj("status", 0, "meansSectionList", list, "subjectCount", list.size(), "wrongMemberStatus", 0);
    }

    /** A section's pages exactly as the data file holds them (opaque Base64 text). */
    private Object keyPointPages(Req r) {
        for (JsonElement e : sections(r.i("subjectId", -1))) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("id").getAsInt() == r.i("sectionId", -1))
                return obj("status", 0, "meansSectionList", s.get("pages"), "wrongMemberStatus", 0);
        }
        return obj("status", 1, "meansSectionList", null, "wrongMemberStatus", 0);
    }
}
