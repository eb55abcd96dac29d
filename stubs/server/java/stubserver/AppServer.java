// A stand-in for the app's server, for tests and the start command. It serves on 127.0.0.1 the calls of
// retrofit/ApiInterface.kt (account, JWT, group sync, activity catalogue, device analytics, force update,
// recommended apps, with their icons) and the news headlines, keeps its data in memory while it runs, and
// writes each request line and each OTP it "mails" to its log file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private final HttpServer server;
    private final Path log;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new HashMap<>();      // by emailId
    private final Map<String, String> otps = new HashMap<>();           // emailId -> OTP not yet used
    private final Map<String, String> tokens = new HashMap<>();         // token -> deviceUniqueId
    private final Map<Integer, JsonObject> groups = new LinkedHashMap<>(); // both kinds share one id sequence
    private final List<JsonObject> analytics = new ArrayList<>();
    private final JsonArray forceUpdate = resource("forceupdate.json").getAsJsonArray();
    private int nextId = 1;
    private final Map<String, Integer> failing = new HashMap<>();      // call -> HTTP status of its next answer
    private boolean omitEmptyLists;

    private AppServer(int port) throws IOException {
        String name = System.getProperty("stubserver.log");
        log = name != null ? Paths.get(name) : Files.createTempFile("stubserver", ".log");
        Files.write(log, new byte[0]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String otpBaseUrl() {
        return "http://127.0.0.1:" + port() + "/cumulus_ai_api/";
    }

    public String aboutUsBaseUrl() {
        return "http://127.0.0.1:" + port() + "/CentralUtility/";
    }

    public String newsBaseUrl() {
        return "http://127.0.0.1:" + port() + "/v2/";
    }

    public Path logFile() {
        return log;
    }

    public synchronized List<JsonObject> deviceAnalytics() {
        return new ArrayList<>(analytics);
    }

    /** For tests: the version that forceUpdateDetails gives for android, and whether the update is forced. */
    public synchronized void setForceUpdate(String appVersion, boolean forced) {
        forceUpdate.get(0).getAsJsonObject().addProperty("appVersion", appVersion);
        forceUpdate.get(0).getAsJsonObject().addProperty("updateForceFlag", String.valueOf(forced));
    }

    /** For tests: the next request of the call (e.g. "POST verifyOTP") is answered with this HTTP status. */
    public synchronized void failNext(String call, int status) {
        failing.put(call, status);
    }

    /** For tests: getUserActivities leaves out an empty list instead of sending []. */
    public synchronized void setOmitEmptyLists(boolean omit) {
        omitEmptyLists = omit;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println(s.otpBaseUrl());
        System.out.println(s.aboutUsBaseUrl());
        System.out.println(s.newsBaseUrl());
        System.out.println("log: " + s.logFile());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        log(method + " " + ex.getRequestURI());
        if (path.startsWith("/CentralUtility/icons/") && method.equals("GET")) {
            icon(ex, path.substring("/CentralUtility/".length()));
            return;
        }
        int code = 200;
        JsonElement out;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (path.startsWith("/v2/") && method.equals("GET")) {
                out = news(q);
            } else if (path.equals("/CentralUtility/getAppsInfo") && method.equals("GET")) {
                JsonArray apps = byPlatform(resource("apps.json").getAsJsonArray(), q.get("platformType"));
                // Each icon lies beside the data files and is handed out under this server's own address.
                for (JsonElement e : apps) {
                    e.getAsJsonObject().addProperty("appIcon", aboutUsBaseUrl() + str(e.getAsJsonObject(), "appIcon"));
                }
                out = apps;
            } else if (!path.startsWith("/cumulus_ai_api/")) {
                code = 404;
                out = envelope(404, false, "Not found.", null);
            } else {
                String call = method + " " + path.substring("/cumulus_ai_api/".length());
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                boolean open = call.equals("POST login") || call.equals("POST verifyOTP") || call.equals("GET createJWTToken")
                        || call.equals("POST saveDeviceAnalytics") || call.equals("GET forceUpdateDetails");
                Integer failed = failing.remove(call);
                if (failed != null) {
                    code = failed;
                    out = envelope(failed, false, "Server error.", null);
                } else if (!open && (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7)))) {
                    code = 401;
                    out = envelope(401, false, "Unauthorized.", null);
                } else {
                    out = call(call, q, in);
                    if (out == null) {
                        code = 404;
                        out = envelope(404, false, "Not found.", null);
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            out = envelope(400, false, "Bad request: " + e, null);
        }
        byte[] bytes = out.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A recommended app's icon, a PNG beside the data files; 404 for a name that isn't there. */
    private void icon(HttpExchange ex, String name) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/stubserver/" + name)) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            if (in == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = in.readAllBytes();
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
        }
        ex.close();
    }

    private JsonObject call(String call, Map<String, String> q, JsonObject in) throws IOException {
        long now = System.currentTimeMillis();
        switch (call) {
            case "POST login": {
                String email = str(in, "emailId");
                if (email.isEmpty()) return envelope(400, false, "emailId is required.", null);
                JsonObject user = users.get(email);
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("userInfoId", users.size() + 1);
                    user.addProperty("userId", UUID.randomUUID().toString());
                    user.addProperty("emailId", email);
                    user.addProperty("emailVerification", "false");
                    user.addProperty("createdDate", now);
                    users.put(email, user);
                }
                user.addProperty("fcmId", str(in, "fcmId"));
                user.addProperty("deviceId", str(in, "deviceId"));
                user.addProperty("updatedDate", now);
                if (str(in, "googleLogin").equals("true")) {
                    user.addProperty("emailVerification", "true");
                    return envelope(200, true, "Login successful.", user);
                }
                String otp = String.format("%06d", random.nextInt(1000000));
                otps.put(email, otp);
                log("OTP for " + email + ": " + otp);
                return envelope(200, true, "OTP sent to " + email + ".", user);
            }
            case "POST verifyOTP": {
                String email = str(in, "emailId");
                if (!otps.containsKey(email) || !otps.get(email).equals(str(in, "otp")))
                    return envelope(400, false, "Invalid OTP.", null);
                otps.remove(email);
                JsonObject user = users.get(email);
                user.addProperty("emailVerification", "true");
                user.addProperty("updatedDate", now);
                return envelope(200, true, "OTP verified.", user);
            }
            case "GET createJWTToken": {
                String device = q.getOrDefault("deviceUniqueId", "");
                if (device.isEmpty()) return envelope(400, false, "deviceUniqueId is required.", null);
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, device);
                return envelope(200, true, "Token created.", new JsonPrimitive(token));
            }
            case "POST saveUserActivities":
            case "POST saveUserCustomActivities": {
                if (userById(str(in, "userId")) == null) return envelope(404, false, "No such user.", null);
                int id = nextId++;
                in.addProperty(call.contains("Custom") ? "userCustomActivitiesId" : "userActivitiesId", id);
                in.addProperty("createdDate", now);
                in.addProperty("updatedDate", now);
                groups.put(id, in);
                return envelope(200, true, "Saved.", in);
            }
            case "POST editUserActivities":
                return edit(in, "userActivitiesId", "userActivitiesId", now);
            case "POST editUserCustomActivities":
                return edit(in, "userCustomActivitiesId", "userCustomActivitiesId", now);
            case "POST editGroupSwitchStatus":
                return edit(in, "userActivitiesId", null, now);
            case "GET getUserActivities": {
                JsonArray regular = new JsonArray();
                JsonArray custom = new JsonArray();
                for (JsonObject g : groups.values()) {
                    if (str(g, "userId").equals(q.getOrDefault("userId", ""))) (g.has("userActivitiesId") ? regular : custom).add(g);
                }
                JsonObject data = new JsonObject();
                if (!omitEmptyLists || regular.size() > 0) data.add("userActivitiesList", regular);
                if (!omitEmptyLists || custom.size() > 0) data.add("customActivities", custom);
                return envelope(200, true, "User activities.", data);
            }
            case "DELETE deleteUserActivities":
                return delete(q.get("userActivitiesId"), "userActivitiesId");
            case "DELETE deleteUserCustomActivities":
                return delete(q.get("userCustomActivitiesId"), "userCustomActivitiesId");
            case "DELETE deleteUser": {
                JsonObject user = userById(q.getOrDefault("userId", ""));
                if (user == null) return envelope(404, false, "No such user.", null);
                users.remove(str(user, "emailId"));
                groups.values().removeIf(g -> str(g, "userId").equals(str(user, "userId")));
                return envelope(200, true, "User deleted.", null);
            }
            case "GET getActivities":
                return resource("activities.json").getAsJsonObject();
            case "POST saveDeviceAnalytics":
                analytics.add(in);
                return envelope(200, true, "Device details saved.", null);
            case "GET forceUpdateDetails":
                return envelope(200, true, "Force update details.",
                        byPlatform(forceUpdate, q.get("platformType")));
            default:
                return null;
        }
    }

    // idKey names the id in the request; kind, if given, the id field the stored group must have.
    private JsonObject edit(JsonObject in, String idKey, String kind, long now) {
        JsonObject g = groups.get(in.get(idKey).getAsInt());
        if (g == null || (kind != null && !g.has(kind))) return envelope(404, false, "No such group.", null);
        for (String f : new String[] {"userId", "groupSwitchStatus", "timeLimit", "applist", "activitiesList"}) {
            if (in.has(f)) g.add(f, in.get(f));
        }
        g.addProperty("updatedDate", now);
        return envelope(200, true, "Updated.", g);
    }

    private JsonObject delete(String id, String kind) {
        JsonObject g = groups.get(Integer.parseInt(id));
        if (g == null || !g.has(kind)) return envelope(404, false, "No such group.", null);
        groups.remove(Integer.parseInt(id));
        return envelope(200, true, "Deleted.", null);
    }

    private JsonObject news(Map<String, String> q) {
        JsonObject news = resource("news.json").getAsJsonObject();
        String category = q.getOrDefault("category", "");
        String words = q.getOrDefault("q", "").toLowerCase();
        JsonArray articles = new JsonArray();
        for (JsonElement e : news.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            String text = (str(a, "title") + " " + str(a, "description")).toLowerCase();
            if ((category.isEmpty() || category.equalsIgnoreCase(str(a, "category"))) && text.contains(words)) {
                a.remove("category");
                articles.add(a);
            }
        }
        news.addProperty("totalResults", articles.size());
        news.add("articles", articles);
        return news;
    }

    private static JsonArray byPlatform(JsonArray all, String platformType) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            if (platformType == null || platformType.equals(str(e.getAsJsonObject(), "platformType"))) out.add(e);
        }
        return out;
    }

    private JsonObject userById(String userId) {
        for (JsonObject u : users.values()) {
            if (str(u, "userId").equals(userId)) return u;
        }
        return null;
    }

    private static JsonObject envelope(int statusCode, boolean status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", statusCode);
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonElement resource(String name) {
        try (InputStreamReader r = new InputStreamReader(AppServer.class.getResourceAsStream("/stubserver/" + name), UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return q;
    }

    private void log(String line) throws IOException {
        Files.write(log, (line + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
