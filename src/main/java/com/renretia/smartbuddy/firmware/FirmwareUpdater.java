/*
 * Runs a watch firmware update over Bluetooth Low Energy. downloadFirmware fetches a download URL
 * from the API, then the image, and writes it to app storage; it records firmwarePath and asks
 * WatchSyncController to connect. Scan, connect and command requests go to a bound service as
 * Messenger messages, and its local broadcasts come back to updateReceiver, which picks the next
 * step. OtaManager transfers the image and reports through updateListener. Progress is shared
 * through the WatchSyncController fields updateStarted, setupMode, macAddress and the
 * connection-state counter, and each stage is guarded by a Handler timeout. setDeviceInfo,
 * setMessenger, setServiceBound and registerUpdateReceiver must run first, because every send
 * method does nothing unless a messenger is bound.
 */
package com.renretia.smartbuddy.firmware;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.service.ota.OtaManager;
import com.renretia.smartbuddy.service.ota.callback.BleListener;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.HexUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Expects its public methods and callbacks on the main thread: the timeouts use Handlers created
 * with no Looper argument, and listener callbacks are moved onto the UI thread before they touch
 * shared state.
 */
public class FirmwareUpdater {

    private Activity activity;
    private SmartBuddyApi2 firmwareService;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Obtained through WatchSyncController.getInstance, so flags written here, such as setupMode
     * and updateStarted, are the same values other users of that controller read.
     */
    private WatchSyncController updateView;

    private String deviceId;
    private String deviceName;
    private String deviceAddress;
    private String firmwarePath;

    /**
     * Created again for each transfer by initUpdateController and cleared by
     * releaseUpdateController; a null value makes the listener's retry path skip restarting.
     */
    private OtaManager updateController;

    private Handler discoveryTimeoutHandler;

    /**
     * With serviceMessenger, gates every send method; while either is unset, requests are dropped
     * without an error.
     */
    private boolean serviceBound = false;
    private Messenger serviceMessenger;
    /**
     * Keyed by WatchSyncController.formatVersion(name, address). Filled only after the update has
     * started, so reconnectKnownDevice can find the upgraded watch by hardware version and
     * address.
     */
    private Map<String, BLEDevice> discoveredDevices = new HashMap<>();
    private long lastEventTime = 0L;
    private long lastScanTime = 0L;
    /**
     * Set to false after the first start-OAD packet is handled and never set back inside this
     * class, so that branch runs at most once per FirmwareUpdater.
     */
    private boolean oadStartAllowed = true;
    /**
     * Set by the connect timeout and cleared only by sendConnectionState(true); while true,
     * updateReceiver ignores every broadcast.
     */
    private boolean timedOut = false;
    private boolean connectTimeoutStarted = false;

    private final int oadTimeoutMs = 120000;
    private Handler oadTimeoutHandler;
    private Runnable oadTimeoutTask;
    private Handler connectTimeoutHandler;
    private Runnable connectTimeoutTask;
    private Handler failureHandler;
    private Runnable failureTask;
    /**
     * Delay of the failure check that scheduleFailureCheck posts, 60 seconds.
     */
    private int failureDelayMs = 60000;
    private Handler deviceTimeoutHandler;
    private Runnable deviceTimeoutTask;
    private Runnable discoveryTimeoutTask;
    private boolean scanning = false;
    /**
     * Also set by the device-match branch before the connection is made, so later discovery
     * broadcasts in the 500 ms gap cannot start a second update.
     */
    private boolean connected = false;
    /**
     * True once the service has reported a connection since the last sendCancelConnect or
     * sendConnectionState(true); the failure and connect timeouts read it to decide whether the
     * watch was ever reached.
     */
    private boolean wasConnected = false;

