/*
 * Downloads a firmware zip for a child's watch and unzips it. It then runs a byte-level update
 * over Bluetooth through a bound BLEService, pushes follow-up settings to the server and leaves
 * the screen. Control runs as a chain of events: downloadFirmware saves and unzips the file and
 * starts and binds the service, onServiceConnected sends the first connect message, and from then
 * on statusReceiver answers each local broadcast by sending the next Messenger message. Fields
 * such as isOta, isSyncingTime, deviceAddress, retryCount, packetIndex and pendingPackets carry
 * the current phase from one broadcast to the next. Handler timers for download, scan, retry,
 * connect and acknowledgement end the flow with a dialog when a step stalls. After the watch
 * reports completion, sedentary settings may be sent, and the result dialog's neutral button leads
 * to proceedAfterSettings, whose server requests end in navigation back.
 */
package com.renretia.smartbuddy.firmware;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminderData;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.NotificationSettings;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.request.ChildDetailRequest;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.request.WatchLocationRequest;
import com.renretia.smartbuddy.request.WatchTypeRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ExtraParams;
import com.renretia.smartbuddy.utils.HexUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.WatchPacketFactory;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The fragment is also the listener for the result dialog, so its onNeutral decides whether to
 * upload settings or just leave. The dialog listener interface is implemented here for that dialog
 * alone.
 */
