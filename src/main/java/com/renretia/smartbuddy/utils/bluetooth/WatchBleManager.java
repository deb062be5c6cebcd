/*
 * Drives a single shared connection to a watch over Bluetooth LE by sending numbered Messenger
 * messages to BLEService and reacting to the local broadcasts that come back. Connecting runs a
 * scan, matches discovered device names against targetDeviceName, makes up to three connect
 * attempts, then sends the reset-sync and sync messages until notifications are enabled. The
 * public request and update methods send a watch packet at once when connected; otherwise they
 * queue it and start a scan, and the packet is sent three seconds after notifications are enabled.
 * Watch replies arrive as characteristic-changed broadcasts, are parsed in handleResponse and
 * reported through WatchSyncManager callbacks. Three 20-second timers turn stalls in scanning,
 * connecting or syncing into error dialogs.
 */
package com.renretia.smartbuddy.utils.bluetooth;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.IncomingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.OutgoingWatchPacket;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.b.c.sedentary.SedentaryAlertFragment;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Tracks Bluetooth adapter state, discovery options, and connection process of watch.
 */
public class WatchBleManager {
    /**
     * Single shared instance. Only getInstance creates it and release sets it back to null, so
     * after a release the next getInstance builds a manager with fresh state.
     */
    private static WatchBleManager instance = null;

    private int errorStatus = -1;

    /**
     * Service Code
     */
    private Messenger serviceMessenger;
    /**
     * Binding callback: once the service is bound, its binder is wrapped in the Messenger that
     * every send method needs, and scanning starts at once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Set from bindService's result and cleared by disconnectService. Every sender except
     * startScan checks it before sending.
     */
    private boolean serviceBound = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Only ensureBluetoothEnabled checks this before showing the system enable prompt. The state
     * receiver sets it false while the adapter is on or turning on and true when it goes off;
     * cancelAll also sets it true.
     */
    private boolean enablePromptAllowed = true;
    /**
     * Registered on the activity by the constructor for system adapter state changes. The state is
     * read from the default adapter rather than from the intent extras.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (BluetoothAdapter.getDefaultAdapter().getState()) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // The adapter going off ends any link: retries are zeroed, the listener is
                        // told the connection dropped, and the service is asked to disconnect.
                        enablePromptAllowed = true;
                        // Disconnect if already connected
                        connectRetries = 0;
                        connected = false;
                        if (statusListener != null) {
                            statusListener.onConnectionChanged(false);
                        }
                        sendDisconnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_ON:
                        // The adapter is coming up, so no further enable prompt is needed, and a
                        // stale connecting flag is cleared so that tryConnect accepts devices
                        // again.
                        enablePromptAllowed = false;
                        connecting = false;
                        break;
                }
            }
        }
    };


    /**
     * Connection Code
     */
    private boolean failed = false;
    private boolean connected = false;

    /**
     * Reference to Fragment instance
     */
    private Fragment fragment;

    /**
     * Reference to Activity instance
     */
    private Activity activity;

    /**
     * Operation in progress flag
     */
    private boolean busy = false;

    /**
     * Interface for listening to bluetooth events
     */
    private WatchSyncManager.BluetoothListener statusListener;

    /**
     * Timer for connection and discovery operations
     */
    private Handler connectTimeoutHandler;
    /**
     * Each timeout pairs a Handler with a Runnable that is built on first use and then reused.
     * Starting a timer first removes its pending run, so each handler has at most one run queued.
     * The Handler is created on the thread that first starts the timer.
     */
    private Runnable connectTimeoutTask;
    private Handler nearbyTimeoutHandler;
    private Runnable nearbyTimeoutTask;
    private Handler syncTimeoutHandler;
    private Runnable syncTimeoutTask;


    /**
     * Set by tryConnect and by each retry. Cleared by connect status broadcasts, cancelConnection
     * and the adapter turning on. tryConnect ignores devices while it is set.
     */
    private boolean connecting = false;

    /**
     * Number of connection retries
     */
    private int connectRetries = 3;


    /**
     * Device accepted by tryConnect. retryConnect reconnects to its address, so it must be set
     * before any retry runs.
     */
    private BLEDevice pendingDevice;

    /**
     * Name of target device to connect to.
     */
    private String targetDeviceName;

