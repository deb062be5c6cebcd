/*
 * Drives a watch firmware update and the sync that follows it over BLE. It sends Messenger
 * messages to a bound service and reacts to the local broadcasts that service sends back.
 * downloadFirmware fetches a zip through the API, saves and extracts it, and loads the .bin image
 * into firmwareData and another entry into initPackageData, then asks the shared
 * WatchSyncController to connect. The broadcast receiver then steps a state machine: scan results
 * trigger a connect, a connect triggers the update stage, and control-point writes and
 * notifications walk through image size, init packet, 20-byte slices sent in batches of up to 20,
 * validation and activation. Flags on statusView and on this class pick each branch, and five
 * Handler timers disconnect or show dialogs when a step stalls.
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

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.io.BufferedInputStream;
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
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

/**
 * One instance holds the progress of a single update: the firmware buffers, slice counters and
 * flags below are changed from the receiver and from Handler callbacks. LocalBroadcastManager
 * delivers broadcasts on the main thread. The Handlers are built with the no-argument constructor,
 * so each one posts to the looper of the thread that first starts its timer.
 */
public class DfuController {
    private String deviceId;
    private String deviceName;
    private String deviceAddress;
    private Activity activity;
    /**
     * Shared WatchSyncController singleton. Besides showing status text and dialogs, it carries
     * the cross-step flags (updateStarted, setupMode, updateRequired, firmwareUpgraded, scanning)
     * and the macAddress and childName that this class reads and rewrites.
     */
    private WatchSyncController statusView;
    private Messenger serviceMessenger;
    private boolean serviceBound = false;
    /**
     * Devices seen while scanning after the update has started, keyed by
     * statusView.formatVersion(name, address); the first device stored for a key is kept.
     * reconnectToCachedDevice looks devices up here, and a disconnect during the update clears the
     * map.
     */
    private Map<String, BLEDevice> devicesByKey = new HashMap<>();
    private long lastScanTime = 0L;
    private long lastConnectTime = 0L;
    /**
     * Init package loaded from the unzipped archive. It is sent whole in one 0x0F write once a
     * control-point write echo reads exactly 2, 0, and a null value after unzipping stops the
     * update with an error dialog.
     */
    private byte[] initPackageData;
    /**
     * Firmware image sent in 20-byte slices. It is first filled with the whole downloaded archive
     * and then replaced by any .bin entry found after unzipping; its length drives totalPackets,
     * the size packet and both progress calculations.
     */
    private byte[] firmwareData;
    /**
     * Slices still to send in the current batch. It is set to at most 20 when a batch is requested
     * and decremented for each slice sent, so package-write echoes stop sending slices once it
     * reaches 0.
     */
    private int pendingPackets;
    /**
     * Number of 20-byte slices in firmwareData, rounded up.
     */
    private int totalPackets;
    /**
     * Index of the next slice to send; the slice covers bytes packetIndex*20 up to 20 bytes later
     * or the end of the image. It is reset to 0 when the transfer step is accepted and before a
     * reconnect attempt.
     */
    private int packetIndex;
    /**
     * True until the first OAD-start reply from the watch is handled. Nothing in this class sets
     * it back, so that reply switches to setup mode only once per instance.
     */
    private boolean awaitingOadStart = true;
    private SmartBuddyApi2 bleService;
    private io.reactivex.disposables.CompositeDisposable compositeDisposable;

    /**
     * Once set, the receiver ignores every broadcast; only a new scan through
     * sendStartOrStop(true) clears it.
     */
    private boolean dfuAborted = false;
    private boolean scanning = false;
    /**
     * Set on the first successful connection after a scan. The idle timer and the non-error
     * connect timeout act only while it is still false, and sendStopOperation and a new scan clear
     * it.
     */
    private boolean wasConnected = false;
    /**
     * True while a connection is requested or held. It stops repeated scan results from issuing a
     * second connect, and on a connect-status broadcast it still holds the previous state when the
     * status text is chosen.
     */
    private boolean connecting = false;

    // Time-out handles
    private Handler watchdogHandler;
    private Runnable watchdogTask;
    private Handler idleHandler;
    private Runnable idleTask;
    private Handler commandTimeoutHandler;
    private Runnable commandTimeoutTask;
    private Handler writeTimeoutHandler;
    private Runnable writeTimeoutTask;
    private Handler connectTimeoutHandler;
    private Runnable connectTimeoutTask;
    /**
     * Delay in milliseconds before the connect timeout fires, 60 seconds.
     */
    private int connectTimeoutMs = 60000;

    /**
     * Only stores the collaborators. Device info, messenger and bound state arrive later through
     * the setters, and every send method does nothing until the messenger is set and the service
     * is marked bound.
     */
    DfuController(Activity activity, SmartBuddyApi2 bleService, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        this.activity = activity;
        this.bleService = bleService;
        this.compositeDisposable = compositeDisposable;
        statusView = WatchSyncController.getInstance(activity);
    }

    /**
     * When scan results are matched, the address takes priority over the name. The address is
     * later overwritten with the matched device's address and shifted by the hex-suffix helpers
     * during OAD.
     */
    void setDeviceInfo(String deviceId, String deviceName, String deviceAddress) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public void setMessenger(Messenger messenger) {
        this.serviceMessenger = messenger;
    }

