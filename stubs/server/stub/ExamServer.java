// Stand-in for the app's server: the HTTP plumbing (Base64-wrapped JSON bodies, routing, answers)
// on the JDK HttpServer, plus start/stop for the app's tests and a main that serves until killed.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExamServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static ExamServer running;

    final Seed seed;
    final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixes = new LinkedHashMap<>();

    /** One endpoint. It returns a Raw answer, or anything else to be sent as JSON; null means 404. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A request: the path after /answer/, the query, the decoded JSON body, and the base URL the client used. */
    static final class Req {
        final String method, path, base;
        final Map<String, String> query;
        final JsonObject body;
        final HttpExchange ex;

        Req(HttpExchange ex, String path, JsonObject body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.body = body;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "localhost:" + ex.getLocalAddress().getPort();
            this.base = "http://" + host + "/answer/";
        }

        /** A body field (or else a query parameter) as text; numbers keep their written form. Missing gives "". */
        String s(String key) {
            JsonElement e = body.get(key);
            if (e != null && e.isJsonPrimitive()) return e.getAsString().trim();
            if (e != null && !e.isJsonNull()) return e.toString();
            return query.getOrDefault(key, "").trim();
        }

        int i(String key, int def) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** A non-JSON answer: status, content type, bytes and extra headers. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        Raw header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    private ExamServer(int port, Path dataDir, Path stateDir) throws IOException {
        seed = new Seed(dataDir);
        store = new Store(stateDir);
        new StartApi(this).register();
        new AccountApi(this).register();
        new PracticeApi(this).register();
        new ShopApi(this).register();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "exam-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(port), 64);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public static synchronized ExamServer start(int port, Path dataDir, Path stateDir) {
        if (running == null) {
            try {
                running = new ExamServer(port, dataDir, stateDir);
            } catch (IOException e) {
                throw new IllegalStateException("exam server could not start on port " + port, e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (ExamServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        Path state = Paths.get(args.length > 2 ? args[2] : "target/stub-state");
        start(port, data, state);
        System.out.println("exam server on http://localhost:" + port + "/answer/ (data " + data + ", state " + state + ")");
        new CountDownLatch(1).await();
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    void prefix(String path, Handler h) {
        prefixes.put(path, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String full = ex.getRequestURI().getPath();
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            Handler h = null;
            String path = null;
            if (full.startsWith("/answer/")) {
                path = full.substring("/answer/".length());
                h = routes.get(path);
                int longest = -1;
                if (h == null) for (Map.Entry<String, Handler> p : prefixes.entrySet())
                    if (path.startsWith(p.getKey()) && p.getKey().length() > longest) {
                        h = p.getValue();
                        longest = p.getKey().length();
                    }
            }
            Object answer = null;
            if (h != null) {
                try {
                    answer = h.handle(new Req(ex, path, parseBody(raw)));
                } catch (Exception e) {
                    e.printStackTrace();
                    answer = text(500, "server error: " + e);
                }
            }
            if (answer == null) answer = text(404, "not found: " + full);
            Raw out = answer instanceof Raw ? (Raw) answer
                    : new Raw(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", out.type);
            out.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(out.status, out.bytes.length == 0 || head ? -1 : out.bytes.length);
            if (!head && out.bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
                os.write(out.bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** The body is JSON text Base64-encoded with line breaks; plain JSON is accepted too. Empty gives {}. */
    static JsonObject parseBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        if (!text.startsWith("{") && !text.startsWith("["))
            text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> map = new LinkedHashMap<>();
        if (q == null) return map;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- small helpers shared by the API classes ----

    /** A JSON object from key/value pairs; null values are kept as JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** A copy of seed JSON with "{base}" and the other "{name}" placeholders in its strings filled in. */
    static JsonElement fill(JsonElement e, Map<String, String> vars) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            for (Map.Entry<String, String> v : vars.entrySet()) s = s.replace("{" + v.getKey() + "}", v.getValue());
            return new com.google.gson.JsonPrimitive(s);
        }
        if (e.isJsonArray()) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(fill(x, vars));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), fill(x.getValue(), vars));
            return o;
        }
        return e;
    }

    static JsonElement fill(JsonElement e, Req r) {
        Map<String, String> vars = new HashMap<>();
        vars.put("base", r.base);
        vars.put("subjectId", r.s("subjectId"));
        vars.put("userId", r.s("userId"));
        return fill(e, vars);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String today() {
        return LocalDate.now().format(DAY);
    }

    static LocalDateTime time(String s) {
        return LocalDateTime.parse(s.trim(), TIME);
    }

    static Raw text(int status, String s) {
        return new Raw(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#333}h1{font-size:20px;color:#DF5D53}"
                + ".plan{border:1px solid #ddd;border-radius:6px;padding:10px;margin:8px 0}.btn{display:block;text-align:center;"
                + "background:#DF5D53;color:#fff;padding:12px;border-radius:6px;text-decoration:none;margin-top:12px}</style>"
                + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Raw redirect(String to) {
        return new Raw(302, "text/plain; charset=utf-8", new byte[0]).header("Location", to);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Bytes with Range support: "bytes=N-" (or N-M) gives 206 with Content-Range, 416 when N is past the end. */
    static Raw ranged(Req r, byte[] data, String type) {
        String range = r.header("Range");
        if (range == null || !range.startsWith("bytes=") || range.contains(","))
            return new Raw(200, type, data).header("Accept-Ranges", "bytes");
        String[] se = range.substring(6).trim().split("-", -1);
        long start, end = data.length - 1;
        try {
            if (se[0].isEmpty()) start = Math.max(0, data.length - Long.parseLong(se[1]));
            else {
                start = Long.parseLong(se[0]);
                if (se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            }
        } catch (NumberFormatException e) {
            return new Raw(200, type, data).header("Accept-Ranges", "bytes");
        }
        if (start >= data.length || start > end)
            return new Raw(416, type, new byte[0]).header("Content-Range", "bytes */" + data.length);
        byte[] part = java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1);
        return new Raw(206, type, part).header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    }
}
