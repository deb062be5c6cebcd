/*
 * Runs a watch firmware-update and sync flow through one shared controller. The controller holds
 * one of three firmware session objects, or a device scanner used to recover saved watches, and
 * forwards each step to the first of them that is non-null. A flow is set up with configure and
 * started with a start*Session call, which downloads firmware under a 60-second timeout.
 * connectToWatch then gets Bluetooth switched on and location permission granted, and binds
 * BLEService, whose Messenger is handed to the session. Outcomes come back as dialogs that retry,
 * scan for recoverable watch records, or upload sedentary settings, watch details and heart-rate
 * history before the flow ends. stopSession and stopRecovery release receivers, the service and
 * the singleton, so each new flow gets a fresh controller from getInstance.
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
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminderData;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.NotificationSettings;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.WearableDevice;
import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.model.child.watch.device.DeviceInfo;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateRecord;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSample;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSync;
import com.renretia.smartbuddy.model.child.watch.health.UploadFileResponse;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.request.ChildDetailRequest;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.request.WatchLocationRequest;
import com.renretia.smartbuddy.request.WatchTypeRequest;
import com.renretia.smartbuddy.request.WatchUpdateRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.BLEService;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.heartrate.view.WatchHistoryManager;
import com.renretia.smartbuddy.heartrate.view.WatchRecordStore;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ExtraParams;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class WatchSyncController {
    /**
     * Log tag; it takes FirmwareUpgradeFragment4's simple name rather than this class's.
     */
    public static final String TAG = FirmwareUpgradeFragment4.class.getSimpleName();

    /**
     * The shared controller. It is dropped by stopSession's deferred teardown, by stopRecovery,
     * and by isActive or isRecoveryActive when nothing is running; getInstance then builds a new
     * one.
     */
    private static WatchSyncController instance = null;

    private StatusListener listener;
    private ServiceStateListener serviceStateListener;

    /**
     * Captured only when getInstance creates the controller; later getInstance calls with another
     * activity keep this one until the singleton is dropped.
     */
    private Activity activity;
    boolean setupMode;

    /**
     * The three session fields and recoveryController are used by precedence: each dispatch helper
     * below acts on the first non-null of bleSession, gattSession, classicSession and then, where
     * a branch exists, recoveryController, so one call reaches only one of them.
     */
    private FirmwareUpdater classicSession;
    private FirmwareUpdater2 gattSession;
    private DfuController bleSession;

    /**
     * Set by startRecovery and cleared by stopRecovery; it receives the service Messenger and scan
     * commands only when no firmware session exists on this controller.
     */
    private DeviceScanner recoveryController;

    private SmartBuddyApi2 watchService;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Marks a running firmware session; set by each start*Session and cleared by stopSession.
     */
    private boolean active = false;
    /**
     * When set, completeFlow and finishFlow pop the entire back stack; startScan clears it and
     * handleRecoveryResult sets it.
     */
    boolean shouldPopBackStack = false;
    private int progressPercent = 0;
    private Intent serviceIntent;
    private Messenger serviceMessenger;
    private boolean serviceBound = false;
    /**
     * -2 when idle (initially and after stopSession), -1 when showUpdateDialog finds Bluetooth
     * off, 10 after requestSync on a BLE or classic session, and 20 on a GATT session.
     * showUpdateDialog builds its dialog only while this is -1.
     */
    private int connectionState = -2;
    String childName;
    String macAddress;
    private String deviceName;
    private String firmwareVersion;
    private String watchKey;
    private int connectTimeoutMillis = 10000;
    boolean scanning = false;
    /**
     * 60000 ms, so the download error dialog appears one minute after the latest download request
     * unless cancelFirmwareTimeout runs first.
     */
    private int firmwareTimeoutMillis = 60000;
    private Handler handler;
    private Runnable firmwareTimeoutTask;
    boolean downloadFailed = true;
    private boolean hasSynced = false;
    private CompositeDisposable disposables;
    /**
     * Decides whether the dialogs store the firmware version and upload settings, and is reported
     * to the ServiceStateListener after a successful stop.
     */
    boolean updateRequired = false;
    boolean updateStarted = false;
    boolean paired = false;
    boolean firmwareUpgraded = false;
    /**
     * True when configure ran outside setup mode; retry buttons then call requestSync(true) on the
     * current session instead of startScan(false).
     */
    private boolean isFreshWatch = false;
    private Child child;
    private ChildDevice childProfile;
    private SedentaryReminder sedentarySettings;
    private MessageDialog setupDialog;
    private MessageDialog errorDialog;
    private MessageDialog updateDialog;
    /**
     * Binder callback for BLEService. onServiceConnected wraps the binder in a Messenger and gives
     * it, together with the bound flag, to the active session before any command is sent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);

            sendMessenger(serviceMessenger);
            setSessionFlag(serviceBound);
            // After 500 ms, if ConnectionMonitor reports a connection, the stored macAddress is
            // sent directly; otherwise requestSync(true) is issued. With only a recovery
            // controller, setDeviceAddress has no branch, so only the requestSync path does
            // anything.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ConnectionMonitor.getInstance(activity).isConnected()) {
                        setDeviceAddress(macAddress);
                    } else {
                        requestSync(true);
                    }
                }
            }, 500);
        }

        // Nothing is reset here; serviceBound keeps the value bindService returned until
        // stopSession or stopRecovery unbinds.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Passed to each session and saved in the watch record; it is empty until configure sets it.
     */
    private String pairingCode = "";
    private boolean showHrSuggestion = false;
    private boolean isNewChild = false;
    /**
     * Together with a non-null sedentarySettings, this gates the sedentary upload in
     * uploadSedentaryAndSettings.
     */
    boolean sedentaryUploadNeeded = false;
    /**
     * Set by refreshChild: true when the hub's selected child was used, false when a refetch was
     * issued. uploadWatchSettings broadcasts ACTION_WATCH_SYNC_COMPLETED only while it is true.
     */
    private boolean syncBroadcastPending = false;
    /**
     * Shared by uploadWatchSettings, handleSyncError and completeFlow; it is null when no progress
     * dialog is tracked.
     */
    private ProgressDialog progressDialog = null;

    /**
     * True between startRecovery and stopRecovery; it keeps isActive and isRecoveryActive from
     * dropping the singleton during a recovery scan.
     */
    private boolean recoveryActive = false;

    /**
     * Returns the existing controller and ignores the activity argument; only a null singleton
     * leads to a new controller bound to this activity.
     */
    public static WatchSyncController getInstance(Activity activity) {
        if (instance == null)
            instance = new WatchSyncController(activity);

        return instance;
    }

    private WatchSyncController(Activity activity) {
        this.activity = activity;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Has a side effect: when neither a firmware session nor recovery is running, it drops the
     * singleton, so the next getInstance builds a fresh controller. It returns only the
     * firmware-session flag.
     */
    public boolean isActive() {
        if (!active && !recoveryActive)
            instance = null;

        return active;
    }

    /**
     * The adapter can be null on a device without Bluetooth; connectToWatch then does nothing, and
     * stopSession skips its delay check.
     */
    private void initBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Each session needs a new CompositeDisposable because stopSession disposes the old one, and a
     * disposed container also disposes anything added to it later.
     */
    private void initSessionService() {
        watchService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();
    }

    /**
     * The three start methods differ only in the session type they build and its setter. Each one
     * marks the controller active, builds a fresh API client and disposable set, passes the model
     * key, pairing code and address, then runs initSession. configure must run first so these
     * fields are filled.
     */
    void startBleSession() {
        active = true;
        initSessionService();
        bleSession = new DfuController(activity, watchService, disposables);
        bleSession.setDeviceInfo(watchKey, pairingCode, macAddress);

        initSession();
    }

    /**
     * Same sequence as startBleSession, with a FirmwareUpdater2 whose setter is setTarget.
     */
    void startGattSession() {
        active = true;
        initSessionService();
        gattSession = new FirmwareUpdater2(activity, watchService, disposables);
        gattSession.setTarget(watchKey, pairingCode, macAddress);

        initSession();
    }

    /**
     * Same sequence as startBleSession, with a classic FirmwareUpdater.
     */
    void startClassicSession() {
        active = true;
        initSessionService();
        classicSession = new FirmwareUpdater(activity, watchService, disposables);
        classicSession.setDeviceInfo(watchKey, pairingCode, macAddress);

        initSession();
    }

    /**
     * Receivers are registered before anything can reply. The adapter is fetched for the later
     * connectToWatch and stopSession checks, refreshChild picks the child, and setDeviceName
     * starts the download along with its timeout.
     */
    private void initSession() {
        startSession();
        initBluetoothAdapter();
        refreshChild();
        setDeviceName(deviceName);
    }

    void setListener(StatusListener listener) {
        this.listener = listener;
    }

    void setServiceStateListener(ServiceStateListener listener){
        this.serviceStateListener = listener;
    }

    /**
     * Ends a firmware session. First it disposes pending requests, releases the classic
     * controller, cancels both the firmware timeout and the session timeout, sends the session's
     * stop, inactive and close commands, and marks the controller idle. Receiver removal,
     * unbinding, stopping BLEService, the listener callback (only on success) and dropping the
     * singleton are posted to run later: after 200 ms when reopen is false and Bluetooth is on,
     * otherwise after 0 ms.
     */
    private void stopSession(final boolean success, boolean reopen) {
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
        }

        if (classicSession != null)
            classicSession.releaseUpdateController();

        cancelFirmwareTimeout();
        pauseSession();
        connectSession();
        setSessionInactive();

        // -2 is the idle value, the same as the initial state.
        connectionState = -2;
        closeSession();

        active = false;
        int delayTime = 0;
        if (!reopen && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            delayTime = 200;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unregisterSession();
                if (serviceBound) {
                    activity.unbindService(serviceConnection);
                    serviceBound = false;
                }
                if (serviceIntent != null) {
                    activity.stopService(serviceIntent);
                    serviceIntent = null;
                }

                if (success)
                    notifyServiceState(updateRequired);

                // Once the singleton is dropped, any later getInstance call, including those in
                // checkRecoverableRecords, builds a fresh controller.
                instance = null;
            }
        }, delayTime);
    }

    /**
     * Stops with success=true and reopen=true, so teardown is posted without the 200 ms delay and
     * the ServiceStateListener receives the current updateRequired.
     */
    void stopIfActive() {
        if (active)
            stopSession(true, true);
    }

    /**
     * Any pending timeout is cancelled first, so a repeated download request, such as a retry from
     * the error dialog, restarts the full 60 s instead of adding a second timer. The runnable and
     * the Handler are created once and reused.
     */
    private void startFirmwareTimeout() {
        cancelFirmwareTimeout();

        if (firmwareTimeoutTask == null) {
            firmwareTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // On expiry the download counts as failed; the error dialog then offers a
                    // retry of the download or the end of the flow.
                    downloadFailed = true;
                    trackDownloadError();
                    showErrorDialog(getString(R.string.cannot_download_firmware));
                }
            };
        }

        if (handler == null) {
            handler = new Handler();
        }

        handler.postDelayed(firmwareTimeoutTask, firmwareTimeoutMillis);
    }

    /**
     * Does nothing until startFirmwareTimeout has created both the task and the handler.
     */
    void cancelFirmwareTimeout() {
        if (firmwareTimeoutTask != null && handler != null)
            handler.removeCallbacks(firmwareTimeoutTask);
    }

    /**
     * Cancels only the active firmware session's own timeout; the recovery controller has no
     * branch here.
     */
    private void pauseSession() {
        if (bleSession != null)
            bleSession.cancelConnectTimeout();
        else if (gattSession != null)
            gattSession.cancelUpgradeTimeout();
        else if (classicSession != null)
            classicSession.cancelFailureCheck();
    }

    /**
     * Fills the flow's inputs before a start*Session call. A non-null firmwareUpdate replaces
     * deviceName and firmwareVersion with its file name and version. showHrSuggestion is unboxed,
     * so it must not be null.
     */
    void configure(String pairingCode, String macAddress, boolean setupMode, String deviceName,
                   ChildDevice childProfile, String firmwareVersion, FirmwareUpdate firmwareUpdate,
                   String childName, Child child, Boolean showHrSuggestion, boolean isNewChild) {
        this.pairingCode = pairingCode;
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.childProfile = childProfile;
        this.firmwareVersion = firmwareVersion;
        this.isNewChild = isNewChild;
        if (firmwareUpdate != null) {
            this.deviceName = firmwareUpdate.getFileName();
            this.firmwareVersion = firmwareUpdate.getVersion();
        }

        this.childName = childName;
        // Example: a null childName with a profile whose BLE id is B1 gives B1; with no profile it
        // becomes "", which then stops saveWatchRecord.
        if (childName == null || childName.isEmpty())
            this.childName = childProfile != null ? childProfile.getBLEId() : "";

        this.child = child;
        this.showHrSuggestion = showHrSuggestion;
        // The model key comes from the profile first. If it is still empty, it is looked up in the
        // app options using the childName argument as given, even when that argument was null or
        // empty.
        if (childProfile != null)
            watchKey = childProfile.getModelName();

        if (watchKey == null || watchKey.isEmpty())
            watchKey = DeviceModelConfig.getModelName(AppUtils.getInstance().getOptions(), childName);

        // setupMode and child are assigned before saveWatchRecord, which reads setupMode to choose
        // the stored address and reads child for the profile id.
        this.setupMode = setupMode;
        if (setupMode) {
            isFreshWatch = false;
            saveWatchRecord(setupMode);
        } else
            isFreshWatch = true;
    }

    /**
     * setupMode is written only after the save or fetch, so saveWatchRecord here still reads the
     * previous mode when deciding whether to decrement the address. A false argument instead
     * updates stored wearable names with the current childName.
     */
    void updateSetupMode(boolean setupMode) {
        if (setupMode)
            saveWatchRecord(setupMode);
        else
            fetchWatchRecord(childName);

        this.setupMode = setupMode;
    }

    /**
     * Restarts the 60 s firmware timeout and asks the active session to download the given file.
     * With only a recovery controller, just the timeout starts.
     */
    private void setDeviceName(String deviceName) {
        startFirmwareTimeout();

        if (bleSession != null)
            bleSession.downloadFirmware(deviceName);
        else if (gattSession != null)
            gattSession.downloadFirmware(deviceName);
        else if (classicSession != null)
            classicSession.downloadFirmware(deviceName);
    }


    /**
     * Registers the active session's broadcast receiver. startRecovery relies on the last branch,
     * which runs only when no firmware session exists on this controller.
     */
    private void startSession() {
        if (bleSession != null)
            bleSession.registerStatusReceiver();
        else if (gattSession != null)
            gattSession.registerReceiver();
        else if (classicSession != null)
            classicSession.registerUpdateReceiver();
        else if (recoveryController != null)
            recoveryController.registerReceiver();
    }

    /**
     * Sends the active session's stop-side command (sendStopOperation, sendConnect or
     * sendCancelConnect); for recovery it unregisters the scanner's receiver. Both stopSession and
     * stopRecovery use it during teardown.
     */
    private void connectSession() {
        if (bleSession != null)
            bleSession.sendStopOperation();
        else if (gattSession != null)
            gattSession.sendConnect();
        else if (classicSession != null)
            classicSession.sendCancelConnect();
        else if (recoveryController != null)
            recoveryController.unregisterReceiver();
    }

    /**
     * With Bluetooth off, asks the system to enable it (request 111, answered in
     * onActivityResult). Otherwise it starts BLEService once per flow, then on API 23+ without
     * fine location requests that permission (112, answered in onRequestPermissionsResult), or
     * else binds. Flag 0 means bindService does not create the service, hence the startService
     * call first. With no adapter nothing happens.
     */
    void connectToWatch() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableIntent, 111);
            } else {
                if (serviceIntent == null) {
                    serviceIntent = new Intent(activity, BLEService.class);
                    activity.startService(serviceIntent);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                } else
                    serviceBound = activity.bindService(serviceIntent, serviceConnection, 0);
            }
        }
    }

    /**
     * The hosting activity must forward this call; it is ignored once the singleton has been
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (instance == null)
            return;

        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                // Any earlier service start is stopped and a fresh BLEService is started now that
                // Bluetooth is on. The same permission-or-bind step as in connectToWatch follows.
                // If the user refuses to enable Bluetooth, the flow ends through finishFlow(true).
                if (serviceIntent != null) {
                    activity.stopService(serviceIntent);
                    serviceIntent = null;
                }

                serviceIntent = new Intent(activity, BLEService.class);
                activity.startService(serviceIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                } else
                    serviceBound = activity.bindService(serviceIntent, serviceConnection, 0);
            } else
                finishFlow(true);
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as a denial: a toast
     * appears and the flow ends with finishFlow(true). Binding relies on serviceIntent having been
     * set by connectToWatch or onActivityResult.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (instance == null)
            return;

        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                serviceBound = activity.bindService(serviceIntent, serviceConnection, 0);
            else {
                Toast.makeText(activity, R.string.please_enable_location_permission_perform_this_action,
                        Toast.LENGTH_SHORT).show();
                finishFlow(true);
            }
        }
    }

    /**
     * Gives the BLEService Messenger to the session so its commands reach the service; this must
     * happen before requestSync or setDeviceAddress.
     */
    private void sendMessenger(Messenger messenger) {
        if (bleSession != null)
            bleSession.setMessenger(messenger);
        else if (gattSession != null)
            gattSession.setMessenger(messenger);
        else if (classicSession != null)
            classicSession.setMessenger(messenger);
        else if (recoveryController != null)
            recoveryController.setMessenger(messenger);
    }

    /**
     * Passes the bound flag to the session through setServiceBound or setReady, depending on the
     * session type.
     */
    private void setSessionFlag(boolean active) {
        if (bleSession != null)
            bleSession.setServiceBound(active);
        else if (gattSession != null)
            gattSession.setReady(active);
        else if (classicSession != null)
            classicSession.setServiceBound(active);
        else if (recoveryController != null)
            recoveryController.setReady(active);
    }

    /**
     * Records the new connection state (10 for BLE and classic, 20 for GATT) before sending the
     * start command with the scan flag. The recovery controller ignores the argument, always
     * receives sendScanCommand(true), and leaves connectionState unchanged.
     */
    private void requestSync(boolean scan) {
        if (bleSession != null) {
            connectionState = 10;
            bleSession.sendStartOrStop(scan);
        } else if (gattSession != null) {
            connectionState = 20;
            gattSession.sendStartStop(scan);
        } else if (classicSession != null) {
            connectionState = 10;
            classicSession.sendConnectionState(scan);
        } else if (recoveryController != null)
            recoveryController.sendScanCommand(true);
    }

    /**
     * Counterpart of requestSync: sends the stop form (false) to whichever session exists and
     * leaves connectionState alone.
     */
    private void setSessionInactive() {
        if (bleSession != null)
            bleSession.sendStartOrStop(false);
        else if (gattSession != null)
            gattSession.sendStartStop(false);
        else if (classicSession != null)
            classicSession.sendConnectionState(false);
        else if (recoveryController != null)
            recoveryController.sendScanCommand(false);
    }

    /**
     * Only the BLE and GATT sessions take a direct address; with a classic session or a recovery
     * controller nothing is sent.
     */
    private void setDeviceAddress(String macAddress) {
        if (bleSession != null)
            bleSession.sendConnectDevice(macAddress);
        else if (gattSession != null)
            gattSession.sendAddress(macAddress);
    }

    /**
     * Sends the disconnect or reset command; showSyncFailure also calls it without ending the
     * flow.
     */
    private void closeSession() {
        if (bleSession != null)
            bleSession.sendDisconnect();
        else if (gattSession != null)
            gattSession.sendReset();
        else if (classicSession != null)
            classicSession.sendDisconnect();
    }

    /**
     * Removes the receiver that startSession registered. Recovery has no branch here; stopRecovery
     * removes the scanner's receiver through connectSession instead.
     */
    private void unregisterSession() {
        if (bleSession != null)
            bleSession.unregisterStatusReceiver();
        else if (gattSession != null)
            gattSession.unregisterReceiver();
        else if (classicSession != null)
            classicSession.unregisterUpdateReceiver();
    }

    /**
     * Replaces the reminder that uploadSedentaryAndSettings sends when sedentaryUploadNeeded is
     * true.
     */
    public void setSedentarySettings(SedentaryReminder settings) {
        this.sedentarySettings = settings;
    }

    /**
     * Falls back to the child's wearable model when watchKey is empty. The expression reduces to
     * !cm2 || versionOk. A model that isCm2Device does not match always passes; a matching model
     * passes only when isVersionAtLeast accepts firmwareVersion against 1.6.9. A null Boolean from
     * isCm2Device would throw on unboxing.
     */
    boolean isFirmwareSupported() {
        if (TextUtils.isEmpty(watchKey)) {
            if (child != null && child.getWearable() != null)
                watchKey = child.getWearable().getModelName();
        }

        Boolean supportFirmwareUpdate = DeviceModelConfig.isCm2Device(AppUtils.getInstance().getOptions(), watchKey);

        return !supportFirmwareUpdate || (supportFirmwareUpdate && AppUtils.getInstance().isVersionAtLeast(firmwareVersion, "1.6.9"));
    }

    /**
     * Entry point of the sedentary check: unsupported firmware goes straight to showSyncFailure,
     * otherwise the watch's feature list is checked.
     */
    void startFirmwareCheck() {
        if (isFirmwareSupported())
            checkWatchCapability();
        else
            showSyncFailure();
    }

    /**
     * A model with no feature entry, or without sedentary support, ends in showSyncFailure; only
     * supporting models fetch the server's sedentary setting.
     */
    private void checkWatchCapability() {
        NotificationSettings notificationSettings = DeviceModelConfig.getSupportedFeatures(AppUtils.getInstance().getOptions(), watchKey);
        if (notificationSettings == null || !notificationSettings.isSedentary())
            showSyncFailure();
        else
            fetchSedentarySettings();
    }

    /**
     * The default reminder is built before the child check, so the response callback can use it; a
     * null child fails without sending a request. If the server value is missing, null or starts
     * with "[]", the defaults are applied and marked for upload. A request error goes to
     * showSyncFailure.
     */
    private void fetchSedentarySettings() {
        final SedentaryReminder reminder = buildSedentarySettings();
        if (child == null) {
            showSyncFailure();
            return;
        }

        new WatchTypeRequest(activity).setTypeAndPage("sedentary", child.getId()).withCallback(new ResultCallback<WatchSetting>() {

            @Override
            public void onResult(ApiResult<WatchSetting> result) {
                String error = result.getMessage();
                if (error == null) {
                    WatchSetting setting = result.getValue();
                    if (setting == null || setting.getValue() == null || setting.getValue().startsWith("[]")) {
                        applySedentarySettings(reminder, true);
                    } else {
                        // The JSON is parsed with Gson into SedentaryReminderData and converted; a
                        // null conversion falls back to the defaults.
                        SedentaryReminderData data = new Gson().fromJson(setting.getValue(), SedentaryReminderData.class);
                        SedentaryReminder remoteReminder = data.toReminder(activity);
                        if (remoteReminder != null){
                            // Only period time and expected step are forced back to the defaults;
                            // all other parsed fields are kept. Example: a remote period of 30
                            // against a default of 45 with equal steps makes update true, so the
                            // period becomes 45 and the reminder is stored for upload. If both
                            // values match, the reminder is only sent to the watch.
                            boolean update = remoteReminder.getPeriodTime() != reminder.getPeriodTime() || remoteReminder.getExpectedStep() != reminder.getExpectedStep();
                            if (update) {
                                remoteReminder.setPeriodTime(reminder.getPeriodTime());
                                remoteReminder.setExpectedStep(reminder.getExpectedStep());
                            }

                            applySedentarySettings(remoteReminder, update);
                        } else
                            applySedentarySettings(reminder, true);
                    }
                } else
                    showSyncFailure();
            }
        });

    }

    /**
     * Defaults are 250 for the step value and 60 for the interval. The account's
     * wearable-sedentary defaults replace them when the ChildHubFragment found by tag has them.
     * setDefaults takes the interval before the steps.
     */
    private SedentaryReminder buildSedentarySettings(){
        SedentaryReminder reminder = new SedentaryReminder();
        int duration = 250;
        int range = 60;
        AppConfig options;
        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment &&
                    (options = ((ChildHubFragment) fragment).getAccountStatus()) != null && options.getWearableSedentary() !=null){
                duration = options.getWearableSedentary().getDefaultSteps();
                range = options.getWearableSedentary().getDefaultInterval();
            }
        }

        reminder.setDefaults(activity, range, duration);
        return reminder;
    }

    /**
     * The updateRequired parameter shadows the field of the same name and only decides whether
     * this reminder is kept in sedentarySettings. The reminder goes to the watch through the BLE
     * or classic session; a GATT session, or none, ends in showSyncFailure.
     */
    private void applySedentarySettings(SedentaryReminder reminder, boolean updateRequired) {
        if (updateRequired)
            sedentarySettings = reminder;

        if (bleSession != null)
            bleSession.sendSettingCommand(reminder);
        else if (classicSession != null)
            classicSession.sendWatchRecord(reminder);
        else
            showSyncFailure();
    }

    /**
     * Shows the non-cancelable set-up prompt and replaces any earlier one. The listeners clear
     * setupDialog on whichever controller is the singleton when the button is pressed. Cancel ends
     * the flow with finishFlow(true). Retry calls requestSync(true) for a fresh watch, or starts a
     * recovery scan through startScan(false) otherwise. The neutral button only closes the dialog.
     */
    public void showWearableSetupDialog() {
        setLoading(true);

        // close the previous dialog if it is still open
        if (activity != null && setupDialog != null && activity.getFragmentManager() != null) {
            setupDialog.dismiss();
            setupDialog = null;
        }

        if (activity != null) {
            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;

                    if (activity.getFragmentManager() != null)
                        finishFlow(true);
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;

                    // setLoading(false) goes out before the retry; showing the dialog sent
                    // setLoading(true).
                    setLoading(false);
                    if (isFreshWatch)
                        requestSync(true);
                    else
                        startScan(false);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;
                }
            };

            setupDialog = MessageDialog.newInstance("", getString(R.string.please_set_up_wearable_first));
            setupDialog.setListener(listener);
            setupDialog.setCancelable(false);
            setupDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.retry_again));
            setupDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Shown by the firmware timeout. Retry calls setDeviceName again, which restarts both the
     * download and the 60 s timeout. Cancel and neutral end the flow through finishFlow(true), and
     * neutral sends setLoading(false) first.
     */
    private void showErrorDialog(String message) {
        setLoading(true);

        // close the previous dialog if it is still open
        if (activity != null && errorDialog != null && activity.getFragmentManager() != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (activity != null) {
            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.errorDialog = null;

                    finishFlow(true);
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.errorDialog = null;

                    setLoading(false);
                    setDeviceName(deviceName);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.errorDialog = null;

                    setLoading(false);
                    finishFlow(true);
                }
            };

            errorDialog = MessageDialog.newInstance(-1, "", message);
            errorDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.retry_again));
            errorDialog.setListener(listener);
            errorDialog.setCancelable(false);
            if (activity.getFragmentManager() != null)
                errorDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * The dialog is built only while connectionState is -1, a value this method sets itself when
     * Bluetooth has been switched off, after pausing the session timeout. Replacing an existing
     * dialog requires the state to have been -1 before this call; otherwise a second call leaves
     * the current dialog as it is.
     */
    public void showUpdateDialog(String message, String buttonText, int icon) {
        MessageDialog.DialogActionListener listener;

        // close the previous dialog if it is still open
        if (updateDialog != null && activity != null && activity.getFragmentManager() != null && connectionState == -1) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            pauseSession();
            connectionState = -1;
        }

        if (updateDialog == null && activity != null && connectionState == -1) {
            // With a known version, and with the firmware upgraded or an update required, no
            // dialog appears. A fresh watch gets the completion dialog; any other watch runs
            // startScan(true), whose flag reaches checkRecoverableRecords as its updateRequired
            // argument.
            if (firmwareVersion != null && (firmwareUpgraded || updateRequired)) {
                if (isFreshWatch) {
                    String title = activity.getResources().getString(R.string.watch_update);
                    message = activity.getResources().getString(R.string.watch_upgraded_successful);
                    showCompletionDialog(title, message);
                } else {
                    startScan(true);
                }
                return;
            }

            setLoading(true);

            listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();

                    if (instance != null)
                        instance.updateDialog = null;

                    // Cancel and neutral share this step. With a known version and a pending
                    // update, the version is stored in ExtraParams under childName, or under the
                    // profile's BLE id when childName is null, and the settings upload starts.
                    // Otherwise the flow ends. Example: childName null and BLE id B1 stores
                    // firmwareVersion under B1.
                    if (firmwareVersion != null && updateRequired) {
                        String childId = childProfile != null ? childProfile.getBLEId() : "";
                        String key = childName != null ? childName : childId;
                        ExtraParams.getInstance().put(key, firmwareVersion);
                        uploadSedentaryAndSettings();
                    } else
                        finishFlow(true);
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    setLoading(false);

                    if (instance != null)
                        instance.updateDialog = null;

                    // Retry works as in the set-up dialog: requestSync(true) for a fresh watch,
                    // otherwise startScan(false).
                    if (isFreshWatch)
                        requestSync(true);
                    else
                        startScan(false);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.updateDialog = null;

                    if (firmwareVersion != null && updateRequired) {
                        String childId = childProfile != null ? childProfile.getBLEId() : "";
                        String key = childName != null ? childName : childId;
                        ExtraParams.getInstance().put(key, firmwareVersion);
                        uploadSedentaryAndSettings();
                    } else
                        finishFlow(true);
                }
            };

            updateDialog = MessageDialog.newInstance(icon, message, buttonText);
            updateDialog.setListener(listener);
            updateDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.retry_again));

            if (activity.getFragmentManager() != null)
                updateDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Replaces the update dialog with one that has no custom button labels. Only its neutral
     * button continues: it stores the version and uploads settings when an update is pending, and
     * otherwise ends the flow. The other two buttons only dismiss the dialog and leave
     * updateDialog set.
     */
    public void showCompletionDialog(String title, String message) {

        MessageDialog.DialogActionListener listener = null;

        if (updateDialog != null && activity != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        if (activity != null) {
            setLoading(true);

            listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    dialog.dismiss();
                    updateDialog = null;

                    if (firmwareVersion != null && updateRequired) {
                        String childId = childProfile != null ? childProfile.getBLEId() : "";
                        String key = childName != null ? childName : childId;
                        ExtraParams.getInstance().put(key, firmwareVersion);
                        uploadSedentaryAndSettings();
                    } else
                        finishFlow(true);
                }
            };

            // show alert dialog
            updateDialog = MessageDialog.newInstance(0, title, message);
            updateDialog.setListener(listener);
            if (activity.getFragmentManager() != null)
                updateDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }


    /**
     * Replaces the update dialog with a plain message dialog that has no listener, so closing it
     * continues nothing. handleSyncError uses it for a 403 response, passing the code in the icon
     * position.
     */
    void showMessageDialog(int icon, String message) {
        setLoading(true);
        // close the previous dialog if it is still open
        if (activity != null && updateDialog != null && activity.getFragmentManager() != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        if (activity != null) {
            updateDialog = MessageDialog.newInstance(icon, "", message);
            if (activity.getFragmentManager() != null)
                updateDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Joins the two parts with an underscore, e.g. ("abc", "1.2") gives "abc_1.2".
     */
    String formatVersion(String name, String version) {
        return String.format("%s_%s", name, version);
    }

    /**
     * Stores the watch in WearableRepository so a later recovery scan can find it. This needs a
     * child id, an account id from the ChildHubFragment's user profile and a non-empty childName;
     * otherwise nothing is stored. In setup mode the stored address is decrementHexSuffix of
     * macAddress, and restoreWatchRecord later applies incrementHexSuffix to it. Repository
     * callbacks are ignored.
     */
    private void saveWatchRecord(boolean updateRequired) {
        int profileId = 0;
        if (child != null)
            profileId = child.getId();

        int accountId = 0;
        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment){
                UserProfile profile = ((ChildHubFragment) fragment).getUserProfile();
                if (profile != null)
                    accountId = profile.getId();
            }
        }

        if (accountId != 0 && profileId != 0 && !childName.isEmpty()) {
            String macAddress = setupMode
                    ? CommonUtils.decrementHexSuffix(this.macAddress)
                    : this.macAddress;


            DeviceInfo watch = new DeviceInfo(accountId, profileId, pairingCode, macAddress, watchKey, childName, deviceName, firmwareVersion, child, updateRequired, showHrSuggestion);

            WearableRepository.getInstance().addWearableIfMissing(accountId, profileId, watch, new WearableRepository.WearableCallback() {
                @Override
                public void onLoaded(ArrayList<DeviceInfo> devices) {

                }

                @Override
                public void onFinished() {

                }
            });

        }
    }

    /**
     * Uses the signed-in user's profile id, or 0 when no ChildHubFragment is found, and asks the
     * repository to update names with the single given name; the results are ignored.
     */
    void fetchWatchRecord(String name) {
        int profileId = 0;
        UserProfile profile = null;
        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment){
                profile = ((ChildHubFragment) fragment).getUserProfile();
                if (profile != null)
                    profileId = profile.getId();
            }
        }

        WearableRepository.getInstance().updateWearableNames(profileId, new String[]{name}, new WearableRepository.WearableCallback() {
            @Override
            public void onLoaded(ArrayList<DeviceInfo> devices) {
                
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Ends the current session without popping the back stack (shouldPopBackStack is cleared
     * before finishFlow(false)), then calls checkRecoverableRecords after 400 ms. stopSession's
     * teardown is posted at 0 or 200 ms, so by then the singleton has been dropped and the
     * getInstance calls reach a new controller. popBack arrives there as the updateRequired
     * argument.
     */
    void startScan(final boolean popBack) {
        notifyStatusRes(R.string.scanning);

        shouldPopBackStack = false;
        finishFlow(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkRecoverableRecords(false, null, popBack);
            }
        }, 400);
    }

    /**
     * Tracks the result as an update success and asks showUpdateDialog for a dialog with icon -1,
     * passing the watch_update text as the message and the success text as the button text. It
     * then closes the session connection. The flow is not stopped here; the dialog, or its
     * absence, decides what happens next.
     */
    public void showSyncFailure() {
        trackUpdateSuccess();
        if (activity != null) {
            String title = getString(R.string.watch_update);
            String message = getString(R.string.watch_upgraded_successful);
            showUpdateDialog(title, message, -1);
        }
        closeSession();
    }

    /**
     * Chooses between the child stored by configure and the child selected in the ChildHubFragment
     * found by tag. That choice also decides whether the sync-completed broadcast is sent later.
     */
    private void refreshChild() {
        ChildHubFragment hub = null;
        Child child = null;
        int currentId = 0;
        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment) {
                hub = (ChildHubFragment) fragment;
                child = hub.getSelectedChild();
                // The selected child's id is read only when a child is selected.
                currentId = child != null ? child.getId() : 0;
            }
        }

        // A refetch needs a stored child; without one the hub's child is used.
        if (this.child != null && (currentId == 0 || (this.child.getId() != 0 && this.child.getId() != currentId))) {
            // Example: stored child 7 with selected child 9 refetches child 7 and clears
            // syncBroadcastPending. Stored 7 with selected 7, or no stored child, keeps or adopts
            // the selected child and sets the flag. The refetch is asynchronous, so the stored
            // child is replaced only when a successful response arrives.
            syncBroadcastPending = false;
            new ChildDetailRequest(activity).setChildId(this.child.getId()).withCallback(new ResultCallback<Child>() {
                @Override
                public void onResult(ApiResult<Child> result) {
                    if (result.getMessage() == null) {
                        WatchSyncController.this.child = result.getValue();
                    }
                }
            });
        } else {
            syncBroadcastPending = true;

            if (child != null)
                this.child = child;
        }
    }

    /**
     * Uploads the watch details. The model key and pairing code come from the child profile when
     * it has both, else from the child's wearable model and name, else from the configured values;
     * the address and firmware version are always the configured ones. Nothing happens for child
     * id 0, but the callers reach this method only after the same id check has passed.
     */
    private void uploadWatchSettings() {
        int childId = childProfile != null ? childProfile.getChildId() : (child != null ? child.getId() : 0);
        String deviceKey = watchKey;
        String pairingCode = this.pairingCode;

        String macAddress = this.macAddress;

        if (childProfile != null && !TextUtils.isEmpty(childProfile.getModelName()) && !TextUtils.isEmpty(childProfile.getBLEId())) {
            deviceKey = childProfile.getModelName();
            pairingCode = childProfile.getBLEId();
        } else if (child != null && child.getWearable() != null) {
            deviceKey = child.getWearable().getModelName();
            pairingCode = child.getWearable().getWearableName();
        }

        if (childId != 0) {
            // A new progress dialog is shown only if none exists or the previous one is no longer
            // showing; handleSyncError and completeFlow dismiss it.
            if (progressDialog == null || (!progressDialog.isShowing() && activity != null)) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // The wearable's last record time, or 0 when the child or its wearable is unknown.
            long dateCreated = child != null && child.getWearable() != null ? child.getWearable().getLastRecordTime() : 0;
            final WearableDevice wearable = new WearableDevice(macAddress, pairingCode, dateCreated, firmwareVersion, deviceKey);
            ResultCallback<SyncStatus> callback = new ResultCallback<SyncStatus>() {
                @Override
                public void onResult(ApiResult<SyncStatus> result) {
                    // On success the heart-rate history upload is started without waiting for its
                    // result, the completion broadcast goes out when refreshChild chose the hub's
                    // child, and finishSync runs. A failure goes to handleSyncError with
                    // done=true, which ends the flow except on 403.
                    if (result.getMessage() == null) {
                        uploadHeartRateHistory(childId, wearable);
                        if (syncBroadcastPending) {
                            Intent intent = new Intent();
                            intent.setAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }

                        finishSync();
                    } else
                        handleSyncError(result.getCode(), result.getMessage(), true);
                }
            };

            new WatchLocationRequest(activity).setLocation(childId, pairingCode, macAddress, firmwareVersion, deviceKey, dateCreated).setCallback(callback);
        }
    }

    /**
     * After the watch upload, the heart-rate samples stored from the watch are summed up per hour
     * and sent with the watch (hr/newsync), then uploaded raw as a zip, which clears them.
     */
    private void uploadHeartRateHistory(final int childId, final WearableDevice wearable) {
        // Returns quietly when no samples were stored. Errors in loading, sending or exporting are
        // dropped, and nothing reports back to the caller.
        WatchRecordStore.getInstance().loadRecords(childId, new WatchRecordStore.RecordsCallback() {
            @Override
            public void onRecords(ArrayList<HeartRateSample> items) {
                if (items == null || items.isEmpty()) return;
                WatchHistoryManager.getInstance().aggregateRecords(items, childId, new WatchHistoryManager.ItemsCallback() {
                    @Override
                    public void onItems(ArrayList<HeartRateRecord> summaries) {
                        // The summaries are bundled with the wearable built in
                        // uploadWatchSettings; the raw export follows in the same callback.
                        new WatchUpdateRequest(activity).setWatchBody(childId, new HeartRateSync(wearable, summaries, 1));
                        WatchHistoryManager.getInstance().exportAndUpload(childId, activity, new WatchHistoryManager.ExportCallback() {
                            @Override
                            public void onSuccess(UploadFileResponse response) { }

                            @Override
                            public void onFailure(ApiResult result) { }
                        });
                    }
                });
            }

            @Override
            public void onFailure() { }
        });
    }

    /**
     * Runs the server-side part of a finished update. A child id of 0 skips straight to
     * finishSync. The sedentary reminder is sent first, but only when one exists and
     * sedentaryUploadNeeded is set. Either way the watch details follow, and a failed sedentary
     * upload still continues to them through handleSyncError with done=false.
     */
    private void uploadSedentaryAndSettings() {
        int childId = childProfile != null ? childProfile.getChildId() : (child != null ? child.getId() : 0);

        if (childId != 0) {
            if (sedentarySettings != null && sedentaryUploadNeeded) {
                new WatchCommandRequest(activity).setCommand("sedentary", sedentarySettings.toData(activity), childId).withCallback(new ResultCallback<Object>() {
                    @Override
                    public void onResult(ApiResult<Object> result) {
                        if (result.getMessage() == null)
                            uploadWatchSettings();
                        else
                            handleSyncError(result.getCode(), result.getMessage(), false);
                    }
                });
            } else
                uploadWatchSettings();
        } else
            finishSync();
    }

    /**
     * Three outcomes. A 403 closes the progress dialog and shows the message, leaving the flow
     * open with no next step. Other errors with done=true close the progress dialog and finish the
     * flow. With done=false, which only the sedentary upload passes, the watch details are
     * uploaded anyway. Example: the sedentary upload fails with 500, so uploadWatchSettings runs;
     * if that also fails with 500, finishSync runs.
     */
    private void handleSyncError(int code, String message, boolean done) {
        if (code == 403) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showMessageDialog(code, message);
        } else if (done) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            finishSync();
        } else
            uploadWatchSettings();
    }

    /**
     * Same as finishOrPrompt(true, true): the heart-rate prompt appears only for an existing child
     * with showHrSuggestion set, and either way the session ends with success.
     */
    void finishSync() {
        if (showHrSuggestion && !isNewChild)
            showHrSettingsPrompt(true, true);
        else
            completeFlow(true, true);
    }

    /**
     * popBack becomes completeFlow's stopSession flag, so passing false leaves the session
     * running.
     */
    private void finishOrPrompt(final boolean success, final boolean popBack) {
        if (showHrSuggestion && !isNewChild)
            showHrSettingsPrompt(success, popBack);
        else
            completeFlow(success, popBack);
    }

    /**
     * Non-cancelable prompt. Both OK and the heart-rate settings button complete the flow, and the
     * second also broadcasts a navigation request to the heart-rate view with isNewChild as an
     * extra. dismissAllowingStateLoss lets the dismissal go through even after the activity has
     * saved its state. The neutral button does nothing.
     */
    private void showHrSettingsPrompt(final boolean success, final boolean popBack) {
        if (activity != null) {
            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    completeFlow(success, popBack);
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    completeFlow(success, popBack);

                    Intent intent = new Intent();
                    intent.setAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
                    intent.putExtra("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isNewChild);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }

                @Override
                public void onNeutral(DialogFragment dialog) { }
            };

            MessageDialog dialog = MessageDialog.newInstance(0, R.string.suggest_hr_settings);
            dialog.setButtonLabels(getString(R.string.ok), getString(R.string.hr_settings));
            dialog.setListener(listener);
            dialog.setCancelable(false);
            if (activity.getFragmentManager() != null)
                dialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Closes the progress dialog, then pops the entire back stack when shouldPopBackStack is set
     * (a null name with POP_BACK_STACK_INCLUSIVE removes every entry). It then stops the session
     * if asked, without the reopen shortcut.
     */
    private void completeFlow(boolean success, boolean stopSession) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (shouldPopBackStack && activity != null && activity.getFragmentManager() != null)
            activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (stopSession)
            stopSession(success, false);
    }

    /**
     * With shouldPopBackStack clear, it only stops the session. When set and outside setup mode,
     * it goes through finishOrPrompt(success, true), which pops and stops via completeFlow, and
     * returns early so stopSession runs once. In setup mode it pops here and then stops.
     */
    private void finishFlow(boolean success) {
        if (shouldPopBackStack) {

            if (!setupMode) {
                finishOrPrompt(success, true);
                return;
            }

            if (activity != null && activity.getFragmentManager() != null)
                activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        stopSession(success, false);
    }

    /**
     * Analytics label: the profile's child name first, then the child's name, else null.
     */
    private String getChildNickname() {
        if (childProfile != null)
            return childProfile.getChildName();

        return child != null ? child.getName() : null;
    }

    /**
     * Each track method logs one page event to AnalyticsTracker with a null second argument and
     * the child nickname.
     */
    void trackFirmwareDownload() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_download, null, getChildNickname(), activity);
    }

    void trackDownloadError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_download, null, getChildNickname(), activity);
    }

    void trackUpdateError() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_error_update, null, getChildNickname(), activity);
    }

    void trackUpdateSuccess() {
        AnalyticsTracker.getInstance().trackPageWithSegment(PageName.settings_update_watch_success, null, getChildNickname(), activity);
    }

    /**
     * Resolves the string resource only when both the activity and a listener exist.
     */
    void notifyStatusRes(int text) {
        if (activity != null && listener != null)
            listener.onStatus(activity.getString(text));
    }

    /**
     * String.valueOf turns a null text into the word "null".
     */
    void notifyStatusText(String text) {
        if (listener != null)
            listener.onMessage(String.valueOf(text));
    }

    void setProgress(int percent) {
        progressPercent = percent;

        if (listener != null)
            listener.onProgress(percent);
    }

    /**
     * The value is passed on unchanged; dialogs send true when they are shown and false before a
     * retry.
     */
    void setLoading(boolean finished) {
        if (listener != null)
            listener.onLoading(finished);
    }

    /**
     * The string helpers return "" when there is no activity, so callers never get null.
     */
    public String getString(int res) {
        if (activity != null)
            return activity.getString(res);

        return "";
    }

    public String getStringWithNumber(int res, int number) {
        if (activity != null)
            return activity.getString(res, number);

        return "";
    }


    private String getStringWithText(int res, String text) {
        if (activity != null)
            return activity.getString(res, text);

        return "";
    }

    /**
     * Called at the end of stopSession on success with the updateRequired field, and by
     * stopRecovery with true.
     */
    private void notifyServiceState(boolean updateRequired) {
        if (serviceStateListener != null)
            serviceStateListener.onServiceStopped(updateRequired);
    }

    /**
     * Receives UI updates: resolved status text, raw messages, progress percent and the loading
     * flag.
     */
    public interface StatusListener {
        void onStatus(String text);

        void onMessage(String text);

        void onProgress(int percent);

        void onLoading(boolean completed);
    }

    /**
     * Told when the BLE service has been released at the end of a flow or a recovery.
     */
    public interface ServiceStateListener {
        void onServiceStopped(boolean updateRequired);
    }

    /**
     * Implemented inside checkRecoverableRecords and handed to DeviceScanner through
     * startRecovery.
     */
    public interface RecoveryListener {
        void onWatchFound(DeviceInfo watch);

        void onScanFinished(boolean updateRequired);
    }

    /**
     * Looks for stored watch records the user could restore. It gives up through finishRecovery
     * when recovery is already running or no account id is found.
     * getInstance(activity).isRecoveryActive() drops an idle singleton as a side effect, so
     * startRecovery later runs on a controller created by the second getInstance call.
     */
    public void checkRecoverableRecords(final boolean firstOfList, final String deviceName, final boolean updateRequired) {
        int accountId = 0;

        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment){
                UserProfile profile = ((ChildHubFragment) fragment).getUserProfile();
                if (profile != null)
                    accountId = profile.getId();
            }
        }

        if (getInstance(activity).isRecoveryActive() || accountId == 0){
            finishRecovery();
            return;
        }

        // A final copy of accountId for the anonymous callback, since accountId is reassigned
        // above.
        final int accountId2 = accountId;

        WearableRepository.getInstance().loadWearables(accountId, new WearableRepository.WearableCallback() {
            @Override
            public void onLoaded(ArrayList<DeviceInfo> devices) {
                if (devices != null && devices.size() > 0) {
                    // A found watch is offered for restore; a null result falls back to
                    // handleRecoveryResult. The onScanFinished parameter shadows the outer
                    // updateRequired, so the upgrade dialog uses the scanner's value, and when
                    // firstOfList is true the end of the scan shows nothing.
                    getInstance(activity).startRecovery(devices, accountId2, deviceName, firstOfList, new RecoveryListener() {
                        @Override
                        public void onWatchFound(DeviceInfo watch) {
                            if (watch != null)
                                promptRecovery(watch, firstOfList);
                            else
                                handleRecoveryResult(firstOfList, deviceName, updateRequired);
                        }

                        @Override
                        public void onScanFinished(boolean updateRequired) {
                            if (!firstOfList)
                                showUpgradeDialog(updateRequired, deviceName);
                        }
                    });
                } else
                    handleRecoveryResult(firstOfList, deviceName, updateRequired);
            }

            @Override
            public void onFinished() {
                // Also routes to handleRecoveryResult with the caller's arguments.
                handleRecoveryResult(firstOfList, deviceName, updateRequired);
            }
        });
    }

    /**
     * Acts only when firstOfList is false, as it is for scans started by startScan. With
     * updateRequired set, it marks the back stack for popping and shows the completion dialog;
     * otherwise it shows the set-up dialog with retry.
     */
    private void handleRecoveryResult(boolean firstOfList, String deviceName, boolean updateRequired) {
        if (!firstOfList) {
            if (updateRequired) {
                shouldPopBackStack = true;

                String title = activity.getResources().getString(R.string.watch_update);
                String message = activity.getResources().getString(R.string.watch_upgraded_successful);
                showCompletionDialog(title, message);
                notifyStatusRes(R.string.completed);
            } else
                showUpgradeDialog(true, deviceName);
        }
    }

    /**
     * Acts only when a firmware-upgrade fragment is in main_container. Outside setup mode it
     * completes without stopping the session (finishOrPrompt(false, false)); in setup mode it pops
     * the whole back stack.
     */
    private void finishRecovery() {
        if (isOnWatchScreen()) {
            if (!setupMode)
                finishOrPrompt(false, false);
            else if (activity != null && activity.getFragmentManager() != null)
                activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Non-cancelable result dialog that reuses setupDialog. Each button first stops a running
     * recovery when a fragment manager exists; retry then starts a new scan with startScan(false),
     * and the other buttons call finishRecovery. With updateRequired false it reports completion
     * and shows the success text with default buttons; with true it shows the set-up prompt with
     * cancel and retry labels.
     */
    private void showUpgradeDialog(final boolean updateRequired, final String deviceName) {

        // close the previous dialog if it is still open
        if (activity != null && setupDialog != null && activity.getFragmentManager() != null) {
            setupDialog.dismiss();
            setupDialog = null;
        }

        if (activity != null) {
            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;

                    if (activity.getFragmentManager() != null)
                        stopRecoveryIfActive();

                    finishRecovery();
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;

                    if (activity.getFragmentManager() != null)
                        stopRecoveryIfActive();

                    startScan(false);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    dialog.dismiss();
                    if (instance != null)
                        instance.setupDialog = null;

                    if (activity.getFragmentManager() != null)
                        stopRecoveryIfActive();

                    finishRecovery();
                }
            };

            String title = !updateRequired ? activity.getString(R.string.watch_upgraded_successful) : getString(R.string.please_set_up_wearable_first);
            String message = !updateRequired ? getString(R.string.watch_update) : "";

            if (!updateRequired)
                notifyStatusRes(R.string.completed);

            setupDialog = MessageDialog.newInstance(message, title);
            setupDialog.setListener(listener);
            setupDialog.setCancelable(false);
            if (updateRequired)
                setupDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.retry_again));

            setupDialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * True when main_container holds any of the four firmware-upgrade fragment types; false
     * without an activity.
     */
    private boolean isOnWatchScreen() {
        if (activity != null && activity.getFragmentManager() != null) {
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.main_container);
            return fragment instanceof FirmwareUpgradeFragment2
                    || fragment instanceof FirmwareUpgradeFragment3
                    || fragment instanceof FirmwareUpgradeFragment
                    || fragment instanceof FirmwareUpgradeFragment4;
        }

        return false;
    }

    /**
     * When firstOfList is false, the found watch is restored without asking: the current screen is
     * finished and restoreWatchRecord runs 500 ms later. When firstOfList is true, the user is
     * asked first; only the recover button restores, and the later button does nothing.
     */
    private void promptRecovery(final DeviceInfo watch, boolean firstOfList) {
        if (activity == null)
            return;

        if (!firstOfList) {
            finishRecovery();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreWatchRecord(watch);
                }
            }, 500);
        } else {
            MessageDialog dialog = MessageDialog.newInstance("", getStringWithText(R.string.recover_message, watch.getWearableName()));
            dialog.setButtonLabels(getString(R.string.later), getString(R.string.recover));
            dialog.setListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {

                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    restoreWatchRecord(watch);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {

                }
            });
            dialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());

        }
    }

    /**
     * Rebuilds a FirmwareUpgradeFragment4 from a stored DeviceInfo. The child comes from the
     * record's JSON, the address gets incrementHexSuffix, and a hardware code is looked up from
     * the device name. The fragment targets the ChildHubFragment with request code 1405, and any
     * ChildWatchUpdateFragment nested at main_container, child_container, settings_container has
     * its listeners removed. The new fragment is then added over main_container with slide
     * animations and a back-stack entry.
     */
    private void restoreWatchRecord(DeviceInfo watchRecord) {
        Child child = new Gson().fromJson(watchRecord.getChildInfo(), Child.class);
        String macAddress = CommonUtils.incrementHexSuffix(watchRecord.getDeviceAddress());
        String deviceName = watchRecord.getDeviceName();
        String code = DeviceModelConfig.getHardwareVersion(AppUtils.getInstance().getOptions(), deviceName);
        Fragment fragment = FirmwareUpgradeFragment4.newInstance(code, macAddress, watchRecord.getWearableName(), watchRecord.isOAD(), watchRecord.getFileName(), watchRecord.getNewFirmwareVersion(), child, watchRecord.isShowHRWarning());

        if (activity != null && activity.getFragmentManager() != null) {

            Fragment main = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (main instanceof ChildHubFragment) {

                ChildHubFragment hub = (ChildHubFragment) main;

                if (hub.getFragmentManager() != null) {
                    fragment.setTargetFragment(hub, 1405);

                    if (hub.getFragmentManager() != null) {
                        Fragment container;
                        Fragment savedInstance = hub.getFragmentManager().findFragmentById(R.id.main_container);
                        // Listeners are removed only when main_container currently holds a
                        // ChildHubFragment; the transaction below runs either way.
                        container = savedInstance != null && (savedInstance instanceof ChildHubFragment)
                                ? savedInstance : null;

                        if (container != null && hub.getChildFragmentManager() != null) {
                            Fragment settings = hub.getChildFragmentManager().findFragmentById(R.id.child_container);
                            if (settings != null) {
                                if (settings.getChildFragmentManager() != null) {
                                    Fragment watchUpdate = settings.getChildFragmentManager().findFragmentById(R.id.settings_container);

                                    if (watchUpdate instanceof ChildWatchUpdateFragment)
                                        ((ChildWatchUpdateFragment) watchUpdate).removeListeners();
                                }
                            }
                        }
                    }

                    FragmentTransaction transaction = hub.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left,
                            R.animator.slide_out_right, R.animator.slide_in_right,
                            R.animator.slide_out_left);
                    transaction.add(R.id.main_container, fragment, FirmwareUpgradeFragment4.class.getSimpleName());
                    transaction.addToBackStack(FirmwareUpgradeFragment4.class.getSimpleName());
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Same idle side effect as isActive: when neither flag is set, it drops the singleton before
     * returning false.
     */
    public boolean isRecoveryActive() {
        if (!active && !recoveryActive)
            instance = null;

        return recoveryActive;
    }

    /**
     * Marks recovery active, creates the DeviceScanner, then reuses the firmware entry steps.
     * startSession registers the scanner's receiver only because no firmware session exists on
     * this controller. connectToWatch leads to onServiceConnected, which gives the scanner the
     * Messenger and, when not already connected, a scan start.
     */
    private void startRecovery(ArrayList<DeviceInfo> watches, int accountId, String deviceName,
                               boolean firstOfList, RecoveryListener listener) {
        recoveryActive = true;

        recoveryController = new DeviceScanner(activity, watches, accountId, deviceName, firstOfList, listener);

        startSession();
        initBluetoothAdapter();
        connectToWatch();
    }

    /**
     * Tears recovery down all at once, without stopSession's posted delay. It unregisters the
     * scanner's receiver, cancels its timeout, stops scanning, unbinds and stops BLEService, then
     * reports true to the ServiceStateListener and drops the singleton.
     */
    void stopRecovery() {
        connectSession();
        unregisterSession();
        if (recoveryController != null) {
            recoveryController.cancelTimeout();
            recoveryController.sendScanCommand(false);
        }

        if (serviceBound) {
            activity.unbindService(serviceConnection);
            serviceBound = false;
        }

        if (serviceIntent != null) {
            activity.stopService(serviceIntent);
            serviceIntent = null;
        }

        recoveryActive = false;
        notifyServiceState(true);
        recoveryController = null;
        instance = null;
    }

    public void stopRecoveryIfActive() {
        if (recoveryActive)
            stopRecovery();
    }
}
