/*
 * Runs the low-energy scan that finds the watch after it restarts into update mode. start and stop
 * are paired through the scanning flag and the single callback instance, which stopScan needs in
 * order to end the same scan. Each hit goes to the listener, and 1005 is reported when Bluetooth
 * is unavailable or the scan fails.
 */
package com.renretia.smartbuddy.service.ota.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Scans for the watch while it restarts into update mode: start() begins a low-energy scan whose
 * hits go to forwardDeviceFound, stop() ends it (also before connecting to a hit).
 */
public class GattWriter {

    private final Context context;
    private final GattEventListener listener;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            listener.forwardDeviceFound(result.getDevice(), result.getRssi(), record);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Cleared so that a later start can try again.
            scanning = false;
            // 1005: the scan could not run.
            listener.forwardError(1005);
        }
    };

    public GattWriter(Context context, GattEventListener listener) {
        // Only the application context is kept, so the scanner holds no activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Null when the manager or adapter is missing or Bluetooth is off.
     */
    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    public void start() {
        if (scanning) {
            return;
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            listener.forwardError(1005);
            return;
        }
        scanning = true;
        scanner.startScan(scanCallback);
    }

    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        // If Bluetooth is off by now, no scanner is found and only the flag is cleared.
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
