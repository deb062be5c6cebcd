// Stand-in for the app's backend server: children and their data (profile, cards and card OTP,
// login account, allowance, goals, spending, savings, stamps, watch sync, watch settings, stats
// and charts). Every figure is computed from what was stored.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import static backend.Backend.*;

final class ChildApi {
    private ChildApi() { }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final List<String> SETTING_TYPES = Arrays.asList("alarm", "sedentary", "raise-to-wake", "hr");
    /** What a watch has before the parent saves anything (all reminders off). */
    static final String[] SETTING_DEFAULTS = {"[]",
            "{\"steps\":50,\"repeat\":[],\"interval\":60,\"startTime\":\"09:00\",\"endTime\":\"18:00\",\"status\":\"Off\"}",
            "{\"enabled\":false}",
            "{\"autoMeasurement\":{\"interval\":10,\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"status\":\"Off\"}}"};

    static void register(Backend b) {
        b.route("POST", "child/add", true, r -> {
            if (r.me.userType > 0) throw new ApiException(NOT_PARENT_OF_CHILD, "Only a parent can add a child");
            if (r.s("childName") == null || r.s("childName").trim().isEmpty()) throw new ApiException(BAD_INPUT, "childName: missing");
            Kid k = createKid(b, r.me, r.body);
            JsonObject out = obj("cid", k.id, "message", "Child added", "credentialLogin", 0, "step", "done");
            if (r.body.has("account") && r.body.get("account").isJsonObject() && str(r.body.getAsJsonObject("account"), "userName") != null) {
                setLogin(b, k, r.body.getAsJsonObject("account"), true);
                out.addProperty("credentialLogin", 1);
            }
            String type = r.s("cardType");
            if (type != null && !type.equals("None") && (r.s("chipNumber") != null || r.s("cardNumber") != null)) {
                JsonObject otp = addCard(b, k, r.body, true);
                for (String key : Arrays.asList("step", "sessionId", "timeout", "phoneNumber")) out.add(key, otp.get(key));
            }
            b.log(r.me, "ADDNEWCHILD", "Child added", "Added " + r.s("childName"));
            return out;
        });

        b.route("GET", "child/{childId}/profile", true, r -> kid(b, r).profile);

        b.route("POST", "child/{childId}/profile/update", true, r -> {
            Kid k = kid(b, r);
            JsonObject p = k.profile;
            if (r.s("childName") != null) p.addProperty("fullName", r.s("childName"));
            if (r.s("dob") != null) p.addProperty("dob", r.s("dob"));
            if (r.body.has("gender")) p.addProperty("gender", (int) num(r.body, "gender"));
            if (r.body.has("healthProfile") && r.body.get("healthProfile").isJsonObject()) setHealthProfile(p, r.body.getAsJsonObject("healthProfile"));
            if (r.s("schoolId") != null) setSchool(b, p, r.s("schoolId"), r.s("schoolLevel"));
            if ("delete".equalsIgnoreCase(r.s("avatarAction"))) p.remove("avatar");
            else if (r.s("avatar") != null) p.addProperty("avatar", storeImage(b, "avatar/" + k.id + "-" + now() + ".jpg", r.s("avatar")));
            return sync(k);
        });

        b.route("POST", "child/{childId}/profile/delete", true, r -> {
            Kid k = kid(b, r);
            b.kids.remove(k.id);
            b.accounts.values().removeIf(a -> a.userType > 0 && a.childId == k.id);
            b.otpSessions.values().removeIf(s -> (int) num(s, "childId") == k.id);
            b.log(r.me, "DELETECHILD", "Child removed", "Removed " + str(k.profile, "fullName"));
            return obj("success", true);
        });

        b.route("POST", "child/{childId}/accountlogin/update", true, r -> {
            Kid k = kid(b, r);
            JsonObject acc = r.body.has("account") && r.body.get("account").isJsonObject() ? r.body.getAsJsonObject("account") : null;
            if (acc != null && str(acc, "userName") != null) setLogin(b, k, acc, (int) num(r.body, "isChangePassword") == 1);
            config(k).addProperty("allowLogin", (int) num(r.body, "allowLogin"));
            for (Account a : b.accounts.values()) if (a.userType > 0 && a.childId == k.id) a.disabled = num(r.body, "allowLogin") == 0;
            return sync(k);
        });

        b.route("POST", "child/{childId}/profile/notification/toggle", true, r -> {
            Kid k = kid(b, r);
            config(k).addProperty("allowTransNotification", r.body.has("enabled") && r.body.get("enabled").getAsBoolean() ? 1 : 0);
            return obj("success", true);
        });
        b.route("POST", "child/{childId}/account/allowpayment", true, r -> switchConfig(b, r, "allowPurchase"));
        b.route("POST", "child/{childId}/account/autotransfer", true, r -> switchConfig(b, r, "autoTransfer"));

        // ---- cards and their one-time codes ----
        Handler verify = r -> {
            JsonObject s = b.otpSessions.get(r.s("sessionId"));
            if (s == null || num(s, "expiry") < System.currentTimeMillis()) throw new ApiException(OTP_INVALID, "The code session has expired");
            if (!str(s, "code").equals(r.s("otpCode"))) throw new ApiException(OTP_INVALID, "Wrong code");
            Kid k = b.kids.get((int) num(s, "childId"));
            if (k == null || k.parentId != r.me.id) throw new ApiException(NOT_PARENT_OF_CHILD, "Not a child of this account");
            b.otpSessions.remove(r.s("sessionId"));
            setCardStatus(k, str(s, "cardType"), str(s, "cardId"), 1);
            return obj("cid", k.id, "message", "Card linked", "credentialLogin", str(k.profile, "userName") == null ? 0 : 1);
        };
        Handler resend = r -> {
            JsonObject s = b.otpSessions.get(r.s("sessionId"));
            if (s == null) throw new ApiException(OTP_INVALID, "The code session has expired");
            s.addProperty("code", cardOtp(b, str(s, "phoneNumber")));
            s.addProperty("expiry", System.currentTimeMillis() + b.codeLifetime * 1000);
            return obj("cid", (int) num(s, "childId"), "step", "otp", "sessionId", r.s("sessionId"), "timeout", b.codeLifetime, "phoneNumber", str(s, "phoneNumber"));
        };
        b.route("POST", "child/otp/verify", true, verify);
        b.route("POST", "child/otp/resend", true, resend);
        // The card-link reply names no session, so these routes fall back to the child's open one.
        b.route("POST", "child/{childId}/card/otp/verify", true, r -> { childSession(b, r); return verify.handle(r); });
        b.route("POST", "child/{childId}/card/otp/resend", true, r -> { childSession(b, r); return resend.handle(r); });

        b.route("POST", "child/{childId}/card/link", true, r -> {
            Kid k = kid(b, r);
            if (r.body.has("accountInfo") && r.body.get("accountInfo").isJsonObject() && str(r.body.getAsJsonObject("accountInfo"), "userName") != null)
                setLogin(b, k, r.body.getAsJsonObject("accountInfo"), true);
            // As the app goes on: one SmartBuddy card goes to the code step; other cards, or several at once, are linked.
            JsonArray cards = arr(r.body, "cards");
            for (JsonElement c : cards) addCard(b, k, c.getAsJsonObject(), cards.size() == 1);
            return obj();
        });

        b.route("POST", "child/{childId}/card/unlink", true, r -> {
            Kid k = kid(b, r);
            for (JsonElement e : arr(r.body, "cards")) {
                JsonObject c = e.getAsJsonObject();
                String type = str(c, "cardType");
                if ("SBCard".equals(type)) {
                    if (k.profile.get("maskedPan") == null) throw new ApiException(NO_CARD_TO_REMOVE, "No card to remove");
                    if (num(k.profile, "sbCardStatus") == 1) throw new ApiException(CANNOT_REMOVE_ACTIVE_SB, "An active card cannot be removed");
                    k.profile.remove("maskedPan");
                    k.profile.addProperty("sbCardStatus", 0);
                } else {
                    JsonArray cards = arr(k.profile, "cards");
                    JsonElement hit = null;
                    for (JsonElement x : cards)
                        if (type != null && type.equals(str(x.getAsJsonObject(), "cardType")) && (str(c, "id") == null || str(c, "id").equals(str(x.getAsJsonObject(), "id")))) hit = x;
                    if (hit == null) throw new ApiException(NO_CARD_TO_REMOVE, "No card to remove");
                    cards.remove(hit);
                }
            }
            return obj();
        });

        // ---- allowance ----
        b.route("GET", "child/{childId}/allowance", true, r -> kid(b, r).allowance);
        b.route("POST", "child/{childId}/allowance/update", true, r -> {
            Kid k = kid(b, r);
            double max = num(b.appConfig.getAsJsonObject("allowance"), "max");
            for (String day : days()) {
                if (!r.body.has(day) || r.body.get(day).isJsonNull()) continue;
                double v = num(r.body, day);
                if (v < 0 || v > max) throw new ApiException(BAD_INPUT, day + ": must be between 0 and " + (int) max);
                k.allowance.addProperty(day, (float) v);
            }
            k.allowance.addProperty("lastUpdate", LocalDate.now().toString());
            return obj();
        });

        // ---- goals ----
        b.route("GET", "child/goal/icons", true, r -> {
            JsonArray data = new JsonArray();
            for (String f : new java.util.TreeSet<>(b.files.keySet())) if (f.startsWith("static/goal/")) data.add(obj("link", b.baseUrl() + f));
            return obj("data", data);
        });
        b.route("GET", "child/{childId}/goal/current", true, r -> {
            Kid k = kid(b, r);
            return withEarned(k, currentGoal(k, true));
        });
        b.route("POST", "child/{childId}/goal/add", true, r -> {
            Kid k = kid(b, r);
            if (currentGoal(k, false) != null) throw new ApiException(GOAL_DEFAULT_EXISTED, "The child already has a goal");
            JsonObject g = obj("id", nextGoalId(b), "createdTime", now(), "status", 0, "isDefault", 1, "currency", "SGD", "userId", k.id, "achievedDate", 0);
            applyGoal(b, g, r.body);
            k.goals.add(g);
            return obj("gid", num(g, "id"), "message", "Goal added");
        });
        b.route("POST", "child/{childId}/goal/current/update", true, r -> {
            JsonObject g = currentGoal(kid(b, r), true);
            applyGoal(b, g, r.body);
            return obj("gid", num(g, "id"), "message", "Goal updated");
        });
        b.route("POST", "child/{childId}/goal/current/delete", true, r -> {
            Kid k = kid(b, r);
            JsonObject g = currentGoal(k, true);
            k.goals.remove(g);
            return obj("gid", num(g, "id"), "message", "Goal deleted");
        });
        b.route("POST", "child/{childId}/goal/complete", true, r -> {
            Kid k = kid(b, r);
            for (JsonObject g : k.goals) {
                if ((int) num(g, "id") == (int) num(r.body, "goalId") && num(g, "status") == 0) {
                    withEarned(k, g);
                    g.addProperty("status", 1);
                    g.addProperty("achievedDate", now());
                    return obj("gid", num(g, "id"), "achivedDate", now());
                }
            }
            throw new ApiException(NO_GOAL, "No such current goal");
        });
        b.route("GET", "child/{childId}/goal/achieved", true, r -> {
            List<JsonObject> done = new ArrayList<>();
            for (JsonObject g : kid(b, r).goals) if (num(g, "status") == 1) done.add(0, g);
            return page(done, r, "data", 10);
        });

        // ---- money: spending, savings, stats ----
        b.route("GET", "child/{childId}/transaction/history", true, r -> {
            Kid k = kid(b, r);
            long[] p = period(r);
            String type = r.q("cardType");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject t : k.transactions)
                if (in(t, p) && (type == null || type.isEmpty() || type.equalsIgnoreCase("all") || type.equals(str(t, "cardType")))) hits.add(t);
            hits.sort(Comparator.comparingDouble((JsonObject t) -> num(t, "time")).reversed());
            return page(hits, r, "data", 20);
        });
        b.route("GET", "child/{childId}/spending/summarize", true, r -> {
            Kid k = kid(b, r);
            long[] p = period(r);
            return obj("spentAmount", spent(k, p, "SBCard"), "concessionCard", spent(k, p, "CONCESSION"), "ezlink", spent(k, p, "EZLINK"),
                    "totalAllowance", allowanceBetween(k, p));
        });
        b.route("GET", "child/{childId}/chart/spending", true, r -> {
            Kid k = kid(b, r);
            return chart(r, Arrays.asList(k.transactions, k.transactions, k.transactions), Arrays.asList("values", "concessionCard", "ezlink"),
                    Arrays.asList(t -> "SBCard".equals(str(t, "cardType")) ? num(t, "amount") : 0, t -> "CONCESSION".equals(str(t, "cardType")) ? num(t, "amount") : 0,
                            t -> "EZLINK".equals(str(t, "cardType")) ? num(t, "amount") : 0), false);
        });
        b.route("GET", "child/{childId}/savings/summarize", true, r -> {
            Kid k = kid(b, r);
            long[] p = period(r);
            double stamp = 0;
            for (JsonObject s : k.stamps) if (in(s, p) && "1".equals(str(s, "status"))) stamp += num(s, "total") * num(s, "costPerStamp");
            return obj("savings", (float) sum(k.savings, new long[]{Long.MIN_VALUE, p[1]}, t -> num(t, "amount")), "stamp", (float) stamp);
        });
        b.route("GET", "child/{childId}/chart/savings", true, r -> {
            Kid k = kid(b, r);
            // Two values a bar, as the app reads them: allowance savings and stamp savings (completed stamps).
            return chart(r, Arrays.asList(k.savings, k.stamps), Arrays.asList("values", "values"), Arrays.asList(t -> num(t, "amount"),
                    s -> "1".equals(str(s, "status")) ? num(s, "total") * num(s, "costPerStamp") : 0), false);
        });
        b.route("GET", "child/{childId}/stats", true, r -> {
            Kid k = kid(b, r);
            LocalDate day = r.q("today") == null ? LocalDate.now() : parseDay(r.q("today"), LocalDate.now());
            long[] p = {epoch(day), epoch(day.plusDays(1)) - 1};
            List<String> wanted = r.q("filter") == null || r.q("filter").isEmpty() ? Arrays.asList("spending", "savings", "goals", "stamps", "watch", "allowance", "CONCESSION", "EZLINK")
                    : Arrays.asList(r.q("filter").split(","));
            JsonObject d = new JsonObject();
            if (wanted.contains("spending")) d.addProperty("spending", Math.round(spent(k, p, "SBCard")));
            if (wanted.contains("savings")) d.addProperty("savings", Math.round(sum(k.savings, new long[]{Long.MIN_VALUE, p[1]}, t -> num(t, "amount"))));
            if (wanted.contains("allowance")) d.addProperty("allowance", Math.round(allowanceBetween(k, p)));
            if (wanted.contains("CONCESSION") || wanted.contains("concessionCard")) d.addProperty("concessionCard", Math.round(spent(k, p, "CONCESSION")));
            if (wanted.contains("EZLINK") || wanted.contains("ezlink")) d.addProperty("ezlink", Math.round(spent(k, p, "EZLINK")));
            if (wanted.contains("stamps")) {
                long[] month = {epoch(day.withDayOfMonth(1)), p[1]};
                int n = 0;
                for (JsonObject s : k.stamps) if (in(s, month) && "1".equals(str(s, "status"))) n++;
                d.addProperty("stamps", n);
            }
            if (wanted.contains("goals")) {
                JsonObject g = currentGoal(k, false);
                if (g != null) {
                    withEarned(k, g);
                    d.add("goals", obj("goalName", str(g, "goalName"), "goalLogo", str(g, "goalLogo"), "amountTarget", (int) num(g, "amountTarget"), "earnedAmount", (int) num(g, "earnedAmount")));
                } else {
                    d.add("goals", obj("goalName", "", "goalLogo", "", "amountTarget", 0, "earnedAmount", 0)); // the Home tile shows 0.00
                }
            }
            if (wanted.contains("watch")) {
                JsonObject sum = activity(k, p);
                d.add("watch", obj("steps", (int) num(sum, "steps"), "calories", num(sum, "calories"), "distances", num(sum, "distances")));
            }
            return obj("lastQuery", now(), "data", d);
        });

