package com.renretia.smartbuddy.utils.cache;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Keeps the profile data shown by the main screen from going stale. The data counts as fresh when
 * the helper is made (the main screen loads it then); refresh() asks the hub to reload the user
 * profile once it is older than {@link #MAX_AGE_MS}, and does nothing before that, so screens can
 * call it as often as they come and go.
 */
public class CacheHelper {

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300 000.
     */
    public static final long MAX_AGE_MS = 5 * 60 * 1000L;

    private Activity activity;
    private long lastRefresh;

    public CacheHelper(Activity activity) {
        this.activity = activity;
        // elapsedRealtime never jumps when the user changes the wall clock and keeps counting in
        // deep sleep, so the age stays right.
        this.lastRefresh = SystemClock.elapsedRealtime();
    }

    public void refresh() {
        if (activity == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A call 299 999 ms after the last refresh does nothing; one at 300 000 ms broadcasts.
        if (now - lastRefresh < MAX_AGE_MS) {
            return;
        }
        // The age restarts at each broadcast, so at most one goes out per five minutes.
        lastRefresh = now;
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_UPDATES"));
    }

    /**
     * Drops the activity; refresh does nothing afterwards.
     */
    public void release() {
        activity = null;
    }
}
