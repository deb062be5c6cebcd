/*
 * Tracks whether a device is connected through a flag that the receiver sets from a connect-status
 * broadcast, and shares one lazily created monitor through getInstance.
 */
package com.renretia.smartbuddy.firmware;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class for monitoring connection
 */
public class ConnectionMonitor {

    private static ConnectionMonitor instance;

    boolean connected = false;

    private Activity activity;

    private boolean keepInstance = false;

    /**
     * Only the first call's activity is kept; while an instance exists, the argument is ignored
     * and the same monitor is returned.
     */
    public static ConnectionMonitor getInstance(Activity activity) {
        if(instance == null) {
            instance = new ConnectionMonitor(activity);
        }
        return instance;
    }

    public ConnectionMonitor(Activity activity) {
        this.activity = activity;
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    // An intent without the extra sets the flag to false.
                    connected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    break;
                default:
                    break;
            }
        }
    };

    boolean isConnected() {
        // Unless keepInstance is set, reading the flag also drops the shared instance, so the next
        // getInstance builds a fresh monitor whose flag starts false.
        if(!keepInstance) {
            instance = null;
        }
        return connected;
    }

}
