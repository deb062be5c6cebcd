package com.renretia.smartbuddy.service.ota.callback;

/**
 * What OtaManager tells the screen or updater that runs an update: scanning for the device in
 * update mode, connection changes, transfer progress, the end of the transfer, the finished
 * update and error codes (1000-1008).
 */
public interface BleListener {

    /** The image was sent and the end of the transfer was acknowledged. */
    void onStarted();

    /**
     * Percent, 0 to 100.
     */
    void onProgress(float progress);

    /** The device dropped the connection after the end command: the update is done. */
    void onFinished();

    void onConnectionChanged(boolean isConnected);

    /** The device is switching to update mode; a scan for it has started. */
    void onScanning();

    /**
     * One of the codes 1000-1008, e.g. 1005 when the scan for the watch could not run.
     */
    void onError(int error);
}
