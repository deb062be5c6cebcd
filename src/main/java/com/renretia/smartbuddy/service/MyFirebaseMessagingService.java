/*
 * Handles incoming Firebase Cloud Messaging messages. A data payload is either a one-time password
 * or an alert. A one-time password is passed on after a short delay as a local broadcast holding a
 * ConcessionCardOTP. An alert sets the launcher badge count and then reaches the app as a local
 * broadcast when the app is in the foreground, or as a system notification that opens MainActivity
 * when it is in the background; both routes carry the same id, title, url, user id and badge
 * extras.
 */
package com.renretia.smartbuddy.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;
import com.renretia.smartbuddy.utils.NotificationHelper;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Data is parsed only when the map is non-empty; a message may carry both a data part
            // and a notification part, and then both branches run.
            handleDataMessage(remoteMessage.getFrom(), remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            dismissNotifications(title);
        }
    }

    private void dismissNotifications(String title) {
        if (NotificationHelper.isAppInBackground(this)) {
            return;
        }

    }

    private void handleDataMessage(String from, Map<String, String> data) {
        // Integer.parseInt(null) also throws NumberFormatException, so a missing or non-numeric
        // uid, id or badge falls back to 0.
        int uid = 0;
        try {
            uid = Integer.parseInt(data.get("uid"));
        } catch (NumberFormatException ex) {

        }

        int id = 0;
        try {
            id = Integer.parseInt(data.get("id"));
        } catch (NumberFormatException ex) {

        }

        String otp = data.get("otp");
        // The OTP case needs an id of 0 plus a non-empty otp: data holding only an otp value goes
        // here, while the same data plus an id of 7 goes on to the alert path.
        boolean isConcessionCardOtp = id == 0 && otp != null && !otp.isEmpty();
        if (isConcessionCardOtp) {
            broadcastConcessionOtp(from, data);
            // Returning here leaves the badge count and notifications untouched.
            return;
        }

        String title = data.get("title");
        String shortDesc = data.get("shortDesc");
        String url = data.get("url");

        int badge = 0;
        try {
            badge = Integer.parseInt(data.get("badge"));
        } catch (NumberFormatException ex) {

        }

        long when = System.currentTimeMillis();

        // The badge is applied before the branch, so it is set in both cases, and a missing badge
        // field applies 0.
        ShortcutBadger.applyCount(this, badge);
        boolean isAppInBackground = NotificationHelper.isAppInBackground(this);
        if (!isAppInBackground) {
            Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", id);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", title);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", url);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", uid);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", badge);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            // Unlike the broadcast, this explicit intent targets MainActivity with its own action
            // and an extra FIREBASE flag set to true, and it travels inside the notification.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST");
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID", id);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE", title);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL", url);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", uid);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", badge);
            intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_FIREBASE", true);
            new NotificationHelper(this).showNotification(title, shortDesc, when, badge, intent);
        }
    }

    private void broadcastConcessionOtp(String from, final Map<String, String> data) {
        // The broadcast is posted to the main looper 500 ms later, so receivers get it on the main
        // thread; data is final so the Runnable can capture it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ConcessionCardOTP concessionCardOtp = new ConcessionCardOTP(data);
                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CONCESSION_CARD_OTP");
                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_CONCESSION_CARD_OTP", concessionCardOtp);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }, 500);
    }
}
