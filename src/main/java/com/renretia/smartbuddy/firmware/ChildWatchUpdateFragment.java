/*
 * Lists a user's child watch profiles and, when one is tapped, finds that watch over Bluetooth Low
 * Energy, reads its firmware version and asks the server whether newer firmware exists. A tap
 * resets the per-attempt flags and makes sure Bluetooth, location permission and a bound
 * BLEService are in place. It then sends scan requests to the service through a Messenger. Results
 * come back as local broadcasts to bleReceiver, which moves the device from discovery to
 * connection, notification setup and the version packet, with timed retries and two timeouts
 * guarding the steps. The version goes to checkFirmwareUpdate, which either opens
 * FirmwareUpgradeFragment4 over the hub's container or shows a dialog, while lifecycle callbacks
 * register and release the receiver, timers, service binding and pending requests.
 */
package com.renretia.smartbuddy.firmware;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.ChildWatchAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.stamp.PagedResponse;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.user.firmware.DeviceInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.request.ChildStampRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.SpacingItemDecoration;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Child Watch Over-The-Air Firmware upgrade list
 * Enable Bluetooth
 * Bind BLE Service
 */

public class ChildWatchUpdateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Chooses how handleDiscoveredDevice matches a device: false compares the device name with the
     * child's BLE id, true compares it with the hardware version name for the child's model;
     * startScan and onResume set it to false.
     */
    private boolean searchByAddress;
    /**
     * True once the service has reported a live connection; a later report of no connection while
     * this is true counts as a failed attempt.
     */
    private boolean connected;
    /**
     * Time of the last accepted list tap, from SystemClock.elapsedRealtime, used to drop taps that
     * come within 2000 ms of it.
     */
    private long lastClickTime = 0l;

    /**
     * Set when the watch is identified by its hardware version name rather than its BLE id; such a
     * watch is not queried for its version, and the server check is sent with the current
     * firmwareVersion value instead.
     */
    private boolean reconnecting = false;
    /**
     * Five dot-separated numbers sent to the server; reset to this default before every attempt
     * and when an error dialog is closed, and overwritten only when a version packet arrives while
     * not reconnecting.
     */
    private String firmwareVersion = "0.0.0.0.0";

    private SmartBuddyApi childService;
    private SmartBuddyApi2 firmwareService;
    /**
     * Holds the subscriptions of firmware checks; onStop and onDestroyView clear it, which
     * disposes any request still in flight.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    private RecyclerView recyclerView;
    private ChildWatchAdapter watchAdapter;
    /**
     * Profiles loaded by loadChildren; a list tap indexes into it by adapter position, so it must
     * hold the same list the adapter shows.
     */
    private List<ChildDevice> childProfiles;
    /**
     * Profile picked by the last tap; the receiver paths and the timeouts read it without a null
     * check, so they rely on a tap having set it.
     */
    private ChildDevice selectedChild;
    /**
     * Device that matched selectedChild; connection retries and the firmware screen use its
     * address, and its name when reconnecting.
     */
    private BLEDevice selectedDevice;

    private ProgressDialog progressDialog;
    /**
     * Only one error dialog is shown at a time: showErrorDialog does nothing while this is
     * non-null, and onNeutral clears it.
     */
    private MessageDialog errorDialog;

    /**
     * Intent that started BLEService; while it is null, ensureBluetoothReady treats the service as
     * unbound and starts it again.
     */
    private Intent serviceIntent;
    private boolean serviceBound = false;
    /**
     * Messenger wrapping the service binder, set in onServiceConnected; every request method drops
     * its message while it is null.
     */
    private Messenger serviceMessenger;
    private Handler connectHandler;
    /**
     * 90-second guard posted when a connection attempt starts; cancelled when the connection is
     * confirmed or the screen pauses.
     */
    private Runnable connectTimeout;
    private Handler nearbyHandler;
    /**
     * 60-second guard posted each time scanning is switched on; when it fires it falls back to a
     * device recorded under the model's hardware version name, or reports the watch as not near.
     */
    private Runnable nearbyTimeout;
    private long lastScanTime = 0l;
    private long lastConnectTime = 0l;
    private boolean navigated = false;
    /**
     * Devices seen in the current scan keyed by name; the first device under a name is kept and
     * later ones with the same name are ignored, and startScan replaces the map.
     */
    private Map<String, BLEDevice> discoveredDevices;
    /**
     * True from the moment a matching device is chosen until the connection is confirmed or
     * requestDisconnect runs; while true, newly discovered devices are only recorded, not matched.
     */
    private boolean connecting = false;

    /**
     * Either this flag or connectFailed ends the attempt: bleReceiver ignores every broadcast
     * while one is set, and only a new list tap clears both.
     */
    private boolean versionReceived = false;
    private boolean connectFailed = false;

    /**
     * Set when a tap had to wait for Bluetooth, permission or binding; onServiceConnected clears
     * it and starts the scan the tap asked for.
     */
    private boolean scanPending = false;

    /**
     * Static, so every instance shares it; onCreateView fills it from
     * DeviceModelConfig.getDefaultModels, and hasIgnoredPrefix matches model names against it.
     */
    private static List<String> ignoredNamePrefixes = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;

    /**
     * The positive and neutral buttons both reset firmwareVersion and hide the progress dialog;
     * the neutral path also dismisses and clears errorDialog so the next error can be shown.
     */
    MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment dialog) {
            firmwareVersion = "0.0.0.0.0";
            if (dialog != null) {
                dialog.dismiss();
            }
            hideProgress();
        }

        @Override
        public void onNegative(DialogFragment dialog) {

        }

        @Override
        public void onNeutral(DialogFragment dialog) {
            firmwareVersion = "0.0.0.0.0";

            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }

            hideProgress();

        }
    };

    /**
     * Cancels any pending run first so only one timeout is queued, then posts it on a lazily
     * created Handler. When it fires it acts only if the attempt is still in progress (not
     * connected, still connecting, not already failed): it marks the attempt failed, asks the
     * service to disconnect and shows the cannot-connect dialog.
     */
    private void scheduleConnectTimeout() {
        cancelConnectTimeout();

        if (connectTimeout == null) {
            connectTimeout = new Runnable() {
                @Override
                public void run() {
                    if (!connected && connecting && !connectFailed) {
                        connectFailed = true;
                        requestDisconnect();
                        showConnectionError();
                        showErrorDialog(-1, "", getActivity().getResources().getString(R.string.cannot_connect_watch));
                    }
                }
            };
        }

        if (connectHandler == null) {
            connectHandler = new Handler();
        }

        // setTimeout
        connectHandler.postDelayed(connectTimeout, 90000);
    }

    private void cancelConnectTimeout() {
        if (connectHandler != null && connectTimeout != null) {
            connectHandler.removeCallbacks(connectTimeout);
        }
    }

    /**
     * When the 60 seconds pass, scanning stops and the upper-cased model name is mapped to a
     * hardware version name through DeviceModelConfig. If a device was recorded under that name,
     * it becomes the selected device and the firmware check runs with reconnecting set, without
     * connecting. Otherwise the attempt is marked failed and the keep-near dialog appears.
     */
    private void scheduleNearbyTimeout() {
        cancelNearbyTimeout();

        if (nearbyTimeout == null) {
            nearbyTimeout = new Runnable() {
                @Override
                public void run() {
                    setScanning(false);

                    if (selectedChild.getModelName() != null) {
                        String hwVersion = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(),
                                selectedChild.getModelName().toUpperCase());
                        BLEDevice device = discoveredDevices.get(hwVersion);

                        if (device != null) {
                            selectedDevice = device;
                            reconnecting = true;
                            checkFirmwareUpdate(firmwareVersion, selectedChild.getModelName());
                            return;
                        }
                    }

                    connectFailed = true;
                    showNotNearError();
                    showErrorDialog(-1, "", getActivity().getResources().getString(R.string.keep_watch_near_to_phone));
                }
            };
        }

        if (nearbyHandler == null) {
            nearbyHandler = new Handler();
        }

        // setTimeout
        nearbyHandler.postDelayed(nearbyTimeout, 60000);
    }

    private void cancelNearbyTimeout() {
        if (nearbyHandler != null && nearbyTimeout != null) {
            nearbyHandler.removeCallbacks(nearbyTimeout);
        }
    }

    /**
     * Shows nothing when the hub is not the current screen or the fragment is detached; the dialog
     * is not cancelable, so only its buttons close it and reach dialogListener.
     */
    private void showErrorDialog(int errorCode, String title, String msg) {
        if (!isHostVisible() || getActivity() == null) return;

        if (errorDialog == null) {
            errorDialog = MessageDialog.newInstance(errorCode, title, msg);
            errorDialog.setListener(dialogListener);
            errorDialog.setCancelable(false);
            errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Starts a fresh search: replaces the discovered map, switches back to BLE-id matching, then
     * sends message code 17.
     */
    private void startScan() {
        if (serviceMessenger != null) {
            discoveredDevices = new HashMap<>();
            searchByAddress = false;

            Message msg = Message.obtain(null, 17);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * Sends code 3 to switch scanning on or code 4 to switch it off; switching on also restarts
     * the 60-second nearby timeout. Does nothing before the service is bound.
     */
    private void setScanning(boolean scanning) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg;
        if (scanning) {
            msg = Message.obtain(null, 3);
            scheduleNearbyTimeout();
        } else {
            msg = Message.obtain(null, 4);
        }

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Passes the address in the message data under the service's address extra key and sends code
     * 0; the outcome arrives later as a connect-status broadcast.
     */
    public void connectDevice(String address) {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Log.d("error1", "connect to " + address);

        Bundle extras = new Bundle();
        extras.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);

        Message msg = Message.obtain(null, 0);
        msg.setData(extras);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Clears connecting even when the service is not bound, so the connect timeout will not fire
     * for this attempt, then sends code 1.
     */
    private void requestDisconnect() {
        connecting = false;

        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 1);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Sends code 2; callers issue it after a disconnect, mostly 600 ms later, before moving on to
     * the next step.
     */
    private void requestCancelConnect() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 2);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Sends code 18, which the receiver issues as soon as the service confirms the connection.
     */
    private void requestWatchInfo() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 18);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Watches the hub's fragment manager: when the firmware screen is still in it but hidden, this
     * fragment is back on top, so it flags the return and runs onResume itself, which then
     * registers the receiver after a 300 ms delay.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment currentFragment = getParentFragment().getParentFragment().getFragmentManager().findFragmentByTag(FirmwareUpgradeFragment4.class.getSimpleName());
            if (currentFragment != null && !currentFragment.isVisible()) {
                returningFromBackStack = true;
                onResume();
            }
        }
    };

    /**
     * This and removeBackStackListener go two fragments up, so they need this fragment to sit
     * inside a parent fragment that itself has a parent.
     */
    public void addBackStackListener() {
        getParentFragment().getParentFragment().getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    public void removeBackStackListener() {
        getParentFragment().getParentFragment().getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Binding finishes asynchronously, so a tap that came before binding leaves scanPending set
     * and the scan begins here instead.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            serviceMessenger = new Messenger(service);

            if (!scanPending) {
                return;
            }
            scanPending = false;
            showProgress(getActivity().getResources().getString(R.string.scanning));
            startScan();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Used while WatchSyncController is active: once its service stops, this screen registers its
     * own receiver.
     */
    private WatchSyncController.ServiceStateListener bleStateListener = new WatchSyncController.ServiceStateListener() {
        @Override
        public void onServiceStopped(boolean connected) {
            registerReceiver();
        }
    };

    private boolean receiverRegistered = false;
    private boolean returningFromBackStack = false;

    /**
     * Unregisters first if already registered, so bleReceiver is never registered twice, then
     * listens through LocalBroadcastManager for the eight actions below, so only broadcasts sent
     * inside this app reach it.
     */
    private void registerReceiver() {
        if (receiverRegistered) {
            unregisterReceiver();
        }
        receiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.pairedDevices");

        // Register the receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bleReceiver, filter);

        removeBackStackListener();
    }

    private void unregisterReceiver() {
        if (receiverRegistered) {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bleReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Moves one attempt forward step by step from the service's broadcasts: paired or discovered
     * devices lead to a connect, a connection leads to a watch-info request, service discovery and
     * notification setup follow, and a version packet ends the attempt with a server check.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Once the attempt has failed or the version has been read, late broadcasts from the
            // service are ignored so they cannot restart it.
            if (connectFailed || versionReceived) {
                return;
            }

            switch (action) {
                // Each named paired device is offered to handleDiscoveredDevice and the first one
                // accepted ends the handling. The RSSI is read from the intent itself, so every
                // device in the list gets the same value, Short.MIN_VALUE when absent. When none
                // is accepted, active scanning starts, which also starts the 60-second nearby
                // timeout.
                case "com.nets.smartbuddy.actions.pairedDevices": {
                    ArrayList<BluetoothDevice> pairedDevices = intent.getParcelableArrayListExtra("com.nets.smartbuddy.extras.pairedDevices");

                    if (pairedDevices != null) {
                        for (BluetoothDevice pairedDevice : pairedDevices) {
                            String deviceName = pairedDevice.getName();

                            if (deviceName == null) continue;

                            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                            BLEDevice bleDevice = new BLEDevice(rssi, deviceName, pairedDevice.getAddress());

                            if (handleDiscoveredDevice(bleDevice)) {
                                return;
                            }
                        }
                    }

                    // if not found, retry enable BLE scanner
                    setScanning(true);
                    break;
                }

                // Devices without a name are skipped because all matching is by name.
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    final BLEDevice bleDevice = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");

                    if (bleDevice == null || bleDevice.getName() == null) {
                        break;
                    }

                    handleDiscoveredDevice(bleDevice);
                    break;

                // A watch found by hardware version name is not queried: the link is dropped and,
                // 600 ms later, the pending connect is cancelled and the server check runs with
                // the current version. Otherwise discoverServices sends its request.
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    if (reconnecting) {
                        requestDisconnect();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestCancelConnect();
                                checkFirmwareUpdate(firmwareVersion, selectedChild.getModelName());
                            }
                        }, 600);
                    } else {
                        discoverServices();
                    }
                    break;

                // Sends the enable packet built in enableNotification.
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    enableNotification();
                    break;

                // Only a packet with command 1 and length 10 counts as the version reply; any
                // other packet is ignored.
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    IncomingWatchPacket packet = new IncomingWatchPacket(data);

                    if (packet.getCommand() == 1 &&
                            packet.getLength() == 10) {
                        versionReceived = true;

                        firmwareVersion = "0.0.0.0.0";

                        // Bytes 4 to 6 give the first three parts; model SM2 takes bytes 8 and 9
                        // for the last two, other models take byte 7 and a fixed 0. Example: data
                        // bytes 4 to 9 of 1,2,3,7,4,5 give 1.2.3.4.5 for SM2 and 1.2.3.7.0
                        // otherwise. Each byte prints as its signed decimal value, and when
                        // reconnecting the default stays.
                        if (!reconnecting) {

                            if (selectedChild.getModelName().equals("SM2")) {
                                firmwareVersion = packet.getData()[4] + "." + packet.getData()[5] + "."
                                        + packet.getData()[6] + "." + packet.getData()[8] + "." + packet.getData()[9];
                            } else {
                                firmwareVersion = packet.getData()[4] + "." + packet.getData()[5] + "."
                                        + packet.getData()[6] + "." + packet.getData()[7] + ".0";
                            }
                        }

                        // Disconnects first, then after 600 ms cancels the pending connect and
                        // asks the server; versionReceived already blocks further broadcasts in
                        // the meantime.
                        requestDisconnect();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestCancelConnect();
                                checkFirmwareUpdate(firmwareVersion, selectedChild.getModelName());
                            }
                        }, 600);
                    }
                    break;

                // A drop after a confirmed connection fails the attempt. Otherwise the reported
                // state is stored: connected stops the 90-second timeout and asks for watch info,
                // while not connected cancels and retries the selected device 500 ms later,
                // repeating until it connects or the timeout fails the attempt.
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    Boolean isConnected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    Log.d("error1", "connected " + isConnected + " | isConnected " + connected);

                    if (connected && !isConnected) {

                        connectFailed = true;
                        showConnectionError();
                        showErrorDialog(-1, "", getActivity().getResources().getString(R.string.cannot_connect_watch));
                    } else {

                        connected = isConnected;
                        if (connected) {
                            connecting = false;
                            cancelConnectTimeout();
                            requestWatchInfo();
                        } else {
                            requestCancelConnect();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // reconnect to the selected device
                                    BLEDevice device = selectedDevice;

                                    if (device != null) {
                                        connecting = true;
                                        connectDevice(device.getAddress());
                                    }
                                }
                            }, 500);
                        }
                    }
                    break;

                // Any service error stops the nearby timeout and scanning, fails the attempt and
                // disconnects; the dialog is shown 600 ms later only if the fragment is still
                // attached to an activity.
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    String error = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE");
                    Log.e("error", "errorMessage: " + error);

                    cancelNearbyTimeout();
                    setScanning(false);
                    connectFailed = true;
                    requestDisconnect();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCancelConnect();
                            Activity activity = getActivity();
                            if (activity != null) {
                                showConnectionError();
                                showErrorDialog(-1, activity.getResources().getString(R.string.error),
                                        activity.getResources().getString(R.string.cannot_connect_watch));
                            }
                        }
                    }, 600);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds an outgoing packet with command byte 1 and an empty payload and sends its bytes with
     * message code 5.
     */
    private void enableNotification() {
        OutgoingWatchPacket p = new OutgoingWatchPacket((byte) 1, new byte[0]);
        sendCommand(5, p.toByteArray());
    }

    /**
     * Sends code 9 after the service reports services discovered and the watch is not being
     * reconnected.
     */
    private void discoverServices() {
        if (!serviceBound || serviceMessenger == null) {
            return;
        }

        Message msg = Message.obtain(null, 9);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Carries the raw packet bytes under the command extra key in the message data; message is the
     * code the service receives.
     */
    private void sendCommand(int message, byte[] data) {
        if (serviceMessenger == null) return;

        Bundle extras = new Bundle();
        extras.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);

        Message msg = Message.obtain(null, message);
        msg.setData(extras);
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Records the version on the selected child, then posts it with the model and the stored X
     * token. The call runs on the RxJava io scheduler and delivers on the main thread, and its
     * disposable goes into disposables so stopping the screen cancels it.
     */
    private void checkFirmwareUpdate(String version, String model) {
        selectedChild.setFirmwareVersion(version);
        showProgress(getActivity().getResources().getString(R.string.checking_firmware_update));
        String token = PrefsStore.getInstance(getActivity()).getXToken();
        DeviceInfo deviceInfo = new DeviceInfo(version, model);
        firmwareService.checkFirmwareUpdate(token, deviceInfo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<FirmwareUpdate>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(retrofit2.Response<FirmwareUpdate> response) {
                        hideProgress();

                        // For a 200 reply the error info comes from the headers: a non-zero error
                        // code shows the server's message, and zero lets the body decide. An
                        // update opens the firmware screen; no update records the up-to-date page
                        // and says so. Any other status, such as 503, shows the unavailable
                        // message with that code.
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null) {
                                if (apiError.getErrorCode() != 0) {
                                    showErrorDialog(apiError.getErrorCode(), getActivity().getResources().getString(R.string.error), apiError.getErrorMessage());
                                } else {

                                    FirmwareUpdate update = response.body();

                                    if (update != null) {
                                        if (update.hasUpdate()) {
                                            update.getFileName();
                                            update.getVersion();
                                            navigateToUpdate(update);
                                        } else {
                                            showUpToDate();
                                            showErrorDialog(-1, "", getActivity().getResources().getString(R.string.current_firmware_is_up_to_date));
                                        }
                                    }
                                }
                            }
                        } else {
                            showErrorDialog(-1, getActivity().getResources().getString(R.string.error), getString(R.string.service_temporarily_unavailable, Integer.valueOf(response.code())));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // SocketTimeoutException is tested first because it is itself an
                        // IOException; ConnectException and UnknownHostException are IOExceptions
                        // too, so the second branch covers every other I/O failure and the last
                        // shows the exception's own message.
                        if (e instanceof SocketTimeoutException) {
                            showErrorDialog(9199191, getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.network_not_available));
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            showErrorDialog(-1, getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.connection_error));
                        } else {
                            showErrorDialog(-1, getActivity().getResources().getString(R.string.error), e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Records the device by name, then tries to match it to the selected child, returning true
     * only when it accepts the device. No matching happens without a selected child or while
     * connected or connecting. An accepted device stops the nearby timeout and scanning. When
     * reconnecting, it goes straight to the server check; otherwise, 500 ms later, it starts the
     * 90-second timeout, updates the progress text and connects. connecting is set at once so
     * other devices are not accepted during that delay.
     */
    private boolean handleDiscoveredDevice(BLEDevice device) {
        String deviceName = device.getName();
        if (discoveredDevices == null) {
            discoveredDevices = new HashMap<>();
        }

        if (!discoveredDevices.containsKey(deviceName)) {
            discoveredDevices.put(deviceName, device);
        }

        if (selectedChild == null || connected || connecting) {
            return false;
        }

        Log.d("error1", device.getName());

        String foundAddress = "";
        if (!searchByAddress) {
            if (device.getName().equals(selectedChild.getBLEId())) {
                foundAddress = device.getAddress();
            }
        } else {
            // When matching by hardware version, a match also sets reconnecting, so the watch is
            // not queried for its version.
            String hwVersion = selectedChild.getModelName() != null ? DeviceModelConfig.getHardwareVersion(
                    AppUtils.getInstance().getOptions(), selectedChild.getModelName().toUpperCase()) : "";
            if (device.getName().equals(hwVersion)) {
                foundAddress = device.getAddress();
                reconnecting = true;
            }
        }

        if (!foundAddress.isEmpty() && !connected) {
            cancelNearbyTimeout();
            selectedDevice = device;
            setScanning(false);

            if (reconnecting) {
                checkFirmwareUpdate(firmwareVersion, selectedChild.getModelName());
            } else {
                connecting = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleConnectTimeout();
                        if (progressDialog != null && getResources() != null) {
                            progressDialog.setMessage(getResources().getString(R.string.connecting));
                        }
                        connectDevice(device.getAddress());
                    }
                }, 500);
            }
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive prefix test against the shared list that skips empty entries; a null or
     * empty name gives false. Example: with an entry AB, a model named ab7 gives true.
     */
    private boolean hasIgnoredPrefix(String deviceName) {
        if (ignoredNamePrefixes != null && !TextUtils.isEmpty(deviceName)) {

            for (String ignoredNamePrefix : ignoredNamePrefixes) {

                if (!TextUtils.isEmpty(ignoredNamePrefix) &&
                        deviceName.toUpperCase().startsWith(ignoredNamePrefix.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attached to the activity in onStart; a list tap asks it whether its permission is held
     * before any Bluetooth work.
     */
    private PermissionHelper permissionHelper = new PermissionHelper();

    @Override
    public void onStart() {
        super.onStart();
        if (permissionHelper != null) {
            permissionHelper.attach(getActivity());
        }
    }

    /**
     * Resets the connection flags but keeps versionReceived and connectFailed, so a finished
     * attempt stays closed until the next tap. If WatchSyncController is active, the receiver is
     * deferred through bleStateListener; otherwise it is registered 300 ms later when coming back
     * from the firmware screen, and at once in other cases.
     */
    @Override
    public void onResume() {
        super.onResume();
        searchByAddress = false;
        reconnecting = false;
        navigated = false;
        connecting = false;
        connected = false;

        if (!isHostVisible())
            return;

        // Register the broadcast receiver
        if (!WatchSyncController.getInstance(getActivity()).isActive()) {
            int delay = 0;
            if (returningFromBackStack) {
                delay = 300;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerReceiver();
                    if (returningFromBackStack) {
                        returningFromBackStack = false;
                    }
                }
            }, delay);
        } else {
            WatchSyncController.getInstance(getActivity()).setServiceStateListener(bleStateListener);
        }
    }

    /**
     * True only when the grandparent's fragment manager holds a ChildHubFragment in
     * main_container; onResume, onPause and showErrorDialog do nothing otherwise.
     */
    private boolean isHostVisible() {
        return (getParentFragment() != null && getParentFragment().getParentFragment() != null &&
                getParentFragment().getParentFragment().getFragmentManager() != null &&
                getParentFragment().getParentFragment().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment);
    }

    /**
     * Unless WatchSyncController is active, tears down the attempt: listeners, receiver, both
     * timeouts, scanning and the connection, with the pending connect cancelled 600 ms after the
     * disconnect.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isHostVisible())
            return;

        if (!WatchSyncController.getInstance(getActivity()).isActive()) {
            removeBackStackListener();
            unregisterReceiver();
            cancelNearbyTimeout();
            cancelConnectTimeout();
            setScanning(false);
            requestDisconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestCancelConnect();
                }
            }, 600);
        }
    }

    /**
     * Runs at most once per attempt through the navigated flag. It passes the BLE id, or the found
     * device's name when reconnecting, along with the address, reconnect flag, update info and
     * matching hub child. The new screen is added over main_container with the hub as target under
     * request code 1405 and pushed to the back stack, and this fragment stops listening to the
     * service. If the grandparent is not a ChildHubFragment, nothing happens and navigated stays
     * false.
     */
    private void navigateToUpdate(FirmwareUpdate firmwareUpdate) {
        if (navigated) return;

        Child selectedChildName = findChild(selectedChild.getChildId());
        String selectedAddress = selectedDevice != null ? selectedDevice.getAddress() : "";
        String oldName = selectedChild.getBLEId();
        if (reconnecting && selectedDevice != null && selectedDevice.getName() != null) {
            oldName = selectedDevice.getName();
        }

        Fragment ota = FirmwareUpgradeFragment4.newInstance(oldName,
                selectedChild, selectedAddress, reconnecting, firmwareUpdate, selectedChildName);

        if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {

            ota.setTargetFragment(getParentFragment().getParentFragment(), 1405);

            // navigate to Firmware Update fragment
            FragmentTransaction transaction = getParentFragment().getParentFragment().getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                    R.animator.slide_in_right, R.animator.slide_out_left);
            transaction.add(R.id.main_container, ota, FirmwareUpgradeFragment4.class.getSimpleName());
            transaction.addToBackStack(FirmwareUpgradeFragment4.class.getSimpleName());

            transaction.commit();
            addBackStackListener();
            unregisterReceiver();
            navigated = true;
        }
    }

    public void removeListeners() {
        removeBackStackListener();
        addBackStackListener();
        unregisterReceiver();
    }

    /**
     * Looks in the activity's ChildHubFragment for the child whose id equals profileId; an id of 0
     * never matches, and null comes back when nothing matches or the hub is not in main_container.
     */
    private Child findChild(int profileId) {
        if (getActivity() != null && getActivity().getFragmentManager() != null) {
            Fragment fragment = getActivity().getFragmentManager().findFragmentById(R.id.main_container);

            if (fragment instanceof ChildHubFragment) {
                ArrayList<Child> children = (ArrayList<Child>) ((ChildHubFragment) fragment).getChildren();

                for (int i = 0; i < children.size(); i++) {
                    if (profileId != 0 && profileId == children.get(i).getId()) {
                        return children.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates both API clients and the disposable container before any view exists, and takes the
     * adapter from BluetoothManager; with a null adapter, taps end without scanning.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childService = ApiClientFactory.createService(SmartBuddyApi.class);
        firmwareService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Stops any WatchSyncController recovery before this screen does its own Bluetooth work, keeps
     * the screen on until onDestroyView, and refreshes the shared prefix list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();

        showUpdateNotice();
        View view = inflater.inflate(R.layout.fragment_child_watch, parent, false);
        AppUtils.getInstance().setKeepScreenOn(getActivity(), true);
        ignoredNamePrefixes = DeviceModelConfig.getDefaultModels();

        recyclerView = (RecyclerView) view.findViewById(R.id.list_watch);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.update_watch_firmware);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        setupList();
        loadChildren();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts service setup as soon as the view exists, so the service is usually bound by the
        // first tap; the return value is not needed here.
        ensureBluetoothReady();
    }

    /**
     * Returns true when the caller must wait: Bluetooth is being enabled (request 111), location
     * permission is being asked for (request 112), or binding has just started and
     * onServiceConnected will follow. Returns false when there is no adapter or the service is
     * already bound. Binding with flags 0 does not create the service, so it relies on the
     * startService call above.
     */
    private boolean ensureBluetoothReady() {

        if (serviceIntent == null) {
            serviceBound = false;
        }

        if (bluetoothAdapter == null) {
            return false;
        }
        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 111);
            return true;
        } else {
            if (serviceIntent == null) {
                serviceIntent = new Intent(getActivity(), BLEService.class);
                getActivity().startService(serviceIntent);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {

                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        112);

                return true;
            }
        }

        if (!serviceBound) {
            serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
            return true;
        }

        return false;
    }

    /**
     * Request 1405 is the code navigateToUpdate gives the firmware screen, and RESULT_OK records
     * the page view again. Request 111 repeats the rest of ensureBluetoothReady after the user
     * enables Bluetooth, and a refusal records the bluetooth-error page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1405:
                if (resultCode == Activity.RESULT_OK) {
                    showUpdateNotice();
                }
                break;

            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    if (serviceIntent == null) {
                        serviceIntent = new Intent(getActivity(), BLEService.class);
                        getActivity().startService(serviceIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {

                            requestPermissions(
                                    new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    },
                                    112);

                            return;
                        }
                    }

                    if (!serviceBound) {
                        serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                    }
                } else {
                    showBluetoothError();
                }
                break;

            default:
                break;
        }
    }

    /**
     * An empty result array means the request was cancelled and counts as a refusal; on a grant it
     * binds, and onServiceConnected then starts any scan left pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!serviceBound) {
                        serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
                    }

                } else {

                    showBluetoothError();

                    Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * childProfiles is still null here; loadChildren later hands the loaded list to the adapter
     * through updateProfiles.
     */
    private void setupList() {
        watchAdapter = new ChildWatchAdapter(getActivity(), childProfiles);
        watchAdapter.setItemClickListener(itemClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.child_watch_item_padding)));
        recyclerView.setAdapter(watchAdapter);
    }

    /**
     * Unlike showErrorDialog, this shows a new dialog on every call, with no listener and no
     * visibility check.
     */
    private void showErrorMessage(int errorCode, String msg) {
        MessageDialog dialog = MessageDialog.newInstance(errorCode, getString(R.string.error), msg);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Reloads the screen's data; the hub calls it when a result comes back to this screen.
     */
    public void reload() {
        loadChildren();
    }

    /**
     * A null message marks success, and the page's data list replaces childProfiles; otherwise the
     * result's code and message are shown.
     */
    private void loadChildren() {
        showProgress(getActivity().getResources().getString(R.string.please_wait));

        ChildStampRequest request = new ChildStampRequest(getActivity());
        request.initApi().withCallback(new ResultCallback<PagedResponse<ChildDevice>>() {
            @Override
            public void onResult(ApiResult<PagedResponse<ChildDevice>> result) {
                hideProgress();

                if (result.getMessage() == null) {
                    childProfiles = result.getValue().getData();
                    watchAdapter.updateProfiles(childProfiles);
                } else {
                    showErrorMessage(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Disposing here means a firmware check answered after the screen stopped never reaches
     * onNext.
     */
    @Override
    public void onStop() {
        disposables.clear();
        hideProgress();
        super.onStop();
    }

    /**
     * Releases the receiver, the subscriptions, the binding and then the service started in
     * ensureBluetoothReady; clearing serviceIntent lets the next view start it again.
     */
    @Override
    public void onDestroyView() {
        AppUtils.getInstance().setKeepScreenOn(getActivity(), false);
        unregisterReceiver();
        disposables.clear();

        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
            serviceMessenger = null;
        }

        if (serviceIntent != null) {
            getActivity().stopService(serviceIntent);
            serviceIntent = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Taps within 2000 ms of the last accepted one are dropped; for example, a tap at 5.0 s is
     * followed by one at 6.5 s that is ignored. A missing permission or an active
     * WatchSyncController also stops the tap; otherwise every attempt flag is reset.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            if (permissionHelper != null && !permissionHelper.hasPermission(getActivity())) {
                permissionHelper.requestPermission(getActivity(), false);
                return;
            }

            if(WatchSyncController.getInstance(getActivity()).isActive()){
                return;
            }

            firmwareVersion = "0.0.0.0.0";
            reconnecting = false;
            navigated = false;
            connecting = false;
            connected = false;
            versionReceived = false;
            connectFailed = false;

            selectedChild = childProfiles.get(position);
            // A model name that is set but matches none of the default prefixes is refused with a
            // set-up message; an empty model name passes.
            if (selectedChild != null && !TextUtils.isEmpty(selectedChild.getModelName()) && !hasIgnoredPrefix(selectedChild.getModelName())) {
                showNotFoundError();
                showErrorMessage(0, getString(R.string.please_set_up_wearable_first));
                return;
            }

            // We are not ready for scanning
            if (ensureBluetoothReady()) {
                // Setup is still in progress, so the scan waits for onServiceConnected.
                scanPending = true;
                return;
            }

            // With the service already bound, the scan starts at once.
            if (serviceBound) {
                showProgress(getActivity().getResources().getString(R.string.scanning));
                startScan();
            }
        }
    };

    /**
     * Reuses a dialog that is showing by changing its text, so each step updates one dialog;
     * otherwise a new non-cancelable one is shown.
     */
    private void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns the selected child's sysgen id, or null before any tap; the tracking calls pass it
     * as the segment.
     */
    private String selectedChildName() {
        if (selectedChild != null) {
            return selectedChild.getSysgenId();
        }
        return null;
    }

    /* Tracking screen */
    private void showBluetoothError() {
        // Bluetooth errors can happen before a child is chosen, so without an id the page is sent
        // with the flag variant instead of the segment one.
        if (selectedChildName() != null)
            AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_bluetooth, null, selectedChildName(), getActivity());
        else
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_update_watch_error_bluetooth, null, false, getActivity());
    }

    /**
     * These show methods only record analytics pages; the dialogs themselves come from
     * showErrorDialog and showErrorMessage.
     */
    private void showNotNearError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_not_near, null, selectedChildName(), getActivity());
    }

    private void showNotFoundError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_not_found, null, selectedChildName(), getActivity());
    }

    private void showConnectionError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_connection, null, selectedChildName(), getActivity());
    }

    private void showUpToDate() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_up_to_date, null, selectedChildName(), getActivity());
    }

    /**
     * Records the main update-watch page; called when the view is created and when the firmware
     * screen returns RESULT_OK.
     */
    public void showUpdateNotice() {
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_update_watch, null, false, getActivity());
    }
}