        // ---- stamps ----
        Handler stampMonths = r -> {
            Kid k = kid(b, r);
            Map<String, List<JsonObject>> byMonth = new LinkedHashMap<>();
            List<JsonObject> sorted = new ArrayList<>(k.stamps);
            sorted.sort(Comparator.comparingDouble((JsonObject s) -> num(s, "createdTime")).reversed());
            for (JsonObject s : sorted) {
                LocalDate d = Instant.ofEpochSecond((long) num(s, "createdTime")).atZone(ZoneId.systemDefault()).toLocalDate();
                byMonth.computeIfAbsent(d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + d.getYear(), m -> new ArrayList<>()).add(s);
            }
            List<JsonObject> months = new ArrayList<>();
            for (Map.Entry<String, List<JsonObject>> e : byMonth.entrySet()) {
                JsonObject m = obj("date", e.getKey());
                String[][] groups = {{"opened", "0"}, {"completed", "1"}, {"closed", "2"}};
                for (String[] g : groups) {
                    List<JsonObject> items = new ArrayList<>();
                    for (JsonObject s : e.getValue()) if (g[1].equals(str(s, "status"))) items.add(s);
                    m.add(g[0], obj("total", items.size(), "items", array(items)));
                }
                months.add(m);
            }
            return page(months, r, "data", 3);
        };
        b.route("GET", "child/{childId}/stamp/list/month", true, stampMonths);

