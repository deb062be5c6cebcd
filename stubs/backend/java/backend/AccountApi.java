// Stand-in for the app's backend server: accounts, login sessions, passwords, email and the
// activity log (the user/* and system/getpublickey endpoints).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import static backend.Backend.*;

final class AccountApi {
    private AccountApi() { }

    static void register(Backend b) {
        b.route("POST", "system/getpublickey", false, r -> b.keys.issue());

        b.route("POST", "user/register", false, r -> {
            String type = r.s("loginType");
            if (type != null && !type.equals("username")) return registerSocial(b, r, type);
            String username = r.s("username"), email = r.s("email");
            if (username == null || !username.matches("[A-Za-z0-9]{5,}"))
                throw new ApiException(BAD_INPUT, "userName: at least 5 letters or digits");
            if (!validEmail(email)) throw new ApiException(BAD_INPUT, "email: not a valid address");
            String password = b.decrypt(r.s("password"), "password");
            checkPasswordRules(password);
            if (b.findAccount(username) != null) throw new ApiException(EXISTED_LOGIN_ID, "userName: already registered");
            if (b.findAccount(email) != null) throw new ApiException(EXISTED_LOGIN_ID, "email: already registered");
            Account a = b.newAccount(username, email, password);
            sendActivation(b, a);
            b.log(a, "REGISTER", "Account registered", "Account " + username + " registered");
            return obj("action", "verify", "timeout", b.codeLifetime, "data", obj("username", username));
        });

        b.route("POST", "user/account/activate", false, r -> {
            Account a = pendingActivation(b, r.s("username"));
            a.attempts++;
            if (a.codeExpiry < System.currentTimeMillis()) throw new ApiException(COULD_NOT_ACTIVATE, "The activation code has expired");
            if (!a.code.equals(r.s("code"))) throw new ApiException(OTP_INVALID, "Wrong activation code");
            a.active = true;
            a.code = null;
            b.log(a, "ACTIVATE", "Account activated", "Account activated");
            return obj();
        });

        b.route("POST", "user/account/resendactivationcode", false, r -> {
            sendActivation(b, pendingActivation(b, r.s("username")));
            return obj("remainingTimeout", b.codeLifetime);
        });

        b.route("POST", "user/login", false, r -> {
            String type = r.s("loginType") == null ? "username" : r.s("loginType");
            Account a;
            if (type.equals("username")) {
                a = b.findAccount(r.s("username"));
                if (a == null || a.pwdHash == null) throw new ApiException(USER_NOT_FOUND, "User not found");
                if (!b.passwordMatches(a, b.decrypt(r.s("password"), "password")))
                    throw new ApiException(PASSWORD_INCORRECT, "Wrong password");
            } else {
                a = b.findSocial(type, r.s("username"));
                if (a == null) throw new ApiException(USER_NOT_FOUND, "No account for this " + type + " profile");
            }
            if (a.disabled) throw new ApiException(ACCOUNT_DISABLED, "The account was disabled");
            if (!a.active) throw new ApiException(NOT_ACTIVATED, "The account is not activated yet");
            if (a.resetRequired) {
                // The password must be reset before any session: a parent gets a token for the new-password
                // screen; a child's password is the parent's to set, so the child gets none.
                JsonObject out = obj("statusCode", 5067, "userId", a.id, "parentAccount", a.userType == 0);
                if (a.userType == 0) out.add("passwordResetInfo", obj("temporaryToken", resetToken(b, a)));
                return out;
            }
            a.device = r.body.deepCopy();
            a.device.remove("password");
            Session s = b.newSession(a);
            b.log(a, "LOGIN", "Logged in", "Logged in on " + str(r.body, "deviceModel"));
            JsonObject out = obj("statusCode", 0, "token", s.token, "refreshToken", b.randomToken(),
                    "expiresIn", b.tokenLifetime, "userId", a.id, "analyticsId", "A" + a.id,
                    "passwordExpired", a.passwordExpired, "parentAccount", a.userType == 0);
            return out;
        });

        b.route("POST", "user/account/registration/link", false, r -> {
            JsonObject t = b.linkTokens.remove(r.s("linkToken"));
            if (t == null || b.accounts.get((int) num(t, "uid")) == null) throw new ApiException(BAD_INPUT, "linkToken: unknown");
            b.accounts.get((int) num(t, "uid")).social.put(str(t, "type"), str(t, "socialId"));
            return obj();
        });

        b.route("POST", "user/logout", true, r -> { b.sessions.remove(r.token); return obj(); });

        // Not a token route: an unknown or expired token answers "could not extend".
        b.route("POST", "user/token/extend", false, r -> {
            Session s = r.token == null ? null : b.sessions.get(r.token);
            if (s == null || b.accounts.get(s.uid) == null || (s.expiresAt >= 0 && s.expiresAt < System.currentTimeMillis()))
                throw new ApiException(COULD_NOT_EXTEND_TOKEN, "Could not extend the token");
            s.expiresAt = b.tokenLifetime < 0 ? -1 : System.currentTimeMillis() + b.tokenLifetime * 1000L;
            return sessionJson(s);
        });

        b.route("POST", "user/password/extend", true, r -> {
            r.me.passwordExpired = false;
            return sessionJson(r.session);
        });

        b.route("GET", "user/{uid}/profile", true, r -> {
            if (r.pathInt("uid") != r.me.id) throw new ApiException(5019, "Not your profile");
            return profile(b, r.me);
        });

        b.route("GET", "user/{uid}/children", true, r -> {
            if (r.pathInt("uid") != r.me.id) throw new ApiException(5019, "Not your profile");
            JsonArray list = new JsonArray();
            for (Kid k : b.kids.values())
                if (k.parentId == r.me.id || (r.me.userType > 0 && r.me.childId == k.id)) list.add(k.profile.deepCopy());
            return obj("data", list);
        });

        b.route("POST", "user/password/change", true, r -> {
            String current = b.decrypt(r.s("currentPassword"), "currentPassword");
            String next = b.decrypt(r.s("newPassword"), "newPassword");
            if (!b.passwordMatches(r.me, current)) throw new ApiException(PASSWORD_INCORRECT, "Wrong current password");
            changePassword(b, r.me, next);
            return obj();
        });

        b.route("POST", "user/password/forgot", false, r -> {
            Account a = b.findAccount(r.s("email"));
            if (a == null || a.email == null) throw new ApiException(USER_NOT_FOUND, "No account with this email");
            String code = b.newCode(a.email);
            b.resetCodes.put(a.email.toLowerCase(Locale.ROOT), obj("code", code, "uid", a.id, "expiry", System.currentTimeMillis() + b.codeLifetime * 1000));
            return obj("code", b.codeLifetime, "expirySeconds", b.codeLifetime);
        });

        b.route("POST", "user/password/verify", false, r -> {
            String email = r.s("email") == null ? "" : r.s("email").toLowerCase(Locale.ROOT);
            JsonObject c = b.resetCodes.get(email);
            if (c == null || num(c, "expiry") < System.currentTimeMillis() || !str(c, "code").equals(r.s("code")))
                throw new ApiException(OTP_INVALID, "Wrong or expired code");
            b.resetCodes.remove(email);
            return obj("code", 0, "expirySeconds", b.codeLifetime, "token", resetToken(b, b.accounts.get((int) num(c, "uid"))));
        });

        b.route("POST", "user/password/forcechange", false, r -> {
            JsonObject t = b.resetTokens.get(r.s("verifyToken"));
            Account a = t == null ? null : b.accounts.get((int) num(t, "uid"));
            if (a == null || num(t, "expiry") < System.currentTimeMillis())
                throw new ApiException(FORCE_CHANGE_BAD_TOKEN, "The reset session is not valid");
            changePassword(b, a, b.decrypt(r.s("newPassword"), "newPassword"));
            b.resetTokens.remove(r.s("verifyToken"));
            return obj();
        });

        b.route("POST", "user/security/checkpassword", true, r ->
                obj("result", b.passwordMatches(r.me, b.decrypt(r.s("password"), "password")) ? 1 : 0));

        b.route("POST", "user/device/update", true, r -> {
            for (Map.Entry<String, com.google.gson.JsonElement> e : r.body.entrySet())
                if (!e.getKey().equals("password")) r.me.device.add(e.getKey(), e.getValue());
            return obj("result", 1);
        });

        Handler startDelete = r -> {
            r.me.deleteCode = b.newCode(r.me.email, r.me.username);
            r.me.deleteExpiry = System.currentTimeMillis() + b.codeLifetime * 1000;
            return obj("remainingTimeout", b.codeLifetime);
        };
        b.route("POST", "user/account/delete", true, startDelete);
        b.route("POST", "user/account/resenddelete", true, startDelete);

        b.route("POST", "user/account/verifydelete", true, r -> {
            if (r.me.deleteCode == null || r.me.deleteExpiry < System.currentTimeMillis())
                throw new ApiException(BAD_INPUT, "No account deletion pending");
            if (!r.me.deleteCode.equals(r.s("code"))) throw new ApiException(OTP_INVALID, "Wrong or expired code");
            deleteAccount(b, r.me);
            return obj();
        });

        b.route("POST", "user/account/email/set", true, r -> startEmail(b, r, "set"));
        b.route("POST", "user/account/email/change", true, r -> {
            if (r.s("password") != null) {
                if (!b.passwordMatches(r.me, b.decrypt(r.s("password"), "password"))) throw new ApiException(PASSWORD_INCORRECT, "Wrong password");
            } else if (!"change".equals(r.me.pendingKind)) {
                throw new ApiException(COULD_NOT_CHANGE_EMAIL, "password: missing");
            }
            JsonObject o = startEmail(b, r, "change");
            return obj("verifyingToken", 1, "remainingTime", num(o, "remainingTimeout"));
        });
        b.route("POST", "user/account/email/verifysetemail", true, r -> verifyEmail(b, r, "set"));
        b.route("POST", "user/account/email/verifychangeemail", true, r -> verifyEmail(b, r, "change"));

        b.route("POST", "user/profile/username/update", true, r -> {
            String name = r.s("username");
            if (name == null || !name.matches("[A-Za-z0-9]{5,}")) throw new ApiException(BAD_INPUT, "userName: at least 5 letters or digits");
            Account other = b.findAccount(name);
            if (other != null && other != r.me) throw new ApiException(USERNAME_USED, "This username is already used");
            r.me.username = name;
            b.log(r.me, "CHANGEUSERNAME", "Username changed", "Username changed to " + name);
            return obj();
        });

        b.route("POST", "user/account/social/profile/link", true, r -> {
            Account other = b.findSocial(r.s("loginType"), r.s("socialId"));
            if (other != null && other != r.me) throw new ApiException(SOCIAL_USED_ELSEWHERE, "This profile is linked to another account");
            r.me.social.put(r.s("loginType"), r.s("socialId"));
            return obj();
        });

        b.route("POST", "user/account/claim/request", true, r -> {
            Account target = b.findAccount(r.s("username"));
            if (target == null) throw new ApiException(USER_NOT_FOUND, "User not found");
            if (target == r.me) throw new ApiException(CLAIM_YOURSELF, "You cannot claim your own account");
            if (target.claimRequestedBy != null) throw new ApiException(CLAIMED_BEFORE, "This account was claimed before");
            target.claimRequestedBy = r.me.username;
            b.addNotification(target.username, "Account claim", r.me.username + " asks to claim this account", true);
            return obj();
        });

        b.route("GET", "user/activity/log", true, r -> page(r.me.log, r, "items", 20));
    }

