// Stand-in for the app's backend server: a small HTTP server (JDK com.sun.net.httpserver + Gson) on
// 127.0.0.1 that serves the endpoints of SmartBuddyApi and SmartBuddyApi2. It keeps accounts,
// sessions, children and their data in memory and computes every answer from them. Errors travel
// as the app reads them: HTTP 200 with the headers errorCode and errorMessage (0 = success).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The running server. {@link #start()} binds a free port on 127.0.0.1; {@link #baseUrl()} gives
 * the Retrofit base URL (with its trailing slash). The public methods below the routing part
 * seed data that in real life comes from elsewhere (card transactions, stamps, feed, pushes) and
 * read the codes that the real server would send by mail or SMS.
 */
public final class Backend {

    // ---- error codes the app knows (model/ErrorCodes) ----
    static final int UNAUTHORIZED = 401, AUTH_NOT_VALID = 403, ROUTE = 2001, COULD_NOT_EXTEND_TOKEN = 2003,
            BAD_INPUT = 3000, CRYPTO_DECODE_FAIL = 4003, USER_NOT_FOUND = 5004, OTP_INVALID = 5009,
            EXISTED_LOGIN_ID = 5011, GOAL_DEFAULT_EXISTED = 5012, PASSWORD_INCORRECT = 5015,
            NOT_PARENT_OF_CHILD = 5018, FEED_NOT_FOUND = 5020, WEARABLE_NOT_FOUND = 5021,
            ACCOUNT_DISABLED = 5030, NOT_ACTIVATED = 5031, USER_READY_TO_USE = 5033, COULD_NOT_ACTIVATE = 5034,
            SOCIAL_USED_ELSEWHERE = 5043, USERNAME_USED = 5044, CLAIMED_BEFORE = 5047, CLAIM_YOURSELF = 5050,
            NOTIFICATION_NOT_DELETABLE = 5052, SCHOOL_NOT_FOUND = 5055, COULD_NOT_CHANGE_EMAIL = 5056,
            NO_GOAL = 5057, WATCH_SETTINGS_INVALID = 5065, FORCE_CHANGE_BAD_TOKEN = 5064,
            EXPIRED_PASSWORD = 5067, PASSWORD_LENGTH = 5069, PASSWORD_UPPER = 5070, PASSWORD_LOWER = 5071,
            PASSWORD_NUMBER = 5072, PASSWORD_SPECIAL = 5073, PASSWORD_SAME = 5074, CC_CARD_EXISTED = 6011,
            NO_CARD_TO_REMOVE = 6012, CANNOT_REMOVE_ACTIVE_SB = 6013, EZL_CARD_EXISTED = 6016,
            CHILD_HAS_SB_CARD = 6017;

    /** Thrown by a handler: becomes HTTP 200 with errorCode/errorMessage headers. */
    static final class ApiException extends RuntimeException {
        final int code;
        ApiException(int code, String message) { super(message); this.code = code; }
    }