    /**
     * Handles the service's local broadcasts once registerDeviceReceiver has registered it. Each
     * action moves the connect and sync sequence one step on.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            switch (intent.getAction()) {
                // A scanned device. tryConnect decides whether its name matches the target.
                case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
                    BLEDevice defaultDevice = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
                    if (defaultDevice != null && defaultDevice.getName() != null) {
                        tryConnect(defaultDevice);
                    }
                    break;
                // Connection result. A drop while a connect attempt is outstanding counts as a
                // failed attempt and goes to retryConnect. A drop at any other time is reported to
                // the listener, which must be set. On success the retry counter is zeroed and the
                // connect timer stopped, then the reset-sync message starts the sync timer.
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    connected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    Log.d("errror", "connected - " + connected);
                    if (!connected) {
                        if (connecting) {
                            connecting = false;
                            retryConnect();
                        } else {
                            statusListener.onConnectionChanged(false);
                            sendDisconnect();
                        }
                    } else {
                        connecting = false;
                        connectRetries = 0;
                        showStatusText(R.string.connected, false);
                        cancelConnectTimer();
                        sendResetSync();
                    }
                    // busy is cleared in every case, so startScan can run again.
                    busy = false;
                    break;

                // Second step after connecting: the sync timer started by the reset-sync message
                // is replaced by a new one for the sync request.
                case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
                    cancelSyncTimer();
                    sendSyncRequest();
                    break;
                // Last step of the handshake. After a fixed 3000 ms delay, a connection with
                // nothing queued is reported through onConnected. Otherwise the packet a request
                // method queued while disconnected is sent now.
                case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
                    cancelSyncTimer();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingCommands == null) {
                                statusListener.onConnected();
                            } else {
                                sendNextCommand();
                            }
                        }
                    }, 3000);
                    break;
                // Raw bytes notified by the watch. All parsing happens in handleResponse.
                case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
                    byte[] data = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
                    handleResponse(data);
                    break;
                // Service error. connectRetries is forced to -1 so that a later retryConnect fails
                // at once instead of retrying. The connection is cancelled and dropped before the
                // error dialog is shown.
                case "com.nets.smartbuddy.actions.ACTION_ERROR":
                    failed = true;
                    connectRetries = -1;
                    cancelConnection();
                    sendDisconnect();
                    Log.d("errror", "ACTION_ERROR " + intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE"));
                    showErrorDialog(0, R.string.error, R.string.cannot_connect_watch);
                    break;
                // Devices already known to the system. Handling ends at the first named device
                // that tryConnect accepts. If none is accepted, or the list is absent, a scan with
                // code 3 starts and arms the nearby timer.
                case "com.nets.smartbuddy.actions.pairedDevices":
                    ArrayList<BluetoothDevice> devices = intent.getParcelableArrayListExtra("com.nets.smartbuddy.extras.pairedDevices");
                    if (devices != null) {
                        for (BluetoothDevice device : devices) {
                            String name = device.getName();
                            if (name != null) {
                                // The RSSI extra is read from the broadcast, not from each device,
                                // so every device in the list gets the same value. It is
                                // Short.MIN_VALUE when the extra is missing.
                                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                                BLEDevice bleDevice = new BLEDevice(rssi, name, device.getAddress());
                                if (tryConnect(bleDevice))
                                    return;
                            }
                        }
                    }
                    sendScanCommand(true);
                    break;
            }
        }
    };



    /**
     * Lighter connect-status handler. It updates connected and busy; on a drop it also clears
     * connecting and asks the service to disconnect. It never retries and never calls the
     * listener.
     */
    private BroadcastReceiver connectStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
                    connected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
                    busy = false;
                    if (!connected) {
                        connecting = false;
                        sendDisconnect();
                    }
                    break;
            }
        }
    };

    /**
     * Queue holding command to transmit
     */
    private ArrayList<OutgoingWatchPacket> pendingCommands = null;

    /**
     * Progress text of current operation
     */
    private int syncTotal = 0;
    /**
     * Timeout message id used for queued commands. syncTotal above holds the status text id shown
     * while they are sent.
     */
    private int syncMessageId = 0;
    /**
     * True while a multi-alarm list is being sent, one packet per watch reply. handleResponse uses
     * it to choose between sending the next alarm and delivering the received alarms.
     */
    private boolean listMode = false;
    /**
     * Alarms parsed from seven-byte command-33 replies, kept unique by index. It is emptied after
     * a copy has been handed to alarmListCallback.
     */
    private ArrayList<AlarmInfo> receivedAlarms = new ArrayList<>();

    /**
     * Index of the current command in the list.
     */
    private int commandIndex = 0;

    private long pendingSince = 0;
    private long lastEventTime = 0;

    /**
     * Callback used to inform when an operation is completed
     */
    private WatchSyncManager.AlarmSyncCallback alarmListCallback;
    /**
     * Set by the request methods and called from handleResponse. alarmListCallback above gets
     * command-33 alarm lists, alarmInfoCallback gets command-32 replies, and switchCallback gets
     * command-48 and command-82 replies. Each must be set before its replies arrive.
     */
    private WatchSyncManager.WatchSyncRequest alarmInfoCallback;
    private WatchSyncManager.BluetoothDialogCallback switchCallback;

    /**
     * Intent used to start service
     */
    private Intent serviceIntent;


    /**
     * Private: instances come only from getInstance. The fragment must be attached, because
     * registering the state receiver calls getActivity on it.
     */
    private WatchBleManager(Fragment fragment) {
        registerStateReceiver(fragment);
    }

    /**
     * Builds the singleton from a WatchHealthFragment: either the fragment passed in, or the one
     * found under FragmentTag.HealthFragment in the passed fragment's manager. In the second case
     * that fragment is told about the new instance. Returns null if no instance exists and neither
     * source is available. Once built, later calls return the same instance whatever fragment they
     * pass.
     */
    public static WatchBleManager getInstance(Fragment fragment) {
        if (instance == null) {
            if (fragment instanceof WatchHealthFragment) {
                instance = new WatchBleManager(fragment);
            } else {
                if (fragment != null && fragment.getFragmentManager() != null) {
                    Fragment healthFragment = fragment.getFragmentManager().
                            findFragmentByTag(FragmentTag.HealthFragment.getName());
                    if (healthFragment instanceof WatchHealthFragment) {
                        instance = new WatchBleManager(healthFragment);
                        ((WatchHealthFragment) healthFragment).setWatchConnection(instance);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters the adapter state receiver from the given fragment's activity and drops the
     * singleton. The service binding and the device receiver are not touched here.
     */
    public void release(Fragment fragment) {
        unregisterStateReceiver(fragment);
        instance = null;
    }

    /**
     * tryConnect compares discovered device names with this using equals, and it is appended to
     * every status text. It must be non-null before discovery broadcasts arrive.
     */
    public void setTargetDeviceName(String targetDeviceName) {
        this.targetDeviceName = targetDeviceName;
    }

    public void setStatusListener(WatchSyncManager.BluetoothListener statusListener) {
        this.statusListener = statusListener;
        // Setting a listener also drops any queued command and any list progress.
        resetSyncState();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setErrorStatus(int i) {
        errorStatus = i;
    }

    public void setEnablePromptAllowed(boolean allowed) {
        this.enablePromptAllowed = allowed;
    }

    /**
     * Initialize bluetooth adapter
     */
    public void initBluetoothAdapter(Activity activity) {
        // Looks the adapter up once and keeps it on later calls. A null activity leaves the
        // adapter null, so isBluetoothEnabled returns false and the request methods do nothing.
        if (bluetoothAdapter == null && activity != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Start the bluetooth manager service
     */
    public void startService(Activity activity) {
        // Starts BLEService only once. serviceIntent stays set until stopService, so repeated
        // calls do nothing.
        if (serviceIntent == null && activity != null) {
            serviceIntent = new Intent(activity, BLEService.class);
            activity.startService(serviceIntent);
        }
    }

    /**
     * Connect the service to bound
     */
    public void connectService(Activity activity) {
        // bindService is called with flags 0, which does not create the service, so the service is
        // started first when no intent exists yet. Otherwise (already bound, or no activity given)
        // a call while disconnected goes straight to startScan, which waits for serviceMessenger.
        if (!serviceBound && activity != null) {
            if (serviceIntent == null) {
                startService(activity);
            }
            serviceBound = activity.bindService(serviceIntent, serviceConnection, 0);
        } else if (!connected)
            startScan();
    }

    /**
     * Disconnect the service from bound
     */
    public void disconnectService(Activity activity) {
        if (serviceBound && activity != null) {
            activity.unbindService(serviceConnection);
        }
        // serviceBound is cleared even when no activity is given, so the guarded senders stop
        // sending either way.
        serviceBound = false;
    }

    /**
     * Stop the bluetooth manager service
     */
    public void stopService(Activity activity) {
        if (activity != null && serviceIntent != null) {
            activity.stopService(serviceIntent);
            // Clearing the intent lets startService and connectService start the service again
            // later.
            serviceIntent = null;
        }
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Ensure that bluetooth is enabled and prompt if possible
     *
     * @return whether bluetooth is enabled
     */
    public boolean ensureBluetoothEnabled(Fragment fragment) {
        // Returns false only when an adapter exists and is off; in that case it prompts with
        // request code 111 if enablePromptAllowed is set. When the adapter is on, binding or
        // scanning starts through connectService. If no adapter has been looked up yet, it returns
        // true and does nothing.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                if (enablePromptAllowed) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    fragment.startActivityForResult(enableBtIntent, 111);
                }
                return false;
            } else {
                connectService(fragment.getActivity());
            }
        }
        return true;
    }

    /**
     * Register receiver for handling service broadcasts
     */
    public void registerDeviceReceiver(Activity activity, IntentFilter intentFilter) {
        // Only one activity is registered at a time: any previous registration is removed before
        // the new one is made. The caller's filter is extended with the service actions before
        // registering.
        if (this.activity != null) {
            unregisterDeviceReceiver(this.activity);
        }
        this.activity = activity;
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
        intentFilter.addAction("com.nets.smartbuddy.actions.pairedDevices");
        // Uses LocalBroadcastManager, so deviceReceiver only gets broadcasts sent within this
        // app's process.
        LocalBroadcastManager.getInstance(activity).registerReceiver(deviceReceiver, intentFilter);
    }

    /**
     * Cancel service broadcast receiver
     */
    public void unregisterDeviceReceiver(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(deviceReceiver);
        // The stored activity is forgotten only when it is the one being unregistered, so
        // unregistering an older activity keeps the current one.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    /**
     * Register bluetooth state change receiver
     */
    public void registerStateReceiver(Fragment fragment) {
        // Registered on the activity itself because the adapter state broadcast comes from the
        // system, which LocalBroadcastManager does not deliver.
        fragment.getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Cancel bluetooth state change receiver
     */
    private void unregisterStateReceiver(Fragment fragment) {
        if (fragment != null && fragment.getActivity() != null) {
            fragment.getActivity().unregisterReceiver(stateReceiver);
        }
    }

    /**
     * Start scanning and connecting to device.
     */
    public void startScan() {
        // busy blocks a second scan while a scan or connect is under way. It is cleared by connect
        // status broadcasts, cancelConnection, the nearby timer and connection failures. Unlike
        // the other senders, this one needs only the Messenger, not serviceBound. A failed send is
        // ignored.
        if (!busy && serviceMessenger != null) {
            showStatusText(R.string.scanning, false);
            busy = true;
            Message msg = Message.obtain(null, 17);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Send command to scan bluetooth devices
     * 
     * @param isNearbyOnly whether or not to scan nearby devices only
     */
    private void sendScanCommand (boolean isNearbyOnly) {
        // Code 3 is sent for a nearby-only scan and arms the nearby timer. Code 4 is sent
        // otherwise, including from tryConnect and from the nearby timer.
        if (serviceBound && serviceMessenger != null) {
            Message msg;
            if (isNearbyOnly) {
                msg = Message.obtain(null, 3);
                startNearbyTimer();
            } else {
                msg = Message.obtain(null, 4);
            }
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    private void connectToDevice(String address) {
        if (serviceBound && serviceMessenger != null) {
            // The connect timer is armed before the message is sent, so an attempt that never
            // reports a status is retried after 20 seconds, as long as it is still marked as
            // connecting.
            startConnectTimer();
            Bundle bundle = new Bundle();
            bundle.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);

            Message msg = Message.obtain(null, 0);
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Send command to cancel current connection.
     */
    public void cancelConnection() {
        // The flags are cleared even when the service is not bound, so a later startScan or
        // tryConnect can go ahead.
        busy = false;
        connecting = false;
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 1);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Send command to disconnect current connection.
     */
    public void sendDisconnect() {
        if (serviceBound && serviceMessenger != null) {
            Message msg = Message.obtain(null, 2);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * First step after a connection: arms the sync timer and sends code 18. The
     * services-discovered broadcast then triggers sendSyncRequest.
     */
    private void sendResetSync() {
        if (serviceBound && serviceMessenger != null) {
            startSyncTimer(R.string.sync_watch_failed_sync_text);
            Message msg = Message.obtain(null, 18);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Second handshake step, code 9, sent on services-discovered. The enable-notification
     * broadcast then cancels its timer.
     */
    private void sendSyncRequest() {
        if (serviceBound && serviceMessenger != null) {
            startSyncTimer(R.string.sync_watch_failed_sync_text);
            Message msg = Message.obtain(null, 9);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Sends one watch packet with code 5 and arms the sync timer. If no reply stops that timer
     * within 20 seconds, the connection is cancelled and an error is shown. When the service is
     * not bound, the packet is dropped and only the status is hidden.
     */
    private void sendCommand(byte[] command, int timeoutMessageId) {
        if (serviceBound && serviceMessenger != null) {
            startSyncTimer(timeoutMessageId);
            Bundle bundle = new Bundle();
            bundle.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", command);

            Message msg = Message.obtain(null, 5);
            msg.setData(bundle);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }else{
            statusListener.hideStatus();
        }
    }

    /**
     * Reset current sync request
     */
    private void resetSyncState() {
        // Clears the queue and list progress. receivedAlarms and the callbacks are not touched
        // here.
        listMode = false;
        pendingCommands = null;

        syncTotal = 0;
        syncMessageId = 0;
        commandIndex = 0;
    }

    /**
     * Set up command list of a single value transfer
     * @param total - Status message to display to user during transfer
     * @param messageId - Message to display to user if the transfer times out
     * @param command - GATT command to send to watch
     */
    private void queueCommand(int total, int messageId, OutgoingWatchPacket command) {
        // Queues a single packet to be sent once the connection handshake ends. Any earlier queue
        // is replaced.
        listMode = false;
        syncTotal = total;
        syncMessageId = messageId;
        pendingCommands = new ArrayList<>();
        pendingCommands.add(command);
    }

    /**
     * Set up command list of a multiple alarms transfer
     * @param syncMessageId - Message to display to user if the transfer times out
     * @param alarms - alarms to send to watch
     */
    private void queueAlarms(int total, int syncMessageId, ArrayList<AlarmInfo> alarms) {
        // Builds one alarm packet per alarm, in list order, to be sent one at a time. Each alarm's
        // action is set to 0 first, which changes the caller's objects. An empty list leaves an
        // empty queue, so nothing is sent.
        listMode = true;
        syncTotal = total;
        this.syncMessageId = syncMessageId;

        // Create command list
        pendingCommands = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            alarms.get(i).setAction(0);
            pendingCommands.add(WatchPacketFactory.instance.alarmPacket(alarms.get(i)));
        }
    }

    /**
     * Send the next command from queue, or commands if in list mode.
     */
    private void sendNextCommand() {
        // Exactly one queued packet is sent directly and the queue is cleared. Two or more go
        // through sendNextInList: it sends the first now, and each later one follows a watch
        // reply. With nothing queued, the status UI is hidden.
        if (pendingCommands != null) {
            // A single queued command is sent directly, otherwise send the next one from the list.
            if (pendingCommands.size() > 0 && pendingCommands.size() < 2) {
                // Just use progress text
                showStatusText(syncTotal, true);

                sendCommand(pendingCommands.get(0).toByteArray(), this.syncMessageId);
                listMode = false;
                pendingCommands = null;
            } else {
                sendNextInList();
            }
        } else {
            stopSyncUi();
        }
    }

    /**
     * Send next commands in the command list.
     */
    private void sendNextInList() {
        // Send next command in queue
        if (commandIndex >= 0 && commandIndex < pendingCommands.size()) {
            // Sends the packet at commandIndex and moves the index on. Example with three alarms:
            // index 0 is sent now, then each command-33 reply sends index 1 and then 2. After
            // index 2 the queue is cleared and listMode turned off, so the next reply delivers the
            // alarm list.
            sendCommand(pendingCommands.get(commandIndex).toByteArray(), this.syncMessageId);
            commandIndex++;
            if (commandIndex >= pendingCommands.size()) {
                // All commands sent
                listMode = false;
                pendingCommands = null;
            }
        }
    }

    /**
     * Request for watch alarm list.
     * @param listener
     */
    public void requestAlarmList(WatchSyncManager.AlarmSyncCallback listener) {
        // Every request method follows the same pattern: reset queue state, store the callback,
        // build the packet, then act on the adapter state. If the adapter is off, prompt with
        // request code 111 (fragment must be set) and queue the packet. If connected, send it now.
        // Otherwise queue it and scan, so it goes out after the handshake. With no adapter looked
        // up, nothing is sent or queued.
        resetSyncState();
        alarmListCallback = listener;
        // Command byte 33 with payload 0; requestAlarmStatus sends the same command with payload
        // 1.
        OutgoingWatchPacket command = new OutgoingWatchPacket((byte) 33, new byte[] { 0 });
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
            } else if (connected) {
                showStatusText(R.string.syncing, true);
                sendCommand(command.toByteArray(), R.string.sync_watch_failed_sync_text);
            } else {
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
                startScan();
            }
        }
    }

    /**
     * Update the alarm information.
     * @param alarm
     * @param listener
     */
    public void setAlarm(int total, int updateMessageId, AlarmInfo alarm, WatchSyncManager.AlarmSyncCallback listener) {
        // Same pattern as requestAlarmList, but with status and timeout message ids supplied by
        // the caller.
        resetSyncState();
        alarmListCallback = listener;
        OutgoingWatchPacket command = WatchPacketFactory.instance.alarmPacket(alarm);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(total, updateMessageId, command);
            } else if (connected) {
                showStatusText(total, true);
                sendCommand(command.toByteArray(), updateMessageId);
            } else {
                queueCommand(total, updateMessageId, command);
                startScan();
            }
        }
    }

    /**
     * Update list of alarm information
     * @param totalMessageId - Total progress message to display to user during transfer
     * @param listener - Code to execute when list is processed
     */
    public void setAlarmList(int totalMessageId, int updateMessageId, ArrayList<AlarmInfo> alarms, WatchSyncManager.AlarmSyncCallback listener) {
        // Unlike the single-packet requests, the alarms are queued in every branch. When
        // connected, sendNextCommand sends the first alarm, or the only one, at once.
        resetSyncState();
        alarmListCallback = listener;
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueAlarms(totalMessageId, updateMessageId, alarms);
            } else if (connected) {
                queueAlarms(totalMessageId, updateMessageId, alarms);
                sendNextCommand();
            } else {
                queueAlarms(totalMessageId, updateMessageId, alarms);
                startScan();
            }
        }
    }

    /**
     * Request for watch alarm status event.
     * @param listener
     */
    public void requestAlarmStatus(WatchSyncManager.AlarmSyncCallback listener) {
        resetSyncState();
        alarmListCallback = listener;
        // Same as requestAlarmList except for payload byte 1.
        OutgoingWatchPacket command = new OutgoingWatchPacket((byte) 33, new byte[] { 1 });
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
            } else if (connected) {
                showStatusText(R.string.syncing, true);
                sendCommand(command.toByteArray(), R.string.sync_watch_failed_sync_text);
            } else {
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
                startScan();
            }
        }
    }

    /**
     * Request for watch information.
     * @param listener
     */
    public void requestWatchInfo(WatchSyncManager.WatchSyncRequest listener) {
        resetSyncState();
        alarmInfoCallback = listener;
        // Command 32 with an empty payload. The reply is handled by the command-32 branch of
        // handleResponse.
        OutgoingWatchPacket command = new OutgoingWatchPacket((byte) 32, new byte[0]);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
            } else if (connected) {
                showStatusText(R.string.syncing, true);
                sendCommand(command.toByteArray(), R.string.sync_watch_failed_sync_text);
            } else {
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
                startScan();
            }
        }
    }


    /**
     * Update the watch information.
     * @param info
     * @param listener
     */
    public void updateWatchInfo(int messageId, int commandMessageId, SedentaryReminder info, WatchSyncManager.WatchSyncRequest listener) {
        resetSyncState();
        alarmInfoCallback = listener;
        // Also called from sendFragmentAlarms when the watch reports reminder times that fail
        // validation.
        OutgoingWatchPacket command = WatchPacketFactory.instance.infoPacket(info);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(messageId, commandMessageId, command);
            } else if (connected) {
                showStatusText(messageId, true);
                sendCommand(command.toByteArray(), commandMessageId);
            } else {
                queueCommand(messageId, commandMessageId, command);
                startScan();
            }
        }
    }

    /**
     * Request for feature enabled/disabled.
     * @param listener
     */
    public void requestSwitch(WatchSyncManager.BluetoothDialogCallback listener, Boolean isEnableDisable) {
        resetSyncState();
        switchCallback = listener;
        // Replaces switchCallback, which the command-48 and command-82 replies report to.
        OutgoingWatchPacket command = WatchPacketFactory.instance.switchPacket(isEnableDisable);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
            } else if (connected) {
                showStatusText(R.string.syncing, true);
                sendCommand(command.toByteArray(), R.string.sync_watch_failed_sync_text);
            } else {
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
                startScan();
            }
        }
    }

    /**
     * Request for bluetooth feature enabled/disabled success status.
     * @param listener
     * @param autoMeas
     */
    public void requestFeatureToggle(WatchSyncManager.BluetoothDialogCallback listener, AutoMeasureSettings autoMeas) {
        resetSyncState();
        switchCallback = listener;
        // Builds the packet from the settings with true as the second argument. The rest of the
        // flow matches requestSwitch.
        OutgoingWatchPacket command = WatchPacketFactory.instance.settingsPacket(autoMeas, true);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                fragment.startActivityForResult(enableBtIntent, 111);
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
            } else if (connected) {
                showStatusText(R.string.syncing, true);
                sendCommand(command.toByteArray(), R.string.sync_watch_failed_sync_text);
            } else {
                queueCommand(R.string.syncing, R.string.sync_watch_failed_sync_text, command);
                startScan();
            }
        }
    }

    /**
     * Reflects the latest connect status broadcast, or false after the adapter turns off.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Start timer for cancelling connection operation.
     */
    private void startConnectTimer() {
        // Cancels any pending run, then schedules a 20-second check. The check retries only if the
        // manager is still connecting and not connected, so a late success or an abandoned attempt
        // leaves it with nothing to do.
        cancelConnectTimer();
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (!connected && connecting) {
                        retryConnect();
                    }
                }
            };
        }
        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler();
        }
        connectTimeoutHandler.postDelayed(connectTimeoutTask, 20000);
    }

    /**
     * Stop timer for cancelling connection operation.
     */
    public void cancelConnectTimer() {
        if (connectTimeoutHandler != null && connectTimeoutTask != null) {
            connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
        }
    }

    /**
     * Start timer for scanning near devices only operation.
     */
    private void startNearbyTimer() {
        cancelNearbyTimer();
        if (nearbyTimeoutTask == null) {
            nearbyTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // After 20 seconds without an accepted device, busy is released, code 4 is
                    // sent, and the user is asked to keep the watch near.
                    busy = false;
                    sendScanCommand (false);
                    failed = true;
                    showErrorDialog(0, R.string.error, R.string.keep_watch_near_to_phone);
                }
            };
        }
        if (nearbyTimeoutHandler == null) {
            nearbyTimeoutHandler = new Handler();
        }
        nearbyTimeoutHandler.postDelayed(nearbyTimeoutTask, 20000);
    }

    /**
     * Stop timer for scanning near devices only operation.
     */
    private void cancelNearbyTimer() {
        if (nearbyTimeoutHandler != null && nearbyTimeoutTask != null) {
            nearbyTimeoutHandler.removeCallbacks(nearbyTimeoutTask);
        }
    }

    /**
     * Start timer for cancelling sync operation.
     * @param messageId - message to display to user if timer expires
     */
    private void startSyncTimer(final int messageId) {
        // Every handshake message and watch command restarts this timer, so the 20 seconds count
        // from the last message sent.
        cancelSyncTimer();
        if (syncTimeoutTask == null) {
            syncTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // On expiry the connection is cancelled at once, and the disconnect follows
                    // 1000 ms later on a new Handler of the thread running the task.
                    cancelConnection();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendDisconnect();
                        }
                    }, 1000);
                    showErrorDialog(0, R.string.error, messageId);
                }
            };
        }
        if (syncTimeoutHandler == null) {
            syncTimeoutHandler = new Handler();
        }
        syncTimeoutHandler.postDelayed(syncTimeoutTask, 20000);
    }

    /**
     * Stop timer for cancelling sync operation.
     */
    private void cancelSyncTimer() {
        if (syncTimeoutHandler != null && syncTimeoutTask != null) {
            syncTimeoutHandler.removeCallbacks(syncTimeoutTask);
        }
    }

    /**
     * Cancel all pending operations and stop status listener.
     */
    public void cancelAll() {
        // Stops all three timers and hides the status. It neither cancels the connection nor
        // clears the queue, and statusListener must be set.
        enablePromptAllowed = true;
        cancelNearbyTimer();
        cancelConnectTimer();
        cancelSyncTimer();
        statusListener.hideStatus();
    }

    /**
     * Try connecting with the discovered device.
     *
     * @param device - the bluetooth device
     * @return if it is a device to connect
     */
    private boolean tryConnect (final BLEDevice device) {
        // Accepts a device only when a target name is set, no connection or attempt is under way,
        // and the names are equal. Example: while idle, a device whose name equals the target
        // fills address and the connection starts. A device with a different name leaves address
        // empty, and the method returns false.
        String deviceName = device.getName();
        String address = "";
        if (!targetDeviceName.isEmpty() && !connected && !connecting && deviceName != null && !deviceName.isEmpty()) {
            if (deviceName.equals(targetDeviceName))
                address = device.getAddress();
        }

        if (!address.isEmpty() && !connected) {
            cancelNearbyTimer();
            pendingDevice = device;
            // Code 4 is sent and connecting is set before the delayed connect, so discovery
            // broadcasts that arrive during the 500 ms are ignored.
            sendScanCommand (false);
            connecting = true;
            // Start connection operation
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry budget is reset for each accepted device just before its first
                    // attempt. retryConnect counts it down.
                    connectRetries = 3;
                    showStatusText(R.string.connecting, false);
                    connectToDevice(device.getAddress());
                }
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Retry connecting with discovered device.
     */
    private void retryConnect() {
        // Always tears the link down first. Example: starting from 3, the first failure leaves 2
        // and reconnects, the second leaves 1 and reconnects, and the third reaches 0 and shows
        // the error, so a device gets three attempts. A counter already below zero, or at 0 after
        // an earlier success, ends in the error at once.
        sendDisconnect();
        if (connectRetries < 0) {
            busy = false;
            failed = true;
            cancelConnectTimer();
            showErrorDialog(0, R.string.error, R.string.cannot_connect_watch);
        } else {
            connectRetries--;
            if (connectRetries > 0) {
                connecting = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToDevice(pendingDevice.getAddress());
                    }
                }, 500);
            } else {
                failed = true;
                busy = false;
                cancelConnectTimer();
                cancelNearbyTimer();
                showErrorDialog(0, R.string.error, R.string.cannot_connect_watch);
            }
        }
    }

    /**
     * Handle responses from watch.
     */
    private void handleResponse(byte[] data) {
        // Dispatches on the command byte of the parsed packet. Unknown commands are ignored.
        IncomingWatchPacket response = new IncomingWatchPacket(data);
        switch (response.getCommand()) {
            // One-byte status reply: 0 reports success to switchCallback; any other value reports
            // failure and shows a dialog. Other lengths only stop the sync timer.
            case 48:
                cancelSyncTimer();
                if (response.getLength() == 1 && response.getData() != null && response.getData().length > 0) {
                    if (response.getData()[0] == 0) {
                        switchCallback.onSuccess();
                    } else {
                        switchCallback.onFailure();
                        showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                    }
                }
                break;
            // Two-byte reply: a first byte of 7 means success. Any other value, or any other
            // length, reports failure and shows a dialog.
            case 82:
                cancelSyncTimer();
                if (response.getLength() == 2 && response.getData() != null && response.getData().length > 0) {
                    if (response.getData()[0] == 7) {
                        switchCallback.onSuccess();
                    } else {
                        switchCallback.onFailure();
                        showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                    }
                } else {
                    switchCallback.onFailure();
                    showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                }
                break;
            // A one-byte reply is a status: 0 completes with null, 1 or 3 fail with a dialog, and
            // any other value only stops the timer. A ten-byte reply carries reminder settings. If
            // an hour or minute is invalid, the on-screen settings are sent to the watch instead;
            // otherwise the settings are delivered.
            case 32:
                cancelSyncTimer();
                if (response.getLength() == 1) {
                    if (response.getData() != null && response.getData().length > 0) {
                        switch (response.getData()[0]) {
                            case 0:
                                alarmInfoCallback.onCompleted(null);
                                break;
                            case 1:
                            case 3:
                                showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                                alarmInfoCallback.onFailed();
                                break;
                        }
                    }
                } else if (response.getLength() == 10 && response.getData() != null && response.getData().length >= 10) {
                    SedentaryReminder info = SedentaryReminder.fromBytes(response.getData());
                    if (hasInvalidFields(info)) {
                        sendFragmentAlarms();
                    }else{
                        statusListener.hideStatus();
                        if (alarmInfoCallback != null) {
                            alarmInfoCallback.onCompleted(info);
                        }
                    }
                }
                break;
            // A three-byte reply acknowledges a sent packet. If the first byte is 7, the second is
            // 0, 1 or 2, and the third is nonzero, the sync aborts with an error and the queue is
            // cleared. Otherwise the next listed alarm is sent, or, once the list is done, the
            // collected alarms are delivered. A seven-byte reply carries one alarm, which is only
            // collected; the sync timer keeps running for it.
            case 33:
                if (response.getLength() == 3) {
                    if (response.getData() != null && response.getData().length > 0) {
                        // Begin: special case for checking separate SET commands
                        if (response.getData()[0] == 7) {
                            switch (response.getData()[1]) {
                                case 0:
                                    // If any status is bad, send error
                                    if (response.getData()[2] != 0) {
                                        cancelSyncTimer();
                                        showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                                        resetSyncState();
                                        return;
                                    }
                                    break;
                                case 1:
                                    if (response.getData()[2] != 0) {
                                        cancelSyncTimer();
                                        showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                                        resetSyncState();
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (response.getData()[2] != 0) {
                                        cancelSyncTimer();
                                        showErrorDialog(0, R.string.error, R.string.sync_watch_failed_sync_text);
                                        resetSyncState();
                                        return;
                                    }
                                    break;
                            }
                        }
                        // End: special case for checking separate SET commands
                    }
                    if (listMode) {
                        sendNextInList();
                    } else {
                        // If not waiting for more alarms to be sent, perform callback
                        // Hard-copy the array list
                        ArrayList<AlarmInfo> ci = new ArrayList<>();
                        // Each alarm is cloned, so the list given to the callback holds separate
                        // objects from receivedAlarms. An alarm whose clone fails is left out.
                        ListIterator<AlarmInfo> iterator = receivedAlarms.listIterator();
                        while (iterator.hasNext()) {
                            try {
                                ci.add((AlarmInfo) iterator.next().clone());
                            } catch (CloneNotSupportedException e) {}
                        }
                        // Cleared so that the next alarm request starts with an empty collection.
                        receivedAlarms.clear();

                        // Restore status text
                        cancelSyncTimer();
                        statusListener.hideStatus();
                        if (alarmListCallback != null) {
                            alarmListCallback.onAlarmsReceived(ci);
                        }
                    }
                } else if (response.getLength() == 7) {
                    if (response.getData() != null && response.getData().length >= 7) {
                        AlarmInfo info = new AlarmInfo();
                        info.fromBytes(response.getData());
                        // Alarms are keyed by index; for a repeated index, the first alarm
                        // received is kept.
                        if (!containsAlarm(info)) {
                            receivedAlarms.add(info);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when any start or end hour or minute fails the reminder's own validity checks.
     */
    private boolean hasInvalidFields(SedentaryReminder info) {
        return (!info.isValidHour(info.getStartHour()) || !info.isValidHour(info.getEndHour())
                || !info.isValidMinute(info.getStartMinute()) || !info.isValidMinute(info.getEndMinute()));
    }

    /**
     * Send the reminder settings displayed on screen.
     */
    private void sendFragmentAlarms() {
        // The on-screen values are pushed only when the current fragment is a
        // SedentaryAlertFragment, and they reuse the same info callback. Otherwise nothing happens
        // and the callback is not called.
        if (fragment instanceof SedentaryAlertFragment) {
            SedentaryReminder info = ((SedentaryAlertFragment) fragment).getConfigFromViews();
            updateWatchInfo(R.string.syncing, R.string.sync_watch_failed_sync_text, info, alarmInfoCallback);
        }
    }

    /**
     * Display error dialog.
     * @param titleMessageId - dialog title
     * @param errorMessageId - dialog message
     */
    private void showErrorDialog(int messageId, int titleMessageId, int errorMessageId) {
        // Does nothing unless the fragment is attached, since the strings come from it. The
        // listener must be set.
        if (fragment != null && fragment.getActivity() != null) {
            statusListener.hideStatus();
            statusListener.onError(messageId, fragment.getString(titleMessageId), fragment.getString(errorMessageId));
        }
    }

    /**
     * Set status text.
     */
    private void showStatusText(int statusMessage, boolean hasProgressBar) {
        if (fragment != null && fragment.getActivity() != null) {
            // The shown text is the resolved status string, a space, then the target name.
            String message = fragment.getString(statusMessage) + " " + targetDeviceName;
            statusListener.showStatus(message);
        }
    }

    /**
     * Hide status of the current operation.
     */
    private void stopSyncUi() {
        // Hides the status only while the fragment is attached.
        if (fragment != null && fragment.getActivity() != null) {
            statusListener.hideStatus();
        }
    }

    /**
     * Return true if the current alarm is in received alarms list.
     * @param alarmInfo - the alarm that is required to check
     * @return true if the alarm is in received alarms list
     */
    private boolean containsAlarm(AlarmInfo alarmInfo) {
        // Linear scan that compares only the alarm index.
        int size = receivedAlarms.size();
        for (int i = 0; i < size; i++) {
            if (receivedAlarms.get(i).getIndex() == alarmInfo.getIndex())
                return true;
        }
        return false;
    }
}
