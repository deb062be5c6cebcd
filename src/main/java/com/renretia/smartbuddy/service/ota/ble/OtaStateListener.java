package com.renretia.smartbuddy.service.ota.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Steps of one update as BleConnection reports them to its session: connection results, header
 * answers, scan hits, transfer progress and the error codes 1000-1008.
 */
public interface OtaStateListener {

    void onStopped();

    void onStepResult(boolean result);

    void onHeaderResult(boolean result);

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Percent, 0 to 100, of the firmware packets written.
     */
    void onProgress(float progress);

    void onError(int code);

    void onIdle();

    void onReadyToWrite();

    void onResourceHeaderResult(boolean result);

    void onWriteFinished();

    void onComplete();
}
