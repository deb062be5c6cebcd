/*
 * Runs a watch firmware update screen. It downloads a firmware image from the server, then starts
 * and binds the BLE service and finds and connects to the watch. It streams the image in chunks,
 * then time-syncs the watch and, for some models, pushes sedentary-reminder settings before
 * reporting the result. Commands go to the service as Messenger messages with numeric codes, and
 * progress comes back as local broadcasts handled by statusReceiver, whose switch moves the flow
 * on one event at a time. Shared flags such as isOtaMode, linkConnected, transferCompleted,
 * upgradeSucceeded, retryCount and finished decide how each broadcast is treated, and Handler
 * timeouts end the flow with a dialog when a step stalls.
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
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.request.ChildDetailRequest;
import com.renretia.smartbuddy.request.WatchLocationRequest;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.NotificationSettings;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareHeader;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ExtraParams;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.WatchPacketFactory;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;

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

import okhttp3.ResponseBody;

/**
 * Acts as the click listener for the back button and as the listener for the single result dialog.
 * That dialog's neutral button either starts the post-update sync or leaves the screen.
 */
public class FirmwareUpgradeFragment extends Fragment implements View.OnClickListener,
        MessageDialog.DialogActionListener {

    private static final String LOG_TAG = FirmwareUpgradeFragment.class.getSimpleName();
    private TextView percentText;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView modelText;
    private String deviceAddress;
    /**
     * Mirrors the last connect-status broadcast. sendDisconnect clears it at once, and the connect
     * and reconnect timeouts read it to decide whether to give up.
     */
    private boolean deviceConnected;
    /**
     * Remaining reconnect attempts. Each unexpected disconnect with a value of zero or more
     * schedules another connect and then decrements it, so resetting it to 20 allows 21 more
     * attempts (20 down to 0). A value of -1 makes the next disconnect end the flow with a dialog.
     */
    private int retryCount;
    private String deviceName;
    /**
     * True while the image still has to be sent, so a services-discovered broadcast starts the OTA
     * request. It turns false once the watch accepts the image, so the following connection runs
     * plain service discovery and time sync instead.
     */
    private boolean isOtaMode;
    /**
     * Holds the whole downloaded file. The first 76 bytes are also parsed into firmwareHeader, but
     * chunks are sliced from offset 0 of this full array.
     */
    private byte[] firmwareBytes;
    /**
     * chunkSize is the packet size the watch reports, of which 4 bytes carry the block index. Each
     * chunk therefore holds chunkSize - 4 image bytes, and totalChunks is the file length divided
     * by that, rounded up.
     */
    private int totalChunks;
    private int chunkSize;
    private FirmwareHeader firmwareHeader;
    /**
     * Created only in onServiceConnected. Every send method silently does nothing while it is null
     * or serviceBound is false.
     */
    private Messenger serviceMessenger;
    private Intent serviceIntent;
    private boolean serviceBound = false;
    private BluetoothAdapter bluetoothAdapter;
    private MessageDialog messageDialog;
    private MessageDialog resultDialog;
    /**
     * Set when the watch answers command 4 after the time sync. From then on, disconnects no
     * longer trigger reconnects, and the result dialog's neutral button starts the watch sync.
     */
    private boolean transferCompleted;
    /**
     * Becomes true on the first control-point notification. onResume uses it to tell that the
     * fragment came back after the transfer had started.
     */
    private boolean awaitingResponse;
    private Handler pendingHandler;
    private Runnable pendingTask;
    private boolean scanning = false;
    private final int scanTimeoutMs = 60*1000;
    private TextView titleText;
    private Handler connectHandler;
    private Runnable connectTimeoutTask;
    private Handler reconnectHandler;
    private Runnable reconnectTimeoutTask;
    /**
     * Set true as soon as the target shows up in a scan, before any connection exists, so later
     * discovery broadcasts are ignored. Connect-status broadcasts then overwrite it with the real
     * state.
     */
    private boolean linkConnected = false;
    /**
     * After 90 seconds without a connection, scheduleConnectTimeout's task ends the flow.
     */
    private int connectTimeoutMs = 90*1000;
    private long lastActionTime = 0;
    private long startTime = 0;
    private boolean exitRequested = false;
    private Child child;
    private ChildDevice childWearable;
    private boolean upgradeSucceeded = false;
    /**
     * Once true, statusReceiver ignores every broadcast, so only one final outcome is acted on.
     */
    private boolean finished = false;
    /**
     * serviceBound is already set from bindService's return value before this callback runs. That
     * lets sendConnectionState pass its guard and send message 3 right after the Messenger is
     * created.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            sendConnectionState(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * When set, finishSyncAndNavigate also broadcasts the heart-rate navigation action after
     * leaving the screen.
     */
    private boolean returnToHeartRate = false;
    private String downloadFileName;
    private String productModel;
    private String productCode;
    /**
     * Used by onClick to drop taps that come less than 1000 ms after the previous one.
     */
    private long lastClickTime = 0;
    private int discoveryTimeoutMs = 10000;
    private Handler upgradeTimeoutHandler;
    private Runnable upgradeTimeoutTask;
    private SmartBuddyApi2 deviceService;
    /**
     * Collects the download subscription. onStop clears it, which cancels an in-flight download,
     * and onDestroy disposes it for good.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private String newFirmwareVersion;
    private Handler downloadTimeoutHandler;
    private Runnable downloadTimeoutTask;
    private int downloadTimeoutMs = 60*1000;
    private String childName;
    private String wearableName;
    /**
     * needsDownload keeps the download timeout armed on each resume until a response arrives or
     * the service connects. downloading marks a request in flight, and restartDownload carries
     * that across onStop so that onStart can start the download again.
     */
    private boolean needsDownload = true;
    private boolean downloading = false;
    private boolean restartDownload = false;
    /**
     * Handles every service broadcast registered in onResume. Each case answers one step of the
     * link or OTA exchange by sending the next service message, so the order of the steps is set
     * by the order in which the watch reports events.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] directMessage;
            byte[] responseData;
            String action = intent.getAction();
            // After a final outcome has been shown, late broadcasts must not restart connects or
            // open more dialogs.
            if (finished) {
                return;
            }
            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE": {
                    boolean isTarget;
                    BLEDevice discovered = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    if (discovered == null || linkConnected) {
                        break;
                    }
                    // Matches by the known address first. Otherwise an exact name match adopts the
                    // scanned address, so later reconnects target that address.
                    if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(discovered.getAddress())) {
                        isTarget = true;
                    } else if (discovered.getName() != null && discovered.getName().equals(deviceName)) {
                        deviceAddress = discovered.getAddress();
                        isTarget = true;
                    } else {
                        isTarget = false;
                    }
                    if (isTarget && !linkConnected) {
                        // The target was found, so the 60-second reconnect timeout armed by
                        // sendConnectionState(true) is dropped and the 90-second connect timeout
                        // is armed in its place. Message 4 is then sent through
                        // sendConnectionState(false).
                        cancelReconnectTimeout();
                        scheduleConnectTimeout();
                        sendConnectionState(false);
                        statusText.setText(R.string.connecting);
                        linkConnected = true;
                        // Waits 500 ms before asking the service to connect. Inside the delayed
                        // task, the retry budget is reset to 20 for this connection.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryCount = 20;
                                sendDeviceAddress(deviceAddress);
                            }
                        }, 500);
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
                    // Only the scanning state updates the status text. A false value just clears
                    // the flag, which onPause reads to decide whether to send message 4.
                    scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
                    if (scanning) {
                        statusText.setText(R.string.scanning);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    Boolean isConnected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    // A link that had been up drops before the transfer finished, so the connect
                    // timeout is armed again and the retry budget refilled.
                    if (!transferCompleted && linkConnected && isConnected.booleanValue() == false) {
                        scheduleConnectTimeout();
                        retryCount = 20;
                    }
                    if (!transferCompleted && !upgradeSucceeded) {
                        // linkConnected still holds the previous state here, because it is only
                        // updated on the next lines.
                        statusText.setText(linkConnected ? R.string.connected : R.string.disconnected);
                    }
                    linkConnected = isConnected;
                    deviceConnected = isConnected;
                    // On a disconnect, message 2 is sent first. Then there are three cases: after
                    // transferCompleted nothing more happens, with retries left a reconnect is
                    // queued, and otherwise the flow ends.
                    if (!linkConnected) {
                        sendStopOperation();
                        if (transferCompleted) {
                            break;
                        } else if (retryCount >= 0) {
                            // Each retry waits 500 ms, reconnects to the same address and uses up
                            // one attempt.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!transferCompleted && !upgradeSucceeded) {
                                        statusText.setText(R.string.connecting);
                                    }
                                    sendDeviceAddress(deviceAddress);
                                    retryCount--;
                                }
                            }, 500);
                        } else {
                            // Out of retries: the outcome depends only on whether the watch had
                            // already accepted the image (status 0 under opcode 0x04).
                            finished = true;
                            Activity activity = getActivity();
                            if (activity != null) {
                                if (upgradeSucceeded) {
                                    logSuccessEvent();
                                    showResultDialog(activity.getResources().getString(R.string.watch_update)
                                            , activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                                } else {
                                    showResultDialog(activity.getResources().getString(R.string.error)
                                            , activity.getResources().getString(R.string.cannot_connect_watch), -1);
                                }
                            }
                        }

                    } else {
                        // Connected: the connect timeout is no longer needed, and message 18 is
                        // sent to the service.
                        cancelConnectTimeout();
                        sendStartScan();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    // On the first connection, OTA mode sends message 10. After the image is
                    // accepted, isOtaMode is false and message 9 is sent instead.
                    if (!isOtaMode) {
                        sendDiscoverServices();
                        break;
                    }
                    sendStartOtaRequest();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION": {
                    // This broadcast triggers the time sync, whose reply arrives as
                    // ACTION_CHARACTERISTIC_CHANGED.
                    sendTimeSync();
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_IMAGE_IDENTITY":
                    sendEnableImageIdentity();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_CONTROL_POINT": {
                    // On Lollipop and later a 512-byte MTU is requested first, and
                    // ACTION_MTU_REQUESTED later sends the same command 7 with 0x01 that older
                    // versions send here directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sendMtuRequest(512);
                    } else {
                        byte[] data = {0x01};
                        sendCommand(7, data);
                    }
                    break;
                }
                case "com.nets.smartbuddy.actions.ACTION_MTU_REQUESTED":
                    byte[] data = {0x01};
                    sendCommand(7, data);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    directMessage = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket directResponse = new IncomingWatchPacket(directMessage);
                    // Any reply on this path disables retries, so an unexpected disconnect after
                    // it ends the flow instead of reconnecting.
                    retryCount = -1;
                    // Command 4 marks the transfer as completed and moves on to startOtaFlow,
                    // which either sends sedentary settings or reports success.
                    if (directResponse.getCommand() == 4) {
                        statusText.setText(R.string.completed);
                        transferCompleted = true;
                        awaitingResponse = false;
                        startOtaFlow();
                    } else if (directResponse.getCommand() == 32) {
                        writeType = 0;
                        cancelUpgradeTimeout();
                        showUpgradeSuccess();
                    } else {
                        sendDisconnect();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_IMAGE_IDENTITY_CHANGED":
                    data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // When the first byte is 0x00, the reply 0x03 is written with write type 1 on
                    // message 7. Any other value is ignored.
                    if (data[0] == 0x00) {
                        responseData = new byte[]{0x03};
                        sendCommandWithWriteType(7, responseData, 1);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CONTROL_POINT_CHANGED":
                    // Marks that the control-point exchange has started, which onResume checks
                    // when the fragment comes back.
                    awaitingResponse = true;
                    byte[] firmwareData = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // The first byte is the opcode. 0x01 gives the chunk size, 0x04 reports
                    // whether the image was enabled, and 0x12 requests a block or reports the end
                    // of the transfer.
                    switch (firmwareData[0]) {
                        case 0x01:
                            // Bytes 1 and 2 are read as an unsigned little-endian value in the low
                            // half of a 4-byte buffer. For example, {0x01, 0xF4, 0x00} gives 244.
                            chunkSize = ByteBuffer.allocate(4).put(firmwareData, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                            // Rounds up. For example, with chunkSize 244 each chunk carries 240
                            // bytes, so a 100000-byte file gives 99999 / 240 + 1 = 417 chunks.
                            totalChunks = ((firmwareBytes.length - 1) / (chunkSize - 4)) + 1;
                            // Answers the size report by sending the 76-byte-derived header on
                            // message 6.
                            responseData = firmwareHeader.toBytes();
                            sendCommandWithWriteType(6, responseData, 1);
                            break;
                        case 0x04:
                            Log.d("error", "enable_image_successfully:");
                            // Status 0 means the watch accepted the image. The flow then leaves
                            // OTA mode, records success and refills retries, so the next
                            // disconnect reconnects for the time-sync phase.
                            if (firmwareData[1] == 0) {
                                statusText.setText(R.string.syncing_time);
                                isOtaMode = false;
                                upgradeSucceeded = true;
                                retryCount = 20;
                            } else {
                                // Failure: retries are disabled so the resulting disconnect ends
                                // the flow with the cannot-connect dialog.
                                retryCount = -1;
                                sendDisconnect();
                                statusText.setText(R.string.enable_image_failed);
                            }
                            break;
                        case 0x12:
                            //0x0e means complete image block payload received
                            if (firmwareData[1] == 14) {
                                responseData = new byte[]{0x04};
                                sendCommandWithWriteType(7, responseData, 1);
                                statusText.setText(R.string.completed);
                                percentText.setText("100%");
                                progressBar.setProgress(100);
                            } else {
                                // A non-zero status other than 14 restarts the link with a fresh
                                // retry budget, and the exchange begins again after reconnecting.
                                if (firmwareData[1] != 0) {
                                    statusText.setText(R.string.transferring_image_failed);
                                    retryCount = 20;
                                    sendDisconnect();
                                } else {
                                    // Bytes 2 to 5 hold the little-endian index of the requested
                                    // block.
                                    int chunk = ByteBuffer.allocate(4).put(firmwareData, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                                    // For example, block 208 of 417 gives 49.88, which has a
                                    // fraction and so goes through CommonUtils.formatNumber with
                                    // 1. Block 0 is a whole number and is shown as "0%".
                                    float percent = (100f * chunk) / totalChunks;
                                    if ((percent % 1) == 0) {
                                        String percentStr = (int) percent + "%";
                                        percentText.setText(percentStr);
                                    } else {
                                        String percentStr = CommonUtils.formatNumber(percent, 1) + "%";
                                        percentText.setText(percentStr);
                                    }
                                    statusText.setText(R.string.transferring_image);
                                    progressBar.setProgress((int) percent);
                                    // Slices that block. With 240 bytes per chunk, block 208
                                    // covers 49920 to 50160. The last block, 416, starts at 99840
                                    // and its end of 100080 is clamped to 100000, leaving 160
                                    // bytes.
                                    int startIndex = ((chunkSize - 4) * chunk);
                                    int endIndex = ((chunkSize - 4) * (chunk + 1));
                                    if ((chunkSize - 4) * (chunk + 1) > firmwareBytes.length) {
                                        endIndex = firmwareBytes.length;
                                    }
                                    byte[] chunkPayload = Arrays.copyOfRange(firmwareBytes, startIndex, endIndex);
                                    responseData = new byte[4 + chunkPayload.length];
                                    // The reply repeats the four index bytes from the request,
                                    // followed by the payload, and is sent on message 8.
                                    System.arraycopy(firmwareData, 2, responseData, 0, 4);
                                    System.arraycopy(chunkPayload, 0, responseData, 4, chunkPayload.length);
                                    sendCommandWithWriteType(8, responseData, 1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    // A service error disconnects with a full retry budget, so the link is
                    // re-established and the exchange starts again.
                    retryCount = 20;
                    sendDisconnect();
                    break;
            }
        }
    };

    /**
     * Cancels any pending run and posts the single reused Runnable again, so calling this
     * repeatedly only pushes the deadline back by another 90 seconds. When it fires with no
     * connection, it ends the flow: a success dialog if the image had been accepted, otherwise a
     * fatal error dialog.
     */
    private void scheduleConnectTimeout() {
        cancelConnectTimeout();
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (!deviceConnected && !finished) {
                        finished = true;
                        sendDisconnect();
                        Activity activity = getActivity();
                        if (activity != null) {
                            if (upgradeSucceeded) {
                                logSuccessEvent();
                                showResultDialog(activity.getResources().getString(R.string.watch_update)
                                        , activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                            } else {
                                showFatalErrorDialog(activity.getResources().getString(R.string.cannot_connect_watch));
                            }
                        }
                    }
                }
            };
        }
        if (connectHandler == null) {
            connectHandler = new Handler();
        }
        connectHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);
    }

    /**
     * Does nothing if the timeout was never scheduled.
     */
    private void cancelConnectTimeout() {
        if (connectHandler != null && connectTimeoutTask != null) {
            connectHandler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * Armed each time sendConnectionState(true) runs and cancelled when the target is found. If 60
     * seconds pass without a connection, it ends the flow, sends message 4 and asks the user to
     * set up the wearable.
     */
    private void scheduleReconnectTimeout() {
        cancelReconnectTimeout();
        if (reconnectTimeoutTask == null) {
            reconnectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (!deviceConnected) {
                        finished = true;
                        sendConnectionState(false);
                        showSetUpWearableDialog();
                    }
                }
            };
        }
        if (reconnectHandler == null) {
            reconnectHandler = new Handler();
        }
        reconnectHandler.postDelayed(reconnectTimeoutTask, 60 * 1000);
    }

    private void cancelReconnectTimeout() {
        if (reconnectHandler != null && reconnectTimeoutTask != null) {
            reconnectHandler.removeCallbacks(reconnectTimeoutTask);
        }
    }

    /**
     * messageDialog is only assigned here, so this dialog is shown at most once per fragment
     * instance. Its neutral button leaves the screen.
     */
    private void showSetUpWearableDialog() {
        if (getActivity() != null && messageDialog == null) {
            MessageDialog.DialogActionListener actionListener = new MessageDialog.DialogActionListener() {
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
            messageDialog = MessageDialog.newInstance("", getActivity().getResources().getString(R.string.please_set_up_wearable_first));
            messageDialog.setListener(actionListener);
            messageDialog.setCancelable(false);
            messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * resultDialog is only assigned here, so however many paths reach this method, just the first
     * one shows a dialog. errorCode -1 selects the factory overload without a code.
     */
    private void showResultDialog(String title, String message, int errorCode) {
        if (resultDialog == null && getActivity() != null) {
            if (errorCode != -1) {
                resultDialog = MessageDialog.newInstance(errorCode, title, message);
            } else {
                resultDialog = MessageDialog.newInstance(title, message);
            }
            resultDialog.setListener(this);
            resultDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }

    }

    private void cancelPendingTask() {
        if (pendingTask != null && pendingHandler != null) {
            pendingHandler.removeCallbacks(pendingTask);
        }
    }

    /**
     * Posts on a new Handler each call. onPause cancels it through the latest handler, and
     * onResume schedules it again while needsDownload is still true. When it fires, it marks the
     * download as needed again and shows a fatal dialog.
     */
    private void scheduleDownloadTimeout() {
        if (downloadTimeoutTask == null) {
            downloadTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    needsDownload = true;
                    logDownloadErrorEvent();
                    showFatalErrorDialog(getResources().getString(R.string.cannot_download_firmware));
                }
            };
        }
        downloadTimeoutHandler = new Handler();
        downloadTimeoutHandler.postDelayed(downloadTimeoutTask, downloadTimeoutMs);
    }

    private void cancelDownloadTimeout() {
        if (downloadTimeoutTask != null && downloadTimeoutHandler != null) {
            downloadTimeoutHandler.removeCallbacks(downloadTimeoutTask);
        }
    }

    /**
     * Unlike showResultDialog, this is not limited to one instance. The dialog cannot be
     * cancelled, so the neutral button, which leaves the screen, is the only way out.
     */
    private void showFatalErrorDialog(String message) {
        if (getActivity() != null) {
            MessageDialog.DialogActionListener actionListener = new MessageDialog.DialogActionListener() {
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
            MessageDialog message1 = MessageDialog.newInstance("", message);
            message1.setListener(actionListener);
            message1.setCancelable(false);
            message1.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API client and disposable container must exist before onCreateView, which starts the
        // download.
        deviceService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        if (getArguments() != null) {
            deviceName = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_NAME");
            deviceAddress = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS");
            isOtaMode = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_OTA");
            downloadFileName = getArguments().getString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE");
            childWearable = (ChildDevice) getArguments().getSerializable("com.nets.smartbuddy.args.ARG_CHILD_WEARABLE");
            // An update response, when present, supplies the file name and the version.
            FirmwareUpdate response = (FirmwareUpdate) getArguments().getSerializable("com.nets.smartbuddy.args.ARG_UPDATE_RESPONSE");
            if (response != null) {
                downloadFileName = response.getFileName();
                newFirmwareVersion = response.getVersion();
            }
            childName = getArguments().getString("com.nets.smartbuddy.args.ARG_CHILD_NAME");
            wearableName = getArguments().getString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME");
            // Read after the update response, so this argument's value, null included, replaces
            // the version taken from the response.
            newFirmwareVersion = getArguments().getString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION");
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO");
            returnToHeartRate = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG");
            // Falls back to the child's name and the wearable's model name when the explicit
            // arguments are missing or empty.
            if (childName == null || childName.isEmpty()) {
                if (child != null) {
                    childName = child.getName();
                }
            }
            if (wearableName == null || wearableName.isEmpty()) {
                if (childWearable != null) {
                    wearableName = childWearable.getModelName();
                }
            }
        }
        // Must run after the arguments are read, because it compares the hub's selected child with
        // the child argument.
        loadChildInfo();
        BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on devices without Bluetooth. In that case downloadFirmware's success path
        // skips the enable-Bluetooth and service steps.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the screen on for the whole update. onDestroyView turns this off again.
        AppUtils.getInstance().setKeepScreenOn(getActivity(), true);
        View rootView = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        // Resets the state for a newly created view, so onResume arms the download timeout.
        awaitingResponse = false;
        needsDownload = true;
        statusText = (TextView) rootView.findViewById(R.id.txt_state);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        percentText = (TextView) rootView.findViewById(R.id.txt_percentage);
        modelText = (TextView) rootView.findViewById(R.id.txtModel);
        titleText = (TextView) rootView.findViewById(R.id.txt_title);
        TextView descText = (TextView) rootView.findViewById(R.id.txt_desc);
        descText.setText(R.string.oad_md2_warning);
        // Prefers the wearable record for the title, model and the values later used by
        // startWatchSync. Without it, the device name and child name from the arguments are shown.
        if (childWearable != null) {
            productModel = childWearable.getModelName();
            productCode = childWearable.getBLEId();
            titleText.setText(getResources().getString(R.string.child_watch, childWearable.getChildName()));
            modelText.setText(childWearable.getModelName());
        } else {
            modelText.setText(deviceName);
            titleText.setText(getResources().getString(R.string.child_watch, childName));
        }
        // Without a network, no download starts and only the error dialog is shown. needsDownload
        // stays true, so onResume still arms the download timeout.
        if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
            downloadFirmware(downloadFileName);
        } else if (getActivity() != null) {
            showResultDialog(getActivity().getResources().getString(R.string.error)
                    , getActivity().getResources().getString(R.string.connection_error), -1);
        }
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A download cancelled by onStop's disposables.clear() is started again here with the same
        // file name.
        if (restartDownload) {
            restartDownload = false;
            downloadFirmware(downloadFileName);
        }
        if (bleGuard != null) {
            bleGuard.attach(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // exitRequested is only reset here.
        exitRequested = false;
        // While the image is still missing, only the download timeout is armed. The branch below
        // applies when the fragment resumes after the control-point exchange began.
        if (needsDownload) {
            scheduleDownloadTimeout();
        } else if (!transferCompleted && awaitingResponse) {
            if (upgradeSucceeded) {
                Activity activity = getActivity();
                if (activity != null) {
                    logSuccessEvent();
                    showResultDialog(activity.getResources().getString(R.string.watch_update)
                            , activity.getResources().getString(R.string.watch_upgraded_successful), -1);
                }
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    logUpdateErrorEvent();
                    showFatalErrorDialog(activity.getResources().getString(R.string.enable_image_failed));
                }
            }
            return;
        }
        if (getView() != null) {
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            // Routes the hardware back key to the cancel-confirmation dialog instead of leaving
            // straight away.
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        showCancelOtaDialog();
                        return true;
                    }

                    return false;
                }
            });
        }
        // Registers exactly the actions statusReceiver handles. onPause unregisters it, so
        // broadcasts are only processed while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_IMAGE_IDENTITY");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_CONTROL_POINT");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_MTU_REQUESTED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_IMAGE_IDENTITY_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONTROL_POINT_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
        // When the PermissionHelper reports it is not ready, it is asked to request again.
        if (!bleGuard.isReady(getActivity())) {
            bleGuard.request(getActivity(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending timeouts so that none of them fires while the fragment is not visible.
        cancelPendingTask();
        cancelDownloadTimeout();
        cancelConnectTimeout();
        if (bleGuard != null) {
            bleGuard.detach();
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        if (scanning) {
            // Sends message 4 only when the last scanning broadcast reported an active scan.
            sendConnectionState(false);
        }
        // Retries are disabled before disconnecting, so the flow is not re-armed. The receiver is
        // already unregistered, so the resulting broadcasts are not seen here.
        retryCount = -1;
        sendDisconnect();
        sendStopOperation();
        // Unbinds only what this fragment bound. serviceMessenger stays set, but the serviceBound
        // check in every send method stops further messages.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onStop() {
        // Remembers whether a download was in flight before clear() cancels it, so onStart can
        // restart it.
        restartDownload = downloading;
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.getInstance().setKeepScreenOn(getActivity(), false);
        if (getTargetFragment() != null) {
            // Tells the target fragment that this screen closed, using request code 1405 and
            // RESULT_OK.
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the service started by this fragment, if any.
        if (serviceIntent != null) {
            getActivity().stopService(serviceIntent);
            serviceIntent = null;
        }
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used when asking the user to enable Bluetooth. On success, the
        // service is started and then bound, after the location permission check on Android M and
        // later. Refusal leaves the screen.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                serviceIntent = new Intent(getActivity(), BLEService.class);
                getActivity().startService(serviceIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                112);
                    } else {
                        serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                    }
                } else {
                    serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                }
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 112 is the location-permission request code. A grant binds the service that was
            // already started with serviceIntent, and a denial shows a toast and leaves.
            case 112: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                } else {
                    Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action,
                            Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
                break;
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
     * The result dialog's neutral button. After a completed transfer with a known version, the
     * version is stored under the wearable name, falling back to the model name or "", and the
     * server sync starts. Otherwise the screen is left.
     */
    @Override
    public void onNeutral(DialogFragment dialog) {
        dialog.dismiss();

        if (newFirmwareVersion != null && transferCompleted) {
            String deviceName = childWearable != null ? childWearable.getModelName() : "";
            deviceName = wearableName != null ? wearableName : deviceName;
            ExtraParams.getInstance().put(deviceName, newFirmwareVersion);
            startWatchSync();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores a second tap within one second, so the cancel dialog cannot be stacked.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_back:
                showCancelOtaDialog();
                break;
        }
    }

    /**
     * Two chained requests run on the io scheduler: the first returns a DownloadInfo with a URL,
     * and the flatMap fetches the raw file from that URL. The result is handled on the main
     * thread, where the file is saved and parsed, and the Bluetooth, service and permission steps
     * start the BLE part of the flow.
     */
    private void downloadFirmware(final String fileName) {
        logDownloadEvent();
        downloading = true;
        statusText.setText(R.string.downloading_firmware);
        final String token = PrefsStore.getInstance(getActivity()).getXToken();
        deviceService.downloadFirmware(token, fileName).subscribeOn(io.reactivex.schedulers.Schedulers.io()).flatMap(new io.reactivex.functions.Function<retrofit2.Response<DownloadInfo>, io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>>>() {

            @Override
            public io.reactivex.ObservableSource<? extends retrofit2.Response<ResponseBody>> apply(retrofit2.Response<DownloadInfo> response) throws Exception {
                // An unsuccessful HTTP status fails the chain with a message containing the code,
                // which onError shows as a generic error dialog.
                if (!response.isSuccessful()) {
                    throw new Exception(getString(R.string.service_temporarily_unavailable, response.code()));
                }
                // The outcome is read from the response headers. Only error code 0 with a body
                // continues to the raw fetch, and every other case throws. Code 403 also logs and
                // shows a dialog with that code before throwing.
                ApiError error = ApiError.fromResponse(response.headers());
                if (error != null) {
                    if (error.getErrorCode() == 0) {
                        DownloadInfo info = response.body();
                        if (info != null) {
                            String url = info.getUrl();
                            return deviceService.fetchRawByUrl(url, token);
                        }
                    } else if (error.getErrorCode() == 403) {
                        logDownloadErrorEvent();
                        showErrorDialogWithCode(error.getErrorCode(), error.getErrorMessage());
                    }
                }
                throw new Exception(getString(R.string.cannot_download_firmware));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<retrofit2.Response<ResponseBody>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                disposables.add(disposable);
            }

            @Override
            public void onNext(retrofit2.Response<ResponseBody> response) {
                // Any response to the raw fetch ends the download phase and its timeout, whether
                // or not it succeeded.
                downloading = false;
                needsDownload = false;
                cancelDownloadTimeout();
                if (response.isSuccessful()) {
                    File file = saveDownloadedFile(fileName, response.body());
                    if (file != null) {
                        firmwareBytes = readFileBytes(file);
                        // The header is taken from the first 76 bytes. copyOfRange pads with zero
                        // bytes if the file is shorter.
                        byte[] headerBytes = Arrays.copyOfRange(firmwareBytes, 0, 76);
                        firmwareHeader = FirmwareHeader.parse(headerBytes);
                        // Marks the upcoming connection as an OTA one, so the services-discovered
                        // broadcast sends the OTA start request.
                        isOtaMode = true;
                        statusText.setText(R.string.starting_oad);
                        if (bluetoothAdapter != null) {
                            // When Bluetooth is off, the flow waits for onActivityResult with
                            // request code 111 before starting the service.
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 111);
                            } else {
                                serviceIntent = new Intent(getActivity(), BLEService.class);
                                getActivity().startService(serviceIntent);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        FirmwareUpgradeFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                112);
                                    } else {
                                        serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                                    }
                                } else {
                                    serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                                }
                            }
                        }
                    }
                } else {
                    logDownloadErrorEvent();
                    if (getActivity() != null) {
                        // A failed raw fetch passes its HTTP code on as the dialog's error code.
                        showResultDialog(getActivity().getResources().getString(R.string.error)
                                , getActivity().getResources().getString(R.string.service_temporarily_unavailable, response.code())
                                , response.code());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                downloading = false;
                logDownloadErrorEvent();
                statusText.setText(R.string.cannot_download_firmware);
                // SocketTimeoutException is tested first because it is itself an IOException. In
                // the other order, it would get the generic connection message instead of the
                // network-unavailable one with its own code.
                if (e instanceof SocketTimeoutException) {
                    if (getActivity() != null) {
                        showResultDialog(getActivity().getResources().getString(R.string.error)
                                , getActivity().getResources().getString(R.string.network_not_available)
                                , 9199191);
                    }
                } else if (e instanceof ConnectException
                        || e instanceof UnknownHostException
                        || e instanceof IOException) {
                    if (getActivity() != null) {
                        showResultDialog(getActivity().getResources().getString(R.string.error)
                                , getActivity().getResources().getString(R.string.connection_error), -1);
                    }
                } else if (getActivity() != null) {
                    showResultDialog(getActivity().getResources().getString(R.string.error)
                            , e.getMessage(), -1);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void showErrorDialogWithCode(int code, String errorMessage) {
        MessageDialog messageDialog = MessageDialog.newInstance(code, "", errorMessage);
        if (getFragmentManager() != null) {
            messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Empties the "downloaded" folder under the app's files directory before writing, so only the
     * latest image is kept there. It then copies the body in 4 KB reads and returns null on any
     * I/O failure. Both streams are closed in every case, and errors on closing are ignored.
     */
    private File saveDownloadedFile(String fileName, ResponseBody body) {
        File downloadDir = new File(getActivity().getFilesDir(), "downloaded");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        } else {
            if (downloadDir.isDirectory() && downloadDir.listFiles() != null) {
                File[] downloadedFiles = downloadDir.listFiles();
                for (File downloadedFile : downloadedFiles) {
                    downloadedFile.delete();
                }
            }
        }
        File downloadFile = new File(downloadDir, fileName);
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] fileReader = new byte[4096];
            is = body.byteStream();
            os = new FileOutputStream(downloadFile);
            while (true) {
                int read = is.read(fileReader);

                if (read == -1) {
                    break;
                }

                os.write(fileReader, 0, read);
            }
            os.flush();
            return downloadFile;
        } catch (IOException e) {
            return null;
        } finally {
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
     * Reads the whole file in 8 KB reads into memory and returns null if reading fails.
     */
    private byte[] readFileBytes(File file) {
        byte[] bytes = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int bytesRead = 0;
            while ((bytesRead = is.read(data)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            bytes = null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * true sends message 3, ends the download phase (the flag and its timeout) and arms the
     * 60-second reconnect timeout. false sends message 4. Nothing is sent while unbound, and
     * RemoteException is ignored.
     */
    private void sendConnectionState(boolean connect) {
        if (serviceBound && serviceMessenger != null) {
            Message msg;
            if (connect) {
                needsDownload = false;
                cancelDownloadTimeout();
                msg = Message.obtain(null, 3);
                scheduleReconnectTimeout();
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
     * Sends message 0 with the address in the bundle. A null address is passed along unchanged.
     */
    public void sendDeviceAddress(String address) {
        if (serviceBound && serviceMessenger != null) {
            Bundle args = new Bundle();
            args.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);

            Message msg = Message.obtain(null, 0);
            msg.setData(args);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * msg is the message code sent to the service. The bytes travel in the bundle without a write
     * type, unlike sendCommandWithWriteType.
     */
    private void sendCommand(int msg, byte[] data) {
        if (serviceBound && serviceMessenger != null) {
            Bundle args = new Bundle();
            args.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);

            Message msg1 = Message.obtain(null, msg);
            msg1.setData(args);
            try {
                serviceMessenger.send(msg1);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Same as sendCommand but adds a write type. Every OTA step in the receiver passes 1.
     */
    private void sendCommandWithWriteType(int msg, byte[] data, int writeType) {
        if (serviceBound && serviceMessenger != null) {
            Bundle args = new Bundle();
            args.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);
            args.putInt("com.nets.smartbuddy.extras.EXTRA_WRITE_TYPE", writeType);
            Message msg1 = Message.obtain(null, msg);
            msg1.setData(args);

            try {
                serviceMessenger.send(msg1);
            } catch (RemoteException e) {
            }
        }
    }

    private void sendDiscoverServices() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 9);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void sendStartOtaRequest() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 10);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void sendEnableImageIdentity() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 11);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void sendMtuRequest(int mtu_size) {
        if (serviceBound && serviceMessenger != null) {
            Bundle args = new Bundle();
            args.putInt("com.nets.smartbuddy.extras.EXTRA_MTU_SIZE", mtu_size);
            Message msg = Message.obtain(null, 12);
            msg.setData(args);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * deviceConnected is cleared even when the service is unbound, so a pending connect timeout
     * still sees no connection and ends the flow.
     */
    private void sendDisconnect() {
        deviceConnected = false;
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 1);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    private void sendStopOperation() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 2);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
    }

    private void sendStartScan() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 18);

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Builds an 11-byte payload: the year's low two bytes, little-endian, then month, day, hour,
     * minute and second. Calendar.MONTH counts from 0, hence the +1. Timezone bytes start at index
     * 7, so at most four fit. It is wrapped as packet type 4 and sent on message 5.
     */
    private void sendTimeSync() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // For example, 2025 is 0x07E9, which becomes E9 07 in the first two bytes.
        byte[] year_buf = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(year).array();
        byte[] data = new byte[11];
        System.arraycopy(year_buf, 0, data, 0, 2);
        data[2] = (byte) month;
        data[3] = (byte) day;
        data[4] = (byte) hour;
        data[5] = (byte) minute;
        data[6] = (byte) second;
        byte[] tzone = AppUtils.getInstance().getTimezoneOffsetBytes();
        int idx = 7;
        for (int i = 0; i < tzone.length; i++) {
            data[idx++] = tzone[i];
        }

        OutgoingWatchPacket packet = new OutgoingWatchPacket((byte) 4, data);
        sendCommand(5, packet.toByteArray());
    }

    /**
     * Shown for both the back button and the hardware back key. Only the "yes" path leaves the
     * screen, and each choice is recorded in analytics.
     */
    private void showCancelOtaDialog() {
        MessageDialog.DialogActionListener actionListener = new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_Yes,
                        null, getActivity());
                getActivity().onBackPressed();
            }

            @Override
            public void onNegative(DialogFragment dialog) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnCancelSoftwareUpdate_No,
                        null, getActivity());
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
            }
        };
        MessageDialog message = MessageDialog.newInstance(R.string.title_alert, R.string.cancel_ota_process);
        message.setListener(actionListener);
        message.setButtonLabels(getString(R.string.no), getString(R.string.yes));
        message.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Records whether child came from the hub's selection. Only then does a successful sync
     * broadcast ACTION_WATCH_SYNC_COMPLETED.
     */
    private boolean childFromManager = false;
    private PermissionHelper bleGuard = new PermissionHelper();
    private ProgressDialog progressDialog = null;
    /**
     * Set to 1 when sedentary settings are forced, reset to 0 when the watch answers command 32,
     * and passed to WatchLocationRequest.
     */
    private int writeType = 0;

    /**
     * Prefers the hub fragment's selected child when it has a non-zero id and the argument child
     * is missing, has id 0 or has the same id. Otherwise, for an argument child, a detail request
     * is built whose callback replaces child when no error message is returned.
     */
    private void loadChildInfo() {
        Fragment childManagerFragment = null;
        Child childFromHub = null;
        int childIdFromHub = 0;

        if (getActivity() != null &&
                getActivity().getFragmentManager() != null) {
            childManagerFragment = getActivity()
                    .getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (childManagerFragment instanceof ChildHubFragment) {
                ChildHubFragment hub = (ChildHubFragment) childManagerFragment;
                childFromHub = hub.getSelectedChild();
                childIdFromHub = childFromHub != null ? childFromHub.getId() : 0;
            }
        }
        if (childIdFromHub != 0 && (child == null || child.getId() == 0 || child.getId() == childIdFromHub)) {
            childFromManager = true;
            if (childFromHub != null) {
                child = childFromHub;
            }
        } else if (child != null) {
            childFromManager = false;
            new ChildDetailRequest(getActivity())
                    .setChildId(child.getId())
                    .withCallback(new ResultCallback<Child>() {
                        @Override
                        public void onResult(ApiResult<Child> result) {
                            if (result.getMessage() == null) {
                                child = result.getValue();
                            }
                        }
                    });
        }
    }

    /**
     * Reports the update to the server and then leaves. The id comes from the wearable's child id,
     * else the child's id, and nothing happens when it is 0. The model and code come from the
     * wearable record when both are non-empty, else from the child's wearable, else from
     * productModel and the device name.
     */
    private void startWatchSync() {
        int deviceId = 0;
        if (childWearable != null) {
            deviceId = childWearable.getChildId();
        } else if (child != null) {
            deviceId = child.getId();
        }
        String modelName = productModel;
        String deviceCode = deviceName;
        if (childWearable != null && !TextUtils.isEmpty(childWearable.getModelName()) && !TextUtils.isEmpty(childWearable.getBLEId())) {
            modelName = childWearable.getModelName();
            deviceCode = childWearable.getBLEId();
        } else if (child != null && child.getWearable() != null) {
            modelName = child.getWearable().getModelName();
            deviceCode = child.getWearable().getWearableName();
        }
        if (deviceId != 0) {
            // show loading
            if (progressDialog == null || (!progressDialog.isShowing() && getActivity() != null)) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.connecting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            ResultCallback<SyncStatus> callback = new ResultCallback<SyncStatus>() {
                @Override
                public void onResult(ApiResult<SyncStatus> result) {
                    // Success broadcasts ACTION_WATCH_SYNC_COMPLETED when the child came from the
                    // hub, then finishes. Errors go to handleSyncError.
                    if (result.getMessage() == null) {
                        if (childFromManager) {
                            Intent intent = new Intent();
                            intent.setAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
                            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                        finishSyncAndNavigate();
                    } else {
                        handleSyncError(result.getCode(), result.getMessage());
                    }
                }
            };
            // Holds the wearable's last record time, despite the name, and stays 0 when there is
            // no wearable.
            long childId = 0;
            if (child != null && child.getWearable() != null) {
                childId = child.getWearable().getLastRecordTime();
            }
            new WatchLocationRequest(getActivity())
                    .setLocation(deviceId,
                            deviceCode,
                            deviceAddress,
                            newFirmwareVersion,
                            modelName,
                            childId,
                            writeType)
                    .setCallback(callback);
        }
    }

    private void dismissProgressAndExit() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Only a 403 keeps the user on the screen with a coded dialog. Any other error is treated like
     * success, and the screen is left.
     */
    private void handleSyncError(int errorId, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss(); // dismiss loading
            progressDialog = null;
        }
        if (errorId == 403) {
            showErrorDialogWithCode(errorId, message);
        } else {
            finishSyncAndNavigate();
        }
    }

    /**
     * Both paths dismiss the progress dialog and go back. The heart-rate path then also broadcasts
     * its navigation action.
     */
    private void finishSyncAndNavigate() {
        if (returnToHeartRate) {
            dismissProgressAndExit();
            Intent intent = new Intent();
            intent.setAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            dismissProgressAndExit();
        }
    }

    /**
     * Shows the success dialog, or nothing if one was already shown, and disconnects. Because
     * transferCompleted or the retry setting is already in place on these paths, that disconnect
     * does not trigger a reconnect.
     */
    private void showUpgradeSuccess() {
        logSuccessEvent();
        if (getActivity() != null) {
            showResultDialog(getActivity().getResources().getString(R.string.watch_update)
                    , getActivity().getResources().getString(R.string.watch_upgraded_successful), -1);
        }
        sendDisconnect();
    }

    /**
     * Armed just before the sedentary settings are sent. If the watch does not answer command 32
     * within 60 seconds, the flow still ends as a success.
     */
    private void scheduleUpgradeTimeout() {
        cancelUpgradeTimeout();
        if (upgradeTimeoutTask == null) {
            upgradeTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    cancelUpgradeTimeout();
                    sendDisconnect();
                    showUpgradeSuccess();
                }
            };
        }
        if (upgradeTimeoutHandler == null) {
            upgradeTimeoutHandler = new Handler();
        }
        upgradeTimeoutHandler.postDelayed(upgradeTimeoutTask, 60 * 1000);
    }

    private void cancelUpgradeTimeout() {
        if (upgradeTimeoutHandler != null && upgradeTimeoutTask != null) {
            upgradeTimeoutHandler.removeCallbacks(upgradeTimeoutTask);
        }
    }


    /**
     * True only when the child's wearable has the force-reset-sedentary flag and the model is not
     * a CM2 per DeviceModelConfig, or is a CM2 and the new version is at least 1.6.9. Setting the
     * flag also sets writeType to 1, and productModel falls back to the wearable's model name when
     * it is empty.
     */
    private boolean isUpgradeRequired() {
        if (child != null && child.getWearable() != null && child.getWearable().isForceResetSedentary()) {
            writeType = 1;
            if (TextUtils.isEmpty(productModel)) {
                if (child != null && child.getWearable() != null) {
                    productModel = child.getWearable().getModelName();
                }
            }
            Boolean isCm2 = DeviceModelConfig.isCm2Device(AppUtils.getInstance().getOptions(), productModel);
            if (!isCm2 || (isCm2 && AppUtils.getInstance().isVersionAtLeast(newFirmwareVersion, "1.6.9"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the time-sync reply. It either continues to the settings step or reports success
     * directly.
     */
    private void startOtaFlow() {
        if (isUpgradeRequired()) {
            checkDeviceSupportsOta();
        } else {
            showUpgradeSuccess();
        }
    }

    /**
     * Settings are only sent when the model's supported-feature set includes sedentary. Otherwise
     * the update is reported as successful.
     */
    private void checkDeviceSupportsOta() {
        NotificationSettings supportedFeatures = DeviceModelConfig.getSupportedFeatures(AppUtils.getInstance().getOptions(), productModel);
        if (supportedFeatures != null && supportedFeatures.isSedentary()) {
            sendOtaParameters();
        } else {
            showUpgradeSuccess();
        }
    }

    /**
     * The defaults are 60 and 250. The hub's app config can replace them, with inactiveTime taken
     * from getDefaultSteps and activeTime from getDefaultInterval. The resulting reminder goes out
     * as an info packet on message 5, and its reply is command 32.
     */
    private void sendOtaParameters() {
        SedentaryReminder reminder = new SedentaryReminder();
        int activeTime = 60;
        int inactiveTime = 250;
        Fragment childManagerFragment = null;
        AppConfig appConfig = null;
        if (getActivity() != null &&
                getActivity().getFragmentManager() != null) {
            childManagerFragment = getActivity()
                    .getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName());

            if (childManagerFragment instanceof ChildHubFragment) {
                appConfig = ((ChildHubFragment) childManagerFragment).getAccountStatus();
            }
            if (appConfig != null && appConfig.getWearableSedentary() != null) {
                inactiveTime = appConfig.getWearableSedentary().getDefaultSteps();
                activeTime = appConfig.getWearableSedentary().getDefaultInterval();
            }
        }
        reminder.setDefaults(getActivity(), activeTime, inactiveTime);
        scheduleUpgradeTimeout();
        sendCommand(5, WatchPacketFactory.instance.infoPacket(reminder).toByteArray());
    }

    /**
     * The name attached to every analytics event: the wearable's child name first, then the
     * child's name, else null.
     */
    private String getDisplayName() {
        if (childWearable != null) {
            return childWearable.getChildName();
        } else if (child != null) {
            return child.getName();
        }
        return null;
    }

    private void logDownloadEvent() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_download,
                null, getDisplayName(), getActivity());
    }

    private void logDownloadErrorEvent() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_download,
                null, getDisplayName(), getActivity());
    }

    private void logUpdateErrorEvent() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_update,
                null, getDisplayName(), getActivity());
    }

    private void logSuccessEvent() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_success,
                null, getDisplayName(), getActivity());
    }
}
