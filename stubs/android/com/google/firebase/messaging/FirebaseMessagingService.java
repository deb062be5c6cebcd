// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService): the
// service that receives push messages. A push arrives as a start of the service with an intent of
// action "com.google.firebase.MESSAGING_EVENT" whose extras are the message (a test or the start
// example sends it); the service hands it to onMessageReceived, on the calling thread, and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                // Runs here; the library calls it on a background thread.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
