// Stand-in for the app's backend server: news feed, in-app notifications, system settings and
// help links, schools, watch models and firmware, and the files it serves or receives.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static backend.Backend.*;

final class ContentApi {
    private ContentApi() { }

    /** A 1x1 PNG, the goal icons' picture. */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    static void register(Backend b) {
        // ---- feed ----
        b.route("GET", "feed/recent", true, r -> {
            String filter = r.q("filter");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject a : b.feed)
                if (filter == null || filter.isEmpty() || filter.equals("mixed") || filter.equals(str(a, "feedType"))) items.add(entry(a, r.me));
            return page(items, r, "data", 10);
        });
        b.route("POST", "feed/list", true, r -> {
            List<JsonObject> items = new ArrayList<>();
            Set<Integer> ids = ids(arr(r.body, "ids"));
            for (JsonObject a : b.feed) if (ids.contains((int) num(a, "id"))) items.add(entry(a, r.me));
            if (items.isEmpty()) throw new ApiException(FEED_NOT_FOUND, "Feed not found");
            return obj("data", array(items), "nextUrl", "");
        });
        b.route("POST", "user/feed/seen", true, r -> {
            r.me.seenFeed.addAll(ids(arr(r.body, "ids")));
            return obj();
        });
        b.route("POST", "user/feed/seenall", true, r -> {
            Set<Integer> excluded = ids(arr(r.body, "excludeIds"));
            for (JsonObject a : b.feed) if (!excluded.contains((int) num(a, "id"))) r.me.seenFeed.add((int) num(a, "id"));
            return obj();
        });
        b.route("GET", "user/feed/unseen/count", true, r -> {
            int n = 0;
            for (JsonObject a : b.feed) if (!r.me.seenFeed.contains((int) num(a, "id"))) n++;
            return obj("badge", n);
        });

        // ---- notifications ----
        b.route("GET", "user/notification/list", true, r -> page(r.me.notifications, r, "data", 10));
        b.route("GET", "user/notification/unseen/count", true, r -> {
            int n = 0;
            for (JsonObject o : r.me.notifications) if (num(o, "isSeen") == 0) n++;
            return obj("badge", n);
        });
        b.route("POST", "user/notification/{notificationId}/seen", true, r -> {
            JsonObject o = notification(r);
            o.addProperty("isSeen", 1);
            o.addProperty("seenTime", now());
            return obj();
        });
        b.route("POST", "user/notification/{notificationId}/delete", true, r -> {
            JsonObject o = notification(r);
            if (!deletable(o)) throw new ApiException(NOTIFICATION_NOT_DELETABLE, "This notification cannot be deleted");
            r.me.notifications.remove(o);
            return obj();
        });
        b.route("POST", "user/notification/delete", true, r -> {
            boolean seenOnly = "seen".equals(r.q("mode"));
            r.me.notifications.removeIf(o -> deletable(o) && (!seenOnly || num(o, "isSeen") == 1));
            return obj();
        });

