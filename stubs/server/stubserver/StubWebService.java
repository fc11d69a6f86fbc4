// Stand-in for the app's web service (stubs/): answers every webservice.php?action=... the app's Api.kt
// calls, from stubs/data/webservice.json, and serves stubs/data/media/ (with HTTP Range support).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.stream.*;

public class StubWebService {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public final List<Map<String, String>> contacts = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> tokens = new CopyOnWriteArrayList<>();
    public volatile String cacheKey;
    public final Map<String, Integer> adTurns = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dataDir, mediaDir;
    private final JsonObject data;
    private final Map<String, JsonObject> subs = new LinkedHashMap<>(), items = new LinkedHashMap<>();

    public static StubWebService start(int port) {
        try { return new StubWebService(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) throws Exception {
        StubWebService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub web service at " + s.baseUrl());
        Thread.currentThread().join();
    }

    private StubWebService(int port) throws IOException {
        dataDir = findDataDir();
        mediaDir = dataDir.resolve("media").toAbsolutePath().normalize();
        data = JsonParser.parseString(Files.readString(dataDir.resolve("webservice.json"))).getAsJsonObject();
        cacheKey = str(data, "cacheKey");
        for (JsonElement e : data.getAsJsonArray("subCategories")) subs.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("items")) { JsonObject it = complete(e.getAsJsonObject()); items.put(str(it, "id"), it); }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    private static Path findDataDir() {
        String p = System.getProperty("stub.data");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent())
            if (Files.exists(d.resolve("stubs/data/webservice.json"))) return d.resolve("stubs/data");
        return Paths.get("stubs/data");
    }

    /** Fills the item fields the data file leaves out: names, derived dates, image-only list, defaults. */
    private JsonObject complete(JsonObject it) {
        JsonObject sub = subs.get(str(it, "categoryid"));
        if (sub == null) throw new IllegalStateException("item " + str(it, "id") + " has unknown categoryid");
        it.addProperty("categoryName", str(sub, "name"));
        if (!it.has("activeCategoryImage")) it.add("activeCategoryImage", sub.get("image"));
        JsonArray only = new JsonArray();
        for (JsonElement img : it.getAsJsonArray("images")) if (!img.getAsString().endsWith(".mp4")) only.add(img);
        it.add("imageOnly", only);
        String[] dt = str(it, "created_date").split(" "), hm = dt[1].split(":");
        int h = Integer.parseInt(hm[0]);
        it.addProperty("createdDate", dt[0]);
        it.addProperty("createdTime", String.format("%02d:%s%s", (h + 11) % 12 + 1, hm[1], h < 12 ? "am" : "pm"));
        if (!it.has("share_url")) it.addProperty("share_url", "https://example.org/item/" + str(it, "id"));
        for (String k : new String[]{"musicpath", "postAdsId", "postAdsVideoUrl", "postAdsSkip", "postAdsTitle"})
            if (!it.has(k)) it.add(k, JsonNull.INSTANCE);
        for (String k : new String[]{"editorpick", "emergency", "videopodcast"}) if (!it.has(k)) it.addProperty(k, false);
        return it;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) serveFile(ex, path.substring(7));
            else if (path.endsWith("/webservice.php")) api(ex, query(ex.getRequestURI().getRawQuery()));
            else json(ex, 404, obj(0, "msg", "not found"));
        } catch (RuntimeException e) {
            json(ex, 500, obj(0, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static int num(Map<String, String> q, String k, int def) {
        try { return Integer.parseInt(q.getOrDefault(k, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        int limit = Math.max(1, num(q, "limit", 10)), start = Math.max(0, num(q, "start", 0));
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject o) -> str(o, "created_date")).reversed();
        switch (action) {
            case "ping" -> send(ex, 200, "text/plain; charset=utf-8", "pong".getBytes(StandardCharsets.UTF_8));
            case "home_setting" -> {
                JsonArray res = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("sections")) {
                    JsonObject s = e.getAsJsonObject(), sec = new JsonObject();
                    sec.add("category", subs.get(str(s, "category")));
                    JsonArray its = new JsonArray();
                    for (JsonElement id : s.getAsJsonArray("items")) its.add(items.get(id.getAsString()));
                    sec.add("items", its);
                    res.add(sec);
                }
                json(ex, 200, result(res));
            }
            case "maincategory" -> json(ex, 200, result(data.getAsJsonArray("mainCategories")));
            case "subcategory" -> json(ex, 200, result(toArray(subs.values().stream()
                    .filter(s -> str(s, "maincategoryid").equals(q.get("categoryid"))))));
            case "sorting" -> {
                String col = q.getOrDefault("column", "created_date");
                Comparator<JsonObject> c = Comparator.comparing(o -> str(o, col), StubWebService::compareValues);
                if ("desc".equalsIgnoreCase(q.get("order"))) c = c.reversed();
                json(ex, 200, page(inCategory(q.get("categoryId")).sorted(c), start, limit));
            }
            case "loadmoreafter" -> {
                List<JsonObject> l = inCategory(q.get("categoryId")).sorted(newest).collect(Collectors.toList());
                String after = q.getOrDefault("itemId", "");
                int i = after.isBlank() ? 0 : IntStream.range(0, l.size()).filter(k -> str(l.get(k), "id").equals(after)).findFirst().orElse(l.size() - 1) + 1;
                json(ex, 200, result(toArray(l.stream().skip(i).limit(limit))));
            }
            case "search_me" -> {
                String s = q.getOrDefault("searchData", "").trim().toLowerCase(Locale.ROOT);
                Predicate<JsonObject> hit = o -> Stream.of("title", "subtitle", "longDescription")
                        .anyMatch(k -> str(o, k) != null && str(o, k).toLowerCase(Locale.ROOT).contains(s));
                json(ex, 200, page(s.isEmpty() ? Stream.empty() : items.values().stream().filter(hit).sorted(newest), start, limit));
            }
            case "editor50items" -> json(ex, 200, page(flagged("editorpick").sorted(newest), start, limit));
            case "videopodcast50items" -> json(ex, 200, page(flagged("videopodcast").sorted(newest), start, limit));
            case "latest50items" -> {
                Set<String> mains = Arrays.stream(q.getOrDefault("filters", "").split(","))
                        .map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toSet());
                Stream<JsonObject> s = "1".equals(q.get("emergency")) ? flagged("emergency") : items.values().stream();
                s = s.filter(o -> mains.isEmpty() || mains.contains(str(subs.get(str(o, "categoryid")), "maincategoryid")));
                json(ex, 200, page(s.sorted(newest), start, limit));
            }
            case "getItemDetail" -> {
                JsonObject it = items.get(q.getOrDefault("itemId", ""));
                JsonObject r = obj(it == null ? 0 : 1, "result", null);
                r.add("result", it == null ? JsonNull.INSTANCE : it);
                // Where the item stands in its sub category's list, in the order Items asks for.
                if (it != null) r.addProperty("page", inCategory(str(it, "categoryid")).sorted(newest).collect(Collectors.toList()).indexOf(it));
                json(ex, 200, r);
            }
            case "update_token" -> {
                tokens.add(Map.of("token", q.getOrDefault("token", ""), "enabled", q.getOrDefault("enabled", ""),
                        "device", q.getOrDefault("device", "")));
                json(ex, 200, obj(1, "msg", "Token saved"));
            }
            case "contact" -> {
                Map<String, String> c = new LinkedHashMap<>();
                for (String k : new String[]{"fullname", "email", "msg"}) c.put(k, q.getOrDefault(k, "").trim());
                boolean ok = c.values().stream().noneMatch(String::isEmpty);
                if (ok) contacts.add(Collections.unmodifiableMap(c));
                json(ex, 200, obj(ok ? 1 : 0, "msg", ok ? "Thank you, your message was sent" : "Missing field"));
            }
            case "videoads" -> {
                JsonArray ads = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("videoAds")) {
                    JsonObject ad = e.getAsJsonObject().deepCopy();
                    if (!str(ad, "video_type").equals(q.get("video_type"))) continue;
                    String link = str(ad, "adLink").toLowerCase(Locale.ROOT);
                    if (!ad.has("isPlayable")) ad.addProperty("isPlayable", link.endsWith(".mp4"));
                    if (!ad.has("isImage")) ad.addProperty("isImage", link.matches(".*\\.(png|jpe?g|gif|webp)"));
                    ads.add(ad);
                }
                // The ads of a type take turns: each answer puts the one that is due first.
                int turn = adTurns.merge(q.getOrDefault("video_type", ""), 1, Integer::sum) - 1;
                JsonArray due = new JsonArray();
                for (int i = 0; i < ads.size(); i++) due.add(ads.get((turn + i) % ads.size()));
                json(ex, 200, result(due));
            }
            case "validatecache" -> {
                String key = cacheKey;
                json(ex, 200, obj(key != null && key.equals(q.get("cachekey")) ? 1 : 0, "result", key));
            }
            case "versions" -> {
                String latest = str(data, "latestVersion");
                boolean older = compareVersions(q.getOrDefault("versionname", ""), latest) < 0;
                JsonObject v = new JsonObject();
                v.addProperty("latest", latest);
                v.addProperty("force_update", older);
                JsonObject r = obj(older ? 0 : 1, "result", null);
                r.add("result", v);
                json(ex, 200, r);
            }
            default -> json(ex, 404, obj(0, "msg", "unknown action"));
        }
    }

    private Stream<JsonObject> inCategory(String subId) {
        return items.values().stream().filter(o -> str(o, "categoryid").equals(subId));
    }

    private Stream<JsonObject> flagged(String flag) {
        return items.values().stream().filter(o -> o.get(flag).getAsBoolean());
    }

    private static JsonArray toArray(Stream<? extends JsonElement> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    /** Page index start: offset = start * limit. */
    private static JsonObject page(Stream<JsonObject> s, int start, int limit) {
        return result(toArray(s.skip((long) start * limit).limit(limit)));
    }

    private static JsonObject result(JsonArray a) {
        JsonObject r = obj(a.size() > 0 ? 1 : 0, "result", null);
        r.add("result", a);
        return r;
    }

    private static JsonObject obj(int status, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty(key, value);
        return o;
    }

    /** Numbers compare numerically, everything else as text; nulls first. */
    private static int compareValues(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); }
        catch (NumberFormatException e) { return a.compareToIgnoreCase(b); }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(lead(x, i), lead(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int lead(String[] parts, int i) {
        String d = i < parts.length ? parts[i].replaceAll("^\\D*(\\d*).*$", "$1") : "";
        return d.isEmpty() ? 0 : Integer.parseInt(d.length() > 9 ? d.substring(0, 9) : d);
    }

    /** Rewrites every string starting with "media/" to an absolute URL on this server. */
    private JsonElement absolutize(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), absolutize(en.getValue())));
            return o;
        }
        if (e.isJsonArray()) return toArray(StreamSupport.stream(e.getAsJsonArray().spliterator(), false).map(this::absolutize));
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("media/"))
            return new JsonPrimitive(baseUrl() + e.getAsString());
        return e;
    }

    private void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(absolutize(body)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path f = mediaDir.resolve(dec(name)).normalize();
        if (!f.startsWith(mediaDir) || !Files.isRegularFile(f)) { json(ex, 404, obj(0, "msg", "not found")); return; }
        long len = Files.size(f), from = 0, to = len - 1;
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "wav", "audio/wav", "mp4", "video/mp4",
                "html", "text/html; charset=utf-8").getOrDefault(n.substring(n.lastIndexOf('.') + 1), "application/octet-stream");
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
                else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1])); }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) { from = len; }
            if (from >= len || from > to) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            code = 206;
        }
        long count = to - from + 1;
        h.set("Content-Length", String.valueOf(count));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || count == 0 ? -1 : count);
        if (head || count == 0) return;
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[8192];
            for (long left = count; left > 0; ) {
                int k = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (k < 0) break;
                out.write(buf, 0, k);
                left -= k;
            }
        }
    }
}
