// Replacement of the app's own HTTP server (test code): users, tokens, devices, catalogue, entitlements, vouchers,
// highlights, bookmarks and tracking events held in memory on 127.0.0.1:7980, seeded from stubs/server/data/seed.json.
package za.co.lannelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class AppServer {
    public static final int PORT = 7980;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    static final File DATA = new File("stubs/server/data");

    private static HttpServer server;
    private static ExecutorService executor;

    static final class User {
        int id;
        String username, email, password, googleId;
        final Set<Integer> entitlements = new LinkedHashSet<>();
    }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    static final Map<String, JsonObject> vouchers = new HashMap<>();
    static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    static final Map<String, String> queries = new HashMap<>();
    static final Map<String, Map<String, JsonObject>> highlights = new HashMap<>(), bookmarks = new HashMap<>();
    static final List<JsonObject> events = new ArrayList<>(), forgotPasswordRequests = new ArrayList<>();
    static JsonArray categories = new JsonArray();

    private static final String[] LOCATION_KEYS = {"id", "text", "preText", "postText", "position", "file", "chapter", "start", "end", "page"};
    private static final Pattern FILE = Pattern.compile("/(files|jackets)/([^/]+)");
    private static final Pattern VOUCHER = Pattern.compile("/content/voucher/([^/]+)/redeem/([^/]+)");
    private static final Pattern ANNOTATION = Pattern.compile("/content/applications/([^/]+)/(highlights|bookmarks)(?:/([^/]+))?");

    private AppServer() {}

    //region Test API
    /** Starts the one server of this JVM, seeded, unless it runs already. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "app-server"); t.setDaemon(true); return t; });
            server.setExecutor(executor);
            server.createContext("/", AppServer::handle);
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("App server could not start on port " + PORT, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Drops everything the server was sent and reloads the seed. */
    public static synchronized void reset() {
        users.clear(); tokens.clear(); products.clear(); vouchers.clear(); devices.clear(); queries.clear();
        highlights.clear(); bookmarks.clear(); events.clear(); forgotPasswordRequests.clear();
        StandIns.googleAccessTokens.clear();
        JsonObject seed;
        try {
            seed = JsonParser.parseString(Files.readString(new File(DATA, "seed.json").toPath())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Seed not found under " + DATA.getAbsolutePath(), e);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("id").getAsInt(), str(o, "username"), str(o, "email"), str(o, "password"));
            if (o.has("token")) tokens.put(str(o, "token"), u.id);
            for (JsonElement p : o.getAsJsonArray("entitlements")) u.entitlements.add(p.getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("products")) products.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("vouchers")) vouchers.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject().deepCopy());
        categories = seed.getAsJsonArray("categories");
    }

    /** A fresh auth token for the user, as a sign-in would issue. */
    public static synchronized String issueToken(int userId) {
        String token = "tok-" + UUID.randomUUID();
        tokens.put(token, userId);
        return token;
    }

    public static synchronized Integer userIdOf(String usernameOrEmail) {
        User u = findUser(usernameOrEmail);
        return u == null ? null : u.id;
    }

    public static synchronized List<JsonObject> trackingEvents() { return copy(events); }

    /** The raw query string of the last request to the path, or null. */
    public static synchronized String lastQuery(String path) { return queries.get(path); }

    public static synchronized List<JsonObject> forgotPasswordRequests() { return copy(forgotPasswordRequests); }

    public static synchronized List<JsonObject> highlights(int userId, String appId) {
        return copy(highlights.getOrDefault(userId + "|" + appId, Map.of()).values());
    }

    public static synchronized List<JsonObject> bookmarks(int userId, String appId) {
        return copy(bookmarks.getOrDefault(userId + "|" + appId, Map.of()).values());
    }

    /** The token RegisterDevice gave the device, or null. */
    public static synchronized String deviceToken(String deviceId) {
        for (JsonObject d : devices.values()) if (deviceId.equals(str(d, "deviceId"))) return str(d, "authToken");
        return null;
    }
    //endregion

    //region Plumbing
    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String q(String name) { return query.get(name); }

        /** A field of a JSON-object body, or null. */
        String b(String name) { return body.startsWith("{") ? str(JsonParser.parseString(body).getAsJsonObject(), name) : null; }

        int qInt(String name, int def) {
            String v = q(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) {
        try (ex) {
            Req r = new Req(ex);
            Matcher file = FILE.matcher(r.path);
            if (file.matches()) {
                sendFile(ex, file.group(1), file.group(2));
                return;
            }
            synchronized (AppServer.class) {
                if (!StandIns.handle(r)) route(r);
            }
        } catch (Exception e) {
            try { json(ex, 500, error(String.valueOf(e))); } catch (Exception ignored) { }
        }
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void sendFile(HttpExchange ex, String dir, String name) throws IOException {
        File file = new File(DATA, dir + "/" + name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) {
            json(ex, 404, error("No such file: " + name));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = switch (ext) {
            case "epub" -> "application/epub+zip";
            case "pdf" -> "application/pdf";
            case "mp3" -> "audio/mpeg";
            case "mp4" -> "video/mp4";
            case "png" -> "image/png";
            default -> "application/zip";
        };
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_message", message);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<JsonObject> copy(Iterable<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : items) list.add(o.deepCopy());
        return list;
    }

    private static String isoNow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date());
    }
    //endregion

    //region Users and tokens
    /** A new user; id 0 takes the next free id. */
    static User newUser(int id, String username, String email, String password) {
        User u = new User();
        u.id = id != 0 ? id : 1 + users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        u.username = username;
        u.email = email;
        u.password = password;
        users.put(u.id, u);
        return u;
    }

    static User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null) return null;
        for (User u : users.values())
            if (usernameOrEmail.equalsIgnoreCase(u.username) || usernameOrEmail.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** The user a token names, or null. */
    static User userOf(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The body of every call that signs a user in: a new token and the Base64 user hash. */
    static JsonObject authBody(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("authToken", issueToken(u.id));
        o.addProperty("user", userHash(u));
        return o;
    }

    static String userHash(User u) {
        JsonObject hash = new JsonObject();
        hash.addProperty("id", u.id);
        hash.addProperty("email", u.email);
        hash.addProperty("username", u.username);
        return Base64.getEncoder().encodeToString(hash.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean passwordMatches(User u, String password) {
        return u != null && u.password != null && u.password.equals(password);
    }

    /** The user the header's token names; null, answered 401, when there is none. */
    private static User authed(Req r, String header) throws IOException {
        User u = userOf(r.header(header));
        if (u == null) json(r.ex, 401, error("Invalid or missing auth token"));
        return u;
    }
    //endregion

    //region Routes
    private static void route(Req r) throws IOException {
        HttpExchange ex = r.ex;
        String p = r.path;
        Matcher m;
        queries.put(p, ex.getRequestURI().getRawQuery());
        if (p.equals("/auth/AuthenticateUser")) {
            if ("GOOGLE".equals(r.q("provider"))) { StandIns.googleSignIn(r); return; }
            User u = findUser(r.q("userId"));
            if (!passwordMatches(u, r.b("password"))) json(ex, 401, error("Invalid username or password"));
            else json(ex, 200, authBody(u));
        } else if (p.equals("/auth/RegisterUser")) {
            register(r);
        } else if (p.equals("/auth/ForgotPassword")) {
            forgotPassword(r);
        } else if (p.equals("/profile/RegisterDevice")) {
            registerDevice(r);
        } else if (p.equals("/profile/RenewAuthToken")) {
            String old = r.q("authToken") != null ? r.q("authToken") : r.header("Token");
            User u = userOf(old);
            if (u == null) { json(ex, 401, error("Invalid or expired auth token")); return; }
            tokens.remove(old);
            json(ex, 200, authBody(u));
        } else if (p.equals("/profile/TrackEvents") && r.method.equals("POST")) {
            trackEvents(r);
        } else if (p.matches("/assets/[^/]+/index\\.php")) {
            listEntities(r);
        } else if (p.equals("/library")) {
            library(r);
        } else if ((m = VOUCHER.matcher(p)).matches()) {
            redeem(r, m.group(2));
        } else if ((m = ANNOTATION.matcher(p)).matches()) {
            annotations(r, m.group(1), m.group(2).equals("highlights"), m.group(3));
        } else {
            json(ex, 404, error("No route for " + r.method + " " + p));
        }
    }

    private static void register(Req r) throws IOException {
        String username = r.q("username"), email = r.q("email"), password = r.b("password");
        boolean taken = findUser(username) != null;
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
            json(r.ex, 400, error("Username, e-mail and password are required"));
        } else if (taken || findUser(email) != null) {
            json(r.ex, 409, error(taken ? "Username already taken" : "E-mail already registered"));
        } else {
            json(r.ex, 200, authBody(newUser(0, username, email, password)));
        }
    }

    private static void forgotPassword(Req r) throws IOException {
        String email = r.q("email");
        JsonObject request = new JsonObject();
        for (String k : new String[]{"email", "appId", "appVersion", "appType"}) request.addProperty(k, r.q(k));
        User u = findUser(email);
        forgotPasswordRequests.add(request);
        if (StringUtils.isEmpty(email)) json(r.ex, 400, error("E-mail is required"));
        else if (!email.equalsIgnoreCase(u == null ? null : u.email)) json(r.ex, 404, error("No account with that e-mail"));
        else json(r.ex, 200, new JsonObject());
    }

    private static void registerDevice(Req r) throws IOException {
        String appId = r.q("appId"), deviceId = r.q("deviceId");
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(deviceId)) { json(r.ex, 400, error("appId and deviceId are required")); return; }
        JsonObject device = devices.computeIfAbsent(appId + "|" + deviceId, k -> new JsonObject());
        for (String k : new String[]{"appId", "appName", "appVersion", "platform", "platformDetail", "deviceId", "deviceDetail"})
            device.addProperty(k, r.q(k));
        User u = userOf(r.q("authToken"));
        if (u != null) device.addProperty("userId", u.id);
        if (!device.has("authToken")) device.addProperty("authToken", "dev-" + UUID.randomUUID());
        JsonObject o = new JsonObject();
        o.addProperty("authToken", str(device, "authToken"));
        json(r.ex, 200, o);
    }

    private static void trackEvents(Req r) throws IOException {
        User u = authed(r, "AuthToken");
        if (u == null) return;
        JsonElement body = JsonParser.parseString(r.body.isEmpty() ? "null" : r.body);
        if (!body.isJsonArray()) { json(r.ex, 400, error("A JSON array of events is expected")); return; }
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            event.addProperty("appId", r.q("appId"));
            event.addProperty("deviceId", r.q("deviceId"));
            event.addProperty("userId", u.id);
            events.add(event);
        }
        JsonObject o = new JsonObject();
        o.addProperty("received", body.getAsJsonArray().size());
        json(r.ex, 200, o);
    }

    private static void listEntities(Req r) throws IOException {
        String type = r.q("entitytype");
        if (!"listentities".equals(r.q("action"))) {
            json(r.ex, 400, error("Unknown action " + r.q("action")));
        } else if ("assetGroup".equals(type)) {
            JsonObject o = new JsonObject();
            o.addProperty("totalresultcount", categories.size());
            o.add("entities", categories.deepCopy());
            json(r.ex, 200, o);
        } else if ("contentproduct".equals(type)) {
            paged(r, new ArrayList<>(products.keySet()));
        } else {
            json(r.ex, 400, error("Unknown entity type " + type));
        }
    }

    private static void library(Req r) throws IOException {
        User u = authed(r, "Token");
        if (u == null) return;
        if (!String.valueOf(u.id).equals(r.q("userId"))) { json(r.ex, 403, error("The library of another user")); return; }
        List<Integer> ids = new ArrayList<>();
        for (int id : products.keySet()) if (u.entitlements.contains(id)) ids.add(id);
        paged(r, ids);
    }

    /** One page of products in the catalogue's format; pageindex counts from 1. */
    private static void paged(Req r, List<Integer> ids) throws IOException {
        int start = r.qInt("start", 0), limit = r.qInt("limit", 36);
        if (start < 0 || limit < 1) { json(r.ex, 400, error("start must be 0 or more and limit 1 or more")); return; }
        JsonArray entities = new JsonArray();
        for (int i = start; i < Math.min(ids.size(), start + limit); i++) entities.add(entity(products.get(ids.get(i))));
        JsonObject o = new JsonObject();
        o.addProperty("maxlistcount", limit);
        o.addProperty("totalresultcount", ids.size());
        o.addProperty("pageindex", start / limit + 1);
        o.add("entities", entities);
        json(r.ex, 200, o);
    }

    private static JsonObject entity(JsonObject p) {
        JsonObject o = new JsonObject();
        String id = p.get("id").getAsString();
        o.addProperty("id", id);
        for (String k : new String[]{"type", "name", "displayname"}) o.addProperty(k, str(p, k));
        o.addProperty("asset_url", BASE + "/files/" + str(p, "file"));
        o.addProperty("asset_file_size", String.valueOf(new File(DATA, "files/" + str(p, "file")).length()));
        o.addProperty("jacket_image", BASE + "/jackets/" + id + ".png");
        o.addProperty("lastmodified", str(p, "lastmodified"));
        JsonArray properties = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("properties").entrySet()) {
            JsonObject property = new JsonObject();
            property.addProperty("name", e.getKey());
            property.add("value", e.getValue());
            properties.add(property);
        }
        o.add("properties", properties);
        return o;
    }

    private static void redeem(Req r, String code) throws IOException {
        User u = authed(r, "Token");
        if (u == null) return;
        JsonObject voucher = vouchers.get(code);
        JsonObject o = new JsonObject();
        if (voucher == null || voucher.get("used").getAsBoolean()) {
            o.addProperty("valid", false);
            o.addProperty("error_message", voucher == null ? "Unknown voucher code" : "Voucher already used");
        } else {
            for (JsonElement p : voucher.getAsJsonArray("products")) u.entitlements.add(p.getAsInt());
            voucher.addProperty("used", true);
            voucher.addProperty("usedBy", u.id);
            o.addProperty("valid", true);
            o.add("products", voucher.getAsJsonArray("products").deepCopy());
        }
        json(r.ex, 200, o);
    }

    private static void annotations(Req r, String appId, boolean isHighlight, String guid) throws IOException {
        User u = authed(r, "Token");
        if (u == null) return;
        Map<String, JsonObject> store = (isHighlight ? highlights : bookmarks).computeIfAbsent(u.id + "|" + appId, k -> new LinkedHashMap<>());
        switch (guid == null ? "LIST " + r.method : r.method) {
            case "LIST GET" -> {
                int page = r.qInt("page.page", 0), size = r.qInt("page.size", 20);
                List<JsonObject> all = new ArrayList<>(store.values());
                JsonArray items = new JsonArray();
                for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) items.add(all.get(i));
                JsonObject o = new JsonObject();
                o.add("items", items);
                o.addProperty("totalElements", all.size());
                json(r.ex, 200, o);
            }
            case "POST" -> {
                JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
                JsonObject asset = in.has("asset") && in.get("asset").isJsonObject() ? in.getAsJsonObject("asset") : new JsonObject();
                if (str(asset, "id") == null || !str(asset, "id").matches("\\d+")) { json(r.ex, 400, error("asset.id is required")); return; }
                JsonObject item = isHighlight ? highlight(in, store.get(guid)) : bookmark(in, store.get(guid));
                item.addProperty("id", guid);
                JsonObject createdBy = new JsonObject();
                createdBy.addProperty("id", String.valueOf(u.id));
                item.add("createdBy", createdBy);
                item.add("asset", asset);
                JsonElement location = in.get("location");
                if (location != null && location.isJsonObject() && location.getAsJsonObject().size() > 0) {
                    for (String k : LOCATION_KEYS) if (!location.getAsJsonObject().has(k)) location.getAsJsonObject().add(k, JsonNull.INSTANCE);
                    item.add("location", location);
                } else {
                    item.add("location", JsonNull.INSTANCE);
                }
                store.put(guid, item);
                json(r.ex, 200, item);
            }
            case "DELETE" -> {
                store.remove(guid);
                json(r.ex, 200, new JsonObject());
            }
            default -> json(r.ex, 405, error("Method not allowed: " + r.method));
        }
    }

    /** A highlight as the list gives it back: the client's dates and version kept, each note with id and content. */
    private static JsonObject highlight(JsonObject in, JsonObject existing) {
        JsonObject o = new JsonObject();
        String now = isoNow();
        o.addProperty("createdDate", str(in, "createdDate") != null ? str(in, "createdDate") : existing != null ? str(existing, "createdDate") : now);
        o.addProperty("updatedDate", str(in, "updatedDate") != null ? str(in, "updatedDate") : now);
        o.add("color", in.has("color") ? in.get("color") : JsonNull.INSTANCE);
        o.addProperty("version", str(in, "version") != null ? in.get("version").getAsLong() : 1L);
        JsonArray notes = new JsonArray();
        if (in.has("notes") && in.get("notes").isJsonArray()) {
            for (JsonElement n : in.getAsJsonArray("notes")) {
                JsonObject note = n.getAsJsonObject().deepCopy();
                for (String k : new String[]{"id", "content"}) if (!note.has(k)) note.add(k, JsonNull.INSTANCE);
                notes.add(note);
            }
        }
        o.add("notes", notes);
        if (in.has("content")) o.add("content", in.get("content"));
        return o;
    }

    /** A bookmark as the list gives it back; the app sends no dates, so the server keeps them. */
    private static JsonObject bookmark(JsonObject in, JsonObject existing) {
        JsonObject o = new JsonObject();
        String now = isoNow();
        o.addProperty("createdDate", existing != null ? str(existing, "createdDate") : now);
        o.addProperty("updatedDate", now);
        for (String k : new String[]{"label", "chapter", "page", "file", "position", "version"})
            o.add(k, in.has(k) ? in.get(k) : JsonNull.INSTANCE);
        return o;
    }
    //endregion
}
