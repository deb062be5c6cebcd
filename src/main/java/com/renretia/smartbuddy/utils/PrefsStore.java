package com.renretia.smartbuddy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored session and device values, kept in one SharedPreferences file.
 * <p>
 * Several screens name the same value differently (the login token is written through setXToken,
 * saveAccessToken and saveAuthToken; its expiry through setXTokenExpiryTime, saveExpireTime and
 * saveTokenExpiry; the last login name through setLastLoginId, saveLastLoginUser and
 * setRememberedUsername). Each of those names reads and writes the same key, so a value stored
 * under one name is read back under any of them. Strings read back as "" when nothing is stored.
 */
public class PrefsStore {

    /**
     * SessionStore opens the same file by this name. Renaming it splits the session in two.
     */
    static final String PREFS_NAME = "com.nets.smartbuddy.prefs";

    /**
     * SessionStore writes the token under this key too. That is what lets a logout there clear
     * getXToken here.
     */
    static final String KEY_X_TOKEN = "x_token";
    static final String KEY_X_TOKEN_EXPIRY = "x_token_expiry";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_LAST_LOGIN_ID = "last_login_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_FP_ID = "fp_id";
    private static final String KEY_FP_PWD = "fp_pwd";
    private static final String KEY_NEW_FP_PWD = "new_fp_pwd";
    private static final String KEY_IV = "iv";
    private static final String KEY_ALLOWANCE = "allowance";

    private static PrefsStore instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private PrefsStore(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application context (for example a new test run in the
     * same process) gets a fresh instance.
     */
    public static synchronized PrefsStore getInstance(Context context) {
        // Falls back to the given context when it has no application context. Holding the
        // application context keeps no activity alive.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: any different context object replaces the shared instance.
        if (instance == null || instance.appContext != app) {
            instance = new PrefsStore(app);
        }
        return instance;
    }

    private String getString(String key) {
        // "" is returned for a missing key, so callers never get null.
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        // A null value removes the key, so it reads back as "".
        if (value == null) {
            // apply writes to disk later, but later reads through this same object already see the
            // change.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    // ---- login token ----

    public String getXToken() {
        return getString(KEY_X_TOKEN);
    }

    public void setXToken(String token) {
        putString(KEY_X_TOKEN, token);
    }

    public String getAccessToken() {
        return getXToken();
    }

    public void saveAccessToken(String token) {
        setXToken(token);
    }

    public String getAuthToken() {
        return getXToken();
    }

    public void saveAuthToken(String token) {
        setXToken(token);
    }

    public void saveRefreshToken(String refreshToken) {
        putString(KEY_REFRESH_TOKEN, refreshToken);
    }

    /**
     * Expiry in seconds since the epoch; -1 means the token does not expire and 0 (nothing
     * stored, or logged out) means it has expired.
     */
    public long getXTokenExpiryTime() {
        // 0 is returned when nothing is stored, which reads as expired.
        return prefs.getLong(KEY_X_TOKEN_EXPIRY, 0L);
    }

    public void setXTokenExpiryTime(long expiryTime) {
        // Stored as a long; putting any other type under this key makes the read fail.
        prefs.edit().putLong(KEY_X_TOKEN_EXPIRY, expiryTime).apply();
    }

    public void saveExpireTime(long expiryTime) {
        setXTokenExpiryTime(expiryTime);
    }

    public void saveTokenExpiry(long expiryTime) {
        setXTokenExpiryTime(expiryTime);
    }

    // ---- user ----

    public int getUserId() {
        // 0 when no user id is stored.
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public void setUserId(int userId) {
        prefs.edit().putInt(KEY_USER_ID, userId).apply();
    }

    public void setUsername(String username) {
        putString(KEY_USER_NAME, username);
    }

    public void saveUserName(String username) {
        setUsername(username);
    }

    /**
     * The name last used to log in, shown pre-filled on the login screen; "" when none is
     * remembered.
     */
    public String getLastLoginId() {
        return getString(KEY_LAST_LOGIN_ID);
    }

    public void setLastLoginId(String loginId) {
        putString(KEY_LAST_LOGIN_ID, loginId);
    }

    public String getLastLoginUser() {
        return getLastLoginId();
    }

    public void saveLastLoginUser(String username) {
        setLastLoginId(username);
    }

    public String getRememberedUsername() {
        return getLastLoginId();
    }

    public void setRememberedUsername(String username) {
        setLastLoginId(username);
    }

    // ---- device ----

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    /**
     * The push token of this install, as last handed over by the messaging service.
     */
    public String getDeviceToken() {
        return getString(KEY_DEVICE_TOKEN);
    }

    public void setDeviceToken(String deviceToken) {
        putString(KEY_DEVICE_TOKEN, deviceToken);
    }

    public String getPushToken() {
        return getDeviceToken();
    }

    // ---- fingerprint login ----

    /**
     * The user name whose password is kept for fingerprint login; "" when fingerprint login is
     * off.
     */
    public String getFpId() {
        return getString(KEY_FP_ID);
    }

    public void setFpId(String fpId) {
        // Passing null removes the name, so fingerprint login reads as off ("").
        putString(KEY_FP_ID, fpId);
    }

    /**
     * The password as encrypted by the current (GCM) key, Base64 without padding.
     */
    public String getNewFpPwd() {
        return getString(KEY_NEW_FP_PWD);
    }

    /**
     * Store together with setIv. The password cannot be decrypted with any other IV.
     */
    public void setNewFpPwd(String encryptedPassword) {
        putString(KEY_NEW_FP_PWD, encryptedPassword);
    }

    /**
     * A password stored by the older encryption scheme, if one is left over.
     */
    public String getFpPwd() {
        return getString(KEY_FP_PWD);
    }

    public void clearFpPwd() {
        // This store has no setter for the old-scheme password; it is only read and removed here.
        prefs.edit().remove(KEY_FP_PWD).apply();
    }

    /**
     * The GCM initialisation vector that goes with the new password, Base64 without padding.
     */
    public String getIv() {
        return getString(KEY_IV);
    }

    public void setIv(String iv) {
        putString(KEY_IV, iv);
    }

    // ---- cached data ----

    /**
     * The last allowance answer as JSON; null clears it.
     */
    public String getAllowance() {
        return getString(KEY_ALLOWANCE);
    }

    public void setAllowance(String allowanceJson) {
        putString(KEY_ALLOWANCE, allowanceJson);
    }
}