    private static Object registerSocial(Backend b, Req r, String type) {
        String socialId = r.s("socialId") != null ? r.s("socialId") : r.s("username"), email = r.s("email");
        if (socialId == null) throw new ApiException(BAD_INPUT, "socialId: missing");
        Account known = b.findSocial(type, socialId);
        if (known != null) return obj("action", "login", "data", obj("username", known.username));
        if (!validEmail(email)) throw new ApiException(5028, "email: a social registration needs an email");
        Account byEmail = b.findAccount(email);
        if (byEmail != null) {
            String token = b.randomToken();
            b.linkTokens.put(token, obj("uid", byEmail.id, "type", type, "socialId", socialId));
            return obj("action", "link", "timeout", b.codeLifetime, "data", obj("linkToken", token, "username", byEmail.username));
        }
        Account a = b.newAccount(email, email, null);
        a.active = true;
        a.social.put(type, socialId);
        b.log(a, "REGISTER", "Account registered", "Registered with " + type);
        return obj("action", "login", "data", obj("username", a.username));
    }

    private static Account pendingActivation(Backend b, String name) {
        Account a = b.findAccount(name);
        if (a == null) throw new ApiException(USER_NOT_FOUND, "User not found");
        if (a.active) throw new ApiException(USER_READY_TO_USE, "The account is already activated");
        return a;
    }

