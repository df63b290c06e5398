// Stand-in for the app's server: the state it keeps (users, daily question lists, submitted results,
// feedback, orders, uploaded images), in memory and written to the state dir as JSON after each change.
package stub;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final class User {
        String userId, phone, mac, nickName, createDate, beInviteCode;
        int avatarVersion;
    }

    /** One submitted daily practice (android/137). */
    static final class Result {
        String userId, date, time;
        int subjectId, answerSum, answerYes, answerNo;
    }

    static final class Feedback {
        String bugId, userId, content, titleId, createDate;
        List<String> images = new ArrayList<>();
    }

    static final class Order {
        String orderId, userId, videoId, subjectId, type, money, status, createDate;
    }

    private final Path dir;
    final List<User> users;
    final List<Result> results;
    final List<Feedback> feedback;
    final List<Order> orders;
    /** The daily question list handed out per "subjectId|date", so a day's list stays the same. */
    final Map<String, List<Integer>> daily;

    Store(Path dir) {
        this.dir = dir;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        users = load("users.json", new TypeToken<List<User>>() {}.getType(), new ArrayList<>());
        results = load("results.json", new TypeToken<List<Result>>() {}.getType(), new ArrayList<>());
        feedback = load("feedback.json", new TypeToken<List<Feedback>>() {}.getType(), new ArrayList<>());
        orders = load("orders.json", new TypeToken<List<Order>>() {}.getType(), new ArrayList<>());
        daily = load("daily.json", new TypeToken<LinkedHashMap<String, List<Integer>>>() {}.getType(), new LinkedHashMap<>());
    }

    private <T> T load(String name, Type type, T empty) {
        Path p = dir.resolve(name);
        if (!Files.exists(p)) return empty;
        try {
            T t = ExamServer.GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), type);
            return t == null ? empty : t;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes one collection (users, results, feedback, orders or daily) to its file, atomically. */
    synchronized void save(String what) {
        Object value = switch (what) {
            case "users" -> users;
            case "results" -> results;
            case "feedback" -> feedback;
            case "orders" -> orders;
            case "daily" -> daily;
            default -> throw new IllegalArgumentException(what);
        };
        write(what + ".json", ExamServer.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a file under the state dir (used for uploaded images too); returns its path. */
    synchronized Path write(String name, byte[] bytes) {
        try {
            Path p = dir.resolve(name);
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    byte[] read(String name) throws IOException {
        Path p = dir.resolve(name);
        return Files.exists(p) ? Files.readAllBytes(p) : null;
    }

    synchronized User user(String userId) {
        for (User u : users) if (u.userId.equals(userId)) return u;
        return null;
    }

    synchronized User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** The next numeric id after the largest one in use (users start at 10001, the rest at 1). */
    static String nextId(List<String> ids, int first) {
        long max = first - 1;
        for (String id : ids) {
            try {
                max = Math.max(max, Long.parseLong(id));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }
}
