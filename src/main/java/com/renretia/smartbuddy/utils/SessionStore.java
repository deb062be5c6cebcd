package com.renretia.smartbuddy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.renretia.smartbuddy.model.user.UserProfile;

/**
 * The signed-in session as a whole: token, unread count, time of the last update and the cached
 * profile. It lives in the same preferences file as {@link PrefsStore} and keeps the token under
 * the same key, so clearing the token here logs the user out everywhere.
 */
public class SessionStore {

    private static final String KEY_UNREAD_COUNT = "unread_count";
    private static final String KEY_LAST_UPDATED = "last_updated";
    private static final String KEY_USER_PROFILE = "user_profile";

    private static SessionStore instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private SessionStore(Context appContext) {
        this.appContext = appContext;
        // Uses PrefsStore's file name so the two stores share one file and one token key.
        this.prefs = appContext.getSharedPreferences(PrefsStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Same rule as PrefsStore: a different context object replaces the instance.
        if (instance == null || instance.appContext != app) {
            instance = new SessionStore(app);
        }
        return instance;
    }

    public void setAuthToken(String token) {
        if (token == null) {
            // Removing the key makes PrefsStore read the token back as "".
            prefs.edit().remove(PrefsStore.KEY_X_TOKEN).apply();
        } else {
            prefs.edit().putString(PrefsStore.KEY_X_TOKEN, token).apply();
        }
    }

    public void setUnreadCount(int count) {
        prefs.edit().putInt(KEY_UNREAD_COUNT, count).apply();
    }

    /**
     * Time of the last session update in milliseconds; 0 marks the session as never updated.
     */
    public void setLastUpdated(long timestamp) {
        // Pass 0 to mark the session as never updated.
        prefs.edit().putLong(KEY_LAST_UPDATED, timestamp).apply();
    }

    /**
     * The profile is kept as JSON; null removes it.
     */
    public void setUserProfile(UserProfile profile) {
        if (profile == null) {
            prefs.edit().remove(KEY_USER_PROFILE).apply();
        } else {
            // Gson maps fields by name, so renaming a UserProfile field changes the stored JSON
            // key.
            prefs.edit().putString(KEY_USER_PROFILE, new Gson().toJson(profile)).apply();
        }
    }
}
