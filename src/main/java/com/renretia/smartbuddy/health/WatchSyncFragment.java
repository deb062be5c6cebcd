/*
 * Runs the watch pairing flow as a sequence driven by local broadcasts from a bound BLE service.
 * ensureBluetoothReady runs its set-up steps in order. Once the service connects, the receiver is
 * registered and a timed scan fills the shared device list. A tap calls startSync. Connection,
 * service-discovery and notification broadcasts then lead to a version read, and handleReply
 * drains pendingCommands one reply at a time before registerWatch and checkFirmwareUpdate. The
 * fields selectedDevice, awaitedCommand and finished gate the receiver and both timeouts: failSync
 * resets them so another device can be tapped, while close and openUpdate set finished and release
 * the service.
 */
package com.renretia.smartbuddy.health;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.BleDeviceAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.firmware.FirmwareUpgradeFragment4;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildHealthProfile;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.WearableDevice;
import com.renretia.smartbuddy.model.user.firmware.DeviceInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.request.WatchLocationRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.SpacingItemDecoration;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sets up or syncs a child's watch. The screen scans through BLEService and lists the watches it
 * finds (names that start with a known model). A tap connects to that watch, reads its firmware
 * version, sets its clock, its name (the child's name) and, when a health profile is given, the
 * child's personal data, then registers the watch for the child on the server. When the server
 * offers newer firmware, the update screen takes over; otherwise the screen closes and reports
 * request code 1405 with RESULT_OK to its target.
 */
public class WatchSyncFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so both sides must use the
     * same three constants.
     */
    private static final String ARG_IS_NEW_CHILD = "com.nets.smartbuddy.args.ARG_IS_NEW_CHILD";
    private static final String ARG_CHILD_INFO = "com.nets.smartbuddy.args.ARG_CHILD_INFO";
    private static final String ARG_HEALTH_PROFILE = "com.nets.smartbuddy.args.ARG_HEALTH_PROFILE";

    /** Scan length before the list is considered complete. */
    private static final int SCAN_TIMEOUT_MS = 30000;
    /** Time allowed for the connection and for each watch reply. */
    private static final int REPLY_TIMEOUT_MS = 15000;

    /**
     * Only forwarded to the update screen in openUpdate; nothing else in this screen reads it.
     */
    private boolean isNewChild;
    /**
     * Supplies the name sent to the watch and the id used at registration; when it is null,
     * registerWatch fails the sync instead of calling the server.
     */
    private Child child;
    /**
     * The personal-data packet is queued only when this, child and the profile's height are all
     * non-null.
     */
    private ChildHealthProfile healthProfile;

    private RecyclerView recyclerView;
    private BleDeviceAdapter deviceAdapter;
    /**
     * The same list instance is handed to the adapter, so addDevice changes it in place and then
     * notifies the adapter.
     */
    private final List<BLEDevice> devices = new ArrayList<>();
    /**
     * Replaced with the default models in onCreateView; an empty list turns off the model filter
     * in addDevice.
     */
    private List<String> watchModels = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;
    private Intent serviceIntent;
    /**
     * Set both from bindService's return value and from onServiceConnected; sendServiceMessage
     * also needs a messenger, so messages sent between binding and connection are dropped.
     */
    private boolean serviceBound = false;
    private Messenger serviceMessenger;
    private boolean receiverRegistered = false;

    private final Handler handler = new Handler();
    private ProgressDialog progressDialog;

    /**
     * Non-null while a sync is in progress; the receiver ignores connection and reply events while
     * it is null, and list taps are ignored while it is set.
     */
    private BLEDevice selectedDevice;
    private String selectedModel;
    /**
     * Filled from the version reply and sent to the server both at registration and in the
     * firmware check.
     */
    private String firmwareVersion;
    /**
     * Holds the last connection state seen, so that repeated status broadcasts with the same value
     * are ignored.
     */
    private boolean connected = false;
    /** Commands still to send after the version reply, each sent when the previous one is answered. */
    private final LinkedList<OutgoingWatchPacket> pendingCommands = new LinkedList<>();
    /**
     * Command byte of the packet in flight, or -1 when none is; handleReply drops any reply whose
     * command differs.
     */
    private byte awaitedCommand = -1;
    /**
     * Once true, the receiver, the registration callback and failSync do nothing, so late events
     * cannot act on a screen that is closing.
     */
    private boolean finished = false;

    private SmartBuddyApi2 firmwareService;
    /**
     * Cleared in onDestroyView to cancel a running firmware check, and disposed for good in
     * onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    public static WatchSyncFragment newInstance(boolean isNewChild, Child child, ChildHealthProfile healthProfile) {
        WatchSyncFragment fragment = new WatchSyncFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NEW_CHILD, isNewChild);
        args.putParcelable(ARG_CHILD_INFO, child);
        args.putParcelable(ARG_HEALTH_PROFILE, healthProfile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the receiver before starting the scan, so no discovery broadcast is sent while
     * nobody listens.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            registerReceiver();
            setScanning(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the messenger is cleared here; serviceBound keeps its value, and
            // sendServiceMessage becomes a no-op because of the null messenger.
            serviceMessenger = null;
        }
    };

    /**
     * Fires SCAN_TIMEOUT_MS after the last scan start and stops the scan; the error appears only
     * when nothing was listed and no sync has begun.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
            hideProgress();
            if (devices.isEmpty() && selectedDevice == null && getActivity() != null) {
                showError(getString(R.string.please_set_up_wearable_first));
            }
        }
    };

    /**
     * Restarted by each connection step and each command, so a sync fails after REPLY_TIMEOUT_MS
     * without any progress rather than after a fixed total time.
     */
    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            failSync(R.string.cannot_connect_watch);
        }
    };

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action, and any broadcast after the flow has finished, are
            // dropped.
            if (intent.getAction() == null || finished) {
                return;
            }
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    addDevice(device);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    boolean isConnected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    // Status broadcasts that arrive before a device is tapped are ignored.
                    if (selectedDevice == null) {
                        break;
                    }
                    // Only changes of state count. For example, two true broadcasts in a row send
                    // message 18 once, because connected is already true at the second. A drop
                    // after a connection aborts the sync.
                    if (isConnected && !connected) {
                        connected = true;
                        restartReplyTimeout();
                        sendServiceMessage(18, null);
                    } else if (!isConnected && connected) {
                        connected = false;
                        failSync(R.string.cannot_connect_watch);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    if (selectedDevice != null) {
                        restartReplyTimeout();
                        // Service discovery counts as progress, so the reply timeout is re-armed
                        // before message 9 goes out.
                        sendServiceMessage(9, null);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    // The -1 check starts the version read only once, even if notification is
                    // reported again while a command is in flight.
                    if (selectedDevice != null && awaitedCommand == -1) {
                        showProgress(getString(R.string.syncing));
                        // awaitedCommand takes this packet's command; handleReply reads a version
                        // only from a reply with command 1.
                        sendWatchCommand(WatchPacketFactory.instance.readPacket());
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    // Payloads arriving while no sync runs, or without data, are dropped.
                    if (data != null && selectedDevice != null) {
                        handleReply(new IncomingWatchPacket(data));
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    if (selectedDevice != null) {
                        failSync(R.string.cannot_connect_watch);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the defaults stay: not a new child, and child and profile null.
        if (getArguments() != null) {
            isNewChild = getArguments().getBoolean(ARG_IS_NEW_CHILD, false);
            child = getArguments().getParcelable(ARG_CHILD_INFO);
            healthProfile = getArguments().getParcelable(ARG_HEALTH_PROFILE);
        }
        firmwareService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager leaves the adapter null, and ensureBluetoothReady then shows the
        // connection error and stops.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_watch, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.txt_title);
        titleText.setText(R.string.sync_watch);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        // Set before the adapter exists and before any scan, so the first discovered device is
        // already filtered.
        watchModels = DeviceModelConfig.getDefaultModels();
        recyclerView = (RecyclerView) view.findViewById(R.id.list_watch);
        deviceAdapter = new BleDeviceAdapter(devices, child);
        deviceAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The bounds check guards against a stale position, and the selectedDevice check
                // blocks a second tap while a sync runs.
                if (position >= 0 && position < devices.size() && selectedDevice == null) {
                    startSync(devices.get(position));
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.child_watch_item_padding)));
        recyclerView.setAdapter(deviceAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each step that needs the user returns early; onActivityResult and
        // onRequestPermissionsResult call this method again to continue from there.
        ensureBluetoothReady();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Leaving with back reports no result to the target.
            close(false);
        }
    }

    /**
     * Same order as the firmware list screen: Bluetooth on (request 111), BLEService started,
     * location permission (request 112), then bind; the scan starts once the service is bound.
     */
    private void ensureBluetoothReady() {
        if (bluetoothAdapter == null) {
            showError(getString(R.string.cannot_connect_watch));
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // Refusing to turn Bluetooth on closes the screen, as handled in onActivityResult.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 111);
            return;
        }
        // The service is started once per set-up; releaseService sets the intent back to null, so
        // a later set-up starts it again.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getActivity(), BLEService.class);
            getActivity().startService(serviceIntent);
        }
        // Runtime permission is asked only on API 23 and above; older versions go straight to
        // binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
            return;
        }
        if (!serviceBound) {
            // Flags 0 means the bind does not create the service, which is why it is started
            // first.
            serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                ensureBluetoothReady();
            } else {
                close(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            // An empty result, as from a cancelled request, counts as a denial and closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensureBluetoothReady();
            } else {
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
                close(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // finished is set first so that any broadcast or callback arriving during teardown is
        // ignored.
        finished = true;
        handler.removeCallbacks(scanTimeout);
        handler.removeCallbacks(replyTimeout);
        hideProgress();
        releaseService();
        if (disposables != null) {
            disposables.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (disposables != null) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    private void registerReceiver() {
        // Guards against registering the same receiver twice when the service reconnects.
        if (receiverRegistered || getActivity() == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bleReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (receiverRegistered && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bleReceiver);
        }
        // The flag is reset even when the activity is already gone, so a later registerReceiver is
        // not skipped.
        receiverRegistered = false;
    }

    /**
     * Stops the scan, drops any link and hands the radio back, so that a following screen can
     * bind the service for itself.
     */
    private void releaseService() {
        unregisterReceiver();
        // The stop messages need a live messenger; otherwise only the unbind and stop below run.
        if (serviceBound && serviceMessenger != null) {
            sendServiceMessage(4, null);
            sendServiceMessage(1, null);
            sendServiceMessage(2, null);
        }
        if (serviceBound && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
        }
        serviceBound = false;
        serviceMessenger = null;
        if (serviceIntent != null && getActivity() != null) {
            // Stopping after unbinding lets the started service end, and clearing the intent makes
            // the next set-up start it again.
            getActivity().stopService(serviceIntent);
        }
        serviceIntent = null;
    }

    private void sendServiceMessage(int what, Bundle data) {
        // Messages are dropped silently until the messenger exists, and after release.
        if (!serviceBound || serviceMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // the service is gone; the reply timeout reports it
        }
    }

    private void setScanning(boolean scanning) {
        // Removing the pending timeout first keeps only one scan timer, even when scanning
        // restarts.
        handler.removeCallbacks(scanTimeout);
        // Message 3 starts the scan and message 4 stops it; only a start arms the scan timeout.
        sendServiceMessage(scanning ? 3 : 4, null);
        if (scanning) {
            showProgress(getString(R.string.scanning));
            handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
        }
    }

    /**
     * Keeps one entry per address, and only watches: names that start with a known model, or
     * any named device when no model list is configured.
     */
    private void addDevice(BLEDevice device) {
        // Devices without a name cannot be matched to a model, so they never enter the list.
        if (device == null || device.getName() == null || device.getName().isEmpty()) {
            return;
        }
        // With a model list, a name for which findModel returns an empty string is dropped.
        if (!watchModels.isEmpty() && findModel(device.getName()).isEmpty()) {
            return;
        }
        // A device already listed at the same address is skipped; an entry with a null address
        // never counts as a match.
        for (BLEDevice known : devices) {
            if (known.getAddress() != null && known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        // The first listed device hides the scanning dialog, while the scan goes on until its
        // timeout or a tap.
        hideProgress();
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private String findModel(String deviceName) {
        // The upper-cased name is matched against the model list first, and the app options are
        // tried only when that gives an empty string; an empty result means an unknown model.
        String model = WearableDevice.matchModelPrefix(deviceName.toUpperCase(), watchModels);
        if (model.isEmpty()) {
            model = DeviceModelConfig.getModelName(AppUtils.getInstance().getOptions(), deviceName);
        }
        return model;
    }

    private void startSync(BLEDevice device) {
        // All per-sync state is reset, so a failed earlier attempt leaves no version, queue or
        // awaited command behind.
        selectedDevice = device;
        selectedModel = findModel(device.getName());
        firmwareVersion = null;
        connected = false;
        awaitedCommand = -1;
        pendingCommands.clear();
        // The scan stops before the connection request, and this also removes the scan timeout.
        setScanning(false);
        showProgress(getString(R.string.connecting));

        Bundle extras = new Bundle();
        extras.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", device.getAddress());
        // The reply timeout is armed before message 0 asks the service to connect to the given
        // address.
        restartReplyTimeout();
        sendServiceMessage(0, extras);
    }

    private void restartReplyTimeout() {
        // Removing before posting keeps at most one reply timeout pending.
        handler.removeCallbacks(replyTimeout);
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
    }

    private void sendWatchCommand(OutgoingWatchPacket packet) {
        // awaitedCommand is set before the send, so a reply that comes back at once is still
        // matched.
        awaitedCommand = packet.getCommand();
        Bundle extras = new Bundle();
        extras.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", packet.toByteArray());
        restartReplyTimeout();
        sendServiceMessage(5, extras);
    }

    /**
     * The version reply (command 1, length 10) is read like on the firmware list screen; after it
     * the clock, the name and the personal data go out one at a time.
     */
    private void handleReply(IncomingWatchPacket packet) {
        // A reply to another command is ignored, and the reply timeout keeps running.
        if (packet.getCommand() != awaitedCommand) {
            return;
        }
        if (packet.getCommand() == 1) {
            // A short or malformed version reply is ignored, and the timeout later fails the sync.
            if (packet.getLength() != 10 || packet.getData() == null || packet.getData().length < 10) {
                return;
            }
            byte[] d = packet.getData();
            // Each byte is printed as a signed decimal. For example, with bytes 4 to 9 equal to
            // 1,2,3,9,4,5, SM2 gives "1.2.3.4.5" and other models give "1.2.3.9.0".
            if ("SM2".equals(selectedModel)) {
                firmwareVersion = d[4] + "." + d[5] + "." + d[6] + "." + d[8] + "." + d[9];
            } else {
                firmwareVersion = d[4] + "." + d[5] + "." + d[6] + "." + d[7] + ".0";
            }
            // The settings are queued only once the version is known, so the clock packet is
            // always sent right after the version reply.
            queueSettings();
        }
        // For example, with a name but no profile the queue holds clock and name: the version
        // reply sends the clock, the clock reply sends the name, and the name reply finds the
        // queue empty and registers.
        if (pendingCommands.isEmpty()) {
            handler.removeCallbacks(replyTimeout);
            awaitedCommand = -1;
            registerWatch();
        } else {
            sendWatchCommand(pendingCommands.removeFirst());
        }
    }

    private void queueSettings() {
        // The clock packet always goes first in the queue.
        pendingCommands.add(WatchPacketFactory.instance.timePacket(selectedModel, true));
        // An empty or missing name is not sent to the watch.
        if (child != null && child.getName() != null && !child.getName().isEmpty()) {
            pendingCommands.add(WatchPacketFactory.instance.namePacket(child.getName()));
        }
        if (healthProfile != null && child != null && healthProfile.getHeight() != null) {
            // Personal data record (command 3): gender, age, height, weight and stride length.
            pendingCommands.add(WatchPacketFactory.instance.reminderPacket(child.getGender(),
                    healthProfile.getAge(), healthProfile.getHeight(), healthProfile.getWeightScaled(),
                    healthProfile.getStrideLength()));
        }
    }

    /**
     * Registers the watch (address, name, firmware and model) for the child on the server, the
     * same request the update flow sends when it finishes.
     */
    private void registerWatch() {
        // The link is dropped before the network call, using the same two messages as failSync.
        sendServiceMessage(1, null);
        sendServiceMessage(2, null);
        connected = false;
        // failSync needs a non-null selectedDevice, which is still set at this point, so the error
        // is shown and the list becomes tappable again.
        if (child == null) {
            failSync(R.string.sync_watch_failed_sync_text);
            return;
        }
        showProgress(getString(R.string.please_wait));
        ResultCallback<SyncStatus> callback = new ResultCallback<SyncStatus>() {
            @Override
            public void onResult(ApiResult<SyncStatus> result) {
                // A reply that arrives after the screen has finished is ignored.
                if (finished) {
                    return;
                }
                // A null message is read as success: a completion broadcast goes out before the
                // firmware check starts.
                if (result.getMessage() == null) {
                    if (getActivity() != null) {
                        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    checkFirmwareUpdate();
                } else {
                    hideProgress();
                    showError(result.getMessage());
                    // Clearing the selection lets the user tap a device again; the list is kept
                    // and no new scan starts.
                    selectedDevice = null;
                }
            }
        };
        // The request uses the selected device's name and address with the version and model found
        // during the sync.
        new WatchLocationRequest(getActivity()).setLocation(child.getId(), selectedDevice.getName(),
                selectedDevice.getAddress(), firmwareVersion, selectedModel, 0).setCallback(callback);
    }

    private void checkFirmwareUpdate() {
        showProgress(getString(R.string.checking_firmware_update));
        // The check is authorised with the stored token.
        String token = PrefsStore.getInstance(getActivity()).getXToken();
        // The request runs on the io scheduler and is observed on the main thread, so the
        // callbacks can touch dialogs and fragments.
        firmwareService.checkFirmwareUpdate(token, new DeviceInfo(firmwareVersion, selectedModel))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<retrofit2.Response<FirmwareUpdate>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // Adding the subscription to the container lets onDestroyView cancel it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(retrofit2.Response<FirmwareUpdate> response) {
                        hideProgress();
                        FirmwareUpdate update = null;
                        // The body is used only for an HTTP 200 reply with no error header, or an
                        // error code of 0.
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError == null || apiError.getErrorCode() == 0) {
                                update = response.body();
                            }
                        }
                        // The watch is already registered, so a failed check still ends the
                        // sync as done.
                        if (update != null && update.hasUpdate()) {
                            openUpdate(update);
                        } else {
                            close(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        // Timeouts and other I/O errors show different toasts, other errors show
                        // none, and every case closes the screen as synced.
                        if (e instanceof SocketTimeoutException) {
                            Toast.makeText(getActivity(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
                        } else if (e instanceof IOException) {
                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                        close(true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void openUpdate(FirmwareUpdate update) {
        // Target and request code are read before this screen is popped, so that the update screen
        // reports to the same target.
        Fragment target = getTargetFragment();
        int requestCode = getTargetRequestCode();
        Fragment ota = FirmwareUpgradeFragment4.newInstance(selectedDevice.getName(), update.getFileName(),
                child != null ? child.getName() : "", selectedModel, update.getVersion(),
                selectedDevice.getAddress(), child, false, isNewChild);
        if (target != null) {
            ota.setTargetFragment(target, requestCode);
        }
        // The service is released before the update screen is added, so that it can bind the
        // service for itself.
        finished = true;
        releaseService();
        if (getFragmentManager() != null) {
            // This screen leaves the back stack and the update screen takes its place in
            // main_container.
            getFragmentManager().popBackStack();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                    R.animator.slide_in_right, R.animator.slide_out_left);
            transaction.add(R.id.main_container, ota, FirmwareUpgradeFragment4.class.getSimpleName());
            transaction.addToBackStack(FirmwareUpgradeFragment4.class.getSimpleName());
            transaction.commit();
        }
    }

    private void failSync(int messageId) {
        // The timeout is removed even when there is no sync, so a stray firing ends here without
        // effect.
        handler.removeCallbacks(replyTimeout);
        if (selectedDevice == null || finished) {
            return;
        }
        sendServiceMessage(1, null);
        sendServiceMessage(2, null);
        // Clearing these returns the screen to the list state, where a tap can start a new sync.
        selectedDevice = null;
        connected = false;
        awaitedCommand = -1;
        pendingCommands.clear();
        hideProgress();
        if (getActivity() != null) {
            showError(getString(messageId));
        }
    }

    private void close(boolean synced) {
        // A new sync cannot start once finished is set; both timers stop before the service is
        // released.
        finished = true;
        handler.removeCallbacks(scanTimeout);
        handler.removeCallbacks(replyTimeout);
        hideProgress();
        releaseService();
        // Only a finished sync reports RESULT_OK; back or a refused set-up pops the screen without
        // a result.
        if (synced && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void showError(String message) {
        // No dialog is shown once the fragment is detached.
        if (getFragmentManager() == null || getActivity() == null) {
            return;
        }
        MessageDialog dialog = MessageDialog.newInstance(-1, getString(R.string.error), message);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void showProgress(String message) {
        if (getActivity() == null) {
            return;
        }
        // One dialog is created and reused; it cannot be cancelled, so the user cannot dismiss it
        // during a step.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        // A dialog that is already showing only gets its message replaced.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
