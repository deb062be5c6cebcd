package com.renretia.smartbuddy.utils.bluetooth;

import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;

import java.util.ArrayList;

/**
 * The callbacks through which WatchBleManager reports a watch link and its requests to the
 * screens that use it (health, heart rate, alarms, sedentary reminder).
 */
public final class WatchSyncManager {

    /**
     * No instances: the class only groups the callback interfaces.
     */
    private WatchSyncManager() {
    }

    /**
     * State of the watch link and of the operation running on it.
     */
    public interface BluetoothListener {

        /** The link to the watch came up or dropped. */
        void onConnectionChanged(boolean connected);

        /** The watch is connected and its notifications are on: requests can be sent. */
        void onConnected();

        /** A status line for the running operation (e.g. "Syncing" + the watch's name). */
        void showStatus(String message);

        /** The running operation ended; its status goes away. */
        void hideStatus();

        /**
         * A failure of the running operation, with a code and a title and message for the user.
         */
        void onError(int errorCode, String title, String message);
    }

    /**
     * Answer to reading or writing the watch's alarm list: the alarms the watch holds.
     */
    public interface AlarmSyncCallback {

        /**
         * Gets the watch's whole alarm list, whether the request read the list or wrote it.
         */
        void onAlarmsReceived(ArrayList<AlarmInfo> alarms);
    }

    /**
     * Answer to a switch or feature toggle sent to the watch.
     */
    public interface BluetoothDialogCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * Answer to reading or writing the sedentary reminder; null when the watch holds none.
     */
    public interface WatchSyncRequest {

        /**
         * A null reminder means the watch holds none and is not a failure; failures come through
         * onFailed.
         */
        void onCompleted(SedentaryReminder reminder);

        void onFailed();
    }
}