        // ---- system ----
        b.route("GET", "system/configuration", true, r -> b.appConfig);
        b.route("GET", "system/mobile/versions", false, r -> {
            JsonArray v = new JsonArray();
            for (String s : b.versions) v.add(s);
            return obj("versionInfo", obj("versions", v, "storeUrl", b.baseUrl() + "store/apps/details?id=com.nets.smartbuddy"));
        });
        // The store's app page (store.base.url points the app's version check here): the latest version in its span.
        b.route("GET", "store/apps/details", false, r -> new Raw(("<html><body><div>Current Version</div>"
                + (b.versions.isEmpty() ? "" : "<span class=\"htlgb\">" + b.versions.get(0) + "</span>")
                + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html"));
        b.route("GET", "system/help/userguide", false, r -> obj("url", b.baseUrl() + "static/help/userguide.html"));
        b.route("GET", "system/help/termofuse", false, r -> obj("url", b.baseUrl() + "static/help/terms.html"));
        b.route("GET", "system/help/community", true, r -> {
            String mode = r.q("mode") == null ? "website" : r.q("mode");
            String web = b.baseUrl() + "static/help/" + mode + ".html";
            return obj("type", mode, "url", obj("android", web, "web", web));
        });
        b.route("GET", "school/list", true, r -> obj("data", array(b.schools)));

        // ---- watch models and firmware ----
        b.routeArray("GET", "wearable/model/supports/list", true, r -> array(b.watchModels));
        b.route("POST", "wearable/firmware/checkupdate", true, r -> {
            List<JsonObject> releases = b.firmware.get(r.s("deviceModel"));
            if (releases == null || releases.isEmpty()) return obj("hasUpdate", 0, "version", r.s("currentFirmwareVersion"));
            JsonObject latest = releases.get(releases.size() - 1);
            boolean newer = compareVersions(str(latest, "version"), r.s("currentFirmwareVersion")) > 0;
            JsonObject out = latest.deepCopy();
            out.addProperty("hasUpdate", newer ? 1 : 0);
            return out;
        });
        b.route("GET", "wearable/firmware/download", true, r -> {
            String path = "firmware/files/" + r.q("file");
            if (r.q("file") == null || b.files.get(path) == null) throw new ApiException(1007, "File not found");
            return obj("url", b.baseUrl() + path, "timeout", 60);
        });
        b.route("GET", "firmware/files/{file}", true, r -> file(b, r));

        // ---- files: help pages, images, heart-rate uploads ----
        b.route("GET", "static/{dir}/{file}", false, r -> file(b, r));
        b.route("GET", "avatar/{file}", false, r -> file(b, r));
        b.route("GET", "goal/{file}", false, r -> file(b, r));
        b.route("PUT", "upload/{childId}/{slot}/{file}", false, r -> {
            if (!b.files.containsKey(r.rawPath) || b.files.get(r.rawPath) != null) throw new ApiException(1012, "Upload not allowed");
            if (r.raw.length == 0) throw new ApiException(1009, "The file is empty");
            b.files.put(r.rawPath, r.raw);
            return new Raw(new byte[0], "text/plain");
        });
    }

    static void seedDefaults(Backend b) {
        b.appConfig = obj(
                "weareable", obj("hrAutoMeasurementInterval", 10, "autoScanWatchInterval", 30, "mcuModels", "nrf52", "supportedFirmwares", "1.0.0"),
                "chipNumber", 16,
                "childName", obj("min", 1, "max", 30),
                "allowance", obj("min", 0, "max", 10000),          // cents, like every amount
                "healthProfile", obj("height", obj("min", 50, "max", 250), "age", obj("min", 3, "max", 18), "weight", obj("min", 10, "max", 150)),
                "range", obj("month", 6, "filterMonthLength", "6"),
                "watch", obj("numberOfRowPerSync", 50),
                "goal", obj("name", obj("min", 1, "max", 30), "targetMoney", obj("min", 100, "max", 100000), "limit", 1),
                "calendar", obj("displayTimeScale", 24, "startOfWeek", 2),
                "appTexts", obj("savingsInfo", "Savings are the money the child put aside."),
                "appActions", obj("joinSBCommunityDialogForNewChildAdded", 0),
                "wearableSedentary", obj("defaultSteps", 50, "defaultInterval", 60));
        String[][] schools = {{"1", "North Primary School", "NPS", "primary"}, {"2", "South Primary School", "SPS", "primary"},
                {"3", "East Secondary School", "ESS", "secondary"}};
        for (String[] s : schools) {
            JsonArray levels = new JsonArray();
            int count = s[3].equals("primary") ? 6 : 4;
            for (int i = 1; i <= count; i++) levels.add((s[3].equals("primary") ? "P" : "S") + i);
            b.schools.add(obj("id", Integer.parseInt(s[0]), "schoolName", s[1], "schoolCode", s[2], "schoolType", s[3], "isActive", 1,
                    "levels", levels, "createdTime", "2020-01-01"));
        }
        for (int i = 1; i <= 6; i++) b.files.put("static/goal/icon" + i + ".png", Base64.getDecoder().decode(PIXEL));
        for (String page : new String[]{"userguide", "terms", "website", "facebook", "instagram"})
            b.files.put("static/help/" + page + ".html", ("<html><body><h1>" + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject entry(JsonObject article, Account me) {
        JsonObject item = article.deepCopy();
        item.addProperty("isSeen", me.seenFeed.contains((int) num(article, "id")) ? "true" : "false");
        return obj("item", item, "source", obj("id", 1, "name", "SmartBuddy News", "logo", null, "url", str(article, "url")));
    }

    private static Set<Integer> ids(JsonArray a) {
        Set<Integer> s = new HashSet<>();
        for (JsonElement e : a) if (!e.isJsonNull()) s.add(e.getAsInt());
        return s;
    }

    private static JsonObject notification(Req r) {
        int id = r.pathInt("notificationId");
        for (JsonObject o : r.me.notifications) if ((int) num(o, "id") == id) return o;
        throw new ApiException(BAD_INPUT, "Notification not found");
    }

    private static boolean deletable(JsonObject o) {
        return num(o.getAsJsonObject("info").getAsJsonObject("category"), "allowDelete") == 1;
    }

    private static Object file(Backend b, Req r) {
        byte[] data = b.files.get(r.rawPath);
        if (data == null) throw new ApiException(1007, "File not found");
        String type = r.rawPath.endsWith(".html") ? "text/html; charset=utf-8" : r.rawPath.endsWith(".png") ? "image/png"
                : r.rawPath.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return new Raw(data, type);
    }

    /** Dotted versions compared part by part as numbers ("1.10.0" > "1.9.2"). */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }
}