    /** A handler's raw (non-JSON) answer. */
    static final class Raw {
        final byte[] bytes; final String type;
        Raw(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    /** One incoming call: path parameters, query, body and (for token routes) the caller. */
    static final class Req {
        final Map<String, String> path = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        byte[] raw = new byte[0];
        JsonObject body = new JsonObject();
        String token, rawPath;
        Session session;
        Account me;

        String q(String key) { return query.get(key); }
        String s(String key) { return str(body, key); }
        int pathInt(String key) {
            try { return Integer.parseInt(path.get(key)); } catch (NumberFormatException e) { throw new ApiException(BAD_INPUT, key + ": not a number"); }
        }
    }

    private static final class Route {
        final String method; final Pattern pattern; final List<String> names; final boolean auth, array; final Handler handler;
        Route(String method, String template, boolean auth, boolean array, Handler handler) {
            this.method = method; this.auth = auth; this.array = array; this.handler = handler;
            names = new ArrayList<>();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuffer sb = new StringBuffer();
            while (m.find()) { names.add(m.group(1)); m.appendReplacement(sb, "([^/]+)"); }
            m.appendTail(sb);
            pattern = Pattern.compile(sb.toString());
        }
    }

    // ---- stored state ----
    static final class Account {
        int id; String username, email, salt, pwdHash;
        boolean active, passwordExpired, disabled, resetRequired;
        int userType; int childId;                 // userType 1: a child's login account for childId
        String code; long codeExpiry; int attempts; // activation code while not active
        String pendingEmail, pendingKind, pendingCode; long pendingExpiry; // "set" or "change" email
        String deleteCode; long deleteExpiry;
        String claimRequestedBy;
        final Map<String, String> social = new HashMap<>(); // login type -> provider user id
        final Set<Integer> seenFeed = new HashSet<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final List<JsonObject> log = new ArrayList<>();
        JsonObject device = new JsonObject();
    }

    static final class Session { String token; int uid; long expiresAt; }

    static final class Kid {
        int id, parentId;
        JsonObject profile;                         // the Child JSON the app reads
        JsonObject allowance = new JsonObject();
        final List<JsonObject> goals = new ArrayList<>(), transactions = new ArrayList<>(), savings = new ArrayList<>(),
                stamps = new ArrayList<>(), motions = new ArrayList<>(), heartRates = new ArrayList<>();
        final Map<String, String> settings = new HashMap<>();
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    final RsaKeys keys = new RsaKeys();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Kid> kids = new LinkedHashMap<>();
    final Map<String, JsonObject> otpSessions = new HashMap<>();   // sessionId -> {childId, code, expiry, cardId}
    final Map<String, JsonObject> resetTokens = new HashMap<>();   // verify token -> {uid, expiry}
    final Map<String, JsonObject> resetCodes = new HashMap<>();    // email -> {code, expiry}
    final Map<String, JsonObject> linkTokens = new HashMap<>();    // link token -> {uid, type, socialId}
    final Map<String, String> outbox = new HashMap<>();            // username/email/phone -> last code sent
    final List<JsonObject> feed = new ArrayList<>();
    final List<JsonObject> schools = new ArrayList<>();
    final Map<String, List<JsonObject>> firmware = new LinkedHashMap<>(); // model -> releases
    final List<JsonObject> watchModels = new ArrayList<>();               // the watch models the app may set up
    final Map<String, byte[]> files = new HashMap<>();                    // served/uploaded files by path
    final List<String> versions = new ArrayList<>();
    JsonObject appConfig;
    long tokenLifetime = 3600, codeLifetime = 300;
    int nextId = 1001;

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, ApiException> refusals = new HashMap<>();   // "METHOD path" -> the error its next call gets
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    private Backend() {
        AccountApi.register(this);
        ChildApi.register(this);
        ContentApi.register(this);
        routes.sort((a, b) -> a.names.size() - b.names.size());
        ContentApi.seedDefaults(this);
    }

    /** Starts a new server with empty accounts on 127.0.0.1 and a free port. */
    public static Backend start() {
        Backend b = new Backend();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind the backend stand-in", e);
        }
        b.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::serve);
        b.server.start();
        b.baseUrl = "http://127.0.0.1:" + b.server.getAddress().getPort() + "/";
        return b;
    }