    private static void sendActivation(Backend b, Account a) {
        a.code = b.newCode(a.username, a.email);
        a.codeExpiry = System.currentTimeMillis() + b.codeLifetime * 1000;
    }

    private static String resetToken(Backend b, Account a) {
        String token = b.randomToken();
        b.resetTokens.put(token, obj("uid", a.id, "expiry", System.currentTimeMillis() + b.codeLifetime * 1000));
        return token;
    }

    private static void changePassword(Backend b, Account a, String next) {
        checkPasswordRules(next);
        if (b.passwordMatches(a, next)) throw new ApiException(PASSWORD_SAME, "password: must differ from the current one");
        b.setPassword(a, next);
        a.passwordExpired = false;
        a.resetRequired = false;
        b.log(a, "CHANGEPASSWORD", "Password changed", "Password changed");
    }

    private static JsonObject startEmail(Backend b, Req r, String kind) {
        String email = r.s("email");
        if (email == null && kind.equals(r.me.pendingKind)) email = r.me.pendingEmail; // a resend
        if (!validEmail(email)) throw new ApiException(BAD_INPUT, "email: not a valid address");
        Account other = b.findAccount(email);
        if (other != null && other != r.me) throw new ApiException(EXISTED_LOGIN_ID, "email: already registered");
        r.me.pendingEmail = email;
        r.me.pendingKind = kind;
        r.me.pendingCode = b.newCode(email, r.me.username);
        r.me.pendingExpiry = System.currentTimeMillis() + b.codeLifetime * 1000;
        return obj("remainingTimeout", b.codeLifetime);
    }

