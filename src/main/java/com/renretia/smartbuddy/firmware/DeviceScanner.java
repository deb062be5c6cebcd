/*
 * Scans for the stored watch entries flagged as OAD and reports through the recovery listener
 * which one was found, or that entries are missing. Callers register the receiver, mark the
 * scanner ready and set the messenger before sendScanCommand(true), which sends the start message
 * and arms the timeout. Each discovered-device broadcast is kept in a map and clears the flag of a
 * stored entry with the same name. Once no flagged entry remains, the scan is torn down early;
 * otherwise the timeout stops it and matches the remaining entries against the map by hardware
 * version and derived address.
 */
package com.renretia.smartbuddy.firmware;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.device.DeviceInfo;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Device scanner that looks for the stored watch devices in range
 */
public class DeviceScanner {

    /**
     * Static, so every instance shares one timeout, and each constructor call overwrites it for
     * scanners already running.
     */
    private static int scanTimeoutMs = 10 * 1000;

    private Activity activity;

    private WatchSyncController scanHelper;

    private boolean ready = false;

    private boolean scanning = false;

    /**
     * Keyed by name and address joined with an underscore; the first device seen for a key is kept
     * and later ones are ignored.
     */
    private Map<String, BLEDevice> discoveredDevices = new HashMap<>();

    private ArrayList<DeviceInfo> watchDevices = new ArrayList<>();

    /**
     * Collects the device names of stored entries matched during the scan; they are sent to the
     * repository and cleared once it answers.
     */
    private ArrayList<String> removedAddresses = new ArrayList<>();

    private String filterName;

    private WatchSyncController.RecoveryListener scanCallback;

    private int mode = 0;

    private Messenger messenger;

    private Handler handler;

