/*
 * Downloads a firmware image for a watch and streams it to the watch over Bluetooth LE by sending
 * Messenger messages to a bound service and reacting to that service's local broadcasts.
 * downloadFirmware fetches a download URL, saves and reads the image, parses its first 76 bytes as
 * a FirmwareHeader, enables setup mode and asks the shared WatchSyncController to connect. From
 * there the broadcast receiver drives the work: discovery and connection events lead to service
 * discovery, notification enabling and an MTU request. Control-point notifications then report the
 * block size and request numbered blocks until the watch signals the end. setMessenger and
 * setReady(true) must be called before any send takes effect, and registerReceiver must be called
 * before events are handled. Three Handler timers (retry, upgrade timeout, acknowledgement
 * timeout) end or reset the session when the watch goes quiet.
 */
package com.renretia.smartbuddy.firmware;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareHeader;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Holds the per-session state and shares the status flags (updateStarted, setupMode,
 * updateRequired, macAddress, connection state) with the WatchSyncController singleton, so both
 * objects read and write the same session state.
 */
public class FirmwareUpdater2 {
    private Activity activity;
    private WatchSyncController view;
    private SmartBuddyApi2 bleService;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Gate for every send method; while false, all outgoing messages are silently dropped.
     */
    private boolean ready = false;
    private Map<String, BLEDevice> discoveredDevices = new HashMap<>();
    private long lastUpdateTime = 0;
    private long lastSendTime = 0;
    /**
     * Once set, the receiver ignores every later broadcast, so the session cannot be resumed by
     * late events.
     */
    private boolean finished = false;
    private boolean scanning = false;
    /**
     * True only while the service reports a live connection; sendReset clears it, and both the
     * retry and upgrade timeouts treat false as "give up".
     */
    private boolean linked = false;
    /**
     * Guards against starting a second connection attempt while one is in progress; it is
     * overwritten with the reported state on every connect-status broadcast.
     */
    private boolean connecting = false;
    private String targetId;
    private String targetName;
    /**
     * Address to (re)connect to; it can be filled later from a discovered device whose name
     * matches targetName.
     */
    private String targetMac;
    private Messenger serviceMessenger;
    /**
     * Bytes per block as reported by the watch; 4 of these bytes carry the sequence number, so
     * each block holds blockSize - 4 image bytes.
     */
    private int blockSize;
    /**
     * Number of blocks the image splits into; valid requested sequence numbers run from 0 to
     * blockCount - 1.
     */
    private int blockCount;
    /**
     * Whole downloaded image, including the 76 header bytes, which are also sent separately as
     * imageHeader.
     */
    private byte firmwareData[];
    private FirmwareHeader imageHeader;
    /**
     * Dispatches the service's local broadcasts by action; each branch either sends the next
     * message to the service or updates progress, retries or ends the session.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After the session has finished (success, failure dialog or timeout), every event is
            // dropped here.
            if (finished) return;
            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE": {
                    BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    if (device != null) {
                        // During an active update, every named device is recorded, and a device
                        // matching the saved MAC address or child name starts the reconnect to the
                        // upgraded watch.
                        if (device.getName() != null && view.updateStarted) {
                            String key = view.formatVersion(device.getName(), device.getAddress());
                            // The key from view.formatVersion combines name and address, so the
                            // same device seen twice is stored once; verifyDevice later looks
                            // devices up by this key.
                            if (!discoveredDevices.containsKey(key)) {
                                discoveredDevices.put(key, device);
                            }
                            // Either the saved MAC or the child name is enough to match; scanning
                            // is stopped before connecting.
                            if (!TextUtils.isEmpty(view.macAddress) && view.macAddress.equals(device.getAddress())
                                    || !TextUtils.isEmpty(view.childName) && view.childName.equals(device.getName())) {
                                view.firmwareUpgraded = true;
                                cancelRetryTimer();
                                sendStartStop(false);
                                targetMac = device.getAddress();
                                // The 500 ms delay gives the scan-stop message time to be handled
                                // before the connect request reaches the service.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.notifyStatusRes(R.string.connecting);
                                        startUpgradeTimeout();
                                        sendAddress(targetMac);
                                    }
                                }, 500L);
                                view.fetchWatchRecord(view.childName);
                            }
                        } else if(!connecting) {
                            // This local flag shadows the field; it only means "this device
                            // matches", while the field is updated below once a connection is
                            // started.
                            boolean connecting = false;
                            if (!TextUtils.isEmpty(targetMac) && targetMac.equals(device.getAddress())) {
                                connecting = true;
                            } else if (device.getName() != null && device.getName().equals(targetName)) {
                                targetMac = device.getAddress();
                                connecting = true;
                            }
                            if (connecting && !FirmwareUpdater2.this.connecting) {
                                cancelRetryTimer();
                                startUpgradeTimeout();
                                sendStartStop(false);
                                view.notifyStatusRes(R.string.connecting);
                                // Set right away so further discovery broadcasts during the 500 ms
                                // delay do not start a second connection.
                                FirmwareUpdater2.this.connecting = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setConnectionState(20);
                                        sendAddress(targetMac);
                                    }
                                }, 500L);
                            }
                        }
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS": {
                    // Only the start of scanning updates the status text; a stop is recorded in
                    // the field without any UI change.
                    scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    if (scanning) {
                        view.notifyStatusRes(R.string.scanning);
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS": {
                    Boolean connected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    // A drop during an update, before the upgraded watch has been found, clears
                    // the discovered list and restarts scanning 500 ms after the connect message.
                    if (view.updateStarted && !connected && !view.firmwareUpgraded) {
                        // Reset and try again
                        discoveredDevices.clear();
                        sendConnect();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendStartStop(true);
                            }
                        }, 500L);
                    }
                    // Reads the previous value of the connecting field, so this only fires when an
                    // attempt that was in progress has failed.
                    if (!view.updateRequired && connecting && !connected) {
                        startUpgradeTimeout();
                        view.setConnectionState(20);
                    }
                    if (!view.updateRequired && !view.updateStarted) {
                        view.notifyStatusRes(connecting ? R.string.connected : R.string.disconnected);
                    }
                    // Both flags now mirror the service's report, which resets the in-progress
                    // guard used by the discovery branch.
                    connecting = connected;
                    linked = connected;
                    if (connecting) {
                        cancelUpgradeTimeout();
                        // On success, the upgrade timeout is cancelled so it cannot end a session
                        // that has connected.
                        sendComplete();
                    } else {
                        // Reset and try again
                        sendConnect();
                        // When an update is required, the reconnect message above is the only
                        // action taken; the retry counting below is skipped.
                        if (view.updateRequired) break;
                        // Connection state works as a retry counter: each disconnect retries and
                        // decrements it, and once it is below zero the session ends. Starting from
                        // 20, the checks see 20 down to 0, giving 21 retries before the end
                        // dialog.
                        if (view.getConnectionState() < 0) {
                            finished = true;
                            if (activity != null) {
                                if (view.updateStarted) {
                                    view.trackUpdateSuccess();
                                    view.showUpdateDialog(activity.getResources().getString(R.string.watch_update),
                                            activity.getResources().getString(R.string.watch_upgraded_successful),
                                            -1);
                                } else {
                                    view.showUpdateDialog(activity.getResources().getString(R.string.error),
                                            activity.getResources().getString(R.string.cannot_connect_watch),
                                            -1);
                                }
                            }
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!view.updateRequired && !view.updateStarted) {
                                        view.notifyStatusRes(R.string.connecting);
                                    }
                                    sendAddress(targetMac);
                                    // Decrement happens after the address is resent, inside the
                                    // delayed task, so the counter only moves once a retry is
                                    // actually made.
                                    view.setConnectionState(view.getConnectionState() - 1);
                                }
                            }, 500L);
                        }
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED": {
                    // In setup mode the service is told its services are ready (message 10);
                    // otherwise it is asked to discover them (message 9).
                    if (!view.setupMode) {
                        sendDiscoverServices();
                    } else {
                        sendServicesReady();
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION": {
                    sendTimeSync();
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_IMAGE_IDENTITY": {
                    sendEnableImageIdentity();
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_CONTROL_POINT": {
                    // Lollipop and later first request a 512-byte MTU, and command 7 follows when
                    // ACTION_MTU_REQUESTED arrives; older versions send command 7 directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sendMtuRequest(512);
                    } else {
                        byte payload[] = { 0x01 };
                        sendCommand(7,
                                payload);
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_MTU_REQUESTED": {
                    byte payload[] = { 0x01 };
                    sendCommand(7,
                            payload);
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED": {
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket packet = new IncomingWatchPacket(data);
                    // Setting the counter to -1 makes the next disconnect end the session instead
                    // of retrying.
                    view.setConnectionState(-1);
                    // Packet command 4 marks the update as required and reports a sync failure;
                    // any other command resets the link.
                    switch(packet.getCommand()) {
                        case 4:
                            view.notifyStatusRes(R.string.completed);
                            view.updateRequired = true;
                            view.scanning = false;
                            view.showSyncFailure();
                            break;
                        default:
                            sendReset();
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_IMAGE_IDENTITY_CHANGED": {
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // Only a first byte of 0x00 answers with command 7 carrying 0x03; any other
                    // value is ignored.
                    if(data[0] == 0x00) {
                        byte[] buffer = {0x03};
                        sendCommandWithType(7,
                                buffer,
                                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_CONTROL_POINT_CHANGED": {
                    // The first control-point byte selects the branch: 0x01 reports the block
                    // size, 0x04 reports the image-enable result and 0x12 requests a block or
                    // signals the end.
                    view.scanning = true;
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    switch (data[0]) {
                        case 01:
                            // Block size reported by the watch (2 bytes, little endian)
                            int reportedBlockSize = data.length < 3 ? 0 :
                                    ByteBuffer.allocate(4).put(data, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                            // A block size of 4 or less leaves no room for image bytes, and a
                            // missing image or header cannot be sent, so all of these reset
                            // instead.
                            if (reportedBlockSize <= 4 || firmwareData == null || imageHeader == null) {
                                view.notifyStatusRes(R.string.transferring_image_failed);
                                view.setConnectionState(20);
                                sendReset();
                                break;
                            }
                            blockSize = reportedBlockSize;
                            // Ceiling division of the image length by the per-block payload.
                            // Example: blockSize 20 gives 16 payload bytes; a 100-byte image gives
                            // (99 / 16) + 1 = 7 blocks.
                            blockCount = (firmwareData.length - 1) / (blockSize - 4) + 1;
                            // After the block size is known, the parsed header is sent as command
                            // 6 before the watch starts requesting blocks.
                            byte[] initApp = imageHeader.toBytes();
                            sendCommandWithType(6, initApp,
                                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            break;
                        case 04:
                            Log.d("error", "enable_image_successfully:");
                            // A zero status in the second byte means the watch accepted the image,
                            // which moves the session from setup to update mode and resets the
                            // retry counter to 20.
                            if(data[1] == 0x00) {
                                view.notifyStatusRes(R.string.syncing_time);
                                view.setupMode = false;
                                view.updateStarted = true;
                                view.setConnectionState(20);
                            } else {
                                view.setConnectionState(-1);
                                sendReset();
                                view.notifyStatusRes(R.string.enable_image_failed);
                            }
                            break;
                        case 0x12:
                            if (data.length < 2) {
                                view.notifyStatusRes(R.string.transferring_image_failed);
                                view.setConnectionState(20);
                                sendReset();
                            } else if (data[1] == 0x0E) {
                                byte[] cmd = {0x04};
                                sendCommandWithType(7, cmd,
                                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                view.notifyStatusRes(R.string.completed);
                                view.notifyStatusText("100%");
                                view.setProgress(100);
                            } else if(data[1] != 0x00 || data.length < 6) {
                                view.notifyStatusRes(R.string.transferring_image_failed);
                                view.setConnectionState(20);
                                sendReset();
                            } else {
                                // Bytes 2 to 5 hold the requested block number as a little-endian
                                // int; for example 03 00 00 00 reads as 3.
                                int sequence = ByteBuffer.allocate(4).
                                        put(data, 2, 4).
                                        order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                                // Rejects requests outside 0 to blockCount - 1 so that the block
                                // offsets computed below stay inside the image.
                                if (firmwareData == null || blockSize <= 4
                                        || sequence < 0 || sequence >= blockCount) {
                                    view.notifyStatusRes(R.string.transferring_image_failed);
                                    view.setConnectionState(20);
                                    sendReset();
                                    break;
                                }
                                // Progress is measured at the start of the requested block.
                                // Example: sequence 3 of 6 blocks gives exactly 50, shown as
                                // "50%"; sequence 3 of 7 gives about 42.86, which goes through
                                // CommonUtils.formatNumber.
                                float progress = sequence*100f / blockCount;
                                if (progress % 1 == 0) {
                                    view.notifyStatusText(String.valueOf((int) progress) + "%");
                                } else {
                                    view.notifyStatusText(CommonUtils.formatNumber(progress, 1) + "%");
                                }
                                view.notifyStatusRes(R.string.transferring_image);
                                view.setProgress((int) progress);
                                // Send the requested block, prefixed with its 4-byte sequence number
                                int blockStart = sequence*(blockSize-4);
                                sequence++;
                                // The last block is clamped to the image end. Example: 100 bytes
                                // with 16-byte blocks, sequence 6 covers bytes 96 to 100, so 4
                                // bytes are sent with a payload of 8.
                                int blockEnd = sequence*(blockSize-4);
                                if(blockEnd > firmwareData.length) {
                                    blockEnd = firmwareData.length;
                                }
                                byte[] block = Arrays.copyOfRange(firmwareData, blockStart,
                                        blockEnd);
                                byte[] payload = new byte[4+block.length];
                                // The payload echoes the same four sequence bytes the watch sent,
                                // so the block is labelled exactly as it was requested.
                                System.arraycopy(data, 2, payload, 0, 4);
                                System.arraycopy(block, 0, payload, 4, block.length);
                                sendCommandWithType(8,
                                        payload,
                                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            break;
                    }
                    break;
                }
                // An error during an update sets the counter to -1, so the following disconnect
                // ends the session; before an update it is set to 20, allowing retries.
                case "com.nets.smartbuddy.actions.ACTION_ERROR": {
                    if(view.updateStarted) {
                        view.setConnectionState(-1);
                    } else {
                        view.setConnectionState(20);
                    }
                    sendReset();
                    break;
                }
            }
        }
    };

    /**
     * Each timer keeps one Handler and one Runnable, created lazily and reused, so removeCallbacks
     * can find the pending task by identity.
     */
    private Handler timeoutHandler;
    private Runnable timeoutTask;
    private Handler retryHandler;
    private Runnable retryTask;
    private Handler upgradeTimeoutHandler;
    private Runnable upgradeTimeoutTask;
    /**
     * 90 seconds without a link before the upgrade timeout ends the session.
     */
    private int upgradeTimeoutMs = 90000;