public class FirmwareUpgradeFragment3 extends Fragment implements View.OnClickListener, MessageDialog.DialogActionListener {
    private static final String EMPTY = "";
    private MessageDialog errorDialog;
    private Handler retryHandler;
    private Runnable retryRunnable;
    private Handler scanTimeoutHandler;
    private Runnable scanTimeoutRunnable;
    private MessageDialog resultDialog;
    private SmartBuddyApi2 firmwareService;
    private CompositeDisposable disposables;
    private String deviceAddress;
    private String deviceModel;
    private String deviceSerial;
    private String downloadFile;
    private Child child;
    /**
     * True while the watch is addressed in its update mode; it chooses message 16 over message 9
     * once services are discovered, and stops name-based matching of scan results.
     */
    private boolean isOta;
    /**
     * Set only after the control point echoes 5, which is the last transfer step; from then on
     * reconnects send only the address, and enabled notifications trigger sendTimeSync instead of
     * the handshake.
     */
    private boolean isSyncingTime;
    /**
     * Number of data packets still to send in the current batch of at most 20; it reaches 0 when
     * the batch is out.
     */
    private int pendingPackets;
    /**
     * Index of the next 20-byte slice of firmwareImage to send; it is reset to 0 on a reconnect
     * and when a transfer starts.
     */
    private int packetIndex;
    /**
     * Total 20-byte slices in firmwareImage, computed when the control point is enabled.
     */
    private int totalPackets;
    /**
     * The .bin payload, when the unzip yields one, is sent in 20-byte slices; firmwareInfo goes
     * out whole after the size packet is acknowledged.
     */
    private byte[] firmwareImage;
    private byte[] firmwareInfo;
    private MessageDialog setupDialog;
    private Handler ackHandler;
    private Runnable ackRunnable;
    private SedentaryReminder sedentarySettings;
    private TextView stateText;
    private ProgressBar progressBar;
    private TextView percentageText;
    private TextView modelText;
    private TextView titleText;
    private Intent serviceIntent;
    private Messenger serviceMessenger;
    private BluetoothAdapter bluetoothAdapter;
    private ChildDevice wearableProfile;
    private String newFirmwareVersion;
    /**
     * Set to true as soon as a scan result matches, before the link exists, so that later scan
     * results during the 500 ms delay cannot start a second connect.
     */
    private boolean isConnected;
    private boolean isScanning;
    /**
     * Set when the watch answers with command 4; after that, disconnects no longer retry and the
     * result dialog's neutral button proceeds to the server updates.
     */
    private boolean isCompleted;
    private Handler connectHandler;
    private Runnable connectRunnable;
    private boolean isWaitingForData;
    /**
     * The download, unzip and permission steps have this long before startDownloadTimeout reports
     * a failure; the timer is cancelled when the service is bound or the first connect message
     * goes out.
     */
    private int downloadTimeoutMs = 60000;
    private Handler downloadTimeoutHandler;
    private Runnable downloadTimeoutRunnable;
    /**
     * True until the first connect message is sent. While false, showResultDialog ignores calls
     * made with retryCount at -2, which is the value cleanUp leaves behind.
     */
    private boolean awaitingDownload = true;
    private Handler connectTimeoutHandler;
    private Runnable connectTimeoutRunnable;
    /**
     * The connect timeout fires after 90 s without a confirmed connection, while scan and retry
     * timers both wait scanTimeoutMs * 6, that is 60 s.
     */
    private int connectTimeoutMs = 90000;
    private int scanTimeoutMs = 10000;
    private boolean isServiceBound = false;
    /**
     * Once true, a scan result whose name equals the model's hardware version string is also
     * accepted, and it switches the flow to OTA.
     */
    private boolean scanTimedOut = false;
    private boolean isStopping = false;
    /**
     * Once true, statusReceiver ignores every broadcast, so no later event can restart the flow
     * after a final dialog.
     */
    private boolean isFinished = false;
    private long startTimeMs = 0;
    private long endTimeMs = 0;
    /**
     * bindService is called with flags 0, so binding does not create the service; the startService
     * call made just before keeps it alive.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // All later commands go through this Messenger; every send method returns quietly
            // while it is null.
            serviceMessenger = new Messenger(service);
            // onServiceConnected is delivered on the main thread after bindService has returned,
            // so isServiceBound is already set when sendConnectCommand checks it.
            sendConnectCommand(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private String deviceName = EMPTY;
    private String childName = EMPTY;
    private String wearableName;
    private boolean showHrDialog = false;
    /**
     * The value -2 means no retries were ever armed. The value 20 is set when a connected link
     * drops, on ACTION_ERROR, and on each phase switch. The value -1 marks a finished transfer. A
     * negative value at a disconnect ends the flow instead of reconnecting.
     */
    private int retryCount = -2;
    /**
     * Allows the switch to OAD mode to happen only for the first matching handshake reply.
     */
    private boolean isFirstOadDefault = true;
    /**
     * Set when a connection is confirmed and cleared by sendStopScan on each disconnect; the scan
     * and connect timeouts act only while it is false.
     */
    private boolean wasConnected = false;
    /**
     * LocalBroadcastManager delivers these broadcasts on the main thread, so every state field
     * here is read and written from one thread along with the Handler timers.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BLEDevice device;
            // After a final result, setup or error path has run, any remaining service events are
            // dropped.
            if (isFinished) {
                return;
            }
            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    // Only named devices are considered, and only while no connection is pending
                    // or live.
                    if (device != null && device.getName() != null
                            && !isConnected) {
                        boolean goodDevice = false;
                        Log.d("error", "> " + device.getName() + " | " + device.getAddress() + " | " + deviceAddress + " | " + isConnected);
                        // A known address wins. Without one, and only outside OTA mode, the
                        // advertised name must equal deviceName, and the matched address is then
                        // kept for later reconnects.
                        if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(device.getAddress())) {
                            Log.d("error", "by deviceAddress");
                            goodDevice = true;
                        } else if (!isOta && !TextUtils.isEmpty(device.getName()) &&
                                device.getName().equals(deviceName)) {
                            deviceAddress = device.getAddress();
                            Log.d("error", "by deviceName");
                            goodDevice = true;
                        }
                        // A fallback used only after the retry timer has started the scan timeout:
                        // a watch already in update mode may advertise the hardware version string
                        // for its model instead of its usual name.
                        if (scanTimedOut && deviceModel != null) {
                            if (!goodDevice) {
                                String tempModelName = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(), deviceModel.toUpperCase());
                                if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(tempModelName)) {
                                    Log.d("error", "");
                                    deviceAddress = device.getAddress();
                                    isOta = true;
                                    goodDevice = true;
                                }
                            }
                        }
                        // On a match the scan timeout and the retry timer are stopped, so neither
                        // can end the flow while this connection is being set up.
                        if (goodDevice && !isConnected) {
                            Log.d("error", "connect to: " + device.getAddress() + " - " + device.getName());
                            cancelScanTimeout();
                            cancelRetryTimer();
                            stateText.setText(R.string.connecting);
                            isConnected = true;

                            // After 500 ms the connect timeout is started, the address is passed
                            // to the service, and message 4 is sent.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stateText.setText(R.string.connecting);
                                    startConnectTimeout();
                                    sendDeviceAddress(deviceAddress);
                                    sendConnectCommand(false);
                                }
                            }, 500);
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
                    // The scanning flag is kept so that cleanUp knows whether to send message 4
                    // during teardown.
                    isScanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    if (!isSyncingTime && isScanning) {
                        stateText.setText(R.string.scanning);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    Boolean isConnect = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    if (!isCompleted) {
                        // If a connected or pending link drops, 20 retries are armed and the 90 s
                        // connect timeout starts again.
                        if (isConnected && !isConnect) {
                            startConnectTimeout();
                            retryCount = 20;
                        }
                        if (!isCompleted && !isSyncingTime) {
                            stateText.setText(isConnected ? R.string.connected : R.string.disconnected);
                        }
                    }
                    // The new state is stored only after the checks above, so those checks still
                    // see the state from before this broadcast.
                    isConnected = isConnect;
                    // On a disconnect the scan is stopped and wasConnected is cleared, so the scan
                    // and connect timeouts can act again.
                    if (!isConnected) {
                        sendStopScan();
                        if (!isCompleted) {
                            // Each retry decrements retryCount after 500 ms. Without a reset in
                            // between, a count of 20 allows 21 attempts, from 20 down to 0, before
                            // a disconnect finds the count negative.
                            if (retryCount >= 0) {
                                packetIndex = 0;
                                // packetIndex is reset above so that a transfer which was cut off
                                // starts again from its first slice once the link comes back.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isCompleted && !isSyncingTime) {
                                            stateText.setText(R.string.connecting);
                                        }
                                        // In the time-sync phase only the address is sent to the
                                        // service; in other phases message 3 restarts scanning and
                                        // the retry timer.
                                        if (isSyncingTime) {
                                            sendDeviceAddress(deviceAddress);
                                        } else {
                                            sendConnectCommand(true);
                                        }

                                        retryCount--;
                                    }
                                }, 500);
                            } else {
                                // Retries are used up, or were never armed, so the flow ends here
                                // and later broadcasts are ignored.
                                isFinished = true;
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // isSyncingTime is set only after the final control point step, so
                                // failing to reconnect for the clock update is still reported as a
                                // successful update.
                                if (isSyncingTime) {
                                    trackUpdateSuccess();
                                    showResultDialog(activity.getResources().getString(R.string.watch_update), activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                                } else {
                                    showResultDialog(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.cannot_connect_watch), -1);
                                }
                            }
                        }
                    } else {
                        // A confirmed connection stops the connect timeout and sends message 18.
                        cancelConnectTimeout();
                        wasConnected = isConnected;
                        sendReadStatus();
                    }
                    break;
                // Message 16 is sent in OTA mode and message 9 otherwise.
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    if (!isOta) {
                        sendStartSync();
                    } else {
                        sendStartOta();
                    }
                    break;
                // In the time-sync phase the clock is written; otherwise a command-6 handshake
                // packet is sent, whose reply is handled under ACTION_CHARACTERISTIC_CHANGED.
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    if (isSyncingTime) {
                        sendTimeSync();
                    } else {
                        sendHandshake();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    isWaitingForData = true;
                    byte[] respData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket packet = new IncomingWatchPacket(respData);

                    // A handshake reply with command 6, length 1 and a zero data byte moves the
                    // flow to OAD mode. Because isFirstOadDefault then turns false, later replies
                    // like it have no effect.
                    if (packet.getCommand() == 6 &&
                            packet.getLength() == 1 && packet.getData()[0] == (byte) 0 && isFirstOadDefault) {
                        stateText.setText(R.string.starting_oad);
                        isOta = true;
                        // The first byte of the address's last colon-separated segment is raised
                        // by one, so an address ending in :0F ends in :10. The cast back to byte
                        // wraps 0xFF to 0x00 without changing the segment before it.
                        byte[] address = HexUtils.hexToBytes(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1));
                        int index = address[0];
                        index++;
                        address[0] = (byte) index;
                        // With retries armed and isOta set, the next reconnect through
                        // ACTION_CONNECT_STATUS scans for the new address and starts OTA instead
                        // of sync.
                        retryCount = 20;
                        deviceAddress = deviceAddress.substring(0, deviceAddress.lastIndexOf(":") + 1)
                                + HexUtils.bytesToHex(address);
                        isFirstOadDefault = false;
                    } else if (packet.getCommand() == 4) {
                        stateText.setText(R.string.completed);
                        isCompleted = true;
                        isWaitingForData = false;
                        retryCount = -1;
                        handleWriteFinished();
                    } else if (packet.getCommand() == (byte) 0x20) {
                        cancelSuccessTimer();
                        if (packet.getLength() == 1 && packet.getData() != null && packet.getData().length > 0) {
                            byte command = packet.getData()[0];

                            // A reply byte of 0 sets sedentaryEnabled and resets syncStep to 0.
                            // Replies of 1 or 3 drop the stored settings, so proceedAfterSettings
                            // skips uploading them. Any other value leaves both untouched.
                            switch (command) {
                                case 0:
                                    syncStep = 0;
                                    sedentaryEnabled = true;
                                    break;
                                case 1:
                                    sedentarySettings = null;
                                    break;
                                case 3:
                                    sedentarySettings = null;
                                    break;
                            }
                        }
                        // The success dialog is shown whatever the reply byte was, and the link is
                        // then closed.
                        showUpgradeSuccess();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_DFU_CONTROL_POINT":
                    // Rounds up to whole 20-byte slices. A 45-byte image gives (45-1)/20 = 2, plus
                    // 1, for 3 slices of 20, 20 and 5 bytes; a 40-byte image gives 39/20 = 1, plus
                    // 1, for 2, so an exact multiple gets no empty extra slice.
                    totalPackets = (int) ((firmwareImage.length - 1) / 20) + 1;
                    // Sends {1, 4} on message 14; its write echo is handled under
                    // ACTION_DFU_CONTROL_POINT_WRITE.
                    sendCommand(14, new byte[]{1, 4});
                    break;
                case "com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_WRITE":
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // Each branch reacts to the echo of a control point write that this fragment
                    // sent, and queues the next write.
                    if (data[0] == 1 &&
                            data[1] == 4) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // One second after the {1, 4} echo, a 12-byte packet goes out on
                                // message 15 with write type 1. It is all zero except for the
                                // image length in bytes 8 to 11.
                                byte[] firmwareSize = new byte[12];
                                Arrays.fill(firmwareSize, (byte) 0);
                                // A 70000-byte image (0x00011170) puts 70 11 01 00 into bytes 8 to
                                // 11.
                                byte[] fileSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(firmwareImage.length).array();
                                System.arraycopy(fileSize, 0, firmwareSize, 8, fileSize.length);
                                sendCommandWithWriteType(15, firmwareSize, 1);
                            }
                        }, 1000);
                    } else if (data[0] == 0x02) {
                        // Only an exact two-byte {2, 0} echo sends the contents of firmwareInfo.
                        if (data.length == 2 && data[1] == 0x00) {
                            sendCommandWithWriteType(15, firmwareInfo, 1);
                        }
                    } else if (data[0] == 8) {
                        // The echo of a batch-size request (first byte 8) is followed by {3}.
                        sendCommand(14, new byte[]{3});
                    } else if (data[0] == 3) {
                        int endIndex;
                        // The echo of {3} sends the first slice of the batch. With a 45-byte image
                        // and packetIndex 2, the slice runs from 40 to 45, because 60 would pass
                        // the end.
                        int startIndex = packetIndex * 20;
                        if ((packetIndex + 1) * 20 > firmwareImage.length) {
                            endIndex = firmwareImage.length;
                        } else {
                            endIndex = (packetIndex + 1) * 20;
                        }
                        byte[] packet0 = Arrays.copyOfRange(firmwareImage, startIndex, endIndex);

                        pendingPackets--;
                        sendCommandWithWriteType(15, packet0, 1);
                        packetIndex++;
                    } else if (data[0] == 5) {
                        stateText.setText(R.string.syncing_time);
                        isOta = false;
                        isSyncingTime = true;
                        retryCount = 20;
                        Log.d("error", "isSyncTime -" + isSyncingTime);
                        // The last address segment is lowered by one, undoing the +1 made when OAD
                        // mode began. A byte of 0x00 wraps to 0xFF.
                        byte[] address = HexUtils.hexToBytes(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1));
                        int index = address[0];
                        index--;
                        address[0] = (byte) index;
                        deviceAddress = deviceAddress.substring(0, deviceAddress.lastIndexOf(":") + 1) + HexUtils.bytesToHex(address);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_DFU_PACKAGE_WRITE":
                    byte[] tempData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // One echo arrives per data slice written. While packetIndex is still 0, only
                    // a 14-byte echo is acted on, by sending an empty payload with message 14.
                    if (packetIndex > 0) {
                        // When pendingPackets reaches 0 the batch is done, and nothing more is
                        // sent until an 0x11 control point notification arrives.
                        if (pendingPackets > 0) {
                            // Progress counts slices already sent: 7 of 16 gives 43.75%. A whole
                            // number is shown without decimals, and any other value goes through
                            // CommonUtils.formatNumber with one decimal.
                            float percentage = (float) packetIndex * 100 / totalPackets;
                            if (percentage % 1 == 0f) {
                                percentageText.setText(String.valueOf((int) percentage) + "%");
                            } else {
                                percentageText.setText(CommonUtils.formatNumber(percentage, 1) + "%");
                            }
                            progressBar.setProgress((int) percentage);

                            // The slice bounds are worked out as in the {3} echo branch, so the
                            // final slice is cut at the image length.
                            int startIndex = packetIndex * 20;
                            int endIndex;
                            if ((packetIndex + 1) * 20 > firmwareImage.length) {
                                endIndex = firmwareImage.length;
                            } else {
                                endIndex = (packetIndex + 1) * 20;
                            }
                            byte[] packet1 = Arrays.copyOfRange(firmwareImage, startIndex, endIndex);

                            pendingPackets--;
                            sendCommandWithWriteType(15, packet1, 1);
                            packetIndex++;
                        }
                    } else if (tempData.length == 14) {
                        // An empty payload is sent with message 14.
                        sendCommand(14, new byte[]{});
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_CHANGED":
                    byte[] byteData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");

                    // Notifications starting with 16 report a step: byte 1 names the step and byte
                    // 2 equal to 0x01 moves to the next one. Any other byte 2 records an update
                    // error and shows a message for that step.
                    if (byteData[0] == 16) {
                        if (byteData[1] == 1) {
                            // Step 1 succeeded, so an empty payload is sent with message 14.
                            if (byteData[2] == 0x01) {
                                stateText.setText(R.string.init_package_data);
                                sendCommand(14, new byte[]{});
                            } else {
                                trackUpdateError();
                                if (getActivity() != null) {
                                    showResultDialog(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.firmware_image_info_sent_failed), -1);
                                }
                            }
                        } else if (byteData[1] == 2) {
                            if (byteData[2] == 0x01) {
                                // Step 2 succeeded, so the transfer starts at slice 0 with the
                                // first batch-size request.
                                packetIndex = 0;
                                stateText.setText(R.string.transferring_image);
                                byte[] packetSize = new byte[3];
                                packetSize[0] = 8;
                                // The batch holds at most 20 slices and fewer at the end: 45
                                // slices with packetIndex 40 give 5. Only the two low bytes of its
                                // little-endian form follow the leading 8, so 20 becomes {8, 20,
                                // 0}.
                                pendingPackets = 20 > (totalPackets - packetIndex) ? totalPackets - packetIndex : 20;
                                byte[] temp = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pendingPackets).array();
                                System.arraycopy(temp, 0, packetSize, 1, 2);
                                sendCommand(14, packetSize);
                            } else {
                                trackUpdateError();
                                if (getActivity() != null) {
                                    showResultDialog(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.package_data_initiation_failed), -1);
                                }
                            }
                        } else if (byteData[1] == 3) {
                            // Step 3 succeeded after all data was received, so {4} is sent.
                            if (byteData[2] == 0x01) {
                                stateText.setText(R.string.validating_firmware);
                                sendCommand(14, new byte[]{4});
                            } else {
                                trackUpdateError();
                                if (getActivity() != null) {
                                    showResultDialog(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.transferring_image_failed), -1);
                                }
                            }
                        } else if (byteData[1] == 4) {
                            // Step 4 succeeded, so progress is pinned at 100% and {5} is sent; its
                            // echo starts the time-sync phase.
                            if (byteData[2] == 0x01) {
                                stateText.setText(R.string.activating_firmware);
                                percentageText.setText("100%");
                                progressBar.setProgress(100);
                                sendCommand(14, new byte[]{5});
                            } else {
                                trackUpdateError();
                                if (getActivity() != null) {
                                    showResultDialog(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.cannot_validate_firmware), -1);
                                }
                            }
                        }
                    } else if (byteData[0] == (byte) 0x11) {
                        // put copies bytes 1 to 4, and getInt(0) is an absolute read that uses the
                        // little-endian order set just before it, so E8 03 00 00 gives 1000
                        // received bytes.
                        int receivedBytes = ByteBuffer.allocate(4).put(byteData, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                        // Here progress is measured in bytes: 1000 of a 4000-byte image gives
                        // exactly 25.0, shown as 25%.
                        float percentage = (float) receivedBytes * 100 / firmwareImage.length;
                        if (percentage % 1 == 0f) {
                            percentageText.setText(String.valueOf((int) percentage) + "%");
                        } else {
                            percentageText.setText(CommonUtils.formatNumber(percentage, 1) + "%");
                        }
                        progressBar.setProgress((int) percentage);

                        // While the reported count is below the image length, another batch of up
                        // to 20 slices is requested, continuing from packetIndex. At full length
                        // nothing is sent, and a step-3 notification moves to validation.
                        if (receivedBytes < firmwareImage.length) {
                            byte[] packetSize = new byte[3];
                            packetSize[0] = 8;
                            pendingPackets = 20 > (totalPackets - packetIndex) ? totalPackets - packetIndex : 20;
                            byte[] temp = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pendingPackets).array();
                            System.arraycopy(temp, 0, packetSize, 1, 2);
                            sendCommand(14, packetSize);
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    // Retries are armed before the disconnect, so the disconnect broadcast that
                    // follows takes the reconnect path.
                    retryCount = 20;
                    sendDisconnect();
                    String errorMessage = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE");
                    Log.d("error", "errorMessage: " + errorMessage);
                    break;
            }
        }
    };
    /**
     * Its isGranted and request calls in onResume guard this screen; its onStart and onPause calls
     * follow the fragment's own lifecycle.
     */
    private PermissionHelper lifecycleGuard = new PermissionHelper();
    /**
     * Listener for the cancel prompt from confirmCancel: both answers are tracked, and only the
     * positive one leaves the screen.
     */
    MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {

        @Override
        public void onPositive(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_Yes, null, getActivity());

            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onNegative(DialogFragment dialog) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_No, null, getActivity());
        }

        @Override
        public void onNeutral(DialogFragment dialog) {
            // no-op
        }
    };
    /**
     * Set by loadChildInfo when the child came from the hub fragment. Only then does a successful
     * server sync broadcast ACTION_WATCH_SYNC_COMPLETED.
     */
    private boolean hasCachedChild = false;
    private ProgressDialog progressDialog = null;
    /**
     * Passed to WatchLocationRequest. supportsNewProtocol and handleSyncError set it to 1, and a
     * zero sedentary reply resets it to 0.
     */
    private int syncStep = 0;
    /**
     * Becomes true only when the watch answers the sedentary packet with 0; proceedAfterSettings
     * uploads settings only when this is true.
     */
    private boolean sedentaryEnabled = false;

    /**
     * Restarts a 90 s timer. If no connection has been confirmed and the flow is still running, it
     * ends the flow: success in the time-sync phase, otherwise a non-cancelable error dialog.
     */
    private void startConnectTimeout() {
        cancelConnectTimeout();
        // The Runnable and Handler are created once and reused, so removeCallbacks in
        // cancelConnectTimeout always targets the same instance.
        if (connectTimeoutRunnable == null) connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!wasConnected && !isFinished) {
                    isFinished = true;
                    sendDisconnect();
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // retryCount -1 stops the disconnect sent above from starting retries if its
                    // broadcast arrives.
                    if (isSyncingTime) {
                        retryCount = -1;
                        trackUpdateSuccess();
                        showResultDialog(activity.getResources().getString(R.string.watch_update), activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                    } else {
                        showErrorDialog(activity.getResources().getString(R.string.cannot_connect_watch));
                    }
                }
            }
        };

        if (connectTimeoutHandler == null) connectTimeoutHandler = new Handler();
        connectTimeoutHandler.postDelayed(connectTimeoutRunnable, connectTimeoutMs);
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutHandler != null && connectTimeoutRunnable != null) {
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
        }
    }

    private void cancelConnectRunnable() {
        if (connectRunnable != null && connectHandler != null) {
            connectHandler.removeCallbacks(connectRunnable);
        }
    }

    /**
     * Restarts the 60 s download timer. When it fires, awaitingDownload is set to true again, so
     * the next onResume arms the timer once more.
     */
    private void startDownloadTimeout() {
        cancelDownloadTimeout();
        Log.d("error", "timeOutDownloadHandler");
        if (downloadTimeoutRunnable == null) downloadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                awaitingDownload = true;

                trackDownloadError();
                showErrorDialog(getResources().getString(R.string.cannot_download_firmware));

                Log.d("error", "cannot_download_firmware");
            }
        };

        if (downloadTimeoutHandler == null) downloadTimeoutHandler = new Handler();
        downloadTimeoutHandler.postDelayed(downloadTimeoutRunnable, downloadTimeoutMs);
    }

    private void cancelDownloadTimeout() {
        if (downloadTimeoutRunnable != null && downloadTimeoutHandler != null) {
            downloadTimeoutHandler.removeCallbacks(downloadTimeoutRunnable);
        }
    }

    /**
     * Started by every message-3 connect. If no matching device cancels it within 60 s, it starts
     * the scan timeout, which also turns on hardware-name matching.
     */
    private void startRetryTimer() {
        cancelRetryTimer();
        if (retryRunnable == null) retryRunnable = new Runnable() {
            @Override
            public void run() {
                startScanTimeout();
            }
        };

        if (retryHandler == null) retryHandler = new Handler();
        // scanTimeoutMs * 6 gives 60 s; the long literal makes the multiplication happen in long
        // before the value reaches postDelayed.
        retryHandler.postDelayed(retryRunnable, scanTimeoutMs * 6L);
    }

    private void cancelRetryTimer() {
        if (retryRunnable != null && retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
    }

    /**
     * scanTimedOut is set at once, so fallback matching starts 60 s after the connect message. If
     * nothing has connected 60 s after that, the flow ends with the setup prompt and message 4.
     */
    private void startScanTimeout() {
        cancelScanTimeout();
        scanTimedOut = true;
        if (scanTimeoutRunnable == null) scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!wasConnected) {
                    isFinished = true;
                    showSetupDialog();
                    sendConnectCommand(false);
                }
            }
        };

        if (scanTimeoutHandler == null) scanTimeoutHandler = new Handler();
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, scanTimeoutMs * 6L);
    }

    private void cancelScanTimeout() {
        if (scanTimeoutHandler != null && scanTimeoutRunnable != null)
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
    }

    /**
     * Show a non-cancelable error dialog that leaves the screen when closed
     *
     * @param message: error message
     */
    private void showErrorDialog(String message) {
        if (getActivity() == null) return;
        // errorDialog is never cleared in this class, so only the first error message is ever
        // shown; its single exit, the neutral button, goes back.
        if (errorDialog == null) {
            MessageDialog.DialogActionListener confirmListener = new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {

                }

                @Override
                public void onNegative(DialogFragment dialog) {

                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };
            // The dialog cannot be cancelled, so the user can only leave through the neutral
            // button.
            errorDialog = MessageDialog.newInstance(-1, EMPTY, message);
            errorDialog.setListener(confirmListener);
            errorDialog.setCancelable(false);
            errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void showSetupDialog() {
        if (getActivity() == null) return;
        // Like the error dialog, it is created at most once and can only be left through its
        // neutral button, which goes back.
        if (setupDialog == null) {
            MessageDialog.DialogActionListener confirmListener = new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    if (getFragmentManager() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };
            setupDialog = MessageDialog.newInstance(EMPTY, getActivity().getResources().getString(R.string.please_set_up_wearable_first));
            setupDialog.setListener(confirmListener);
            setupDialog.setCancelable(false);
            setupDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void showResultDialog(String title, String message, int code) {
        // resultDialog is assigned only here and never cleared, so only the first result is shown.
        // Calls are also ignored after teardown, when retryCount is -2 and awaitingDownload is
        // false.
        if (resultDialog != null || getActivity() == null || (retryCount == -2 && !awaitingDownload)) {
            return;
        }
        // The code is handed to MessageDialog unchanged; download errors pass the server error
        // code, and the other callers pass -1 or 9199191.
        resultDialog = MessageDialog.newInstance(code, title, message);
        resultDialog.setListener(this);
        resultDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Reads the arguments, resolves the child, and caches the Bluetooth adapter that
     * downloadFirmware checks before starting the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firmwareService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();

        isWaitingForData = false;
        awaitingDownload = true;
        if (getArguments() != null) {
            deviceName = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_NAME");
            deviceAddress = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS");
            isOta = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_OTA");
            childName = getArguments().getString("com.nets.smartbuddy.args.ARG_CHILD_NAME");
            downloadFile = getArguments().getString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE");
            wearableProfile = (ChildDevice) getArguments().getSerializable("com.nets.smartbuddy.args.ARG_CHILD_WEARABLE");
            newFirmwareVersion = getArguments().getString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION");
            // A FirmwareUpdate argument, when present, overrides the file name and version read
            // separately just above.
            FirmwareUpdate update = (FirmwareUpdate) getArguments().getSerializable("com.nets.smartbuddy.args.ARG_UPDATE_RESPONSE");
            if (update != null) {
                downloadFile = update.getFileName();
                newFirmwareVersion = update.getVersion();
            }
            wearableName = getArguments().getString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME");
            // When no wearable name is passed, the profile's BLE id is used, or an empty string
            // when there is no profile.
            if (wearableName == null || wearableName.isEmpty()) {
                if (wearableProfile != null) {
                    wearableName = wearableProfile.getBLEId();
                } else {
                    wearableName = "";
                }
            }

            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO");
            showHrDialog = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG");

            // The child's name is used only when no child name argument was supplied.
            if (childName == null || childName.isEmpty()) {
                if (child != null) {
                    childName = child.getName();
                }
            }
            if (wearableName == null || wearableName.isEmpty()) {
                if (wearableProfile != null) {
                    wearableName = wearableProfile.getBLEId();
                }
            }
        }
        // Runs before the adapter lookup and may replace child, either at once or when its request
        // returns.
        loadChildInfo();
        // getActivity() is used without a null check here, so the fragment must be attached when
        // onCreate runs.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Inflates the progress screen, fills the labels, starts the download, and registers
     * statusReceiver; cleanUp in onDestroyView unregisters it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen stays on for the whole transfer; onDestroyView removes the flag.
        AppUtils.getInstance().setKeepScreenOn(getActivity(), true);
        View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        stateText = view.findViewById(R.id.txt_state);
        progressBar = view.findViewById(R.id.progress_bar);
        percentageText = view.findViewById(R.id.txt_percentage);
        modelText = view.findViewById(R.id.txtModel);
        titleText = view.findViewById(R.id.txt_title);
        TextView descript = view.findViewById(R.id.txt_desc);
        descript.setText(R.string.oad_md1_warning);
        // A profile supplies the model and firmware version used later for matching and for
        // sendTimeSync; without one, the labels use the argument names.
        if (wearableProfile != null) {
            deviceModel = wearableProfile.getModelName();
            deviceSerial = wearableProfile.getFirmwareVersion();

            titleText.setText(getResources().getString(R.string.child_watch,
                    wearableProfile.getChildName()));
            modelText.setText(wearableProfile.getBLEId());
        } else {
            modelText.setText(deviceName);
            titleText.setText(getResources().getString(R.string.child_watch,
                    childName));
        }
        // In OTA mode the model label shows the advertised device name instead.
        if (isOta) {
            modelText.setText(deviceName);
        }
        // Without a network there is no download, and therefore no service bind either; only the
        // connection error dialog is shown.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            downloadFirmware(downloadFile);
        } else {
            if (getActivity() != null) {
                showResultDialog(
                        getActivity().getResources().getString(R.string.error),
                        getActivity().getResources().getString(R.string.connection_error),
                        -1
                );
            }
        }

        view.findViewById(R.id.btn_back).setOnClickListener(this);

        // The receiver is registered before any download has finished, so no service broadcast can
        // be missed.
        registerStatusReceiver();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifecycleGuard != null) {
            lifecycleGuard.onStart(getActivity());
        }
    }

    /**
     * Clears isStopping, re-arms the download timer while a download is pending, and intercepts
     * the back key.
     */
    @Override
    public void onResume() {
        super.onResume();
        isStopping = false;


        if (awaitingDownload) {
            startDownloadTimeout();
        }
        // Focus lets the view receive the back key, which opens the cancel prompt on key-up
        // instead of leaving.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        confirmCancel();
                        return true;
                    }
                    return false;
                }
            });
        }
        // When the helper reports missing permissions, it is asked to request them, and the rest
        // of onResume is skipped.
        if (!lifecycleGuard.isGranted(getActivity())) {
            lifecycleGuard.request(getActivity(), true);
            return;
        }
    }

    /**
     * Registers every action statusReceiver handles with the local broadcast manager; cleanUp
     * unregisters the same receiver.
     */
    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_DFU_CONTROL_POINT");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_PACKAGE_WRITE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_WRITE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_DFU_CONTROL_POINT_CHANGED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lifecycleGuard != null) {
            lifecycleGuard.onPause();
        }
    }

    /**
     * Called from onDestroyView. It stops pending timers, stops listening, and sends scan-stop and
     * disconnect messages. retryCount -2 keeps late callbacks from showing a result dialog.
     */
    private void cleanUp() {
        cancelConnectRunnable();
        cancelDownloadTimeout();
        cancelConnectTimeout();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        // Message 4 is sent only if the last scanning status showed a scan in progress.
        if (isScanning) {
            sendConnectCommand(false);
        }
        retryCount = -2;
        sendDisconnect();
        sendStopScan();
        // The service is unbound only if bindService returned true; stopping it is left to
        // onDestroy.
        if (isServiceBound) {
            getActivity().unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanUp();

        // Remove flag
        AppUtils.getInstance().setKeepScreenOn(getActivity(), false);

        // The target fragment is told the screen closed, with request code 1405 and RESULT_OK.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the service started in downloadFirmware or onActivityResult, then disposes the
        // download subscription.
        if (serviceIntent != null) {
            getActivity().stopService(serviceIntent);
            serviceIntent = null;
        }

        disposables.clear();
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 is the Bluetooth enable prompt from downloadFirmware. Accepting it repeats
        // the service start and the location check; declining it leaves the screen.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                serviceIntent = new Intent(getActivity(), BLEService.class);
                getActivity().startService(serviceIntent);

                // On Android M and later, fine location must be granted before binding. Otherwise
                // request 112 is raised, and onRequestPermissionsResult binds later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                } else {
                    // The download timeout is not cancelled on this path; sendConnectCommand(true)
                    // cancels it once the service connects.
                    isServiceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                }
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 112 binds only when the first result is granted; a refusal shows a toast and
        // leaves.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isServiceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
            } else {
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Neutral on the result dialog: after a completed update with a known version, that version is
     * stored in ExtraParams under the wearable name, and the server updates start. In every other
     * case the screen closes.
     */
    @Override
    public void onNeutral(DialogFragment dialog) {
        dialog.dismiss();
        if (newFirmwareVersion != null && isCompleted) {
            // wearableName, even when empty, takes precedence over the profile's BLE id as the
            // key.
            String sourceName = wearableProfile != null ? wearableProfile.getBLEId() : "";
            if (wearableName != null) {
                sourceName = wearableName;
            }
            ExtraParams.getInstance().put(sourceName, newFirmwareVersion);
            proceedAfterSettings();
            return;
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            confirmCancel();
        }
    }

    /**
     * Two chained calls run on the io scheduler: the first returns a DownloadInfo whose URL the
     * second fetches as raw bytes. The result is handled on the main thread.
     */
    private void downloadFirmware(final String downloadPath) {
        trackDownloadStart();
        stateText.setText(R.string.downloading_firmware);
        final String token = PrefsStore.getInstance(getActivity()).getXToken();

        // The token is read once, on the calling thread, and sent with both requests.
        firmwareService.downloadFirmware(token, downloadPath)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<DownloadInfo>, ObservableSource<? extends Response<ResponseBody>>>() {
                    @Override
                    public ObservableSource<? extends Response<ResponseBody>> apply(Response<DownloadInfo> response) throws Exception {
                        // Only a successful response whose header error code is 0 and whose body
                        // is present leads to the byte download. Every other case throws, and
                        // onError shows the exception's message.
                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    DownloadInfo info = response.body();
                                    if (info != null) {
                                        String url = info.getUrl();
                                        return firmwareService.fetchRawByUrl(url, token);
                                    }
                                } else if (error.getErrorCode() == 403) {
                                    // A 403 also shows the server error dialog before the
                                    // exception thrown below reaches onError, so two dialogs can
                                    // appear.
                                    trackDownloadError();
                                    showServerError(error.getErrorCode(), error.getErrorMessage());
                                }
                            }
                            throw new Exception(getString(R.string.cannot_download_firmware));
                        } else {
                            throw new Exception(getString(R.string.service_temporarily_unavailable, response.code()));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ResponseBody>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ResponseBody> firmwareResponse) {
                        // Errors reported in the headers of the file response stop the flow with
                        // the server's own message and code.
                        if (firmwareResponse.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(firmwareResponse.headers());
                            if (error != null) {
                                if (error.getErrorCode() != 0) {
                                    trackDownloadError();
                                    if (getActivity() != null) {
                                        showResultDialog(
                                                getActivity().getResources().getString(R.string.error),
                                                error.getErrorMessage(),
                                                error.getErrorCode()
                                        );
                                    }
                                    return;
                                }
                            }
                            // The zip is saved first and read whole as a first guess at
                            // firmwareImage; a .bin entry found after unzipping replaces it.
                            File downloadedFile = saveResponseToFile(downloadPath, firmwareResponse.body());
                            if (downloadedFile != null) {
                                firmwareImage = readFileBytes(downloadedFile);
                                // The unzip target is the folder that holds the saved zip, taken
                                // as the path up to the last slash.
                                String path = downloadedFile.getPath().substring(0, downloadedFile.getPath().lastIndexOf("/"));
                                if (!unzipFirmware(path + "/", downloadPath)) {
                                    trackUpdateError();
                                    if (getActivity() != null) {
                                        showResultDialog(
                                                getActivity().getResources().getString(R.string.error),
                                                getActivity().getResources().getString(R.string.cannot_unzip_downloaded_file),
                                                -1
                                        );
                                    }
                                    return;
                                }
                                // The listing includes the saved zip and everything extracted next
                                // to it. Each file whose name, from its last dot on, equals .bin
                                // becomes firmwareImage, and the last one listed wins.
                                File file = new File(path);
                                if (file.isDirectory() && file.listFiles() != null) {
                                    for (File child : file.listFiles()) {
                                        if (child.getPath().substring(child.getPath().lastIndexOf(".")).equals(".bin")) {
                                            firmwareImage = readFileBytes(child);
                                        } else if (child.getPath().substring(child.getPath().lastIndexOf(".")).equals("")) {
                                            firmwareInfo = readFileBytes(child);
                                        }
                                    }
                                }
                                // Without firmwareInfo there is nothing to send after the size
                                // packet, so the flow stops with an error before Bluetooth is
                                // touched.
                                if (firmwareInfo == null) {
                                    trackUpdateError();
                                    if (getActivity() != null) {
                                        showResultDialog(
                                                getActivity().getResources().getString(R.string.error),
                                                getActivity().getResources().getString(R.string.cannot_get_firmware_info),
                                                -1
                                        );
                                    }
                                    return;
                                }
                                stateText.setText(R.string.starting_oad);

                                if (bluetoothAdapter == null) {
                                    // Device does not support Bluetooth
                                } else {
                                    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                                    // fire an intent to display a dialog asking the user to grant permission to enable it.
                                    if (!bluetoothAdapter.isEnabled()) {
                                        // Request 111 comes back to onActivityResult, which
                                        // continues with the service start.
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 111);
                                    } else {
                                        // The service is started before binding, so a flags-0 bind
                                        // finds it running, and it keeps running until onDestroy
                                        // stops it.
                                        serviceIntent = new Intent(getActivity(), BLEService.class);
                                        getActivity().startService(serviceIntent);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                                        } else {
                                            // The download timeout stops here because downloading
                                            // and unzipping are done.
                                            cancelDownloadTimeout();
                                            isServiceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                                        }
                                    }
                                }
                            }
                        } else {
                            trackDownloadError();
                            if (getActivity() != null) {
                                showResultDialog(
                                        getActivity().getResources().getString(R.string.error),
                                        getActivity().getResources().getString(R.string.service_temporarily_unavailable, firmwareResponse.code()),
                                        -1
                                );
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    // SocketTimeoutException is tested first because it is itself an IOException;
                    // all other I/O failures, including ConnectException and UnknownHostException,
                    // share the connection error message.
                    @Override
                    public void onError(Throwable e) {
                        trackDownloadError();
                        stateText.setText(R.string.cannot_download_firmware);
                        if (e instanceof SocketTimeoutException) {
                            if (getActivity() != null) {
                                showResultDialog(
                                        getActivity().getResources().getString(R.string.error),
                                        getActivity().getResources().getString(R.string.network_not_available),
                                        9199191
                                );
                            }
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            if (getActivity() != null) {
                                showResultDialog(
                                        getActivity().getResources().getString(R.string.error),
                                        getActivity().getResources().getString(R.string.connection_error),
                                        -1
                                );
                            }
                        } else {
                            // Exceptions thrown in the flatMap above end up here, so their text,
                            // such as the cannot-download string, becomes the dialog message.
                            if (getActivity() != null) {
                                showResultDialog(
                                        getActivity().getResources().getString(R.string.error),
                                        e.getMessage(),
                                        -1
                                );
                            }
                        }
                    }

                });
    }

    /**
     * Shows a separate dialog with no title and the server's code and message, and only while a
     * fragment manager is available.
     */
    private void showServerError(int errorCode, String errorMessage) {
        MessageDialog dialog = MessageDialog.newInstance(errorCode, EMPTY, errorMessage);
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Writes the response body into the downloaded folder of internal storage in 4 KB chunks and
     * returns the file. It returns null when any IOException occurs.
     */
    private File saveResponseToFile(String fileName, ResponseBody responseBody) {
        InputStream is = null;
        OutputStream os = null;
        try {
            File folder = new File(getActivity().getFilesDir(), "downloaded");
            // An existing folder is emptied of its top-level entries first, so the later listing
            // in downloadFirmware sees only this download and its unzipped files.
            if (!folder.exists()) {
                folder.mkdirs();
            } else if (folder.isDirectory() && folder.listFiles() != null) {
                for (File fileExisted : folder.listFiles()) {
                    fileExisted.delete();
                }
            }

            File file = new File(folder, fileName);
            byte[] fileReader = new byte[4096];
            is = responseBody.byteStream();
            os = new FileOutputStream(file);

            while (true) {
                int read = is.read(fileReader);
                if (read == -1) {
                    break;
                }
                os.write(fileReader, 0, read);
            }
            os.flush();
            return file;
        } catch (IOException e) {
            // a failed write yields no file
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // no-op
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks; a read failure returns null, which leaves
     * the caller with a null image.
     */
    private byte[] readFileBytes(File file) {
        InputStream input = null;
        ByteArrayOutputStream result = null;
        byte[] output = null;
        try {
            input = new FileInputStream(file);
            result = new ByteArrayOutputStream();

            byte[] bytes = new byte[8192];//1024 * 8
            int count = 0;
            while ((count = input.read(bytes)) != -1) {
                result.write(bytes, 0, count);
            }
            output = result.toByteArray();
            return output;
        } catch (IOException e) {
            // a failed read yields null
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e1) {

                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {

                }
            }
        }
        return output;
    }

    /**
     * Message 3 is sent when isConnect is true and message 4 otherwise. Message 3 also ends the
     * download phase, by clearing awaitingDownload and cancelling its timer, and starts the 60 s
     * retry timer.
     */
    private void sendConnectCommand(boolean isConnect) {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }
        Message message;
        if (isConnect) {
            awaitingDownload = false;
            cancelDownloadTimeout();
            message = Message.obtain(null, 3);
            startRetryTimer();
        } else {
            message = Message.obtain(null, 4);
        }

        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * Hands the target address to the service as an EXTRA_ADDRESS string in message 0; discovery,
     * reconnect retries and the OAD and time-sync switches all call it.
     */
    public void sendDeviceAddress(String address) {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }
        Bundle payload = new Bundle();
        payload.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);
        Message message = Message.obtain(null, 0);
        message.setData(payload);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * The Message what field carries commandIndex, and the bytes travel under EXTRA_COMMAND. Like
     * every sender here, it does nothing while unbound, and a RemoteException is ignored.
     */
    private void sendCommand(int commandIndex, byte[] comamnd) {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }
        Bundle payload = new Bundle();
        payload.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", comamnd);
        Message message = Message.obtain(null, commandIndex);
        message.setData(payload);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * Same as sendCommand plus an EXTRA_WRITE_TYPE int. Every call here uses message 15 with write
     * type 1, for the size packet, firmwareInfo and data slices.
     */
    private void sendCommandWithWriteType(int commandIndex, byte[] comamnd, int writeType) {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }
        Bundle payload = new Bundle();
        payload.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", comamnd);
        payload.putInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", writeType);
        Message message = Message.obtain(null, commandIndex);
        message.setData(payload);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * Message 9, sent after services are discovered outside OTA mode.
     */
    private void sendStartSync() {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, 9);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            //
        }
    }

    /**
     * Message 16, sent after services are discovered in OTA mode.
     */
    private void sendStartOta() {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, 16);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            //
        }
    }

    /**
     * Message 1, sent on errors, on completion, on timeouts and from cleanUp.
     */
    private void sendDisconnect() {
        isStopping = false;
        Log.d("errror", "disconnect " + isConnected);
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, 1);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * wasConnected is cleared even when nothing can be sent, so the connect and scan timeouts
     * treat the watch as disconnected again.
     */
    private void sendStopScan() {
        wasConnected = false;
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }

        Message message = Message.obtain(null, 2);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * Message 18, sent once a connection is confirmed.
     */
    private void sendReadStatus() {
        if (!isServiceBound || serviceMessenger == null) {
            return;
        }
        Message message = Message.obtain(null, 18);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            // no-op
        }
    }

    /**
     * A command-6 packet with a single zero byte, sent through message 5; its reply may start OAD
     * mode.
     */
    private void sendHandshake() {
        OutgoingWatchPacket packet = new OutgoingWatchPacket((byte) 6, new byte[]{(byte) 0});
        sendCommand(5, packet.toByteArray());
    }

    /**
     * Writes the phone's local time in a command-4 packet. Month is raised by one because Calendar
     * counts months from 0.
     */
    private void sendTimeSync() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // Only the two low bytes of the little-endian year are copied, low byte first, into
        // data[0] and data[1].
        byte[] temp = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(year).array();

        // Seven bytes hold year, month, day, hour, minute and second. With a known device model,
        // four more bytes at indexes 7 to 10 take the timezone offset.
        byte[] data = new byte[7];
        if (deviceModel != null && !deviceModel.equals("")) {
            data = new byte[11];
        }
        //byte year Low Byte, year High Byte, month, date, hour, min, sec
        System.arraycopy(temp, 0, data, 0, 2);
        data[2] = (byte) month;
        data[3] = (byte) date;
        data[4] = (byte) hour;
        data[5] = (byte) min;
        data[6] = (byte) sec;

        if (deviceModel != null && !deviceModel.equals("")) {
            byte[] timezoneInByte = AppUtils.getInstance().getTimezoneOffsetBytes();
            // The bytes from AppUtils are copied from index 7 onward, one for one.
            for (int i = 0, k = 7; i < timezoneInByte.length; k++, i++) {
                data[k] = timezoneInByte[i];
            }
        }
        sendCommand(5, new OutgoingWatchPacket((byte) 4, data).toByteArray());
    }

    /**
     * Extracts every entry of outputPath + inputPath into outputPath, creating directories as they
     * are listed. It returns false on any IOException, including an entry rejected by
     * resolveZipEntry.
     */
    private boolean unzipFirmware(String outputPath, String inputPath) {
        InputStream is = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            String fileName;
            is = new FileInputStream(outputPath + inputPath);

            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            while ((zipEntry = zis.getNextEntry()) != null) {
                fileName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    resolveZipEntry(outputPath, fileName).mkdirs();
                    continue;
                }
                // Each file entry gets its own stream, closed before the next entry is read; the
                // finally block closes whatever stream is still open.
                fos = new FileOutputStream(resolveZipEntry(outputPath, fileName));
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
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
                } catch (IOException e1) {
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e1) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Both paths are made canonical, so ".." parts and links are resolved before comparing. An
     * entry named ../x ends up in the parent of the output folder and raises an IOException.
     */
    private File resolveZipEntry(String outputPath, String entryName) throws IOException {
        File base = new File(outputPath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        // The separator is added to the prefix so that a sibling folder whose name starts with the
        // base name does not pass the check.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside output folder: " + entryName);
        }
        return target;
    }

    /**
     * Opens the cancel confirmation for both the on-screen back button and the hardware back key;
     * dialogListener handles the answer.
     */
    private void confirmCancel() {
        MessageDialog dialog = MessageDialog.newInstance(
                R.string.cancel,
                R.string.cancel_ota_process);
        dialog.setListener(dialogListener);
        dialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Looks up the child selected in the hub fragment. When the passed child is missing from that
     * selection or has a different id, it is fetched again from the server; otherwise the hub's
     * object is used.
     */
    private void loadChildInfo() {
        Child child_ = null;
        int activeId = 0;
        if (getActivity() != null) {
            if (getActivity().getFragmentManager() != null) {
                Fragment frag = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                if (frag instanceof ChildHubFragment) {
                    ChildHubFragment hubFragment = (ChildHubFragment) frag;
                    child_ = hubFragment.getSelectedChild();
                    activeId = child_ != null ? child_.getId() : 0;
                }
            }
        }
        // With passed id 7 and selected id 9, or with no selection (activeId 0), a request is
        // made. With matching ids, or with no child passed, the hub's child is used when there is
        // one.
        if (this.child != null && (activeId == 0 || (this.child.getId() != 0 && this.child.getId() != activeId))) {
            hasCachedChild = false;
            new ChildDetailRequest(getActivity())
                    .setChildId(this.child.getId())
                    .withCallback(new ResultCallback<Child>() {
                        @Override
                        public void onResult(ApiResult<Child> result) {
                            // The fetched child replaces the current one only when the result
                            // carries no error message.
                            if (result.getMessage() == null) {
                                FirmwareUpgradeFragment3.this.child = result.getValue();
                            }
                        }
                    });
        } else {
            hasCachedChild = true;
            if (child_ != null) {
                this.child = child_;
            }
        }
    }

    /**
     * Sends the new firmware version and the device details to the server through
     * WatchLocationRequest. With no child id known, it does nothing.
     */
    private void updateWatchSettings() {
        int childId = 0;
        if (wearableProfile != null) {
            childId = wearableProfile.getChildId();
        } else if (child != null) {
            childId = child.getId();
        }
        ResultCallback<SyncStatus> callback;
        // Defaults come from the fields found during scanning. Profile values are used when both
        // its model and BLE id are present; otherwise the child's wearable values are used.
        String model = deviceModel;
        String address = deviceName;
        String wearableId = deviceAddress;
        if (wearableProfile != null &&
                !TextUtils.isEmpty(wearableProfile.getModelName()) &&
                !TextUtils.isEmpty(wearableProfile.getBLEId())) {
            model = wearableProfile.getModelName();
            address = wearableProfile.getBLEId();
        } else if (child != null && child.getWearable() != null) {
            model = child.getWearable().getModelName();
            address = child.getWearable().getWearableName();
        }

        if (childId != 0) {

            // A progress dialog is created only if none exists or the old one is no longer
            // showing; it stays until dismissAndLeave or handleSyncError dismisses it.
            if (progressDialog == null || (!progressDialog.isShowing() && getActivity() != null)) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.connecting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            callback = new ResultCallback<SyncStatus>() {
                @Override
                public void onResult(ApiResult<SyncStatus> result) {
                    if (result.getMessage() == null) {
                        // Only a child taken from the hub fragment triggers the sync-completed
                        // broadcast.
                        if (hasCachedChild) {
                            Intent intent = new Intent();
                            intent.setAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                        finishUpdate();
                    } else {
                        handleSyncError(result.getCode(), result.getMessage(), true);
                    }
                }
            };
            // The wearable's last record time, or 0 when unknown, goes to the request as macId.
            long macId = 0;
            if (child != null && child.getWearable() != null) {
                macId = child.getWearable().getLastRecordTime();
            }
            new WatchLocationRequest(getActivity())
                    .setLocation(childId, address, wearableId, newFirmwareVersion, model, macId, syncStep)
                    .setCallback(callback);
        }
    }

    /**
     * Runs after the user closes the success dialog of a completed update. Acknowledged sedentary
     * settings are uploaded first, then the watch settings; with no child id the screen simply
     * closes.
     */
    private void proceedAfterSettings() {
        int childId = 0;
        if (wearableProfile != null) {
            childId = wearableProfile.getChildId();
        } else if (child != null) {
            childId = child.getId();
        }
        if (childId != 0) {
            // Both conditions must hold: settings were stored by sendSedentaryConfig, and the
            // watch replied 0.
            if (sedentarySettings != null && sedentaryEnabled) {
                new WatchCommandRequest(getActivity())
                        .setCommand(
                                "sedentary",
                                sedentarySettings.toData(getActivity()),
                                childId
                        )
                        .withCallback(new ResultCallback<Object>() {
                            @Override
                            public void onResult(ApiResult<Object> result) {
                                if (result.getMessage() == null) {
                                    updateWatchSettings();
                                } else {
                                    // A failed sedentary upload goes on with syncStep 1, because
                                    // finish is false, unless the code is 403.
                                    handleSyncError(result.getCode(), result.getMessage(), false);
                                }
                            }
                        });
            } else {
                updateWatchSettings();
            }
        } else {
            finishUpdate();
        }
    }

    /**
     * Dismisses any progress dialog, then goes back.
     */
    private void dismissAndLeave() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * A 403 shows the server's message and stops without navigating. Other errors either close the
     * screen or, when finish is false, retry the settings update with syncStep 1.
     */
    private void handleSyncError(int errorCode, String errorMessage, boolean finish) {
        if (errorCode == 403) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showServerError(errorCode, errorMessage);
        } else {
            if (finish) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finishUpdate();
            } else {
                syncStep = 1;
                updateWatchSettings();
            }
        }
    }

    /**
     * Leaves the screen, and when the heart-rate flag argument was set, also asks for the
     * heart-rate view through a local broadcast.
     */
    private void finishUpdate() {
        if (showHrDialog) {
            dismissAndLeave();
            Intent intent = new Intent();
            intent.setAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            dismissAndLeave();
        }
    }

    /**
     * Records success, shows the result dialog (ignored if one is already showing), and drops the
     * link. Several paths may call this, but only one dialog appears.
     */
    private void showUpgradeSuccess() {
        trackUpdateSuccess();
        if (getActivity() != null) {
            showResultDialog(
                    getActivity().getResources().getString(R.string.watch_update),
                    getActivity().getResources().getString(R.string.watch_upgraded_successful),
                    -1
            );
        }
        sendDisconnect();
    }

    /**
     * Waits 60 s for the 0x20 reply to the sedentary packet; if none comes, the link is closed and
     * success is shown anyway, with sedentaryEnabled still false.
     */
    private void startSuccessTimer() {
        cancelSuccessTimer();
        if (ackRunnable == null) ackRunnable = new Runnable() {
            @Override
            public void run() {
                cancelSuccessTimer();
                sendDisconnect();
                showUpgradeSuccess();
            }
        };

        if (ackHandler == null) ackHandler = new Handler();
        ackHandler.postDelayed(ackRunnable, 60000L); // 60 seconds timeout
    }

    private void cancelSuccessTimer() {
        if (ackHandler != null && ackRunnable != null) {
            ackHandler.removeCallbacks(ackRunnable);
        }
    }

    /**
     * Also sets syncStep to 1, as a side effect. It returns true for models that isCm2Device does
     * not flag, and for flagged models only when the new version is at least 1.6.9; a flagged
     * model at 1.6.8 returns false.
     */
    private boolean supportsNewProtocol() {
        syncStep = 1;
        // An empty model is filled from the child's wearable before the check.
        if (TextUtils.isEmpty(deviceModel)) {
            if (child != null && child.getWearable() != null) {
                deviceModel = child.getWearable().getModelName();
            }
        }
        Boolean isReady = DeviceModelConfig.isCm2Device(
                AppUtils.getInstance().getOptions(), deviceModel);
        return !isReady || isReady && AppUtils.getInstance().isVersionAtLeast(newFirmwareVersion, "1.6.9");
    }

    /**
     * Runs when the watch confirms the time sync. Newer models may get sedentary settings first;
     * other watches go straight to the success dialog.
     */
    private void handleWriteFinished() {
        if (supportsNewProtocol()) {
            checkSedentaryWatch();
        } else {
            showUpgradeSuccess();
        }
    }

    /**
     * Only models whose feature set reports sedentary support fetch settings; the others finish at
     * once.
     */
    private void checkSedentaryWatch() {
        NotificationSettings option = DeviceModelConfig.getSupportedFeatures(
                AppUtils.getInstance().getOptions(), deviceModel);
        if (option != null && option.isSedentary()) {
            /* Fetch sedentary settings */
            fetchSedentaryConfig();
        } else {
            showUpgradeSuccess();
        }
    }

    /**
     * Fetches the stored sedentary setting for the child and sends it to the watch, or sends the
     * defaults when nothing is stored. A failed request skips straight to success.
     */
    private void fetchSedentaryConfig() {
        final SedentaryReminder defSedentary = buildSedentaryConfig();
        new WatchTypeRequest(getActivity())
                .setTypeAndPage("sedentary", child != null ? child.getId() : (wearableProfile != null ? wearableProfile.getChildId() : 0))
                .withCallback(new ResultCallback<WatchSetting>() {
                    @Override
                    public void onResult(ApiResult<WatchSetting> result) {
                        if (result.getMessage() == null) {
                            WatchSetting setting = result.getValue();
                            // A missing value, or one that starts with an empty JSON array, counts
                            // as no stored setting.
                            if (setting != null && setting.getValue() != null &&
                                    !setting.getValue().startsWith("[]")) {
                                SedentaryReminderData reminder = new Gson().fromJson(
                                        setting.getValue(), SedentaryReminderData.class);
                                SedentaryReminder settings = reminder.toReminder(getActivity());
                                if (settings != null) {
                                    boolean needSave = false;

                                    // A stored period or step goal that differs from the account
                                    // defaults is replaced by both defaults and saved. A stored 30
                                    // and 100 against defaults of 60 and 250 becomes 60 and 250.
                                    if (settings.getPeriodTime() != defSedentary.getPeriodTime() ||
                                            settings.getExpectedStep() != defSedentary.getExpectedStep()) {
                                        settings.setPeriodTime(defSedentary.getPeriodTime());
                                        settings.setExpectedStep(defSedentary.getExpectedStep());
                                        needSave = true;
                                    }
                                    sendSedentaryConfig(settings, needSave);
                                    return;
                                }
                            }
                            // Nothing usable was stored, so the defaults are sent and saved for
                            // upload.
                            sendSedentaryConfig(defSedentary, true);
                        } else {
                            showUpgradeSuccess();
                        }
                    }
                });

    }

    /**
     * Builds the defaults from 250 steps and a 60 period, replaced by the hub fragment's account
     * values when they are present.
     */
    private SedentaryReminder buildSedentaryConfig() {
        SedentaryReminder defSedentary = new SedentaryReminder();
        int steps = 250;
        int period = 60;
        AppConfig appConfig = null;
        if (getActivity() != null) {
            if (getActivity().getFragmentManager() != null) {
                Fragment frag = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                if (frag instanceof ChildHubFragment) {
                    ChildHubFragment hubFragment = (ChildHubFragment) frag;
                    appConfig = hubFragment.getAccountStatus();
                    if (appConfig != null && appConfig.getWearableSedentary() != null) {
                        steps = appConfig.getWearableSedentary().getDefaultSteps();
                        period = appConfig.getWearableSedentary().getDefaultInterval();
                    }
                }
            }
        }
        defSedentary.setDefaults(getActivity(), period, steps);
        return defSedentary;
    }

    /**
     * Sends the settings in a packet made by WatchPacketFactory through message 5, and starts the
     * acknowledgement timer. Only settings marked for saving are kept for proceedAfterSettings.
     */
    private void sendSedentaryConfig(SedentaryReminder settings, boolean saveSedentary) {
        if (saveSedentary) {
            this.sedentarySettings = settings;
        }
        startSuccessTimer();
        sendCommand(5,
                WatchPacketFactory.instance.infoPacket(settings).toByteArray());
    }

    /**
     * Returns the sysgen id used in the analytics calls below, preferring the profile over the
     * child, or null when neither is known.
     */
    private String getChildId() {
        if (wearableProfile != null) {
            return wearableProfile.getSysgenId();
        } else if (child != null) {
            return child.getSysgenId();
        }
        return null;
    }

    /**
     * Each tracking method records one stage of the update for the current child.
     */
    private void trackDownloadStart() {
        AnalyticsTracker.getInstance().trackPageWithSegment(
                PageName.settings_update_watch_download,
                null, getChildId(),
                getActivity()
        );
    }

    private void trackDownloadError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(
                PageName.settings_update_watch_error_download,
                null, getChildId(),
                getActivity()
        );
    }

    private void trackUpdateError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(
                PageName.settings_update_watch_error_update,
                null, getChildId(),
                getActivity()
        );
    }

    private void trackUpdateSuccess() {
        AnalyticsTracker.getInstance().trackPageWithSegment(
                PageName.settings_update_watch_success,
                null, getChildId(),
                getActivity()
        );
    }

}