    public void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); server = null; }
    }

    /** "http://127.0.0.1:PORT/", the base URL Retrofit needs. */
    public String baseUrl() { return baseUrl; }

    /** Runs the server alone until killed, for trying it with curl. */
    public static void main(String[] args) throws InterruptedException {
        Backend b = start();
        System.out.println(b.baseUrl());
        Thread.currentThread().join();
    }

    // ---- routing ----
    void route(String method, String template, boolean auth, Handler h) { routes.add(new Route(method, template, auth, false, h)); }
    void routeArray(String method, String template, boolean auth, Handler h) { routes.add(new Route(method, template, auth, true, h)); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Req r = new Req();
            r.rawPath = path;
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            r.raw = readAll(ex.getRequestBody());
            r.token = ex.getRequestHeaders().getFirst("X-Token");
            Route found = null;
            for (Route rt : routes) {
                Matcher m = rt.pattern.matcher(path);
                if (rt.method.equals(ex.getRequestMethod()) && m.matches()) {
                    found = rt;
                    for (int i = 0; i < rt.names.size(); i++) r.path.put(rt.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                    break;
                }
            }
            if (found == null) {
                send(ex, 404, ROUTE, "No route for " + ex.getRequestMethod() + " /" + path, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            Object result;
            synchronized (this) {
                try {
                    if (r.raw.length > 0 && !"PUT".equals(ex.getRequestMethod())) {
                        JsonElement e = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
                        if (e.isJsonObject()) r.body = e.getAsJsonObject();
                    }
                    ApiException refusal = refusals.remove(ex.getRequestMethod() + " " + path);
                    if (refusal != null) throw refusal;
                    if (found.auth) authenticate(r);
                    result = found.handler.handle(r);
                } catch (ApiException e) {
                    send(ex, 200, e.code, e.getMessage(), (found.array ? "[]" : "{}").getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                } catch (com.google.gson.JsonParseException e) {
                    send(ex, 200, BAD_INPUT, "body: not JSON", "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
            }
            if (result instanceof Raw) {
                send(ex, 200, 0, "", ((Raw) result).bytes, ((Raw) result).type);
            } else {
                JsonElement json = result instanceof JsonElement ? (JsonElement) result : result == null ? new JsonObject() : gson.toJsonTree(result);
                send(ex, 200, 0, "", gson.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            send(ex, 500, 9999, String.valueOf(e), "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, int code, String message, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("errorCode", String.valueOf(code));
        ex.getResponseHeaders().set("errorMessage", message == null ? "" : message.replaceAll("[^\\x20-\\x7e]", "?"));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- sessions and checks ----
    private void authenticate(Req r) {
        if (r.token == null || r.token.isEmpty()) throw new ApiException(UNAUTHORIZED, "Missing token");
        Session s = sessions.get(r.token);
        if (s == null || accounts.get(s.uid) == null) throw new ApiException(AUTH_NOT_VALID, "Invalid token");
        if (s.expiresAt >= 0 && s.expiresAt < System.currentTimeMillis()) throw new ApiException(AUTH_NOT_VALID, "Token expired");
        r.session = s;
        r.me = accounts.get(s.uid);
    }

    Session newSession(Account a) {
        Session s = new Session();
        s.token = randomToken();
        s.uid = a.id;
        s.expiresAt = tokenLifetime < 0 ? -1 : System.currentTimeMillis() + tokenLifetime * 1000L;
        sessions.put(s.token, s);
        return s;
    }

    /** The child the path names, if the caller is its parent or its own login account. */
    Kid kid(Req r, String param) {
        Kid k = kids.get(r.pathInt(param));
        if (k == null || !(k.parentId == r.me.id || (r.me.userType > 0 && r.me.childId == k.id)))
            throw new ApiException(NOT_PARENT_OF_CHILD, "Not a child of this account");
        return k;
    }

    Account findAccount(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        for (Account a : accounts.values())
            if (nameOrEmail.equalsIgnoreCase(a.username) || nameOrEmail.equalsIgnoreCase(a.email)
                    || nameOrEmail.equals(String.valueOf(a.id))) return a;
        return null;
    }

    Account findSocial(String type, String socialId) {
        for (Account a : accounts.values()) if (socialId != null && socialId.equals(a.social.get(type))) return a;
        return null;
    }

    Account newAccount(String username, String email, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.email = email;
        a.salt = randomToken();
        if (password != null) a.pwdHash = hash(a.salt, password);
        accounts.put(a.id, a);
        return a;
    }

    boolean passwordMatches(Account a, String password) {
        return a.pwdHash != null && password != null && a.pwdHash.equals(hash(a.salt, password));
    }

    void setPassword(Account a, String password) { a.pwdHash = hash(a.salt, password); }

    /** The server's password rules, the same as the app's (8-20, upper, lower, digit, special). */
    static void checkPasswordRules(String p) {
        if (p.length() < 8 || p.length() > 20) throw new ApiException(PASSWORD_LENGTH, "password: 8 to 20 characters");
        if (!p.matches("(?s).*[A-Z].*")) throw new ApiException(PASSWORD_UPPER, "password: needs an uppercase letter");
        if (!p.matches("(?s).*[a-z].*")) throw new ApiException(PASSWORD_LOWER, "password: needs a lowercase letter");
        if (!p.matches("(?s).*\\d.*")) throw new ApiException(PASSWORD_NUMBER, "password: needs a number");
        if (!p.matches("(?s).*[^A-Za-z0-9].*")) throw new ApiException(PASSWORD_SPECIAL, "password: needs a special character");
    }

    /** Decrypts a value the app encrypted with a key from system/getpublickey. */
    String decrypt(String cipherText, String field) {
        if (cipherText == null || cipherText.isEmpty()) throw new ApiException(BAD_INPUT, field + ": missing");
        String plain = keys.decrypt(cipherText);
        if (plain == null) throw new ApiException(CRYPTO_DECODE_FAIL, field + ": cannot decrypt");
        return plain;
    }

    String newCode(String... recipients) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        for (String to : recipients) if (to != null) outbox.put(to.toLowerCase(Locale.ROOT), code);
        return code;
    }

    void log(Account a, String type, String title, String... content) {
        JsonObject e = obj("type", type, "title", title, "timestamp", now());
        JsonArray c = new JsonArray();
        for (String s : content) c.add(s);
        e.add("content", c);
        a.log.add(0, e);
    }

    String randomToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ---- JSON helpers ----
    static long now() { return System.currentTimeMillis() / 1000L; }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.add(k, JsonNull.INSTANCE);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v.toString());
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); } catch (RuntimeException x) { return 0; }
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o.deepCopy());
        return a;
    }

    /** One page of items and the relative URL of the next page ("" on the last page). */
    static JsonObject page(List<JsonObject> items, Req r, String listKey, int size) {
        int pageNo = 1;
        try { if (r.q("page") != null) pageNo = Math.max(1, Integer.parseInt(r.q("page"))); } catch (NumberFormatException ignored) { }
        int from = Math.min(items.size(), (pageNo - 1) * size), to = Math.min(items.size(), from + size);
        JsonObject result = obj(listKey, array(items.subList(from, to)));
        String next = "";
        if (to < items.size()) {
            Map<String, String> q = new LinkedHashMap<>(r.query);
            q.put("page", String.valueOf(pageNo + 1));
            StringBuilder sb = new StringBuilder("/").append(r.rawPath).append('?');
            for (Map.Entry<String, String> e : q.entrySet())
                sb.append(sb.charAt(sb.length() - 1) == '?' ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            next = sb.toString();
        }
        result.addProperty("nextUrl", next);
        return result;
    }

    // ================= seeding and inspection, for tests and the start example =================

    /** A registered and activated parent account; returns its user id. */
    public synchronized int seedAccount(String username, String email, String password) {
        Account a = newAccount(username, email, password);
        a.active = true;
        return a.id;
    }

    /** Adds a child (no card) to the parent account; returns the child id. */
    public synchronized int seedChild(String parentUsername, String childName) {
        Account p = findAccount(parentUsername);
        if (p == null) throw new IllegalArgumentException("no account " + parentUsername);
        return ChildApi.createKid(this, p, obj("childName", childName, "dob", "2015-01-01", "gender", 1)).id;
    }

    /** Gives the child an active card ("**** " + the last 4 digits), as a confirmed card link leaves it. */
    public synchronized void seedSbCard(int childId, String last4) {
        kids.get(childId).profile.addProperty("maskedPan", "**** " + last4);
        kids.get(childId).profile.addProperty("sbCardStatus", 1);
    }

    /** The activation code sent at registration (or its last resend), null once activated. */
    public synchronized String activationCodeOf(String username) {
        Account a = findAccount(username);
        return a == null || a.active ? null : a.code;
    }

    /** The last code "sent" to this username, email address or card phone (activation, reset, email, OTP). */
    public synchronized String lastCodeSentTo(String recipient) {
        return recipient == null ? null : outbox.get(recipient.toLowerCase(Locale.ROOT));
    }

    /** The one-time code of the child's open card-confirmation session, or null. */
    public synchronized String otpCodeOf(int childId) {
        for (JsonObject s : otpSessions.values()) if ((int) num(s, "childId") == childId) return str(s, "code");
        return null;
    }

    /** Seconds a new session token stays valid (negative: never expires). */
    public synchronized void setTokenLifetime(long seconds) { tokenLifetime = seconds; }

    /** Makes every token of this account expired now. */
    public synchronized void expireTokens(String username) {
        Account a = findAccount(username);
        for (Session s : sessions.values()) if (a != null && s.uid == a.id) s.expiresAt = System.currentTimeMillis() - 1000;
    }

    /** The next call of this path ("GET wearable/firmware/download") gets this error code and message, as a server that refuses it. */
    public synchronized void refuseNext(String call, int code, String message) { refusals.put(call, new ApiException(code, message)); }

    /** Marks the account's password as expired (login then says so, and the app offers to change it). */
    public synchronized void setPasswordExpired(String username, boolean expired) {
        Account a = findAccount(username);
        if (a != null) a.passwordExpired = expired;
    }

    /** The account's password must be reset before it logs in again (login then answers status 5067). */
    public synchronized void requirePasswordReset(String username) {
        findAccount(username).resetRequired = true;
    }

    /** A card payment of the child in cents (the app's money unit); cardType "SBCard", "CONCESSION" or "EZLINK". */
    public synchronized void addTransaction(int childId, int amountCents, String cardType, String storeName, long epochSeconds) {
        Kid k = kids.get(childId);
        java.time.LocalDateTime t = java.time.LocalDateTime.ofEpochSecond(epochSeconds, 0, java.time.ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochSecond(epochSeconds)));
        k.transactions.add(obj("id", k.transactions.size() + 1, "amount", amountCents, "cardType", cardType, "storeName", storeName,
                "merchantName", storeName, "tranDate", t.toLocalDate().toString(), "tranTime", t.toLocalTime().withNano(0).toString(),
                "purchasedTime", t.toString(), "createdTime", String.valueOf(epochSeconds), "transactionNumber", "T" + epochSeconds,
                "status", 1, "isOffline", 0, "currency", "SGD", "totalQuantity", 1, "items", new JsonArray(), "time", epochSeconds));
    }

    /** Cents put into the child's savings (negative: taken out). */
    public synchronized void addSaving(int childId, int amountCents, long epochSeconds) {
        kids.get(childId).savings.add(obj("amount", amountCents, "time", epochSeconds));
    }

    /** A stamp card of the child; status 0 opened, 1 completed, 2 closed. */
    public synchronized void addStamp(int childId, String name, int total, int target, int status, long epochSeconds) {
        Kid k = kids.get(childId);
        k.stamps.add(obj("id", k.stamps.size() + 1, "stampId", k.stamps.size() + 1, "detailId", "S" + (k.stamps.size() + 1), "name", name,
                "total", total, "target", target, "status", status, "costPerStamp", 1, "userId", k.id, "createdTime", epochSeconds, "lastUpdate", epochSeconds));
    }

    /** A news-feed article for every account; returns its id. */
    public synchronized int addFeed(String title, String shortDescription, String url) {
        int id = feed.size() + 1;
        feed.add(0, obj("id", id, "title", title, "shortDescription", shortDescription, "url", url, "refUrl", url, "feedType", "article",
                "categoryId", 1, "createdTime", now(), "updatedTime", now(), "pulledTime", now(), "content", shortDescription));
        return id;
    }

    /** An in-app notification for the account; returns its id. */
    public synchronized int addNotification(String username, String title, String content, boolean deletable) {
        Account a = findAccount(username);
        int id = 1;
        for (Account x : accounts.values()) id += x.notifications.size();
        a.notifications.add(0, obj("id", id, "isSeen", 0, "seenTime", 0, "isPushed", 1, "travelCounter", 0, "lastTravelledTime", 0,
                "info", obj("type", "general", "title", title, "content", content, "url", "user/" + a.id + "/notification/" + id + ".html",
                        "createdTime", now(), "category", obj("id", 1, "name", "General", "allowDelete", deletable ? 1 : 0, "isDeleted", 0))));
        return id;
    }

    /** A firmware release for a watch model; the newest added is the one offered. */
    public synchronized void addFirmware(String model, String version, byte[] image) {
        String file = model + "-" + version + ".bin";
        files.put("firmware/files/" + file, image);
        firmware.computeIfAbsent(model, m -> new ArrayList<>()).add(obj("version", version, "file", file, "releaseNote", "Firmware " + version));
    }

    /** A watch model the app may set up: watches whose BLE name starts with the prefix (features: "steps", "hr", "alarm", "sedentary", "raise-to-wake"). */
    public synchronized void addWatchModel(String namePrefix, String mcuModel, String hardwareVersion, String... features) {
        JsonArray models = new JsonArray(), supported = new JsonArray();
        models.add(namePrefix);
        for (String f : features) supported.add(f);
        watchModels.add(obj("mcuModel", mcuModel, "models", models, "hardwareVersion", hardwareVersion, "supportedFeatures", supported));
    }

    /** Gives the child a height and weight, as the profile form sends them (the age and stride follow). */
    public synchronized void seedHealthProfile(int childId, int heightCm, float weightKg) {
        ChildApi.setHealthProfile(kids.get(childId).profile, obj("height", heightCm, "weight", weightKg));
    }

    /** Steps (and calories) the child's watch counted, as a watch sync stores them. */
    public synchronized void addSteps(int childId, long steps, double calories, long epochSeconds) {
        Kid k = kids.get(childId);
        k.motions.add(obj("id", "M" + k.motions.size(), "timestamp", epochSeconds, "steps", steps, "calories", calories));
    }

    /** A heart-rate summary of the child's watch (beats per minute), as the heart-rate sync stores it. */
    public synchronized void addHeartRate(int childId, int avgBpm, int lowestBpm, int highestBpm, long epochSeconds) {
        Kid k = kids.get(childId);
        k.heartRates.add(obj("id", "H" + k.heartRates.size(), "timestamp", epochSeconds, "avg_bpm", avgBpm,
                "lowest_bpm", lowestBpm, "highest_bpm", highestBpm));
    }

    /** The app versions the store offers, latest first (default none: the app alerts when the first one is later than its own). */
    public synchronized void setAppVersions(String... latestFirst) {
        versions.clear();
        versions.addAll(java.util.Arrays.asList(latestFirst));
    }

    /** Leaves one range (height, age or weight) out of the health-profile settings the app reads. */
    public synchronized void dropHealthRange(String name) { appConfig.getAsJsonObject("healthProfile").remove(name); }

    /** Bytes the app uploaded (heart-rate files) under the given file name, or null. */
    public synchronized byte[] uploadedFile(String fileName) {
        for (Map.Entry<String, byte[]> e : files.entrySet()) if (e.getKey().startsWith("upload/") && e.getKey().endsWith("/" + fileName)) return e.getValue();
        return null;
    }

    /** The heart-rate summaries the child's watch syncs stored (hr/newsync), as JSON. */
    public synchronized String heartRatesJson(int childId) { return gson.toJson(kids.get(childId).heartRates); }

    /** The watch setting the app last saved for the child (type "alarm", "sedentary", "raise-to-wake", "hr"). */
    public synchronized String watchSettingOf(int childId, String type) { return kids.get(childId).settings.get(type); }

    /** A watch setting the backend holds for the child, as if the app had saved it (a JSON value). */
    public synchronized void seedWatchSetting(int childId, String type, String value) { kids.get(childId).settings.put(type, value); }

    /** The stored Child JSON of a child, as getChildProfile returns it. */
    public synchronized String childJson(int childId) { return gson.toJson(kids.get(childId).profile); }
}
