/*
 * Stores the Firebase Cloud Messaging token in PrefsStore each time Firebase calls onTokenRefresh,
 * so the saved device token follows the latest one issued.
 */
package com.renretia.smartbuddy.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renretia.smartbuddy.utils.PrefsStore;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIdService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PrefsStore.getInstance(this).setDeviceToken(refreshedToken);
    }
}
