/*
 * Sends two data pushes through the app's messaging service and checks what the user sees. With
 * the process reported as cached, the push is posted as a notification with its title and text.
 * Launching MainActivity from that notification's saved intent leads straight to MessageActivity,
 * which loads the message page, and the server then counts nothing unseen. With the process
 * reported as foreground, a second push posts nothing and the hub's bell shows that push's badge.
 */
package com.renretia.smartbuddy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.activity.MessageActivity;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push for the signed-in parent shows as a notification; tapping it opens the message. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own driver and
     * backend data, and tearDown closes it.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    /** Delivers a data push to the app's messaging service, as the push service does. */
    private static void push(int uid, int id, String title, String shortDesc, String url, int badge) {
        // Every value goes in as a string, the form a data payload carries, so uid, id and badge
        // are converted here.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("uid", String.valueOf(uid)).putExtra("id", String.valueOf(id))
                .putExtra("title", title).putExtra("shortDesc", shortDesc).putExtra("url", url)
                .putExtra("badge", String.valueOf(badge));
        // Robolectric creates the service and passes this intent to onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static void setInForeground(boolean foreground) {
        Application context = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager then lists a single process named after the package, so a
        // foreground check over the running processes sees importance foreground or cached, as
        // chosen.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, new String[] {context.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void aPushInTheBackgroundOpensItsMessage() {
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        int id = app.backend.addNotification("parent1", "Top-up done", "Your top-up went through", true);
        PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        String token = app.logIn("parent1", "Secret#123");
        prefs.setXToken(token);
        prefs.setUserId(userId);
        // The expiry is in epoch seconds and set an hour ahead, so the stored token is not expired
        // during the test.
        prefs.setXTokenExpiryTime(System.currentTimeMillis() / 1000L + 3600);
        SmartBuddyApi2 api = ApiClientFactory.createService(SmartBuddyApi2.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        setInForeground(false);
        push(userId, id, "Top-up done", "Your top-up went through", "user/" + userId + "/notification/" + id + ".html", 1);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Top-up done", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your top-up went through", shadowOf(shown).getContentText().toString());

        // The parent taps it: the app opens on the hub, then on the message, which counts as seen.
        setInForeground(true);
        // The tap is replayed by launching MainActivity with the intent that the notification's
        // PendingIntent holds.
        Activity main = AppDriver.launch(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        Activity message = AppDriver.next(main);
        assertTrue(message instanceof MessageActivity);
        assertNull(shadowOf(main).getNextStartedActivity());
        WebView page = message.findViewById(R.id.web_view);
        assertEquals("https://notifications.example/user/" + userId + "/notification/" + id + ".html",
                shadowOf(page).getLastLoadedUrl());
        // Marking the message seen happens on the server, so the test polls the unseen count until
        // it drops from 1 to 0.
        AppDriver.waitFor("the server to hold the message seen", () ->
                api.getUnseenNotificationCount(token).blockingFirst().body().getBadge() == 0);

        // A push while the app is open shows no notification; the bell counts it.
        push(userId, id + 1, "Stamp earned", "A stamp was earned", "", 4);
        // A count of zero also shows that the first notification is no longer posted after the
        // tap.
        assertEquals(0, shadowOf(manager).size());
        assertEquals("4", ((TextView) main.findViewById(R.id.txt_notification_number)).getText().toString());
    }
}