    private Runnable timeoutRunnable;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
                    //listening to scanning status
                    scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    //new scanned device
                    BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    if(device != null) {
                        if(device.getName() != null) {
                            if(!discoveredDevices.containsKey(buildKey(device.getName(), device.getAddress()))) {
                                discoveredDevices.put(buildKey(device.getName(), device.getAddress()), device);
                            }
                            // Only the first flagged entry with the same name is removed, and the
                            // break right after the removal also keeps the index valid.
                            for(int i = 0; i < watchDevices.size(); i++) {
                                if(device.getName().equals(watchDevices.get(i).getDeviceName()) && watchDevices.get(i).isOAD()) {
                                    watchDevices.get(i).setOAD(false);
                                    removedAddresses.add(watchDevices.get(i).getDeviceName());
                                    watchDevices.remove(watchDevices.get(i));
                                    break;
                                }
                            }
                            // Checked after every named device, so the scan ends as soon as the
                            // last flagged entry is seen, without waiting for the timeout.
                            hasPendingDevices(true);
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    //listening to error message
                    String errorMessage = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE");
                    break;
                default:
                    break;
            }
        }
    };

    public DeviceScanner(Activity activity, ArrayList<DeviceInfo> watchDevices, int mode, String filterName, boolean fastScan, WatchSyncController.RecoveryListener scanCallback) {
        this.activity = activity;
        this.scanHelper = WatchSyncController.getInstance(activity);
        this.watchDevices = watchDevices;
        this.mode = mode;
        this.filterName = filterName;
        this.scanCallback = scanCallback;
        // For example, fastScan false sets 30000 ms, which then applies to any scanner whose
        // timeout is scheduled afterwards.
        if(fastScan) {
            scanTimeoutMs = 10 * 1000;
        }
        else {
            scanTimeoutMs = 30 * 1000;
        }
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Receives through LocalBroadcastManager, so only in-process broadcasts arrive; register
     * before starting the scan or discoveries are not seen.
     */
    void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(scanReceiver, filter);
    }

    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(scanReceiver);
    }

    /**
     * For example, hardwareVersion "HW1" and address "AA:BB" give the key "HW1_AA:BB".
     */
    private String buildKey(String hardwareVersion, String address) {
        return String.format("%s_%s", hardwareVersion, address);
    }

    // Returns true while a stored device is still pending, otherwise stops the scan and finishes it
    private boolean hasPendingDevices(boolean isCancel) {
        for(int i = 0; i < watchDevices.size(); i++) {
            if(watchDevices.get(i).isOAD()) {
                return true;
            }
        }
        // The timeout is cancelled first so it cannot fire after this early finish, and
        // notifyDeviceMissing reads removedAddresses before unbindRemovedDevices sends and clears
        // it.
        cancelTimeout();
        unregisterReceiver();
        sendScanCommand(false);
        notifyDeviceMissing();
        unbindRemovedDevices();
        finishScan(false);
        return false;
    }

    private void unbindRemovedDevices() {
        if(removedAddresses.size() > 0) {
            // Sends the collected names with the scanner's mode as an array; the list is cleared
            // only in onLoaded, so the names stay queued until that callback runs.
            WearableRepository.getInstance().updateWearableNames(mode, removedAddresses.toArray(new String[removedAddresses.size()]), new WearableRepository.WearableCallback() {
                @Override
                public void onLoaded(ArrayList<DeviceInfo> response) {
                    if(removedAddresses != null && removedAddresses.size() > 0) {
                        removedAddresses.clear();
                    }
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    private void notifyDeviceMissing() {
        // With no filter name, any finish is reported as not missing; with one, the report is made
        // at most once and only if a matched name contains it.
        if(filterName == null || filterName.isEmpty()) {
            if(scanCallback != null) {
                scanCallback.onScanFinished(false);
            }
        }
        else {
            for(int i = 0; i < removedAddresses.size(); i++) {
                if(removedAddresses.get(i).contains(filterName)) {
                    if(scanCallback != null) {
                        scanCallback.onScanFinished(false);
                    }
                    break;
                }
            }
        }
    }

    private void verifyStoredDevices() {
        int selectedIndex = -1;
        boolean isMissing = false;

        for(int i = 0; i < watchDevices.size(); i++) {
            if(watchDevices.get(i).isOAD()) {
                // The model is upper-cased for the hardware-version lookup, and the stored address
                // is passed through incrementHexSuffix before building the expected key.
                String hardwareVersion = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(), watchDevices.get(i).getDeviceModel().toUpperCase());
                String deviceAddress = watchDevices.get(i).getDeviceAddress();
                if(deviceAddress != null && deviceAddress.length() > 0) {
                    deviceAddress = CommonUtils.incrementHexSuffix(deviceAddress);
                }
                // A match needs a discovered device whose advertised name equals the hardware
                // version and whose address equals the derived address, since the map key was
                // built from name and address.
                if(hardwareVersion != null && !hardwareVersion.isEmpty() && discoveredDevices.containsKey(buildKey(hardwareVersion, deviceAddress))) {
                    if(discoveredDevices.get(buildKey(hardwareVersion, deviceAddress)) != null) {
                        if(discoveredDevices.get(buildKey(hardwareVersion, deviceAddress)).getAddress() != null) {
                            if(discoveredDevices.get(buildKey(hardwareVersion, deviceAddress)).getAddress().equals(deviceAddress)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }
                // Reached only for flagged entries that did not match, because a match breaks out
                // before this line.
                isMissing = true;
            }
        }
        // A match wins over missing entries: the scan stops without the missing report and the
        // listener gets the matched entry.
        if(selectedIndex > -1) {
            finishScan(false);
            if(scanCallback != null) {
                scanCallback.onWatchFound(watchDevices.get(selectedIndex));
            }
        }
        else {
            finishScan(isMissing);
        }
    }

    private void finishScan(boolean isMissing) {
        // stopRecovery runs on every finish, while the listener hears onScanFinished(true) only
        // when entries were missing.
        scanHelper.stopRecovery();
        if(isMissing) {
            if(scanCallback != null) {
                scanCallback.onScanFinished(true);
            }
        }
    }

    private void scheduleTimeout() {

        // Any pending timeout is removed first, so rescheduling restarts the countdown rather than
        // stacking two runs.
        cancelTimeout();
        if(timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    sendScanCommand(false);
                    // Returns false after already tearing the scan down when no flagged entry is
                    // left; true leads to the name upload and the address check.
                    boolean isMissing = hasPendingDevices(false);
                    if(isMissing) {
                        unbindRemovedDevices();
                        verifyStoredDevices();
                    }
                }
            };
        }
        if(handler == null) {
            // Created on first use and bound to the looper of the calling thread, which then runs
            // the timeout.
            handler = new Handler();
        }
        handler.postDelayed(timeoutRunnable, scanTimeoutMs);
    }

    public void cancelTimeout() {
        if(timeoutRunnable != null) {
            if(handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
        }
    }

    public void sendScanCommand(boolean start) {
        // Calls before setReady(true) and setMessenger are dropped silently, the stop included;
        // starting sends code 3 and arms the timeout, stopping sends code 4, and a RemoteException
        // is ignored.
        if(ready && messenger != null) {
            Message message = null;
            if(start) {
                message = Message.obtain(null, 3);
                scheduleTimeout();
            }
            else {
                message = Message.obtain(null, 4);
            }
            try {
                messenger.send(message);
            } catch (RemoteException e) {
            }
        }
    }

}
