/*
 * Runs one update as a step-number state machine, fed by BleConnection events through
 * StateCallback, and reports connection changes, progress, errors and completion to a BleListener.
 * A run starts at step 0 with a connect. A connected event at step 0 requests the header and
 * enters a scan step. A disconnect while scanning restarts discovery through release, and a
 * matching scanned device is reconnected in the header step. The next connected event sends the
 * file, and a ready or write-finished signal moves to the end step. A disconnect in the end step
 * completes the update.
 */
package com.renretia.smartbuddy.service.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.renretia.smartbuddy.service.ota.ble.OtaStateListener;
import com.renretia.smartbuddy.service.ota.callback.BleListener;
import com.renretia.smartbuddy.service.ota.util.BleUtils;
import com.renretia.smartbuddy.service.ota.firmware.UpdateType;
import com.renretia.smartbuddy.service.simulator.SimulatorSession;

public class OtaManager extends SimulatorSession {

    private BleConnection connection;
    private BleListener progressListener;
    private String deviceAddress;
    private String filePath;
    private boolean isRawAddress;

    /**
     * 0 means idle or a fresh run; the step fields are fixed numbers 1 to 6 compared against it.
     */
    private int state = 0;
    private int stepScan = 1;
    private int stepHeader = 2;
    private int stepData = 3;
    private int stepEnd = 4;
    private int stepResourceScan = 5;
    private int stepResourceData = 6;

    private UpdateType updateType;
    private OtaStateListener callback;

    public OtaManager(Context ctx, BleListener callback) {
        super(ctx);
        this.progressListener = callback;
        this.callback = new StateCallback();
        connection = new BleConnection(ctx, this.callback);
    }

    public void start(String address, String path) {
        deviceAddress = address;
        filePath = path;
        updateType = UpdateType.OTA;
        // Resetting to 0 makes the first connected event request a header rather than send data.
        // Nothing connects when address is null.
        state = 0;
        if (connection != null) {
            if (address != null) {
                connection.connect(address);
            }
        }
    }

    @Override
    public void setConnected(boolean raw) {
        isRawAddress = raw;
    }

    @Override
    public void dispose() {
        connection.cancelWrites();
        deviceAddress = "";
        connection.disconnect();
    }

    private void fail(int error) {
        // fail and completeUpdate both return to step 0, so a later connected event starts again
        // with the header request.
        state = 0;
        progressListener.onError(error);
    }

    private void completeUpdate() {
        state = 0;
        progressListener.onFinished();
    }

    private class StateCallback implements OtaStateListener {

        @Override
        public void onStopped() {
            progressListener.onScanning();
        }

        @Override
        public void onStepResult(boolean result) {
            progressListener.onConnectionChanged(result);
            if (result) {
                if (state == 0) {
                    if (updateType == UpdateType.OTA) {
                        connection.requestOtaHeader();
                        state = stepScan;
                    } else if (updateType == UpdateType.RESOURCE) {
                        connection.requestResourceHeader();
                        state = stepResourceScan;
                    }
                } else if (state == stepHeader) {
                    if (updateType == UpdateType.OTA) {
                        connection.sendOtaFile(filePath);
                        state = stepData;
                    } else if (updateType == UpdateType.RESOURCE) {
                        connection.sendResourceFile(filePath);
                        state = stepResourceData;
                    }
                } else {
                    // A connected event in any other step is only logged.
                    Log.d("STATUS", "error:" + state);
                }
            } else {
                // A disconnect is handled by step: scanning restarts discovery, the header and
                // data steps fail with 1001, the end step completes, and step 0 or any other step
                // fails with 1006.
                if (state == stepScan || state == stepResourceScan) {
                    connection.release();
                } else if (state == stepHeader) {
                    fail(1001);
                } else if (state == stepEnd) {
                    completeUpdate();
                } else if (state == stepData || state == stepResourceData) {
                    fail(1001);
                } else {
                    fail(1006);
                }
            }
        }

        @Override
        public void onHeaderResult(boolean result) {
            // A ready device gets the file at once without the scan and reconnect; false is
            // ignored here.
            if (result) {
                connection.sendOtaFile(filePath);
                state = stepData;
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice d, int rssi, byte[] scanRecord) {
            if (state == stepScan || state == stepResourceScan) {
                // A match stops writes, reconnects to the scanned address and moves to the header
                // step. Devices seen outside the scan steps are ignored.
                if ((!isRawAddress && d.getAddress().equals(BleUtils.formatAddress(deviceAddress))) || (isRawAddress && d.getAddress().equals(deviceAddress))) {
                    connection.cancelWrites();
                    connection.connect(d.getAddress());
                    state = stepHeader;
                }
            }
        }

        @Override
        public void onProgress(float progress) {
            progressListener.onProgress(progress);
        }

        @Override
        public void onError(int code) {
            Log.d("onError", "error:" + code);
            fail(code);
        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onReadyToWrite() {
            // Ready and write-finished signals both move to the end step and ask for the end
            // command; a disconnect then completes the update.
            state = stepEnd;
            connection.requestEnd();
        }

        @Override
        public void onResourceHeaderResult(boolean result) {
            if (result) {
                connection.sendResourceFile(filePath);
                state = stepResourceData;
            }
        }

        @Override
        public void onWriteFinished() {
            state = stepEnd;
            connection.requestEnd();
        }

        @Override
        public void onComplete() {
            // The session's end event is reported to the BleListener as onStarted.
            progressListener.onStarted();
        }
    }

}