    private static JsonObject verifyEmail(Backend b, Req r, String kind) {
        Account a = r.me;
        if (!kind.equals(a.pendingKind)) throw new ApiException(BAD_INPUT, "No email verification pending");
        if (a.pendingExpiry < System.currentTimeMillis() || !a.pendingCode.equals(r.s("code")))
            throw new ApiException(OTP_INVALID, "Wrong or expired code");
        a.email = a.pendingEmail;
        a.pendingKind = a.pendingEmail = a.pendingCode = null;
        b.log(a, "CHANGEEMAIL", "Email changed", "Email set to " + a.email);
        return obj();
    }

    private static void deleteAccount(Backend b, Account a) {
        b.accounts.remove(a.id);
        b.sessions.values().removeIf(s -> s.uid == a.id);
        for (Iterator<Kid> it = b.kids.values().iterator(); it.hasNext(); ) {
            Kid k = it.next();
            if (k.parentId == a.id) {
                it.remove();
                b.accounts.values().removeIf(x -> x.userType > 0 && x.childId == k.id);
            }
        }
    }

    static JsonObject sessionJson(Session s) {
        long timeout = s.expiresAt < 0 ? -1 : Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000);
        return obj("token", s.token, "timeout", timeout, "uid", String.valueOf(s.uid));
    }

    static JsonObject profile(Backend b, Account a) {
        int cards = 0, devices = 0;
        for (Kid k : b.kids.values()) {
            if (k.parentId != a.id && !(a.userType > 0 && a.childId == k.id)) continue;
            cards += arr(k.profile, "cards").size() + (str(k.profile, "maskedPan") != null ? 1 : 0);
            if (k.profile.has("wearable")) devices++;
        }
        JsonObject p = obj("id", a.id, "userId", a.username, "userType", a.userType, "accountType", a.pwdHash == null ? 1 : 0,
                "username", a.username, "email", a.email, "childId", a.childId, "segmentId", "S" + a.id,
                "linkedAccount", a.social.size() + (a.pwdHash == null ? 0 : 1) < 2 ? null : String.join(",", a.social.keySet()), "cardCount", cards, "deviceCount", devices,
                "loginInfo", obj("socialLogin", a.pwdHash == null));
        if (a.pendingKind != null) {
            long left = Math.max(0, (a.pendingExpiry - System.currentTimeMillis()) / 1000);
            p.add("verificationAction", obj("email", a.pendingEmail, "token", a.pendingKind.equals("set") ? 1 : 2, "remainingTime", left));
            p.add("activationInfo", obj("attemptCount", b.codeLifetime - left, "maxAttempts", b.codeLifetime, "pendingEmail", a.pendingEmail));
        }
        return p;
    }

    static boolean validEmail(String e) {
        return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
