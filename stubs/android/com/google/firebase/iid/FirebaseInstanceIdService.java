// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceIdService): the service
// told when the instance token changes. A start of the service with an intent of action
// "com.google.firebase.INSTANCE_ID_EVENT" calls onTokenRefresh, on the calling thread, and stops.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
                onTokenRefresh();
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