    /**
     * Every action handled here is one that registerUpdateReceiver adds to its filter. An action
     * outside that list falls through the switch with no effect.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // After the connect timeout has shown the setup dialog, later events are ignored until
            // a new scan is started with sendConnectionState(true).
            if(timedOut) {
                return;
            }

            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    if (device != null && device.getName() != null) {

                        // Once the update has started, discoveries serve only to find the rebooted
                        // watch, so the pre-update matching below is skipped by the return.
                        if(updateView.updateStarted) {
                            // The key is built from the advertised name, so a lookup in
                            // reconnectKnownDevice matches only when the hardware version string
                            // equals that name.
                            String key = updateView.formatVersion(device.getName(), device.getAddress());

                            // The first device seen for a key is kept; later broadcasts with the
                            // same name and address do not replace it.
                            if (!discoveredDevices.containsKey(key)) {
                                discoveredDevices.put(key, device);
                            }

                            // Both the stored MAC address and the child name must match. An empty
                            // or null value on either side means no match, so the scan goes on.
                            if (!TextUtils.isEmpty(updateView.macAddress) && updateView.macAddress.equals(device.getAddress()) && !TextUtils.isEmpty(updateView.childName) && updateView.childName.equals(device.getName())) {
                                updateView.firmwareUpgraded = true;
                                cancelConnectTimeout();
                                cancelDeviceTimeout();
                                sendConnectionState(false);
                                deviceAddress = device.getAddress();
                                // The connect request waits 500 ms after the scan stop request
                                // sent just above.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateView.notifyStatusRes(R.string.syncing_time);
                                        sendConnectRequest(deviceAddress);
                                    }
                                }, 500);
                                updateView.fetchWatchRecord(updateView.childName);
                            }
                            // Returning here keeps a post-update discovery from also reaching the
                            // connect-and-transfer branch below.
                            return;
                        }

                        // A match is accepted by exact address first. In normal mode a name match
                        // is also accepted, and the device's address is learned from it; in setup
                        // mode only the address counts.
                        if(!connected) {
                            boolean deviceFound = false;

                            if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(device.getAddress())) {
                                deviceFound = true;
                            } else if(!updateView.setupMode && !TextUtils.isEmpty(device.getName()) && device.getName().equals(deviceName)) {
                                deviceAddress = device.getAddress();
                                deviceFound = true;
                            }

                            // Both timeouts are cancelled before connecting, so they cannot fire
                            // while the transfer is starting.
                            if (deviceFound && !connected) {
                                cancelConnectTimeout();
                                cancelDeviceTimeout();
                                sendConnectionState(false);
                                updateView.notifyStatusRes(R.string.connecting);
                                // Set at once, before the delayed start, so duplicate discovery
                                // broadcasts during the delay fail the !connected check.
                                connected = true;

                                // After 500 ms any pending service connection is cancelled, and
                                // OtaManager takes over the link through startFirmwareUpdate.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCancelConnect();
                                        startFirmwareUpdate();
                                    }
                                }, 500);
                            }
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
                    // The scanning status is shown only before the update has started; afterwards
                    // the progress text stays on screen.
                    scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    if(!updateView.updateStarted && scanning) {
                        updateView.notifyStatusRes(R.string.scanning);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    Boolean isConnect = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);

                    if(!updateView.updateRequired && !updateView.updateStarted) {
                        updateView.notifyStatusRes(connected ? R.string.connected : R.string.disconnected);
                    }

                    // The status text above is chosen from the previous value of connected, since
                    // the new value is assigned only here.
                    connected = isConnect;

                    // On connect the 60-second failure check is dropped and time sync begins.
                    // sendSyncTime also arms the 30-second discovery timeout.
                    if(connected) {
                        cancelFailureCheck();
                        wasConnected = connected;

                        if(updateView.updateStarted) {
                            updateView.notifyStatusRes(R.string.syncing_time);
                        }

                        sendSyncTime();
                    } else {
                        // Clears wasConnected as well, so the failure checks treat this link as
                        // not yet made.
                        sendCancelConnect();

                        // The connection state works as a reconnect budget. Each retry after 500
                        // ms lowers it by one, so a value of 10 allows reconnects at 10 down to 0,
                        // eleven in all, and -1 stops them.
                        if(updateView.getConnectionState() >= 0) {
                            cancelFailureCheck();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendConnectRequest(deviceAddress);
                                    updateView.setConnectionState(updateView.getConnectionState() - 1);
                                }
                            }, 500);
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    cancelDiscoveryTimeout();
                    sendDiscoverServices();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    cancelDiscoveryTimeout();
                    sendPairCommand();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    // Any characteristic change marks the controller as busy before the packet is
                    // decoded.
                    updateView.scanning = true;
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket packet = new IncomingWatchPacket(data);

                    // A command 6 packet with a single zero data byte starts OAD, but only the
                    // first time. The connection state is raised to 10 so the disconnect that
                    // follows has reconnect budget.
                    if (packet.getCommand() == 6 && packet.getLength() == 1 && packet.getData()[0] == 0x0 && oadStartAllowed) {
                        updateView.notifyStatusRes(R.string.starting_oad);
                        updateView.setupMode = true;
                        updateView.setConnectionState(10);

                        // Bump the last byte of the device address
                        byte[] macPart = HexUtils.hexToBytes(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1));
                        // The byte cast wraps, so a last segment of 0x0F becomes 0x10 and 0xFF
                        // becomes 0x00, with no carry into the segment before it. deviceAddress
                        // must be non-null here.
                        macPart[0] = (byte) (macPart[0] + 1);
                        deviceAddress = deviceAddress.substring(0, deviceAddress.lastIndexOf(":") + 1) + HexUtils.bytesToHex(macPart);

                        // Blocks a second address bump if the same packet arrives again, since
                        // each bump would move the address once more.
                        oadStartAllowed = false;

                    } else if ((packet.getCommand() == 4)) {
                        // Command 4 ends the sync exchange. Reconnects are stopped with -1, and
                        // the firmware check is handed to the controller.
                        cancelDiscoveryTimeout();
                        updateView.updateRequired = true;
                        updateView.scanning = false;
                        updateView.setConnectionState(-1);
                        updateView.startFirmwareCheck();
                    } else if (packet.getCommand() == 32) {
                        // Command 32 carries a sedentary-reminder status in its one data byte.
                        // Value 0 flags an upload, 1 and 3 clear the stored settings, and any
                        // other value changes nothing.
                        cancelDiscoveryTimeout();

                        // The length and null checks keep a short or empty packet from being
                        // indexed.
                        if (packet.getLength() == 1 && packet.getData() != null && packet.getData().length > 0) {
                            switch (packet.getData()[0]) {
                                case 0:
                                    updateView.sedentaryUploadNeeded = true;
                                    break;
                                case 1:
                                    updateView.setSedentarySettings(null);
                                    break;
                                case 3:
                                    updateView.setSedentarySettings(null);
                                    break;
                            }
                        }

                        // Whatever the status byte, this exchange ends with reconnects stopped and
                        // showSyncFailure called.
                        updateView.notifyStatusRes(R.string.completed);
                        updateView.setConnectionState(-1);
                        updateView.showSyncFailure();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    // During the update, errors end reconnection with -1. Before it, the budget is
                    // reset to 10, so the disconnect status that follows can still retry.
                    if (updateView.updateStarted) {
                        updateView.setConnectionState(-1);
                    } else {
                        updateView.setConnectionState(10);
                    }
                    sendDisconnect();
                    Log.d("error", "errorMessage: " + intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE"));
                    break;
            }
        }
    };

    /**
     * Transfer retries left for OtaManager errors. Reset to 7 by initUpdateController and on each
     * connection the manager reports.
     */
    private int retryCount = 7;
    /**
     * OtaManager callbacks may come on another thread. Every branch that touches UI or timeouts
     * goes through runOnUiThread, except the error-retry path, which restarts the manager on the
     * calling thread.
     */
    private BleListener updateListener = new BleListener() {
        @Override
        public void onStarted() {
            // Each start restarts the 120-second OAD timeout, including restarts from the retry
            // path in onError.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startOadTimeout();
                    }
                });
            }
        }

        @Override
        public void onProgress(final float progress) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView.notifyStatusRes(R.string.transferring_image);
                        String statusText = CommonUtils.formatNumber(progress, 1) + "%";
                        updateView.notifyStatusText(statusText);
                        // One is added to the truncated percentage, so 49.6 gives 50 and 99.5
                        // gives 100; the bar ends at 100 without waiting for onFinished.
                        updateView.setProgress((int) progress + 1);
                    }
                });
            }
        }

        @Override
        public void onFinished() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The OAD timeout is cancelled first so it cannot reset a transfer that
                        // has already finished.
                        cancelOadTimeout();
                        updateView.setProgress(100);
                        unscrambleAddresses();
                        updateView.setupMode = false;
                        updateView.notifyStatusRes(R.string.checking);
                        // After 500 ms a fresh scan is started, but only on the first finish
                        // (updateStarted still false). Then updateStarted is set, so discoveries
                        // take the post-update branch of the receiver.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against a second finish starting another scan, which
                                // would also reset timedOut and wasConnected and re-arm the device
                                // timeout.
                                if (!updateView.updateStarted) {
                                    sendConnectionState(true);
                                }
                                updateView.updateStarted = true;
                                updateView.setConnectionState(10);
                            }
                        }, 500);
                    }
                });
            }
        }

        @Override
        public void onConnectionChanged(final boolean isConnected) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView.notifyStatusRes(isConnected ? R.string.connected : R.string.disconnected);
                        if (isConnected) {
                            // A new connection restores the full retry budget, so the error count
                            // covers only failures since the last successful connect.
                            retryCount = 7;
                            // Does nothing if setupMode is already set. Otherwise it enters setup
                            // mode and applies incrementHexSuffix to both deviceAddress and
                            // updateView.macAddress.
                            scrambleAddresses();
                            updateView.scanning = true;
                        }
                        connected = isConnected;
                    }
                });
            }
        }

        @Override
        public void onScanning() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView.notifyStatusRes(R.string.scanning);
                    }
                });
            }
        }

        @Override
        public void onError(final int error) {

            // Only these five error codes are retried, and each retry uses one of retryCount. Any
            // other code, or an empty budget, goes to the failure branch.
            if ((error == 1006 ||
                    error == 1007 ||
                    error == 1001 ||
                    error == 1005 ||
                    error == 1004
            ) && retryCount > 0) {
                retryCount--;

                if (updateController != null && deviceAddress != null && firmwarePath != null) {
                    // For 1005 and 1004 the current manager is disposed before start is called
                    // again on the same instance. The other retried codes restart without
                    // disposing.
                    if (error == 1005 || error == 1004) {
                        updateController.dispose();
                    }

                    // Restarts with the same address and file. setupMode is passed again so the
                    // manager knows whether the watch is already in setup mode.
                    updateController.start(deviceAddress, firmwarePath);
                    updateController.setConnected(updateView.setupMode);
                }
            } else {
                // Failure path: the OAD timeout is stopped, resetUpdate tears down the manager and
                // the service link, and reconnects end with -1 before the retry dialog shows.
                cancelOadTimeout();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connected = false;
                            updateView.notifyStatusRes(R.string.checking_firmware_update_failed);
                            resetUpdate();
                            updateView.trackUpdateError();
                            updateView.setConnectionState(-1);
                            updateView.showUpdateDialog(updateView.getString(R.string.error), updateView.getString(R.string.retry_confirm), -1);
                        }
                    });
                }
            }
        }
    };

    /**
     * Only stores its collaborators; messenger, binding, device info and receiver registration are
     * set up later through their own methods.
     */
    public FirmwareUpdater(Activity activity, SmartBuddyApi2 firmwareService, io.reactivex.disposables.CompositeDisposable disposables) {
        this.activity = activity;
        this.firmwareService = firmwareService;
        this.disposables = disposables;
        this.updateView = WatchSyncController.getInstance(activity);
    }

    /**
     * The address is used for exact matching in the receiver and for the transfer. The name is
     * used for matching only when not in setup mode.
     */
    void setDeviceInfo(String deviceId, String deviceName, String deviceAddress) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public void setMessenger(Messenger messenger) {
        this.serviceMessenger = messenger;
    }

    void setServiceBound(boolean serviceBound) {
        this.serviceBound = serviceBound;
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this app reach
     * updateReceiver. Each registration must be paired with unregisterUpdateReceiver.
     */
    void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateReceiver, filter);
    }

    void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateReceiver);
    }

    /**
     * Applies decrementHexSuffix to both addresses only while setupMode is set; the caller clears
     * setupMode right after.
     */
    private void unscrambleAddresses() {
        if (updateView.setupMode) {
            deviceAddress = CommonUtils.decrementHexSuffix(deviceAddress);
            updateView.macAddress = CommonUtils.decrementHexSuffix(updateView.macAddress);
        }
    }

    /**
     * Runs only when setupMode is false, so repeated connection callbacks apply incrementHexSuffix
     * once per setup-mode session.
     */
    private void scrambleAddresses() {
        if (!updateView.setupMode) {
            updateView.updateSetupMode(true);
            updateView.setConnectionState(10);

            deviceAddress = CommonUtils.incrementHexSuffix(deviceAddress);
            updateView.macAddress = CommonUtils.incrementHexSuffix(updateView.macAddress);
        }
    }

    /**
     * A new manager is built on each call without disposing the old one, so callers reach it only
     * through startFirmwareUpdate, after releaseUpdateController or at first start.
     */
    private void initUpdateController() {
        retryCount = 7;
        updateController = new OtaManager(activity.getApplicationContext(), updateListener);
    }

    /**
     * Reads the field into a local, disposes it and nulls the field. A second call does nothing.
     */
    void releaseUpdateController() {
        OtaManager updateController = this.updateController;
        if (updateController != null) {
            updateController.dispose();
            this.updateController = null;
        }
    }

    /**
     * Needs firmwarePath from a finished download and deviceAddress from matching. The OAD timeout
     * is armed here as well as in onStarted, so a manager that never starts still times out.
     */
    void startFirmwareUpdate() {
        initUpdateController();
        updateController.start(deviceAddress, firmwarePath);
        updateController.setConnected(updateView.setupMode);
        startOadTimeout();
        updateView.notifyStatusRes(R.string.starting_oad);
    }

    /**
     * Order matters: the scan is stopped and the timeout cancelled before the manager is disposed.
     * Then the service is told both to disconnect and to cancel any pending connect.
     */
    private void resetUpdate() {
        sendConnectionState(false);
        cancelOadTimeout();
        releaseUpdateController();
        sendDisconnect();
        sendCancelConnect();
    }

    /**
     * Looks for the upgraded watch among devices found after the update. It expects the hardware
     * version as the advertised name and the stored MAC with its hex suffix incremented.
     */
    private void reconnectKnownDevice() {
        String hwVersion = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(), updateView.childName);
        String macAddress = updateView.macAddress;

        if (macAddress != null && macAddress.length() > 0) {
            // A null or empty MAC is passed on as is and then cannot match a discovered device's
            // address.
            macAddress = CommonUtils.incrementHexSuffix(macAddress);
        }

        // Must be built the same way as the keys in the discovery branch of updateReceiver, or the
        // lookup always misses.
        String key = updateView.formatVersion(hwVersion, macAddress);

        // With no hardware version, or no device under the key, the setup dialog is shown. A key
        // that is found but whose address differs falls through, and nothing happens.
        if (hwVersion != null && !hwVersion.isEmpty() && discoveredDevices.containsKey(key)) {
            if (discoveredDevices.get(key) != null && discoveredDevices.get(key).getAddress() != null) {
                // On a match, setup mode ends and the stored MAC is set to the incremented address
                // before connecting to it.
                if (discoveredDevices.get(key).getAddress().equals(macAddress)) {
                    updateView.setupMode = false;
                    updateView.macAddress = CommonUtils.incrementHexSuffix(updateView.macAddress);
                    sendConnectRequest(macAddress);
                }
            }
        } else {
            // Reached when the watch was not seen with the expected name and address.
            updateView.showWearableSetupDialog();
        }
    }

    /**
     * Any pending check is removed first, so only one is queued at a time. It fires after
     * failureDelayMs unless a connection cancels it.
     */
    void scheduleFailureCheck(final boolean cancelDeviceTimeout) {
        cancelFailureCheck();

        // The Runnable is built only on the first call, so the cancelDeviceTimeout value captured
        // then applies to every later run, whatever later callers pass.
        if(failureTask == null) {
            failureTask = new Runnable() {
                @Override
                public void run() {
                    if (cancelDeviceTimeout) {
                        updateView.setConnectionState(-1);
                        updateView.showUpdateDialog(updateView.getString(R.string.error), updateView.getString(R.string.cannot_connect_watch), -1);
                        return;
                    }
                    // With no connection seen, the check posts itself again through
                    // scheduleFailureCheck, so it repeats every 60 seconds until a connection
                    // cancels it.
                    if (!wasConnected) {
                        // This repost goes through the same shared Runnable, so its false argument
                        // does not change the captured value.
                        scheduleFailureCheck(false);
                        sendDisconnect();
                        updateView.setConnectionState(-1);
                        Activity currentActivity = activity;
                        if (currentActivity != null) {
                            if (updateView.updateStarted) {
                                updateView.setLoading(true);
                                updateView.showUpdateDialog(currentActivity.getResources().getString(R.string.watch_update),
                                        currentActivity.getResources().getString(R.string.watch_upgraded_successful), -1);
                            } else {
                                updateView.showUpdateDialog(updateView.getString(R.string.error), updateView.getString(R.string.cannot_connect_watch), -1);
                            }
                        }
                    }
                }
            };
        }

        if(failureHandler == null) {
            failureHandler = new Handler();
        }

        // The handler is created lazily on the calling thread, which must have a Looper.
        failureHandler.postDelayed(failureTask, failureDelayMs);
    }

    /**
     * Safe to call before anything was scheduled: both the handler and the task may still be null.
     */
    public void cancelFailureCheck() {
        Handler failureHandler = this.failureHandler;
        if (failureHandler != null) {
            Runnable failureTask = this.failureTask;
            if (failureTask != null) {
                failureHandler.removeCallbacks(failureTask);
            }
        }
    }

    /**
     * Armed by sendConnectionState(true). After 30 seconds without a device match it either looks
     * for the upgraded watch or starts the 30-second connect timeout.
     */
    private void startDeviceTimeout() {
        cancelDeviceTimeout();
        if (deviceTimeoutTask == null) {
            deviceTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // After the update the device timeout looks for the rebooted watch among the
                    // scan results and stops the scan, instead of starting a connect timeout.
                    if (updateView.updateStarted) {
                        reconnectKnownDevice();
                        sendConnectionState(false);
                        return;
                    }
                    // Before the update this chains a second 30-second wait, so the connect
                    // timeout fires 60 seconds after the scan started unless a match cancels it.
                    startConnectTimeout();
                }
            };
        }
        if (deviceTimeoutHandler == null) {
            deviceTimeoutHandler = new Handler();
        }
        deviceTimeoutHandler.postDelayed(deviceTimeoutTask, 30000L);
    }

    private void cancelDeviceTimeout() {
        Runnable runnable = deviceTimeoutTask;
        if (runnable != null) {
            Handler handler = deviceTimeoutHandler;
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Fires 30 seconds after being armed and, if no connection was reported, sets timedOut, which
     * makes updateReceiver ignore every broadcast until a new scan.
     */
    private void startConnectTimeout() {
        cancelConnectTimeout();
        connectTimeoutStarted = true;
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // A connection reported while it was pending turns the timeout into a no-op.
                    if (!wasConnected) {
                        // Set before the dialog and the scan stop, so broadcasts they cause are
                        // dropped.
                        timedOut = true;
                        updateView.showWearableSetupDialog();
                        sendConnectionState(false);
                    }
                }
            };
        }
        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler();
        }
        connectTimeoutHandler.postDelayed(connectTimeoutTask, 30000L);
    }

    private void cancelConnectTimeout() {
        Handler handler = connectTimeoutHandler;
        if (handler != null) {
            Runnable runnable = connectTimeoutTask;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Each call removes the pending task and posts it again, so the 120-second limit counts from
     * the latest start or restart.
     */
    void startOadTimeout() {
        cancelOadTimeout();
        if (oadTimeoutTask == null) {
            oadTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // resetUpdate runs first so the manager and the service link are gone before
                    // any dialog shows. The dialog then depends on whether the update had already
                    // started.
                    resetUpdate();
                    updateView.setConnectionState(-1);
                    if (activity != null) {
                        if (updateView.updateStarted) {
                            updateView.trackUpdateError();
                            updateView.showUpdateDialog(activity.getResources().getString(R.string.watch_update),
                                    activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                        } else {
                            updateView.setLoading(true);
                            updateView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                    activity.getResources().getString(R.string.cannot_connect_watch), -1);
                        }
                    }
                }
            };
        }
        if (oadTimeoutHandler == null) {
            oadTimeoutHandler = new Handler();
        }
        oadTimeoutHandler.postDelayed(oadTimeoutTask, 120000L);
    }

    private void cancelOadTimeout() {
        Handler handler = oadTimeoutHandler;
        if (handler != null) {
            Runnable runnable = oadTimeoutTask;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Armed by each request that expects the watch to answer: service discovery, time sync,
     * pairing and watch record. A matching broadcast or a command 4 or 32 packet cancels it.
     */
    private void startDiscoveryTimeout() {
        cancelDiscoveryTimeout();
        if (discoveryTimeoutTask == null) {
            discoveryTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    cancelDiscoveryTimeout();
                    sendDisconnect();
                    updateView.showSyncFailure();
                }
            };
        }
        if (discoveryTimeoutHandler == null) {
            discoveryTimeoutHandler = new Handler();
        }
        discoveryTimeoutHandler.postDelayed(discoveryTimeoutTask, 30000L);
    }

    private void cancelDiscoveryTimeout() {
        Handler handler = discoveryTimeoutHandler;
        if (handler != null) {
            Runnable runnable = discoveryTimeoutTask;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * true clears timedOut, wasConnected and downloadFailed, stops the controller's firmware
     * timeout, sends message 3 and arms the 30-second device timeout. false sends message 4 only.
     */
    public void sendConnectionState(boolean start) {
        if (serviceBound && serviceMessenger != null) {
            Message message;
            if (start) {
                // These resets happen only when the service is bound, so an unbound start leaves
                // timedOut set and the receiver still silent.
                timedOut = false;
                wasConnected = false;
                WatchSyncController controller = this.updateView;
                controller.downloadFailed = false;
                controller.cancelFirmwareTimeout();
                message = Message.obtain(null, 3);
                // Armed before the send, so it is pending even if sending throws; RemoteException
                // is swallowed.
                startDeviceTimeout();
            } else {
                message = Message.obtain(null, 4);
            }
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Each connect request also reposts the failure check with true. If no connection arrives
     * within 60 seconds, the cannot-connect dialog is shown.
     */
    public void sendConnectRequest(String address) {
        if (serviceBound && serviceMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);
            Message message = Message.obtain(null, 0);
            message.setData(bundle);
            // Scheduled before the send, so the check is pending even if the message fails to
            // reach the service.
            scheduleFailureCheck(true);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Places the packet bytes under the command extra. A failed send is dropped without a retry or
     * a callback.
     */
    private void sendCommand(int what, byte[] command) {
        if (serviceBound && serviceMessenger != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", command);
            Message message = Message.obtain(null, what);
            message.setData(bundle);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Arms the discovery timeout before sending message 9, so a silent watch ends in
     * showSyncFailure after 30 seconds.
     */
    private void sendDiscoverServices() {
        if (serviceBound && serviceMessenger != null) {
            Message message = Message.obtain(null, 9);
            startDiscoveryTimeout();
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * The log runs even when unbound, and the send is skipped then. The connected flag is not
     * changed here and is updated only by the status broadcasts and listener callbacks.
     */
    public void sendDisconnect() {
        Log.d("errror", "disconnect " + connected);
        if (serviceBound && serviceMessenger != null) {
            Message message = Message.obtain(null, 1);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Clears wasConnected before the binding check, so the flag resets even when no message can be
     * sent.
     */
    public void sendCancelConnect() {
        wasConnected = false;
        if (serviceBound && serviceMessenger != null) {
            Message message = Message.obtain(null, 2);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Sent when the service reports a connection; its reply is expected within the 30-second
     * discovery timeout.
     */
    private void sendSyncTime() {
        if (serviceBound && serviceMessenger != null) {
            Message message = Message.obtain(null, 18);
            startDiscoveryTimeout();
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {}
        }
    }

    /**
     * Sent after notifications are enabled. It carries a time packet built for deviceId and arms
     * the discovery timeout for the reply.
     */
    private void sendPairCommand() {
        startDiscoveryTimeout();
        sendCommand(5, WatchPacketFactory.instance.timePacket(deviceId, true).toByteArray());
    }

    /**
     * Sends the sedentary reminder record as message 5 and waits up to 30 seconds for the command
     * 32 reply in updateReceiver.
     */
    void sendWatchRecord(SedentaryReminder record) {
        startDiscoveryTimeout();
        sendCommand(5, WatchPacketFactory.instance.infoPacket(record).toByteArray());
    }

    /**
     * A two-step request: the first call returns a DownloadInfo with a URL, and flatMap turns it
     * into a raw fetch of that URL with the same token.
     */
    void downloadFirmware(final String firmwareName) {
        updateView.setLoading(false);
        updateView.notifyStatusRes(R.string.downloading_firmware);
        final String token = PrefsStore.getInstance(activity).getAccessToken();
        // observeOn moves the first response to the main thread before flatMap, so the dialog
        // calls inside apply run on the UI thread.
        firmwareService.downloadFirmware(token, firmwareName).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new io.reactivex.functions.Function<retrofit2.Response<DownloadInfo>, io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>>>() {
            @Override
            public io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>> apply(retrofit2.Response<DownloadInfo> response)
                    throws Exception {
                // An HTTP failure becomes an exception whose message carries the status code, and
                // onError shows it.
                if (!response.isSuccessful()) {
                    throw new Exception(updateView.getStringWithNumber(R.string.service_temporarily_unavailable,
                            response.code()));
                }
                // Only an ApiError header with code 0 and a non-null body leads to the second
                // request. A missing header, another code or an empty body all reach the throw
                // below.
                ApiError apiError = ApiError.fromResponse(response.headers());
                if (apiError != null) {
                    if (apiError.getErrorCode() == 0) {
                        DownloadInfo info = response.body();
                        if (info != null) {
                            String url = info.getUrl();
                            // The raw fetch is subscribed on the io scheduler on its own, since
                            // the outer subscribeOn covers only the first request.
                            return firmwareService.fetchRawByUrl(url, token).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                        }
                    } else if (apiError.getErrorCode() == 403) {
                        // A 403 shows the server's message first, and the download still fails
                        // through the throw below, so onError also runs.
                        updateView.setLoading(true);
                        updateView.showMessageDialog(apiError.getErrorCode(), apiError.getErrorMessage());
                    }
                }
                // Shared exit for every case that did not return a fetch, including a 403.
                throw new Exception(updateView.getString(R.string.cannot_download_firmware));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<retrofit2.Response<ResponseBody>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                // Added to the shared container so the owner can dispose the request together with
                // its other subscriptions.
                disposables.add(disposable);
            }

            @Override
            public void onNext(retrofit2.Response<ResponseBody> response) {
                // The file response is checked again, because a successful HTTP status can still
                // carry a nonzero ApiError header.
                if (response.isSuccessful()) {
                    // Unlike the first step, a missing header here counts as success.
                    ApiError apiError = ApiError.fromResponse(response.headers());
                    if (apiError != null && apiError.getErrorCode() != 0) {
                        updateView.setLoading(true);
                        if (activity != null) {
                            updateView.showUpdateDialog(updateView.getString(R.string.error), apiError.getErrorMessage(), apiError.getErrorCode());
                        }
                        return;
                    }
                    // A failed write returns null. firmwarePath then keeps its previous value and
                    // no connect is started.
                    File file = writeFirmwareFile(firmwareName, response.body());
                    if (file != null) {
                        // Must be set before connectToWatch, because startFirmwareUpdate reads
                        // firmwarePath once a device is matched.
                        firmwarePath = file.getPath();
                        updateView.notifyStatusRes(R.string.starting_oad);
                        updateView.cancelFirmwareTimeout();
                        updateView.connectToWatch();
                    }
                } else {
                    updateView.setLoading(true);
                    if (activity != null) {
                        updateView.showUpdateDialog(updateView.getString(R.string.error),
                                updateView.getStringWithNumber(R.string.service_temporarily_unavailable, response.code()), -1);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // setLoading(true) is set on every error before the dialog for that error is
                // chosen.
                updateView.setLoading(true);
                updateView.notifyStatusRes(R.string.cannot_download_firmware);
                // SocketTimeoutException is a subclass of IOException, so it must be tested first
                // or it would take the generic connection-error branch.
                if (e instanceof SocketTimeoutException) {
                    if (activity != null) {
                        updateView.showUpdateDialog(updateView.getString(R.string.error),
                                updateView.getString(R.string.network_not_available), 9199191);
                    }
                } else if (e instanceof IOException) {
                    if (activity != null) {
                        updateView.showUpdateDialog(updateView.getString(R.string.error),
                                updateView.getString(R.string.connection_error), -1);
                    }
                } else if (activity != null) {
                    updateView.showUpdateDialog(updateView.getString(R.string.error), e.getMessage(), -1);
                }
            }

            @Override
            public void onComplete() {}
        });
    }

    /**
     * Returns the written file, or null on an IOException. Every earlier file in the downloaded
     * directory is deleted first, so only the latest image is kept.
     */
    private File writeFirmwareFile(String fileName, ResponseBody body) {
        File directory = new File(activity.getFilesDir(), "downloaded");
        if (!directory.exists()) {
            // Every existing entry is deleted, whatever its name. A subdirectory that is not empty
            // cannot be removed by File.delete and stays.
            directory.mkdirs();
        } else if (directory.isDirectory() && directory.listFiles() != null) {
            // Remove previously downloaded files
            File[] files = directory.listFiles();
            // listFiles is called again for the loop; the null check above covers only the first
            // call.
            for (File oldFile : files) {
                oldFile.delete();
            }
        }
        File file = new File(directory, fileName);
        OutputStream output = null;
        InputStream input = null;
        try {
            // Copies in 4096-byte chunks until read returns -1, so the file matches the body byte
            // for byte without the image being held in memory.
            byte[] buffer = new byte[4096];
            input = body.byteStream();
            output = new FileOutputStream(file);
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return file;
        } catch (IOException e) {
            // The file may be left partly written on disk, but callers only ever get null in this
            // case.
            return null;
        } finally {
            // Both streams are closed on every path, and close failures are ignored so they cannot
            // replace the returned value.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {}
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }
        }
    }
}
