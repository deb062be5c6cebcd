/*
 * Posts the app's system notifications and tells whether any foreground process belongs to this
 * app. The two static methods need only a Context passed in, while showNotification uses the
 * context kept from construction. showNotification sets up the channel on Android O and later,
 * wraps the intent in a PendingIntent and posts under an id derived from the timestamp. Posting
 * again with the same timestamp therefore replaces the earlier notification.
 */
package com.renretia.smartbuddy.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nets.smartbuddy.R;

import java.util.List;

/**
 * Shows the app's system notifications and tells whether the app is in the foreground.
 */
public class NotificationHelper {

    /**
     * The channel is created and the builder is bound under this same id, so every notification
     * lands on one channel.
     */
    private static final String CHANNEL_ID = "com.nets.smartbuddy.notifications";

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * True unless one of this app's processes is in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no activity manager or process list there is nothing to prove foreground, so
        // background is assumed.
        if (activityManager == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only processes at foreground importance count, matched by any package they host.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                for (String pkg : process.pkgList) {
                    if (context.getPackageName().equals(pkg)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes every notification this app is showing.
     */
    public static void cancelAllNotifications(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Posts a notification that opens the given intent when tapped. badge is the number shown
     * with it and when its time in milliseconds, which also tells notifications apart.
     */
    public void showNotification(String title, String message, long when, int badge, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from Android O; creating one whose id already exists adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Folds the millisecond time into an int, for example 4294967296 % 2147483647 = 2; times
        // differing by a multiple of Integer.MAX_VALUE get the same id.
        int requestCode = (int) (when % Integer.MAX_VALUE);
        // Because FLAG_UPDATE_CURRENT is set, a pending intent with the same request code takes
        // the new intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An application icon of 0 means none is declared, so the platform's default icon is used.
        int icon = context.getApplicationInfo().icon != 0
                ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setWhen(when)
                .setShowWhen(true)
                .setNumber(badge)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Uses the request code as notification id, so a repeat of the same time replaces the
        // shown notification.
        manager.notify(requestCode, builder.build());
    }
}
