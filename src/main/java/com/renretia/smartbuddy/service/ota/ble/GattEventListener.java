package com.renretia.smartbuddy.service.ota.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Raw events from the scanner (GattWriter) and the GATT callback (GattSession), forwarded by
 * BleConnection to its OtaStateListener.
 */
public interface GattEventListener {

    void forwardDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void forwardConnected(boolean isConnected);

    /**
     * Percent of the firmware packets handed to the stack, 0 to 100.
     */
    void forwardProgress(float progress);

    /**
     * Codes from the session and the scanner, e.g. 1005 when the scan cannot run.
     */
    void forwardError(int errorCode);

    void forwardReady();

    void forwardWritten();

    void forwardEnd();
}