    /**
     * Together with setMessenger this gates every send method; both must be set before any message
     * reaches the service.
     */
    void setServiceBound(boolean bound) {
        this.serviceBound = bound;
    }

    /**
     * Subscribes the receiver to every action the BLE service broadcasts locally. Broadcasts sent
     * while the receiver is not registered are never seen, so this must run before a scan or
     * connection is started.
     */
    void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_DFU_CONTROL_POINT");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_PACKAGE_WRITE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_WRITE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(statusReceiver, filter);
    }

    /**
     * Stops all broadcast handling; timers that are already scheduled keep running after this
     * call.
     */
    void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(statusReceiver);
    }

    /**
     * Single dispatcher for the service's broadcasts. Each case advances scanning, connection,
     * sync or DFU according to the action and the shared flags, and most cases answer by sending
     * the next message to the service.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (dfuAborted) {
                return;
            }

            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE": {
                    BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    boolean deviceMatch = false;

                    if (device != null && device.getName() != null) {
                        // Before the update starts, scan results are used to find and connect to
                        // the configured watch.
                        if (!statusView.updateStarted) {
                            // A device matches by the stored address, or, outside setup mode, by
                            // the stored device name; in setup mode only the address counts
                            // because the name test is skipped.
                            deviceMatch = (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(device.getAddress())) ||
                                    (!statusView.setupMode && !TextUtils.isEmpty(device.getName()) && device.getName().equals(deviceName));

                            if (deviceMatch && !connecting) {
                                deviceAddress = device.getAddress();
                            }

                            if (deviceMatch && !connecting) {
                                // If device matches and isn't currently connecting, go ahead and connect
                                cancelIdleTimer();
                                cancelWatchdog();
                                statusView.notifyStatusRes(R.string.connecting);

                                connecting = true;
                                // The connect is deferred by 500 ms. The runnable connects to
                                // deviceAddress as it stands when it runs, then stops scanning.
                                new Handler()
                                        .postDelayed(() -> {
                                            statusView.notifyStatusRes(R.string.connecting);

                                            sendConnectDevice(deviceAddress);
                                            sendStartOrStop(false);
                                        }, 500);
                            }
                        } else {
                            // After the update has started, devices are cached under the
                            // formatVersion key; a later device with the same key does not replace
                            // the first.
                            String discoveredKey = statusView.formatVersion(device.getName(), device.getAddress());
                            if (!devicesByKey.containsKey(discoveredKey)) {
                                devicesByKey.put(discoveredKey, device);
                            }

                            // The expected watch counts as seen again only when both its MAC and
                            // its name equal the values statusView stores. A match marks the
                            // firmware as upgraded, stops scanning and reconnects after 500 ms,
                            // while the watch record is fetched at once.
                            if (!TextUtils.isEmpty(statusView.macAddress) && statusView.macAddress.equals(device.getAddress()) &&
                                    !TextUtils.isEmpty(statusView.childName) && statusView.childName.equals(device.getName())) {
                                statusView.firmwareUpgraded = true;
                                cancelIdleTimer();
                                cancelWatchdog();
                                sendStartOrStop(false);
                                deviceAddress = device.getAddress();
                                new Handler()
                                        .postDelayed(() -> {
                                            if (statusView.updateStarted) {
                                                statusView.notifyStatusRes(R.string.syncing_time);
                                            } else {
                                                statusView.notifyStatusRes(R.string.connecting);
                                            }

                                            sendConnectDevice(deviceAddress);
                                        }, 500);
                                statusView.fetchWatchRecord(statusView.childName);
                            }
                        }
                    }
                    break;
                }
                // Scanning status changes the status text only before the update starts; the
                // scanning flag is recorded in every case.
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
                    scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    if (!statusView.updateStarted) {
                        if (scanning) {
                            statusView.notifyStatusRes(R.string.scanning);
                        }
                    }
                    break;
                // Any connect status cancels the pending command and connect timeouts, because the
                // service has answered.
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    Boolean isConnect = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    cancelCommandTimeout();
                    cancelConnectTimeout();
                    // A drop during the update, before the upgraded watch has been found again,
                    // clears the device cache, stops the current operation and restarts scanning
                    // after 500 ms, so scan results can locate the watch again.
                    if (statusView.updateStarted && !isConnect && !statusView.firmwareUpgraded) {
                        devicesByKey.clear();
                        sendStopOperation();
                        new Handler().postDelayed(() -> sendStartOrStop(true), 500);
                    } else {
                        // A drop while a connection was pending, with no update required, sets the
                        // connection state to 10; further down, that state serves as a reconnect
                        // budget.
                        if (!statusView.updateRequired && connecting && !isConnect) {
                            statusView.setConnectionState(10);
                        }

                        if (!statusView.updateRequired) {
                            // The text uses the old value of connecting, before the next line
                            // replaces it with isConnect.
                            statusView.notifyStatusRes(connecting ? R.string.connected : R.string.disconnected);
                        }
                        connecting = isConnect;
                        if (connecting) {
                            cancelConnectTimeout();
                            wasConnected = connecting;

                            if (statusView.updateStarted) {
                                statusView.notifyStatusRes(R.string.syncing_time);
                            }

                            // Each successful connection asks the service to start the
                            // firmware-update stage with message 18; the steps after that are
                            // driven by the service's broadcasts.
                            sendStartFirmwareUpdate();
                        } else {
                            sendStopOperation();
                            if (!statusView.updateRequired) {
                                // The connection state doubles as a retry counter: each delayed
                                // retry subtracts one, and once it is below 0 the next disconnect
                                // stops the flow. For example, starting from 10 with nothing else
                                // changing it, eleven retries run (at 10 down to 0) before the
                                // state reaches -1.
                                if (statusView.getConnectionState() >= 0) {
                                    packetIndex = 0;
                                    new Handler().postDelayed(() -> {
                                        if (!statusView.updateRequired) {
                                            statusView.notifyStatusRes(R.string.connecting);
                                        }

                                        // During an update a retry reconnects straight to the
                                        // known address; otherwise it restarts scanning.
                                        if (statusView.updateStarted) {
                                            sendConnectDevice(deviceAddress);
                                        } else {
                                            sendStartOrStop(true);
                                        }

                                        // The decrement happens inside the delayed runnable, so
                                        // the budget shrinks 500 ms after the disconnect rather
                                        // than at once.
                                        statusView.setConnectionState(statusView.getConnectionState() - 1);
                                    }, 500);
                                } else {
                                    // Out of retries, the receiver is disabled. During an update
                                    // the lost connection is reported as a successful upgrade;
                                    // otherwise it is reported as a connection failure.
                                    dfuAborted = true;
                                    if (activity != null) {
                                        if (statusView.updateStarted) {
                                            statusView.trackUpdateSuccess();
                                            statusView.showUpdateDialog(activity.getResources().getString(R.string.watch_update),
                                                    activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                                        } else {
                                            statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                                    activity.getResources().getString(R.string.cannot_connect_watch), -1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // In setup mode the service is asked to enable OAD with message 16; otherwise it
                // continues with service discovery, message 9.
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    cancelCommandTimeout();
                    if (!statusView.setupMode) {
                        sendDiscoverServices();
                    } else {
                        sendEnableOad();
                    }
                    break;

                // Once notifications are on, an update in progress goes straight to the time sync;
                // otherwise the notification packet is written first.
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    cancelCommandTimeout();
                    if (statusView.updateStarted) {
                        statusView.notifyStatusRes(R.string.syncing_time);
                        sendSyncTime();
                    } else {
                        sendEnableNotifications();
                    }

                    break;

                case "com.nets.smartbuddy.actions.ACTION_ENABLE_DFU_CONTROL_POINT":
                    // Update process
                    cancelCommandTimeout();
                    // Ceiling division into 20-byte slices: a 45-byte image gives 44 / 20 + 1 = 3
                    // slices of 20, 20 and 5 bytes, and a 40-byte image gives 2.
                    totalPackets = (firmwareData.length - 1) / 20 + 1;
                    // First control-point command of the DFU sequence; its write echo, bytes 1 and
                    // 4, triggers the image size packet further down.
                    sendCommand(0x0E, new byte[]{0x01, 0x04});
                    break;

                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    // Sync process
                    statusView.scanning = true;
                    // The payload is parsed as a watch packet. The checks below test command,
                    // length and first data byte in order, and each one breaks out once it has
                    // handled the packet.
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket packet = new IncomingWatchPacket(data);

                    // A one-byte 0 reply to command 6, while still waiting for OAD to start,
                    // switches to setup mode with connection state 5. It also moves the target
                    // address to the one whose hex suffix is incremented; the write-echo branch
                    // for 5 moves it back after activation.
                    if (packet.getCommand() == 6 && packet.getLength() == 1 && packet.getData()[0] == 0x00 && awaitingOadStart) {
                        statusView.notifyStatusRes(R.string.starting_oad);
                        statusView.setupMode = true;
                        statusView.setConnectionState(5);

                        deviceAddress = CommonUtils.incrementHexSuffix(deviceAddress);
                        statusView.macAddress = deviceAddress;
                        awaitingOadStart = false;
                        break;
                    }

                    // Command 4 ends the sync as failed: the write timeout is cancelled,
                    // updateRequired is set, the scanning flag is cleared and the connection state
                    // goes to -1.
                    if (packet.getCommand() == 4) {
                        cancelWriteTimeout();
                        statusView.updateRequired = true;
                        statusView.scanning = false;
                        statusView.setConnectionState(-1);
                        statusView.showSyncFailure();
                        break;
                    }

                    // Command 0x20 ends the sync successfully whatever its status byte: the write
                    // timeout is cancelled, the state goes to -1 and the sync is finished.
                    if (packet.getCommand() == 0x20) {
                        cancelWriteTimeout();

                        // Upload response
                        if (packet.getLength() == 1) {
                            if (packet.getData() != null && packet.getData().length > 0) {
                                // A first byte of 0 flags that the sedentary settings still need
                                // uploading; 1 and 3 clear the stored settings; any other value
                                // leaves them as they are.
                                switch (packet.getData()[0]) {
                                    case 0:
                                        statusView.sedentaryUploadNeeded = true;
                                        break;
                                    case 1:
                                        statusView.setSedentarySettings(null);
                                        break;
                                    case 3:
                                        statusView.setSedentarySettings(null);
                                        break;
                                }
                            }
                        }

                        statusView.notifyStatusRes(R.string.completed);
                        statusView.setConnectionState(-1);
                        statusView.finishSync();
                    }
                    break;

                // Echo of a control-point write; its first byte selects the next step of the DFU
                // exchange.
                case "com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_WRITE":
                    byte[] writeData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");

                    if (writeData != null && writeData.length >= 1) {
                        if (writeData[0] == 1 && writeData[1] == 4) {
                            new Handler().postDelayed(() -> {
                                // After 1 s, a 12-byte size packet is written to 0x0F: eight zero
                                // bytes, then the image length in little-endian order. For a
                                // 70,000-byte image (0x00011170), bytes 8 to 11 are 0x70, 0x11,
                                // 0x01, 0x00.
                                byte[] command = new byte[12];
                                Arrays.fill(command, (byte) 0);

                                byte[] littleEndianFirmSize = (ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                        .putInt(firmwareData.length)).array();
                                System.arraycopy(littleEndianFirmSize, 0, command, 8, littleEndianFirmSize.length);
                                sendCommandWithWriteType(0x0F, command, 1);
                            }, 1000);
                            break;
                        }

                        // For an echo starting with 2, only the two-byte form 2, 0 sends the init
                        // package, with write type 1.
                        if (writeData[0] == 2) {
                            if (writeData.length == 2) {
                                if (writeData[1] == 0) {
                                    sendCommandWithWriteType(0x0F, initPackageData, 1);
                                }
                            }
                            break;
                        }

                        // An echo of the batch request, first byte 8, sends the one-byte command
                        // 3.
                        if (writeData[0] == 8) {
                            sendCommand(0x0E, new byte[]{0x03});
                            break;
                        }

                        // An echo of command 3 sends the first slice of the batch; the remaining
                        // slices are sent from package-write echoes. With packetIndex 0 this slice
                        // is bytes 0 to 19.
                        if (writeData[0] == 3) {
                            int start = packetIndex * 20;
                            // The end is clamped to the image length, so the last slice can be
                            // shorter: slice 2 of a 45-byte image covers bytes 40 to 44.
                            int end = (packetIndex + 1) * 20 > firmwareData.length ? firmwareData.length : (packetIndex + 1) * 20;
                            byte[] dataPacket = Arrays.copyOfRange(firmwareData, start, end);
                            pendingPackets--;
                            sendCommandWithWriteType(0x0F, dataPacket, 1);
                            packetIndex++;
                            break;
                        }

                        // An echo of command 5, which is sent after validation succeeds, marks the
                        // update as started and sets connection state 10 as the reconnect budget.
                        // It also leaves setup mode and moves both the target and the stored MAC
                        // back by one hex-suffix step, undoing the shift made when OAD started.
                        if (writeData[0] == 5) {
                            cancelCommandTimeout();
                            statusView.notifyStatusRes(R.string.checking);
                            statusView.updateStarted = true;
                            statusView.setConnectionState(10);
                            deviceAddress = CommonUtils.decrementHexSuffix(deviceAddress);
                            statusView.setupMode = false;
                            statusView.macAddress = CommonUtils.decrementHexSuffix(statusView.macAddress);
                        }
                    }
                    break;

                // Echo of a package write; while a batch is in progress, each echo reports
                // progress and sends the next slice.
                case "com.nets.smartbuddy.actions.ACTION_DFU_PACKAGE_WRITE":
                    byte[] writePackageData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");

                    // Echoes seen while packetIndex is 0 take the else branch, where only a
                    // 14-byte write sends an empty control-point command.
                    if (packetIndex > 0) {
                        if (pendingPackets > 0) {
                            // Progress counts slices already sent. With 3 slices, packetIndex 1
                            // gives 33.33…, which is shown through
                            // CommonUtils.formatNumber(progress, 1); packetIndex 2 of 4 gives
                            // exactly 50 and is shown as "50%". The progress bar gets the value
                            // truncated to an int.
                            float progress = packetIndex * 100.0f / totalPackets;
                            if (progress % 1 == 0) {
                                statusView.notifyStatusText(String.valueOf((int) progress) + "%");
                            } else {
                                statusView.notifyStatusText(CommonUtils.formatNumber(progress, 1) + "%");
                            }
                            statusView.setProgress((int) (progress));

                            int start = packetIndex * 20;
                            int end = (packetIndex + 1) * 20 > firmwareData.length ? firmwareData.length : (packetIndex + 1) * 20;
                            byte[] dataPacket = Arrays.copyOfRange(firmwareData, start, end);
                            pendingPackets--;
                            sendCommandWithWriteType(0x0F, dataPacket, 1);
                            packetIndex++;
                        }
                    } else {

                        if (writePackageData.length == 14) {
                            sendCommand(0x0E, new byte[]{});
                        }

                        break;
                    }
                    break;

                // Control-point notification. Byte 0 is 0x10 for a step response, where byte 1
                // selects the step and byte 2 equals 1 on success, or 0x11 for a receipt carrying
                // the number of bytes received so far.
                case "com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_CHANGED":
                    byte[] changedData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    if (changedData[0] == 0x10) {
                        // Step 1 accepted: an empty control-point command follows. Any other
                        // result shows the image-info error dialog.
                        if (changedData[1] == 0x01) {
                            if (changedData[2] == 0x01) {
                                statusView.notifyStatusRes(R.string.init_package_data);
                                sendCommand(0x0E, new byte[]{});
                            } else {
                                if (activity != null) {
                                    statusView.showUpdateDialog(statusView.getString(R.string.error),
                                            statusView.getString(R.string.firmware_image_info_sent_failed), -1);
                                }
                            }
                        } else if (changedData[1] == 0x02) {
                            // Step 2 accepted: the slice index restarts at 0 and the first batch
                            // request is written, 0x08 followed by the batch size in two
                            // little-endian bytes.
                            if (changedData[2] == 0x01) {
                                packetIndex = 0;
                                statusView.notifyStatusRes(R.string.transferring_image);

                                // Transferring package data
                                byte[] writePacket = new byte[3];
                                writePacket[0] = 0x08;
                                // The batch size is min(20, slices left); with 3 slices in total
                                // and none sent, it is 3.
                                pendingPackets = 20 > totalPackets - packetIndex ? totalPackets - packetIndex : 20;
                                byte[] littleEndianPkgSize = (ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                        .putInt(pendingPackets)).array();
                                // Only the low two bytes of the little-endian int are copied, so a
                                // batch of 20 becomes 0x08, 0x14, 0x00.
                                System.arraycopy(littleEndianPkgSize, 0, writePacket, 1, 2);
                                sendCommand(0x0E, writePacket);
                            } else {
                                if (activity != null) {
                                    statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                            activity.getResources().getString(R.string.package_data_initiation_failed), -1);
                                }
                            }
                        } else if (changedData[1] == 0x03) {
                            // Step 3 accepted: command 4 is sent while the status reads
                            // validating.
                            if (changedData[2] == 0x01) {
                                statusView.notifyStatusRes(R.string.validating_firmware);
                                sendCommand(0x0E, new byte[]{0x04});
                            } else {
                                if (activity != null) {
                                    statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                            activity.getResources().getString(R.string.transferring_image_failed), -1);
                                }
                            }
                        } else if (changedData[1] == 0x04) {
                            // Step 4 accepted: progress is forced to 100% and command 5 is sent;
                            // its write echo moves the controller into the post-update phase. A
                            // failure here is tracked as an update error before the dialog is
                            // shown.
                            if (changedData[2] == 0x01) {
                                statusView.notifyStatusRes(R.string.activating_firmware);

                                // Complete
                                statusView.notifyStatusText("100%");
                                statusView.setProgress(100);
                                sendCommand(0x0E, new byte[]{0x05});
                            } else {
                                statusView.trackUpdateError();
                                if (activity != null) {
                                    statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                            activity.getResources().getString(R.string.cannot_validate_firmware), -1);
                                }
                            }
                        }
                    } else if (changedData[0] == 0x11) { // Transferring firmware
                        // Bytes 1 to 4 are read as a little-endian int; the byte order is set
                        // before getInt, so the bytes 0x00, 0x05, 0x00, 0x00 give 1280. Progress
                        // is that count over the image length.
                        int binPkgSize = ByteBuffer.allocate(4).put(changedData, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                        float progress = binPkgSize * 100.0f / firmwareData.length;
                        if (progress % 1 == 0) {
                            statusView.notifyStatusText(String.valueOf((int) progress) + "%");
                        } else {
                            statusView.notifyStatusText(CommonUtils.formatNumber(progress, 1) + "%");
                        }
                        statusView.setProgress((int) (progress));

                        // When bytes remain, the next batch is requested the same way as after
                        // step 2, sized from packetIndex, which the package-write echoes have
                        // advanced.
                        if (binPkgSize < firmwareData.length) {
                            byte[] writePacket = new byte[3];
                            writePacket[0] = 0x08;
                            pendingPackets = 20 > totalPackets - packetIndex ? totalPackets - packetIndex : 20;
                            byte[] littleEndianPkgSize = (ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                    .putInt(pendingPackets)).array();
                            System.arraycopy(littleEndianPkgSize, 0, writePacket, 1, 2);
                            sendCommand(0x0E, writePacket);
                        }
                    }

                    break;
                // A service error sets the connection state to -1 during an update, which leaves
                // no reconnect budget, or to 5 otherwise, then asks the service to disconnect.
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    if (statusView.updateStarted) {
                        statusView.setConnectionState(-1);
                    } else {
                        statusView.setConnectionState(5);
                    }
                    sendDisconnect();

                    intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE");
                    break;
            }
        }
    };

    /**
     * Looks up the upgraded watch in the scan cache. The key combines the child's hardware version
     * with the stored MAC shifted up one hex-suffix step; a missing version or key shows the setup
     * dialog instead.
     */
    private void reconnectToCachedDevice() {
        String hardwareVer = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(), statusView.childName);
        String deviceAddr = statusView.macAddress;
        // A null or empty MAC is used unshifted when the key is built.
        if (deviceAddr != null && deviceAddr.length() > 0) {
            deviceAddr = CommonUtils.incrementHexSuffix(deviceAddr);
        }
        String cachedKey = statusView.formatVersion(hardwareVer, deviceAddr);

        if (hardwareVer == null || hardwareVer.isEmpty() || !devicesByKey.containsKey(cachedKey)) {
            statusView.showWearableSetupDialog();
            return;
        }

        BLEDevice previousDeviceVersion = devicesByKey.get(cachedKey);

        // On a hit whose address equals the shifted MAC, setup mode is left, statusView.macAddress
        // is shifted the same way, and a connection is requested.
        if (previousDeviceVersion != null && previousDeviceVersion.getAddress() != null &&
                previousDeviceVersion.getAddress().equals(deviceAddr)) {
            statusView.setupMode = false;
            statusView.macAddress = CommonUtils.incrementHexSuffix(statusView.macAddress);
            sendConnectDevice(deviceAddr);
        }
    }

    /**
     * Connect timeout of connectTimeoutMs. The runnable is built only on the first call and then
     * reused, so the error flag it reads is the one passed on that first call; later calls just
     * cancel and repost it. With the flag set, it reports a failed connection. Without it, and
     * only if no connection was ever made, it reposts itself, disconnects, and reports success
     * during an update or failure before one.
     */
    private void startConnectTimeout(boolean error) {
        cancelConnectTimeout();

        if (connectTimeoutTask == null) {
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (error) {
                        statusView.setConnectionState(-1);
                        statusView.showUpdateDialog(statusView.getString(R.string.error),
                                statusView.getString(R.string.cannot_connect_watch), -1);
                    } else {
                        if (!wasConnected) {
                            startConnectTimeout(false);

                            sendDisconnect();

                            if (activity != null) {
                                if (statusView.updateStarted) {
                                    statusView.setConnectionState(-1);
                                    statusView.trackUpdateSuccess();
                                    statusView.showUpdateDialog(statusView.getString(R.string.watch_update),
                                            statusView.getString(R.string.watch_upgraded_successful), -1);
                                } else {
                                    statusView.showUpdateDialog(statusView.getString(R.string.error),
                                            statusView.getString(R.string.cannot_connect_watch), -1);
                                }
                            }
                        }
                    }
                }
            };
        }

        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler();
        }

        connectTimeoutHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);
    }

    public void cancelConnectTimeout() {
        if (connectTimeoutHandler != null && connectTimeoutTask != null) {
            connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * 30-second scan watchdog, started with every scan. During an update it tries the cached
     * upgraded watch and stops scanning; otherwise it hands over to the idle timer, giving about
     * 60 seconds in total before an unconnected scan is abandoned.
     */
    private void startWatchdog() {
        cancelWatchdog();

        if (watchdogTask == null) {
            watchdogTask = new Runnable() {
                @Override
                public void run() {
                    if (statusView.updateStarted) {
                        reconnectToCachedDevice();
                        sendStartOrStop(false);
                    } else {
                        startIdleTimer();
                    }
                }
            };
        }

        if (watchdogHandler == null) {
            watchdogHandler = new Handler();
        }

        watchdogHandler.postDelayed(watchdogTask, 30000L);
    }

    private void cancelWatchdog() {
        if (watchdogTask != null && watchdogHandler != null) {
            watchdogHandler.removeCallbacks(watchdogTask);
        }
    }

    /**
     * Second 30-second stage: if the controller has still never connected, the receiver is
     * disabled, the setup dialog is shown and scanning is stopped.
     */
    private void startIdleTimer() {
        cancelIdleTimer();

        if (idleTask == null) {
            idleTask = new Runnable() {
                @Override
                public void run() {
                    if (!wasConnected) {
                        dfuAborted = true;
                        statusView.showWearableSetupDialog();

                        // Stop scanning
                        sendStartOrStop(false);
                    }
                }
            };
        }

        if (idleHandler == null) {
            idleHandler = new Handler();
        }

        idleHandler.postDelayed(idleTask, 30000L);
    }

    private void cancelIdleTimer() {
        if (idleHandler != null && idleTask != null) {
            idleHandler.removeCallbacks(idleTask);
        }
    }

    /**
     * Every command sent restarts this timer, so it measures 30 seconds from the latest command.
     * Handlers for the expected broadcasts cancel it, and if it fires the link is dropped.
     */
    private void startCommandTimeout() {
        cancelCommandTimeout();

        if (commandTimeoutTask == null) {
            commandTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    cancelCommandTimeout();

                    sendDisconnect();
                }
            };
        }

        if (commandTimeoutHandler == null) {
            commandTimeoutHandler = new Handler();
        }

        commandTimeoutHandler.postDelayed(commandTimeoutTask, 30000L);
    }

    private void cancelCommandTimeout() {
        if (commandTimeoutHandler != null && commandTimeoutTask != null) {
            commandTimeoutHandler.removeCallbacks(commandTimeoutTask);
        }
    }

    /**
     * Write timeout for the sync. It is started with the time and settings writes and cancelled
     * when command 4 or 0x20 arrives; if it expires, the link is dropped and the sync is finished.
     */
    private void startWriteTimeout() {
        cancelWriteTimeout();

        if (writeTimeoutTask == null) {
            writeTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    cancelWriteTimeout();

                    sendDisconnect();
                    statusView.finishSync();
                }
            };
        }

        if (writeTimeoutHandler == null) {
            writeTimeoutHandler = new Handler();
        }

        writeTimeoutHandler.postDelayed(writeTimeoutTask, 30000L);
    }

    private void cancelWriteTimeout() {
        if (writeTimeoutHandler != null && writeTimeoutTask != null) {
            writeTimeoutHandler.removeCallbacks(writeTimeoutTask);
        }
    }

    /**
     * Message 3 starts a scan and 4 stops it. Starting also resets the abort, connection and
     * download-failed flags, cancels the connect and firmware timeouts and arms the watchdog, so
     * earlier attempts do not affect the new scan. Nothing happens while unbound, and a
     * RemoteException is ignored.
     */
    public void sendStartOrStop(boolean scan) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg;

        if (scan) {
            cancelConnectTimeout();

            dfuAborted = false;
            wasConnected = false;
            connecting = false;

            statusView.downloadFailed = false;
            statusView.cancelFirmwareTimeout();

            msg = Message.obtain(null, 3);
            startWatchdog();
        } else {
            msg = Message.obtain(null, 4);
        }

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 0 carries the address. The connect timeout is armed, with error reporting, before
     * the send, so it runs even when the send itself fails.
     */
    public void sendConnectDevice(String address) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);
        Message msg = Message.obtain(null, 0);
        msg.setData(extras);

        startConnectTimeout(true);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * The payload goes in EXTRA_COMMAND and the message's what field is the command code (0x05,
     * 0x0E and 0x0F in this class). Each call restarts the command timeout.
     */
    private void sendCommand(int command, byte[] bytes) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", bytes);
        Message msg = Message.obtain(null, command);
        msg.setData(extras);

        startCommandTimeout();
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Same as sendCommand plus an EXTRA_WRITE_TYPE int; every call in this class passes 1 and
     * targets 0x0F.
     */
    private void sendCommandWithWriteType(int command, byte[] bytes, int writeType) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", bytes);
        extras.putInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", writeType);
        Message msg = Message.obtain(null, command);
        msg.setData(extras);

        startCommandTimeout();
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 9, sent when services are discovered outside setup mode; it is covered by the
     * command timeout.
     */
    private void sendDiscoverServices() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 9);

        startCommandTimeout();
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 16, the setup-mode counterpart of sendDiscoverServices.
     */
    private void sendEnableOad() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 16);

        startCommandTimeout();
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 1; unlike the command senders, it arms no timer.
     */
    public void sendDisconnect() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 1);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 2. wasConnected is cleared before the bound check, so it is reset even when nothing
     * is sent.
     */
    public void sendStopOperation() {
        wasConnected = false;

        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 2);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Message 18, sent on every successful connection and covered by the command timeout.
     */
    private void sendStartFirmwareUpdate() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 18);

        startCommandTimeout();
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Command 6 with a single 0 byte: the same command and payload that the characteristic-changed
     * branch waits for before starting OAD.
     */
    private void sendEnableNotifications() {
        sendCommand(0x05, new OutgoingWatchPacket((byte) 0x06, new byte[]{0x00}).toByteArray());
    }

    /**
     * The write timeout is armed first, then the time packet built for deviceId is sent; a reply
     * with command 0x20 or 4 cancels the write timeout.
     */
    private void sendSyncTime() {
        startWriteTimeout();
        sendCommand(0x05, WatchPacketFactory.instance.timePacket(deviceId, true).toByteArray());
    }

    /**
     * Same pattern as sendSyncTime, carrying the sedentary reminder settings packet.
     */
    void sendSettingCommand(SedentaryReminder upgradeModel) {
        startWriteTimeout();
        sendCommand(0x05, WatchPacketFactory.instance.infoPacket(upgradeModel).toByteArray());
    }

    /**
     * Two chained requests: the first returns DownloadInfo holding the file URL, the second
     * fetches the file. Network work runs on the io scheduler and results are handled on the main
     * thread; the subscription joins compositeDisposable, which is cleared once the image is
     * ready.
     */
    void downloadFirmware(String fileName) {
        statusView.trackFirmwareDownload();
        statusView.notifyStatusRes(R.string.downloading_firmware);

        PrefsStore store = PrefsStore.getInstance(activity);
        String xToken = store.getXToken();

        bleService.downloadFirmware(xToken, fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<retrofit2.Response<DownloadInfo>, io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>>>() {
                    @Override
                    public io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>> apply(retrofit2.Response<DownloadInfo> url) throws Exception {
                        // The first response continues only when it succeeds, its header error
                        // code is 0 and it has a body. A 403 code also shows a message dialog, and
                        // every other path throws so that onError reports it.
                        if (url.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(url.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    DownloadInfo downloadInfo = url.body();
                                    if (downloadInfo != null) {
                                        String stringUrl = downloadInfo.getUrl();
                                        return bleService.fetchRawByUrl(stringUrl, xToken).subscribeOn(Schedulers.io());
                                    }
                                } else if (error.getErrorCode() == 403) {
                                    statusView.trackDownloadError();
                                    statusView.showMessageDialog(error.getErrorCode(), error.getErrorMessage());
                                }
                            }

                            throw new Exception(statusView.getString(R.string.cannot_download_firmware));
                        } else {
                            // A non-2xx first response fails with the HTTP status number in the
                            // message.
                            throw new Exception(statusView.getStringWithNumber(R.string.service_temporarily_unavailable, url.code()));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(retrofit2.Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            ApiError apiError = ApiError.fromResponse(response.headers());

                            // A nonzero header error on the file response stops before anything is
                            // written.
                            if (apiError != null && apiError.getErrorCode() != 0) {
                                statusView.trackDownloadError();

                                if (activity != null) {
                                    statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                            apiError.getErrorMessage(), apiError.getErrorCode());
                                }
                                return;
                            }

                            // The download is saved as fileName under files/downloaded; a null
                            // result means saving failed, and nothing further happens.
                            File savingFile = saveDownloadedFile(fileName, response.body());
                            if (savingFile != null) {
                                firmwareData = readFileBytes(savingFile); // use firmware
                                // Directory of the saved file without a trailing separator; the
                                // separator is added when it is passed as the unzip target.
                                String downloadedPath = savingFile.getPath().substring(0, savingFile.getPath().lastIndexOf("/"));

                                if (!unzipFirmware(downloadedPath + "/", fileName)) {
                                    statusView.trackUpdateError();
                                    if (activity != null) {
                                        statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                                activity.getResources().getString(R.string.cannot_unzip_downloaded_file), -1);
                                    }
                                } else {
                                    File files = new File(downloadedPath);

                                    // Every file in that directory is checked, including the saved
                                    // archive. Each .bin entry replaces firmwareData, so when
                                    // several exist the last one listed wins.
                                    if (files.isDirectory() && files.listFiles() != null) {
                                        for (File unzippedFile : files.listFiles()) {
                                            if (unzippedFile.getPath().substring(unzippedFile.getPath().lastIndexOf(".")).equals(".bin")) {
                                                firmwareData = readFileBytes(unzippedFile); // firmware
                                            } else if (unzippedFile.getPath().substring(unzippedFile.getPath().lastIndexOf(".")).equals("")) {
                                                initPackageData = readFileBytes(unzippedFile); // init package data
                                            }
                                        }
                                    }

                                    // Without an init package the update stops with an error. With
                                    // one, the firmware timeout is cancelled and statusView starts
                                    // the watch connection.
                                    if (initPackageData == null) {
                                        statusView.trackUpdateError();
                                        if (activity != null) {
                                            statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                                    activity.getResources().getString(R.string.cannot_get_firmware_info), -1);
                                        }
                                    } else {
                                        statusView.notifyStatusRes(R.string.starting_oad);
                                        statusView.cancelFirmwareTimeout();
                                        statusView.connectToWatch();
                                        // Clearing disposes every subscription in the shared
                                        // composite, this one included.
                                        compositeDisposable.clear();
                                    }
                                }
                            }
                        } else {
                            statusView.trackDownloadError();

                            if (activity != null) {
                                statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                        activity.getResources().getString(R.string.service_temporarily_unavailable,
                                                response.code()), -1);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        statusView.trackDownloadError();
                        statusView.notifyStatusRes(R.string.cannot_download_firmware);

                        // SocketTimeoutException is tested first because it is a subclass of
                        // IOException.
                        if (e instanceof SocketTimeoutException) {
                            if (activity != null) {
                                statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                        activity.getResources().getString(R.string.network_not_available), 9199191);
                            }
                        } else if (e instanceof IOException) {
                            if (activity != null) {
                                statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
                                        activity.getResources().getString(R.string.connection_error), -1);
                            }
                        } else {
                            // Other errors, including the exceptions thrown in flatMap, show their
                            // own message.
                            if (activity != null) {
                                statusView.showUpdateDialog(activity.getResources().getString(R.string.error),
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
     * Saves the body as files/downloaded/fileName and returns that file, or null on an
     * IOException. Entries already in the directory are deleted first.
     */
    private File saveDownloadedFile(String fileName, ResponseBody body) {
        File parent = new File(activity.getFilesDir(), "downloaded");

        if (!parent.exists()) {
            parent.mkdirs();
        } else if (parent.isDirectory() && parent.listFiles() != null) {
            File[] files = parent.listFiles();
            for (File f : files) {
                f.delete();
            }
        }

        File child = new File(parent, fileName);
        InputStream is = null;
        OutputStream os = null;

        try {
            // Copies in 4 KiB chunks until read returns -1.
            byte[] fileReader = new byte[4096];

            is = body.byteStream();

            os = new FileOutputStream(child);

            while (true) {
                int read = is.read(fileReader);

                if (read == -1) {
                    break;
                }
                os.write(fileReader, 0, read);
            }

            os.flush();

            return child;
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams are closed whatever happened, and errors on close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks. It returns null if reading fails, because
     * value is assigned only after the loop.
     */
    private byte[] readFileBytes(File file) {
        byte[] value = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;

        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();

            byte[] buf = new byte[8192];
            int c;
            while ((c = fis.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }

            value = bos.toByteArray();

            return value;
        } catch (IOException e) {
            return value;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Extracts every entry of unzipLocation + zippedFileName into unzipLocation, which must end
     * with a separator. Any IOException, including an entry rejected by resolveZipEntry, returns
     * false, and entries written before the failure stay on disk.
     */
    private boolean unzipFirmware(String unzipLocation, String zippedFileName) {
        InputStream is = null;
        ZipInputStream zis = null;

        FileOutputStream fos = null;

        try {
            is = new FileInputStream(unzipLocation + zippedFileName);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();

                // Each entry name is resolved against the target directory before anything is
                // created.
                File target = resolveZipEntry(new File(unzipLocation), fileName);

                // Directory entries only create the directory; file entries overwrite any existing
                // file at the target.
                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                fos = new FileOutputStream(target);

                int count;

                while ((count = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }

                // Each output stream is closed after its entry, so only one is open at a time.
                fos.close();
                zis.closeEntry();
            }

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Maps an entry name to a file under baseDir and throws IOException when its canonical path
     * leaves baseDir: for example, "../x.bin" from /data/downloaded resolves to /data/x.bin and is
     * rejected. Appending the separator before the prefix test stops a sibling such as
     * /data/downloaded2 from passing, while a name that resolves to baseDir itself is accepted.
     */
    private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }
}
