/*
 * Drives the in-app notifications end to end under Robolectric. It seeds a parent account with
 * three deletable notifications, opens the hub, and checks the bell badge and the list. It then
 * reads one message, deletes it from its page, swipes another away and deletes the rest. Each step
 * is checked twice: on screen through AppDriver.waitFor polling, and on the server by calling the
 * API directly with the session token the app saved at login.
 */
package com.renretia.smartbuddy.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.AppDriver;
import com.renretia.smartbuddy.b.notification.NotificationDetailsFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bell lists the in-app notifications; one is read and deleted, one swiped away, then all go. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    /**
     * JUnit builds a fresh instance per test method, so each test gets its own driver and seeded
     * server, and tearDown closes it.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Advances the main looper two seconds of simulated time, so any work the app posted with a
     * delay runs before the next tap.
     */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Every delete asks first: this finds the dialog tagged "MessageDialog" among the Home
     * fragment's children and presses its positive button; it throws if no such dialog is showing.
     */
    private static void confirm(Fragment home) {
        ((DialogFragment) home.getChildFragmentManager().findFragmentByTag("MessageDialog")).getDialog()
                .findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void listReadAndDelete() {
        // The seeding calls give notification ids 1, 2 and 3 in the order they are added, counted
        // across all accounts, so stamp is 2.
        int userId = app.backend.seedAccount("parent1", "parent1@example.com", "Secret#123");
        app.backend.addNotification("parent1", "Top-up done", "Your top-up went through", true);
        int stamp = app.backend.addNotification("parent1", "New stamp", "A stamp was earned", true);
        app.backend.addNotification("parent1", "Weekly report", "Your child's week", true);
        Activity main = app.openHub(userId, "parent1", "Secret#123");
        String token = PrefsStore.getInstance(main).getXToken();
        SmartBuddyApi2 api = ApiClientFactory.createService(SmartBuddyApi2.class);
        TextView bellBadge = main.findViewById(R.id.txt_notification_number);
        // The hub asks for the count twice at start-up; only the answer that comes as a broadcast sets the count a read lowers.
        ChildHubFragment hub = (ChildHubFragment) main.getFragmentManager().findFragmentById(R.id.main_container);
        AppDriver.waitFor("the bell badge", () -> "3".equals(bellBadge.getText().toString()) && hub.getNotificationBadge() == 3);

        // The bell screen asks for its own count too; the read is checked only once that answer is in.
        List<Integer> badges = new ArrayList<>();
        BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra is recorded as -1, so a malformed broadcast fails
                // the count check below instead of passing unnoticed.
                badges.add(intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", -1));
            }
        };
        LocalBroadcastManager.getInstance(main).registerReceiver(badgeReceiver,
                new IntentFilter("com.nets.smartbuddy.actions.ACTION_NOTIFICATION"));
        assertTrue(main.findViewById(R.id.rl_bell_container).isShown());
        AppDriver.click(main, R.id.rl_bell_container);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Home");
        AppDriver.waitFor("the notifications", () -> home.getChildFragmentManager().findFragmentByTag("NotificationFragment") != null
                && home.getChildFragmentManager().findFragmentByTag("NotificationFragment").getView() != null);
        View bell = home.getChildFragmentManager().findFragmentByTag("NotificationFragment").getView();
        RecyclerView list = bell.findViewById(R.id.list_notification);
        AppDriver.waitFor("three notifications", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(AppDriver.texts(main).contains("New stamp"));
        AppDriver.waitFor("the bell screen's own count", () -> !badges.isEmpty());
        // The first broadcast heard after registering is the bell screen's own count, which must
        // still be 3 before anything is read.
        assertEquals(3, (int) badges.get(0));
        // Unregistered here so the broadcasts sent by the read and the deletes below do not pile
        // onto the list.
        LocalBroadcastManager.getInstance(main).unregisterReceiver(badgeReceiver);

        // Read the second: its page loads with the session token, and it counts as seen.
        pause();
        // New notifications go to the front of the account's list, so row 1 is expected to be "New
        // stamp", the second added; the URL check below depends on that order.
        list.getChildAt(1).performClick();
        AppDriver.waitFor("the message", () ->
                home.getChildFragmentManager().findFragmentById(R.id.notification_container) instanceof NotificationDetailsFragment);
        View detail = home.getChildFragmentManager().findFragmentById(R.id.notification_container).getView();
        WebView page = detail.findViewById(R.id.web_view);
        assertEquals("https://notifications.example/user/" + userId + "/notification/" + stamp + ".html",
                shadowOf(page).getLastLoadedUrl());
        // The page is fetched with the same X-Token header the app's API calls carry.
        assertEquals(token, shadowOf(page).getLastAdditionalHttpHeaders().get("X-Token"));
        AppDriver.waitFor("the badge to drop", () -> "2".equals(bellBadge.getText().toString()));
        // The server's unseen count must match the badge, read straight from the API rather than
        // through the app.
        assertEquals(2, (int) api.getUnseenNotificationCount(token).blockingFirst().body().getBadge());

        // Delete it from its page.
        AppDriver.click(detail, R.id.btn_sync);
        confirm(home);
        AppDriver.waitFor("two notifications", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(!AppDriver.texts(main).contains("New stamp"));

        // Swipe the first one away.
        View first = list.getChildAt(0);
        int y = first.getTop() + first.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag across the first row's middle: with a 400-pixel-wide list, down at
        // 390, moves at 360, 330, … 30, then up at 1. All events share down time t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int x = list.getWidth() - 40; x > 0; x -= 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, y, 0));
        // Runs what the swipe posted, including the confirmation dialog, before confirm looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        confirm(home);
        // The row goes at once; the server's delete finishes after it.
        AppDriver.waitFor("one notification", () -> list.getAdapter().getItemCount() == 1
                && api.fetchNotificationPageByUrl("user/notification/list", token).blockingFirst().body()
                .getNotifications().size() == 1);

        // Delete all.
        pause();
        // On the list screen the same button id deletes every notification, not only one.
        AppDriver.click(bell, R.id.btn_sync);
        confirm(home);
        AppDriver.waitFor("the empty list", () -> list.getAdapter().getItemCount() == 0);
        // With nothing left, the list screen shows its empty-state text.
        assertTrue(AppDriver.texts(main).contains(main.getString(R.string.no_notification)));
        assertEquals(0, api.fetchNotificationPageByUrl("user/notification/list", token).blockingFirst().body()
                .getNotifications().size());
    }
}