    private final int scanTimeoutMs = 60000;
    /**
     * Gets the shared WatchSyncController for the activity, which supplies UI updates, string
     * lookups and the shared session flags.
     */
    public FirmwareUpdater2(Activity activity, SmartBuddyApi2 api, io.reactivex.disposables.CompositeDisposable disposables) {
        this.activity = activity;
        this.bleService = api;
        this.disposables = disposables;
        view = WatchSyncController.getInstance(activity);
    }

    /**
     * targetName and targetMac are used by the discovery branch to pick the watch to connect to
     * when no update is active.
     */
    void setTarget(String id, String name, String mac) {
        this.targetId = id;
        this.targetName = name;
        this.targetMac = mac;
    }

    /**
     * Messenger of the bound service; until it is set, every send method does nothing.
     */
    public void setMessenger(Messenger messenger) {
        this.serviceMessenger = messenger;
    }

    /**
     * Must be set to true before any message is sent to the service.
     */
    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this process arrive; it
     * must be paired with unregisterReceiver on the same activity.
     */
    void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_IMAGE_IDENTITY");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_CONTROL_POINT");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_MTU_REQUESTED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_IMAGE_IDENTITY_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONTROL_POINT_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");

        LocalBroadcastManager.getInstance(activity).registerReceiver(actionReceiver, filter);
    }

    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(actionReceiver);
    }

    /**
     * Checks whether a device recorded during scanning matches the child's hardware version at the
     * address produced by CommonUtils.incrementHexSuffix from the saved MAC; on a match it
     * connects, and otherwise it shows the wearable setup dialog.
     */
    private void verifyDevice() {
        String version = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(),
                view.childName);
        String newMacAddress = view.macAddress;
        // Only a non-empty saved address is transformed; a null or empty one stays as it is and
        // will not match any recorded key.
        if (newMacAddress != null && newMacAddress.length() > 0) newMacAddress = CommonUtils.incrementHexSuffix(newMacAddress);
        String key = view.formatVersion(version, newMacAddress);
        // A missing hardware version, or no recorded device under the computed key, leads to the
        // setup dialog.
        if (version == null || version.isEmpty() || !discoveredDevices.containsKey(key)) {
            view.showWearableSetupDialog();
        } else if (discoveredDevices.get(key) != null && discoveredDevices.get(key).getAddress() != null &&
                discoveredDevices.get(key).getAddress().equals(newMacAddress)) {
            view.setupMode = false;
            view.macAddress = CommonUtils.incrementHexSuffix(view.macAddress);
            sendAddress(newMacAddress);
        }
    }


    /**
     * Cancels any pending run and then schedules again, so each call restarts the full 90 seconds.
     */
    private void startUpgradeTimeout() {
        cancelUpgradeTimeout();
        if (upgradeTimeoutTask == null) {
            upgradeTimeoutTask = new Runnable() { public void run() {
                // The task does nothing if a link is up or the session has already finished;
                // otherwise it ends the session and shows success if the update had started, or an
                // error if it had not.
                if (!linked && !finished) {
                    finished = true;
                    sendReset();
                    if (activity != null) {
                        if (view.updateStarted) {
                            view.trackUpdateSuccess();
                            view.showUpdateDialog(view.getString(R.string.watch_update),
                                    view.getString(R.string.watch_upgraded_successful),
                                    -1);
                        } else {
                            view.showUpdateDialog(view.getString(R.string.error),
                                    view.getString(R.string.cannot_connect_watch),
                                    -1);
                        }
                    }
                }
                } };
        }
        // The Handler binds to the looper of the thread that first calls this, which is the main
        // thread when called from the receiver.
        if (upgradeTimeoutHandler == null) upgradeTimeoutHandler = new Handler();
        upgradeTimeoutHandler.postDelayed(upgradeTimeoutTask, upgradeTimeoutMs);
    }

    public void cancelUpgradeTimeout() {
        if (upgradeTimeoutHandler != null && upgradeTimeoutTask != null)
            upgradeTimeoutHandler.removeCallbacks(upgradeTimeoutTask);
    }

    /**
     * Runs 60 seconds after scanning starts, unless a matching device cancels it first.
     */
    private void startRetryTimer() {
        cancelRetryTimer();
        if (retryTask == null) {
            retryTask = new Runnable() { public void run() {
                // During an update, the timer tries the recorded devices through verifyDevice and
                // then stops scanning; outside an update, a missing link ends the session with the
                // setup dialog.
                if (view.updateStarted) {
                    verifyDevice();
                    sendStartStop(false);
                } else if (!linked) {
                    finished = true;
                    sendStartStop(false);
                    view.showWearableSetupDialog();
                }
            } };
        }
        if (retryHandler == null) retryHandler = new Handler();
        retryHandler.postDelayed(retryTask, 60000L);
    }

    private void cancelRetryTimer() {
        if (retryHandler != null && retryTask != null)
            retryHandler.removeCallbacks(retryTask);
    }

    /**
     * Every command that expects a reply restarts this 60-second timer; if nothing restarts or
     * cancels it in time, the link is reset.
     */
    private void startAckTimeout() {
        cancelAckTimeout();
        if (timeoutTask == null) {
            timeoutTask = new Runnable() { public void run() { cancelAckTimeout(); sendReset(); }};
        }
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.postDelayed(timeoutTask, 60000L);
    }

    private void cancelAckTimeout() {
        if (timeoutHandler != null && timeoutTask != null)
            timeoutHandler.removeCallbacks(timeoutTask);
    }

    /**
     * Passing true starts scanning with message 3, clears the download-failed flag, cancels the
     * view's firmware timeout and arms the retry timer; passing false stops scanning with message
     * 4.
     */
    public void sendStartStop(boolean scanning) {
        if (ready && serviceMessenger != null) {
            Message msg;
            if (scanning) {
                view.downloadFailed = false;
                view.cancelFirmwareTimeout();
                msg = Message.obtain(null, 3);
                startRetryTimer();
            } else {
                msg = Message.obtain(null, 4);
            }
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 0 asks the service to connect to the given address; it does not start the
     * acknowledgement timer, so connection failures are handled through ACTION_CONNECT_STATUS and
     * the upgrade timeout.
     */
    public void sendAddress(String address) {
        if (ready && serviceMessenger != null) {
            Bundle b = new Bundle();
            b.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);
            Message msg = Message.obtain(null, 0);
            msg.setData(b);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * The cmd value becomes the message code and the bytes go in the bundle; the acknowledgement
     * timer starts before sending. A RemoteException is swallowed, so the timer then resets the
     * link.
     */
    public void sendCommand(int cmd, byte[] data) {
        if (ready && serviceMessenger != null) {
            Bundle b = new Bundle();
            b.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);
            Message msg = Message.obtain(null, cmd);
            msg.setData(b);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Same as sendCommand but also passes a GATT write type; the transfer path passes
     * WRITE_TYPE_NO_RESPONSE.
     */
    public void sendCommandWithType(int cmd, byte[] data, int type) {
        if (ready && serviceMessenger != null) {
            Bundle b = new Bundle();
            b.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);
            b.putInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", type);
            Message msg = Message.obtain(null, cmd);
            msg.setData(b);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 9; the acknowledgement timer covers the wait for the next service event.
     */
    public void sendDiscoverServices() {
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 9);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 10, used in setup mode in place of service discovery.
     */
    private void sendServicesReady() {
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 10);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 11, sent when the service reports that the image-identity characteristic can be
     * enabled.
     */
    private void sendEnableImageIdentity() {
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 11);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 12 carries the requested MTU; ACTION_MTU_REQUESTED then continues with command 7.
     */
    private void sendMtuRequest(int size) {
        if (ready && serviceMessenger != null) {
            Bundle b = new Bundle();
            b.putInt("com.nets.smartbuddy.extras.EXTRA_MTU_SIZE", size);
            Message msg = Message.obtain(null, 12);
            msg.setData(b);
            startAckTimeout();
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }


    public void sendReset() {
        // The link flag is cleared even when the message cannot be sent, so the timeouts still
        // treat the session as unlinked.
        linked = false;
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 1);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 2; it is sent on every reported disconnect before any retry decision.
     */
    public void sendConnect() {
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 2);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Message 18, sent once the service reports a live connection.
     */
    public void sendComplete() {
        if (ready && serviceMessenger != null) {
            Message msg = Message.obtain(null, 18);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Builds an 11-byte time payload from the device's local clock, wraps it in an
     * OutgoingWatchPacket with type 4 and sends it as command 5.
     */
    public void sendTimeSync() {
        Calendar c = Calendar.getInstance();
        int year = c.get(c.YEAR);
        // Calendar months start at 0, so 1 is added to send them as 1 to 12.
        int month = c.get(c.MONTH) + 1;
        int day = c.get(c.DAY_OF_MONTH);
        int hour = c.get(c.HOUR_OF_DAY);
        int minute = c.get(c.MINUTE);
        int second = c.get(c.SECOND);
        // Year (2 bytes, little endian), month, day, hour, minute, second, then the timezone offset
        byte[] yearBytes = ByteBuffer.allocate(4).
                order(ByteOrder.LITTLE_ENDIAN).
                putInt(year).
                array();
        // Layout: bytes 0 and 1 hold the low two bytes of the little-endian year, bytes 2 to 6
        // hold month, day, hour, minute and second, and bytes 7 to 10 hold the timezone offset.
        byte[] timeSync = new byte[11];
        System.arraycopy(yearBytes, 0, timeSync, 0, 2);
        timeSync[2] = (byte) month;
        timeSync[3] = (byte) day;
        timeSync[4] = (byte) hour;
        timeSync[5] = (byte) minute;
        timeSync[6] = (byte) second;
        byte[] timezoneOffset = AppUtils.getInstance().getTimezoneOffsetBytes();
        // The offset bytes start at index 7, so only up to 4 bytes fit; a longer array would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, j = 7; i < timezoneOffset.length; i++, j++) {
            timeSync[j] = timezoneOffset[i];
        }
        byte[] packet = new OutgoingWatchPacket((byte) 4, timeSync).toByteArray();
        sendCommand(5, packet);
    }

    /**
     * Two chained requests: the first returns DownloadInfo with a URL, and the second fetches the
     * raw image from that URL with the same token. The result is stored in firmwareData and
     * imageHeader before the watch connection starts.
     */
    void downloadFirmware(final String id) {
        view.trackFirmwareDownload();
        view.notifyStatusRes(R.string.downloading_firmware);
        final String token = PrefsStore.getInstance(activity).getXToken();
        // The first request runs on the io scheduler; the flatMap function runs on the main
        // thread, and the raw fetch is moved back to io.
        bleService.downloadFirmware(token, id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new Function<Response<DownloadInfo>, io.reactivex.ObservableSource<? extends Response<ResponseBody>>>() {
                    @Override
                    public io.reactivex.ObservableSource<? extends Response<ResponseBody>> apply(Response<DownloadInfo> result) throws Exception {
                        // Only a successful response whose ApiError header has code 0 and a
                        // non-null body continues to the raw fetch; every other path throws, which
                        // reaches onError.
                        if(result.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(result.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() == 0) {
                                    DownloadInfo downloadInfo = result.body();
                                    if (downloadInfo != null) {
                                        return bleService.fetchRawByUrl(downloadInfo.getUrl(), token)
                                                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
                                    }
                                } else if(apiError.getErrorCode() == 403) {
                                    view.trackDownloadError();
                                    view.showMessageDialog(apiError.getErrorCode(), apiError.getErrorMessage());
                                }
                            }
                        } else {
                            // A non-2xx response becomes an exception whose message includes the
                            // HTTP code.
                            throw new Exception(view.getStringWithNumber(R.string.service_temporarily_unavailable,
                                    result.code()));
                        }
                        // Reached when the header is missing, the body is null or the error code
                        // is neither 0 nor 403.
                        throw new Exception(view.getString(R.string.cannot_download_firmware));
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        // The image response is written to disk and read back whole; a failed save
                        // returns null and skips the setup step.
                        view.downloadFailed = false;
                        if(response.isSuccessful()) {
                            File file = saveResponseToFile(id, response.body());
                            if(file != null) {
                                firmwareData = readFileBytes(file);
                                // The first 76 bytes of the image are the header that is sent as
                                // command 6 once the watch reports its block size.
                                byte firmwareHeaderBytes[] = Arrays.copyOfRange(firmwareData,
                                        0, 76);
                                imageHeader = FirmwareHeader.parse(firmwareHeaderBytes);
                                // Setup mode makes the services-discovered event send message 10
                                // instead of message 9.
                                view.setupMode = true;
                                view.notifyStatusRes(R.string.starting_oad);
                                view.cancelFirmwareTimeout();
                                view.connectToWatch();
                            }
                        } else {
                            view.trackDownloadError();
                            if(activity != null) {
                                view.showUpdateDialog(
                                        activity.getResources().getString(R.string.error),
                                        activity.getResources().
                                                getString(R.string.service_temporarily_unavailable,
                                                        response.code()),
                                        response.code());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.trackDownloadError();
                        view.notifyStatusRes(R.string.cannot_download_firmware);
                        // SocketTimeoutException is checked before IOException because it is a
                        // subclass; otherwise timeouts would get the generic connection error.
                        if(e instanceof SocketTimeoutException) {
                            if(activity != null) {
                                view.showUpdateDialog(
                                        activity.getResources().getString(R.string.error),
                                        activity.getResources().
                                                getString(R.string.network_not_available),
                                        9199191);
                            }
                        } else if(e instanceof IOException) {
                            if(activity != null) {
                                view.showUpdateDialog(
                                        activity.getResources().getString(R.string.error),
                                        activity.getResources().
                                                getString(R.string.connection_error), -1);
                            }
                        } else {
                            if(activity != null) {
                                view.showUpdateDialog(
                                        activity.getResources().getString(R.string.error),
                                        e.getMessage(), -1);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Writes the body to a file named after the firmware id in the app's "downloaded" directory,
     * first deleting every file already there so only this download remains. It returns null when
     * there is no activity or on any IOException.
     */
    private File saveResponseToFile(String fileName, ResponseBody body) {
        if (activity != null) {
            File dir = new File(activity.getFilesDir(), "downloaded");
            if (!dir.exists()) {
                dir.mkdirs();
            } else if (dir.isDirectory() && dir.listFiles() != null) {
                for(File file : dir.listFiles()) {
                    file.delete();
                }
            }

            // The file name is the firmware id passed to downloadFirmware.
            File file = new File(dir, fileName);
            InputStream is = null;
            OutputStream os = null;
            try {
                byte[] fileBytes = new byte[4096];
                is = body.byteStream();
                os = new FileOutputStream(file);
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while (true) {
                    int read = is.read(fileBytes);
                    if (read == -1) {
                        break;
                    }
                    os.write(fileBytes, 0, read);
                }

                os.flush();

                return file;
            } catch (IOException e) {
                // A partial file may be left on disk; callers only see null.
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the whole file into memory through 8192-byte chunks and returns the bytes; on an
     * IOException it returns null.
     */
    private byte[] readFileBytes(File file) {
        InputStream in = null;
        ByteArrayOutputStream os = null;
        byte fileBytes[] = null;
        try {
            in = new FileInputStream(file);
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } catch (IOException e) {
            //fail to read image header
        } finally {
             if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Only reached after an IOException, since the success path returns inside the try; the
        // variable is never assigned, so this returns null.
        return fileBytes;
    }
}