        // ---- the watch ----
        b.route("GET", "user/children/wearable/list", true, r -> {
            JsonArray data = new JsonArray();
            for (Kid k : b.kids.values()) {
                if (k.parentId != r.me.id || !k.profile.has("wearable")) continue;
                JsonObject w = k.profile.getAsJsonObject("wearable");
                data.add(obj("BLEId", str(w, "wearableName"), "firmwareVersion", str(w, "firmwareVersion"), "sysgenId", str(k.profile, "sysgenId"),
                        "childId", k.id, "childName", str(k.profile, "fullName"), "modelName", str(w, "modelName")));
            }
            return obj("data", data, "nextUrl", "");
        });
        b.route("POST", "child/{childId}/watch/sync", true, r -> watchSync(b, r, "data", "motions", "lastRecordTime"));
        b.route("POST", "child/{childId}/watch/hr/newsync", true, r -> watchSync(b, r, "data", "heartRates", "hrLastRecordTime"));
        b.route("POST", "child/{childId}/watch/hr/upload/request", true, r -> {
            Kid k = kid(b, r);
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(r.body, "data")) {
                String name = str(e.getAsJsonObject(), "fileName");
                if (name == null || !name.matches("[\\w.\\-]+")) throw new ApiException(BAD_INPUT, "fileName: not valid");
                String path = "upload/" + k.id + "/" + b.randomToken() + "/" + name;
                b.files.put(path, null);   // the slot the PUT may fill
                out.add(obj("fileName", name, "uploadUrl", b.baseUrl() + path));
            }
            return obj("status", 1, "data", out);
        });
        b.route("POST", "child/{childId}/watch/setting", true, r -> {
            Kid k = kid(b, r);
            String type = r.s("type"), value = r.s("value");
            if (!SETTING_TYPES.contains(type) || value == null) throw new ApiException(WATCH_SETTINGS_INVALID, "Unknown watch setting");
            try { JsonParser.parseString(value); } catch (RuntimeException e) { throw new ApiException(WATCH_SETTINGS_INVALID, "value: not JSON"); }
            k.settings.put(type, value);
            return obj();
        });
        b.route("GET", "child/{childId}/watch/setting/retrieve", true, r -> {
            Kid k = kid(b, r);
            String type = r.q("type");
            if (!SETTING_TYPES.contains(type)) throw new ApiException(WATCH_SETTINGS_INVALID, "Unknown watch setting");
            return obj("type", type, "value", k.settings.getOrDefault(type, SETTING_DEFAULTS[SETTING_TYPES.indexOf(type)]));
        });
        b.route("GET", "child/{childId}/chart/health/dashboard", true, r -> {
            long[] p = period(r);
            return obj("range", range(p), "data", activity(kid(b, r), p));
        });
        b.route("GET", "child/{childId}/chart/hr/dashboard", true, r -> {
            Kid k = kid(b, r);
            long[] p = period(r);
            double total = 0, lo = Double.MAX_VALUE, hi = 0;
            int n = 0;
            for (JsonObject h : k.heartRates) {
                if (!in(h, p)) continue;
                n++;
                total += num(h, "avg_bpm");
                lo = Math.min(lo, num(h, "lowest_bpm"));
                hi = Math.max(hi, num(h, "highest_bpm"));
            }
            return obj("range", range(p), "data", n == 0 ? obj() : obj("avgBpm", Math.round(total / n), "lowestBpm", (long) lo, "highestBpm", (long) hi));
        });
        b.route("GET", "child/{childId}/chart/health/{type}", true, r -> {
            Kid k = kid(b, r);
            String type = r.path.get("type");
            if (type.equals("hr"))
                return chart(r, Arrays.asList(k.heartRates, k.heartRates, k.heartRates), Arrays.asList("values", "values", "values"),
                        Arrays.asList(h -> num(h, "avg_bpm"), h -> num(h, "lowest_bpm"), h -> num(h, "highest_bpm")), true);
            double stride = stride(k);
            ToDoubleFunction<JsonObject> f = type.equals("calories") ? m -> num(m, "calories")
                    : type.startsWith("distance") ? m -> num(m, "steps") * stride : m -> num(m, "steps");
            return chart(r, Arrays.asList(k.motions), Arrays.asList("values"), Arrays.asList(f), false);
        });
    }

    // ---- children ----
    static Kid createKid(Backend b, Account parent, JsonObject req) {
        Kid k = new Kid();
        k.id = b.nextId++;
        k.parentId = parent.id;
        JsonObject p = obj("cid", k.id, "sysgenId", String.format(Locale.ROOT, "SB%08d", k.id), "fullName", str(req, "childName"),
                "gender", (int) num(req, "gender"), "dob", str(req, "dob"), "isDisabled", 0, "sbCardStatus", 0,
                "config", obj("allowLogin", 0, "allowPurchase", 1, "allowSaving", 1, "autoTransfer", 0, "allowPushLocator", 0,
                        "lastUpdate", now(), "allowTransNotification", 1),
                "points", obj("stamp", 0, "food", 0, "drink", 0, "running", 0, "other", 0), "cards", new JsonArray());
        if (req.has("healthProfile") && req.get("healthProfile").isJsonObject()) setHealthProfile(p, req.getAsJsonObject("healthProfile"));
        if (str(req, "schoolId") != null) setSchool(b, p, str(req, "schoolId"), str(req, "schoolLevel"));
        if (str(req, "avatar") != null) p.addProperty("avatar", storeImage(b, "avatar/" + k.id + "-" + now() + ".jpg", str(req, "avatar")));
        k.profile = p;
        k.allowance.addProperty("lastUpdate", LocalDate.now().toString());
        for (String d : days()) k.allowance.addProperty(d, 0f);
        b.kids.put(k.id, k);
        return k;
    }

    private static Kid kid(Backend b, Req r) { return b.kid(r, "childId"); }

    /** Stores the height and weight given, with the age from the birth date and a stride of 0.415 x height. */
    static void setHealthProfile(JsonObject profile, JsonObject given) {
        JsonObject h = given.deepCopy();
        LocalDate dob = parseDay(String.valueOf(str(profile, "dob")).replaceAll("\\D", ""), LocalDate.now());
        h.addProperty("age", java.time.Period.between(dob, LocalDate.now()).getYears());
        if (num(h, "height") > 0) h.addProperty("strideLength", Math.round(num(h, "height") * 0.415));
        h.addProperty("lastUpdate", now());
        profile.add("healthProfile", h);
    }

    private static JsonObject config(Kid k) {
        JsonObject c = k.profile.getAsJsonObject("config");
        c.addProperty("lastUpdate", now());
        return c;
    }

    private static JsonObject sync(Kid k) { return obj("cid", k.id, "lastUpdate", now()); }

    private static JsonObject switchConfig(Backend b, Req r, String key) {
        Kid k = kid(b, r);
        config(k).addProperty(key, (int) num(r.body, "status"));
        return sync(k);
    }

    private static void setSchool(Backend b, JsonObject p, String schoolId, String level) {
        for (JsonObject s : b.schools) {
            if (schoolId.equals(str(s, "id"))) {
                p.add("school", obj("id", (int) num(s, "id"), "schoolName", str(s, "schoolName"), "schoolCode", str(s, "schoolCode"),
                        "schoolType", str(s, "schoolType"), "level", level));
                return;
            }
        }
        throw new ApiException(SCHOOL_NOT_FOUND, "School not found");
    }

    /** The child's own login (userType 1); the password comes RSA-encrypted. */
    private static void setLogin(Backend b, Kid k, JsonObject acc, boolean setPassword) {
        String name = str(acc, "userName");
        if (name == null || !name.matches("[A-Za-z0-9]{5,}")) throw new ApiException(BAD_INPUT, "userName: at least 5 letters or digits");
        Account login = null;
        for (Account a : b.accounts.values()) if (a.userType > 0 && a.childId == k.id) login = a;
        Account other = b.findAccount(name);
        if (other != null && other != login) throw new ApiException(EXISTED_LOGIN_ID, "userName: already used");
        if (login == null) {
            if (str(acc, "password") == null) throw new ApiException(BAD_INPUT, "password: missing");
            login = b.newAccount(name, null, null);
            login.userType = 1;
            login.childId = k.id;
            login.active = true;
            setPassword = true;
        }
        login.username = name;
        if (setPassword && str(acc, "password") != null) {
            String pwd = b.decrypt(str(acc, "password"), "password");
            checkPasswordRules(pwd);
            b.setPassword(login, pwd);
        }
        k.profile.addProperty("userName", name);
        config(k).addProperty("allowLogin", 1);
    }

    /**
     * Links a card. A SmartBuddy card sent alone (codeStep) stays pending, with a one-time-code session
     * that confirms it; any other card is linked at once, as the app reports it.
     */
    private static JsonObject addCard(Backend b, Kid k, JsonObject c, boolean codeStep) {
        String type = str(c, "cardType");
        String cipher = str(c, "chipNumber") != null ? str(c, "chipNumber") : str(c, "cardNumber");
        String number = b.decrypt(cipher, "cardNumber").replace(" ", "");
        if (!number.matches("\\d{6,19}")) throw new ApiException(5008, "cardNumber: not a valid card number");
        String masked = "**** " + number.substring(number.length() - 4);
        // The app links a card again once its code is confirmed: a card the child holds is accepted as it is.
        if ("SBCard".equals(type) ? masked.equals(str(k.profile, "maskedPan")) : holds(k, type, masked)) return obj("cid", k.id, "step", "done");
        for (Kid other : b.kids.values()) {
            if (masked.equals(str(other.profile, "maskedPan")) && "SBCard".equals(type)) throw new ApiException(6010, "This card is already activated");
            for (JsonElement e : arr(other.profile, "cards"))
                if (masked.equals(str(e.getAsJsonObject(), "cardNumber")) && type.equals(str(e.getAsJsonObject(), "cardType")))
                    throw new ApiException(type.equals("EZLINK") ? EZL_CARD_EXISTED : CC_CARD_EXISTED, "This card is already linked");
        }
        String cardId = String.valueOf(k.id * 100 + arr(k.profile, "cards").size() + 1);
        boolean pending = codeStep && "SBCard".equals(type);
        if ("SBCard".equals(type)) {
            if (k.profile.get("maskedPan") != null) throw new ApiException(CHILD_HAS_SB_CARD, "The child already has a card");
            k.profile.addProperty("maskedPan", masked);
            k.profile.addProperty("sbCardStatus", pending ? 0 : 1);
        } else if ("CONCESSION".equals(type) || "EZLINK".equals(type)) {
            k.profile.getAsJsonArray("cards").add(obj("cardType", type, "cardNumber", masked, "chipNumber", masked, "cardStatus", 1, "id", cardId));
        } else {
            throw new ApiException(BAD_INPUT, "cardType: unknown");
        }
        if (!pending) return obj("cid", k.id, "step", "done");
        String sessionId = b.randomToken(), phone = "+65 ****" + number.substring(number.length() - 4);
        b.otpSessions.put(sessionId, obj("childId", k.id, "cardType", type, "cardId", cardId, "phoneNumber", phone,
                "code", cardOtp(b, phone), "expiry", System.currentTimeMillis() + b.codeLifetime * 1000));
        return obj("cid", k.id, "step", "otp", "sessionId", sessionId, "timeout", b.codeLifetime, "phoneNumber", phone);
    }

    private static boolean holds(Kid k, String type, String masked) {
        for (JsonElement e : arr(k.profile, "cards"))
            if (masked.equals(str(e.getAsJsonObject(), "cardNumber")) && type != null && type.equals(str(e.getAsJsonObject(), "cardType"))) return true;
        return false;
    }

    /** Puts the child's open code session into a request that names none. */
    private static void childSession(Backend b, Req r) {
        Kid k = kid(b, r);
        if (r.s("sessionId") != null) return;
        for (Map.Entry<String, JsonObject> e : b.otpSessions.entrySet())
            if ((int) num(e.getValue(), "childId") == k.id) r.body.addProperty("sessionId", e.getKey());
    }

    /** A card's one-time code has six digits (the app's OTP screen has six boxes). */
    private static String cardOtp(Backend b, String phone) {
        String code = String.format(Locale.ROOT, "%06d", b.random.nextInt(1000000));
        b.outbox.put(phone.toLowerCase(Locale.ROOT), code);
        return code;
    }

    private static void setCardStatus(Kid k, String type, String cardId, int status) {
        if ("SBCard".equals(type)) k.profile.addProperty("sbCardStatus", status);
        for (JsonElement e : arr(k.profile, "cards"))
            if (cardId.equals(str(e.getAsJsonObject(), "id"))) e.getAsJsonObject().addProperty("cardStatus", status);
    }

    /** Keeps an uploaded image (Base64) or a URL; answers the URL the app loads. */
    private static String storeImage(Backend b, String path, String value) {
        if (value.startsWith("http")) return value;
        try {
            b.files.put(path, Base64.getMimeDecoder().decode(value.replaceFirst("^data:[^,]*,", "")));
            return b.baseUrl() + path;
        } catch (IllegalArgumentException e) {
            throw new ApiException(BAD_INPUT, "avatar: not an image");
        }
    }

    // ---- goals ----
    private static JsonObject currentGoal(Kid k, boolean required) {
        for (JsonObject g : k.goals) if (num(g, "status") == 0) return g;
        if (required) throw new ApiException(NO_GOAL, "The child has no current goal");
        return null;
    }

    private static int nextGoalId(Backend b) {
        int n = 1;
        for (Kid k : b.kids.values()) n += k.goals.size();
        return n;
    }

    private static void applyGoal(Backend b, JsonObject g, JsonObject req) {
        JsonObject cfg = b.appConfig.getAsJsonObject("goal");
        String name = str(req, "name");
        double target = num(req, "targetMoney");
        if (name == null || name.trim().isEmpty() || name.length() > num(cfg.getAsJsonObject("name"), "max")) throw new ApiException(BAD_INPUT, "name: missing or too long");
        if (target <= 0 || target > num(cfg.getAsJsonObject("targetMoney"), "max")) throw new ApiException(BAD_INPUT, "targetMoney: out of range");
        g.addProperty("goalName", name);
        g.addProperty("amountTarget", target);
        if (str(req, "image") != null) g.addProperty("goalLogo", storeImage(b, "goal/" + num(g, "id") + "-" + now() + ".png", str(req, "image")));
    }

    /** A goal's earnedAmount: the savings put in since the goal was set (until it was reached). */
    private static JsonObject withEarned(Kid k, JsonObject g) {
        if (num(g, "status") == 0) {
            double earned = sum(k.savings, new long[]{(long) num(g, "createdTime"), Long.MAX_VALUE}, t -> num(t, "amount"));
            g.addProperty("earnedAmount", (float) Math.max(0, earned));
        }
        return g;
    }

    // ---- sums and periods ----
    static List<String> days() { return Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"); }

    static long epoch(LocalDate d) { return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); }

    static LocalDate parseDay(String s, LocalDate fallback) {
        try { return LocalDate.parse(s, DAY); } catch (RuntimeException e) { return fallback; }
    }

    /** [from, to] in epoch seconds from the query: from/to (yyyyMMdd) or else the filter. */
    static long[] period(Req r) {
        String filter = r.q("filter") == null ? "" : r.q("filter");
        LocalDate today = LocalDate.now();
        LocalDate from = r.q("from") == null ? null : parseDay(r.q("from"), null);
        LocalDate to = r.q("to") == null ? null : parseDay(r.q("to"), null);
        if (from == null) {
            switch (filter) {
                case "today": case "day": from = today; break;
                case "week": from = today.minusDays(6); break;
                case "month": from = today.withDayOfMonth(1); break;
                default: from = today.minusMonths(5).withDayOfMonth(1);
            }
        }
        if (to == null) to = filter.equals("month") ? from.withDayOfMonth(from.lengthOfMonth())
                : filter.equals("week") ? from.plusDays(6) : filter.equals("today") || filter.equals("day") ? from : today;
        if (to.isBefore(from)) to = from;
        return new long[]{epoch(from), epoch(to.plusDays(1)) - 1};
    }

    static JsonArray range(long[] p) {
        JsonArray a = new JsonArray();
        for (long t : p) a.add(Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate().format(DAY));
        return a;
    }

    static boolean in(JsonObject o, long[] p) {
        long t = (long) (o.has("time") ? num(o, "time") : o.has("timestamp") ? num(o, "timestamp") : num(o, "createdTime"));
        return t >= p[0] && t <= p[1];
    }

    static double sum(List<JsonObject> items, long[] p, ToDoubleFunction<JsonObject> f) {
        double s = 0;
        for (JsonObject o : items) if (in(o, p)) s += f.applyAsDouble(o);
        return s;
    }

    private static double spent(Kid k, long[] p, String type) {
        return sum(k.transactions, p, t -> type.equals(str(t, "cardType")) ? num(t, "amount") : 0);
    }

    private static double allowanceBetween(Kid k, long[] p) {
        double s = 0;
        for (long t = p[0]; t <= p[1]; t += 86400) {
            LocalDate d = Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate();
            s += num(k.allowance, days().get(d.getDayOfWeek().getValue() - 1));
        }
        return s;
    }

    private static double stride(Kid k) {
        JsonObject h = k.profile.has("healthProfile") && k.profile.get("healthProfile").isJsonObject() ? k.profile.getAsJsonObject("healthProfile") : null;
        double cm = h != null && num(h, "strideLength") > 0 ? num(h, "strideLength") : 50;
        return cm / 100000.0;   // km per step
    }

    private static JsonObject activity(Kid k, long[] p) {
        double steps = sum(k.motions, p, m -> num(m, "steps"));
        return obj("steps", (long) steps, "calories", sum(k.motions, p, m -> num(m, "calories")),
                "distances", Math.round(steps * stride(k) * 100) / 100.0);
    }

    /**
     * Buckets the items of the period: hours for one day, days up to a month, months beyond.
     * Each series fills one array key; several series on the same key make [s1, s2, ...] per
     * bucket. With average set a bucket holds the mean of its items, else their sum.
     */
    static JsonObject chart(Req r, List<List<JsonObject>> sources, List<String> keys, List<ToDoubleFunction<JsonObject>> fs, boolean average) {
        long[] p = period(r);
        LocalDate first = Instant.ofEpochSecond(p[0]).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate last = Instant.ofEpochSecond(p[1]).atZone(ZoneId.systemDefault()).toLocalDate();
        long days = last.toEpochDay() - first.toEpochDay() + 1;
        String mode = days <= 1 ? "hour" : days <= 31 ? "day" : "month";
        List<String> labels = new ArrayList<>();
        List<long[]> buckets = new ArrayList<>();
        if (mode.equals("hour")) {
            for (int h = 0; h < 24; h++) { labels.add(String.valueOf(h)); buckets.add(new long[]{p[0] + h * 3600L, p[0] + h * 3600L + 3599}); }
        } else if (mode.equals("day")) {
            for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
                labels.add(days <= 7 ? d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) : String.valueOf(d.getDayOfMonth()));
                buckets.add(new long[]{epoch(d), epoch(d.plusDays(1)) - 1});
            }
        } else {
            for (LocalDate d = first.withDayOfMonth(1); !d.isAfter(last); d = d.plusMonths(1)) {
                labels.add(d.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                buckets.add(new long[]{Math.max(p[0], epoch(d)), Math.min(p[1], epoch(d.plusMonths(1)) - 1)});
            }
        }
        JsonArray data = new JsonArray();
        for (int i = 0; i < buckets.size(); i++) {
            JsonObject item = obj("label", labels.get(i));
            for (int s = 0; s < sources.size(); s++) {
                double total = 0;
                int n = 0;
                for (JsonObject o : sources.get(s)) if (in(o, buckets.get(i))) { total += fs.get(s).applyAsDouble(o); n++; }
                double v = average ? (n == 0 ? 0 : Math.round(total / n)) : Math.round(total * 100) / 100.0;
                if (!item.has(keys.get(s))) item.add(keys.get(s), new JsonArray());
                item.getAsJsonArray(keys.get(s)).add(v);
            }
            data.add(item);
        }
        return obj("range", range(p), "chartMode", mode, "data", data);
    }

    // ---- watch data sync ----
    private static JsonObject watchSync(Backend b, Req r, String listKey, String store, String lastKey) {
        Kid k = kid(b, r);
        JsonObject wearable = r.body.has("wearable") && r.body.get("wearable").isJsonObject() ? r.body.getAsJsonObject("wearable") : null;
        JsonObject w = k.profile.has("wearable") ? k.profile.getAsJsonObject("wearable") : null;
        if (wearable != null && str(wearable, "uuid") != null) {
            for (Kid other : b.kids.values())
                if (other != k && other.profile.has("wearable") && str(wearable, "uuid").equals(str(other.profile.getAsJsonObject("wearable"), "deviceId")))
                    throw new ApiException(5027, "This watch belongs to another child");
            if (w == null || !str(wearable, "uuid").equals(str(w, "deviceId"))) {
                w = obj("hashKey", b.randomToken(), "deviceId", str(wearable, "uuid"), "activeTime", now(), "lastRecordTime", 0, "hrLastRecordTime", 0, "forceResetSedentary", 0);
                k.profile.add("wearable", w);
            }
            w.addProperty("wearableName", str(wearable, "deviceName"));
            w.addProperty("firmwareVersion", str(wearable, "currentFirmwareVersion"));
            w.addProperty("modelName", str(wearable, "deviceModel"));
        }
        if (w == null) throw new ApiException(WEARABLE_NOT_FOUND, "The child has no watch");
        List<JsonObject> target = store.equals("motions") ? k.motions : k.heartRates;
        JsonArray synced = new JsonArray();
        long last = (long) num(w, lastKey);
        for (JsonElement e : arr(r.body, listKey)) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            String id = str(rec, "id");
            target.removeIf(o -> id != null && id.equals(str(o, "id")));
            target.add(rec);
            if (id != null) synced.add(id);
            last = Math.max(last, (long) num(rec, "timestamp"));
        }
        w.addProperty(lastKey, last);
        w.addProperty("syncTime", now());
        String token = r.s("tokenSync") != null ? r.s("tokenSync") : b.randomToken();
        return obj("timeSync", now(), "synchronized", synced, "tokenSync", token);
    }

}
