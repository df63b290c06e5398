// Stand-in for the app's server: reads the seed data (subjects, question banks, courses, key points,
// app texts and prices, app update) from the data dir, which it never writes.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stub.ExamServer.obj;

final class Seed {
    /** What the server needs to know about one question besides its text. */
    static final class Q {
        int id, section, sectionType, year, titleType, titleSum, errorRate;
    }

    static final class Bank {
        int subjectId, updateStatus;
        String versionName, updateMessage;
        JsonArray years;
        final List<Q> questions = new ArrayList<>();
        /** The bank in the shape of the client's QuestionBankModel.DatabaseData. */
        JsonObject data;
    }

    final JsonArray subjects, courses;
    final JsonObject app, update, keypoints;
    final Map<Integer, Bank> banks = new TreeMap<>();

    Seed(Path dir) {
        subjects = read(dir.resolve("subjects.json")).getAsJsonObject().getAsJsonArray("subjects");
        courses = read(dir.resolve("courses.json")).getAsJsonObject().getAsJsonArray("courses");
        app = read(dir.resolve("app.json")).getAsJsonObject();
        update = read(dir.resolve("update.json")).getAsJsonObject();
        keypoints = read(dir.resolve("keypoints.json")).getAsJsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "bank-*.json")) {
            for (Path f : files) {
                Bank b = bank(read(f).getAsJsonObject());
                banks.put(b.subjectId, b);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement read(Path p) {
        try {
            return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JsonObject subject(int id) {
        for (JsonElement e : subjects) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    List<JsonObject> coursesOf(int subjectId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : courses)
            if (e.getAsJsonObject().get("subjectId").getAsInt() == subjectId) list.add(e.getAsJsonObject());
        return list;
    }

    JsonObject course(int id) {
        for (JsonElement e : courses) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Expands a bank file into the client's shape. Each question lists four options and the letter of the
     * correct one; its title is numbered within its chapter or paper ("3、…") as the client expects.
     */
    private Bank bank(JsonObject f) {
        Bank b = new Bank();
        b.subjectId = f.get("subjectId").getAsInt();
        b.versionName = str(f, "versionName");
        b.updateStatus = num(f, "updateStatus", 3);
        b.updateMessage = str(f, "updateMessage");
        b.years = f.getAsJsonArray("years");
        JsonObject subject = subject(b.subjectId);
        JsonArray subjectList = new JsonArray(), sectionList = new JsonArray(), yearList = new JsonArray();
        JsonArray titleList = new JsonArray(), shortList = new JsonArray();
        if (subject != null) subjectList.add(obj("id", b.subjectId, "subject_name", str(subject, "subject_name"),
                "grade", str(subject, "grade"), "status", 0));
        for (JsonElement e : f.getAsJsonArray("sections")) {
            JsonObject s = e.getAsJsonObject();
            sectionList.add(obj("id", s.get("id"), "section_name", s.get("name"), "name", s.get("name"), "subjectId", b.subjectId));
        }
        for (JsonElement e : b.years) {
            JsonObject y = e.getAsJsonObject();
            yearList.add(obj("id", y.get("id"), "year_name", y.get("name")));
        }
        Map<String, Integer> numbering = new HashMap<>();
        for (JsonElement e : f.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            Q meta = new Q();
            meta.id = q.get("id").getAsInt();
            meta.section = num(q, "section", 0);
            meta.year = num(q, "year", 0);
            meta.sectionType = num(q, "sectionType", 0);
            meta.titleType = num(q, "titleType", 0);
            meta.titleSum = num(q, "titleSum", 1);
            meta.errorRate = num(q, "errorRate", 0);
            b.questions.add(meta);
            String group = meta.year > 0 ? "y" + meta.year : "s" + meta.section;
            int no = num(q, "no", numbering.merge(group, 1, Integer::sum));
            JsonArray options = q.getAsJsonArray("options");
            int correct = "ABCD".indexOf(str(q, "answer"));
            if (options.size() != 4 || correct < 0)
                throw new IllegalArgumentException("question " + meta.id + " needs four options and an answer A-D");
            JsonObject t = obj("id", meta.id, "tname", no + "、" + str(q, "q"),
                    "subject_id", b.subjectId, "section_id", meta.section, "section_type", meta.sectionType,
                    "year_id", meta.year, "special_id", 0, "title_type", meta.titleType, "title_sum", meta.titleSum,
                    "chooseStatus", 0, "answerExplain", str(q, "explain"), "explain_img", "", "answer_img", "");
            for (int i = 0; i < 4; i++) {
                t.addProperty("answer" + "ABCD".charAt(i) + "1", options.get(i).getAsString());
                t.addProperty("answer" + "ABCD".charAt(i) + "2", i == correct ? 1 : 0);
            }
            titleList.add(t);
        }
        for (JsonElement e : f.getAsJsonArray("shortAnswers")) {
            JsonObject s = e.getAsJsonObject();
            shortList.add(obj("id", s.get("id"), "titleName", s.get("title"), "titleContent", s.get("content"),
                    "subject_id", b.subjectId, "year_id", s.get("year"), "type", s.get("type")));
        }
        b.data = obj("subjectList", subjectList, "sectionList", sectionList, "yearList", yearList,
                "titleList", titleList, "shortAnswerList", shortList, "titleImgList", new JsonArray());
        return b;
    }
}
