/*
 * Updates a child's watch firmware over Bluetooth and then reports the result to the server. A
 * two-step API call downloads the firmware file and saves it to app storage. The fragment then
 * makes sure Bluetooth is on and location permission is granted, starts and binds BLEService, and
 * hands the device address and file path to OtaManager, whose BleListener callbacks drive the
 * progress UI. Service events arrive as local broadcasts in statusReceiver, which picks the
 * device, switches to the image address, and reacts to watch replies. Once the transfer finishes,
 * the fragment reconnects, may push sedentary settings, and finally posts the sync to the server.
 * Several Handler timers guard each stage, and shared flags such as connected, wasConnected,
 * aborted, syncDone, dataReceived and upgradeCompleted carry state between lifecycle methods,
 * broadcasts and timers.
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
import com.renretia.smartbuddy.service.ota.OtaManager;
import com.renretia.smartbuddy.service.ota.callback.BleListener;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ExtraParams;
import com.renretia.smartbuddy.utils.HexUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Firmware upgrade screen
 */
public class FirmwareUpgradeFragment2 extends Fragment 
implements View.OnClickListener, MessageDialog.DialogActionListener, BleListener {
	
	private static final String TAG = FirmwareUpgradeFragment3.class.getSimpleName();
	  
	/**
	 * Retrofit service built in onCreate; downloadFirmware uses it first for download metadata and
	 * then to fetch the raw file from the returned URL.
	 */
	private SmartBuddyApi2 firmwareApi;
	/**
	 * Holds the download subscription; onStop clears it, so a download still in flight is dropped
	 * when the fragment stops, and onDestroy disposes it for good.
	 */
	private io.reactivex.disposables.CompositeDisposable disposables;
	
	private TextView stateText;
	private TextView percentageText;
    private TextView modelText;
    private ProgressBar progressBar;
    private TextView titleText;
    
    private MessageDialog errorDialog;
    private MessageDialog resultDialog;
    
    private String deviceName = "";
    /**
     * Address matched against discovered devices. It is rewritten to the image address (last byte
     * plus one) when the watch accepts the start reply, and revertDeviceAddress restores it after
     * the transfer.
     */
    private String deviceAddress;
    /**
     * When true, scans no longer match by deviceName, and revertDeviceAddress knows the address
     * was shifted.
     */
    private boolean isOta;
    private String childName = "";
    /**
     * File name sent to the download API; a FirmwareUpdate argument in onCreate overrides the
     * plain argument value.
     */
    private String downloadFile;
    private ChildDevice childProfile;
    private String newFirmwareVersion;
    private String wearableName;
    private Child child;
    private String modelName;
    private String productCode;
    
    /**
     * Starts at -2; onResume turns -2 into 20, and onPause sets it back to -2. It becomes -1 when
     * packet command 4 arrives, or when the update timeout fires after syncDone. showResultDialog
     * only shows while it is -1 or a download is still pending.
     */
    private int oadState = -2;
    /**
     * Set to true as soon as a matching device is picked, so later discovery broadcasts are
     * ignored. The value from ACTION_CONNECT_STATUS then replaces it.
     */
    private boolean connected;
    private boolean disconnecting = false;
    /**
     * Once true, statusReceiver drops every broadcast. The idle, update and enable-image timeouts
     * set it, and nothing in this class clears it.
     */
    private boolean aborted = false;
    private MessageDialog setupDialog;
    
    /**
     * Becomes true when the connect timeout expires. From then on, a scan also accepts a device
     * advertising the model's hardware-version name and treats it as already in image mode.
     */
    private boolean idleTimedOut = false;
    private Handler idleHandler;
    private Runnable idleTimeoutTask;
	
	
	private Runnable enableImageTask;
	private Handler enableImageHandler;
	/**
	 * Delay in milliseconds (10 s) before startEnableImageTimeout reports an enable-image failure.
	 */
	private int enableImageTimeout = 10000;
	/**
	 * Set by any characteristic change or by OtaManager reporting a connection. onResume uses it
	 * to decide whether to arm the enable-image timeout.
	 */
	private boolean dataReceived;
	/**
	 * Set when packet command 4 arrives. It stops connection labels from overwriting the state
	 * text and lets onNeutral run the post-update sync.
	 */
	private boolean upgradeCompleted;
	/**
	 * Path of the saved firmware file, passed to OtaManager.start. onStart only downloads again
	 * while this is still null.
	 */
	private String firmwarePath;
	
	/**
	 * Last scanning flag from ACTION_SCANNING_STATUS; onPause sends message code 4 only when this
	 * is true.
	 */
	private boolean scanning = false;
	/**
	 * Set by onFinished after the image transfer. It stops scanning text from showing and makes
	 * the update timeout and onResume report success instead of failure.
	 */
	private boolean syncDone;
	
	private Handler connectTimeoutHandler;
	private Runnable connectTimeoutTask;
	
	private Messenger serviceMessenger;
	private boolean serviceBound = false;
	private Intent serviceIntent;
	/**
	 * Binding result handler. As soon as the service connects, the binder is wrapped in a
	 * Messenger and sendConnectState(true) is called, which ends the download stage, sends message
	 * code 3 and arms the connect timeout.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			serviceMessenger = new Messenger(binder);
			sendConnectState(true);
		}
	};
	
	private BluetoothAdapter bluetoothAdapter;
	private long startTimeMillis = 0l;
	private long endTimeMillis = 0l;
	
	/**
	 * Read from the arguments; when true, finishUpdate also broadcasts the HR view navigation
	 * action.
	 */
	private boolean showHrDialog = false;
	
	/**
	 * Gets lifecycle calls in onStart and onPause; onResume asks it for permission and requests it
	 * when missing.
	 */
	private PermissionHelper networkMonitor = new PermissionHelper();
	
	private Handler updateHandler;
	private Runnable updateTimeoutTask;
	/**
	 * Milliseconds (90 s) that connectToAddress waits for a connection before startUpdateTimeout's
	 * task runs.
	 */
	private int updateTimeout = 90000;
	/**
	 * Latched true on the first connected broadcast and cleared only by sendStop. The update and
	 * idle tasks check it to tell "never connected" apart from a later drop.
	 */
	private boolean wasConnected = false;
	/**
	 * Created in onCreate with this fragment as listener. connectSelectedDevice starts it with the
	 * address and file, and onPause disposes it.
	 */
	private OtaManager bleController;
	
	/**
	 * Registered in onResume and unregistered in onPause, so service events are only handled while
	 * the fragment is resumed. LocalBroadcastManager delivers them on the main thread, which is
	 * why the UI is touched directly.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (aborted) {
				return;
			}
			switch (action) {
			case "com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE":
				BLEDevice device = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_DISCOVERED_DEVICE");
				// Nameless devices are skipped, and so is every device once a connection has been
				// claimed.
				if (device == null 
						|| device.getName() == null
						|| connected) {
					return;
				}
				
				boolean connect = false;
				Log.d("error", "> " + device.getName() + " | " + device.getAddress()
						+ " | " + deviceAddress + " | " + connected);
				
				// Matching goes in order. First, an exact address match. Then, outside image mode,
				// a device whose name equals deviceName, whose address is adopted. Last, after the
				// idle timeout, a device named after the model's hardware version.
				if (!TextUtils.isEmpty(deviceAddress) 
						&& deviceAddress.equals(device.getAddress())) {
					Log.d("error", "by deviceAddress");
					connect = true;
				} else if (!isOta) {
					if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(deviceName)) {
						deviceAddress = device.getAddress();
						Log.d("error", "by deviceName");
						connect = true;
					}
				}
				
				if (idleTimedOut && modelName != null && !connect) {
					// The model name is upper-cased before the lookup; a match adopts the address
					// and sets isOta, because such a device is taken to be already in image mode.
					String hardwareVersion = DeviceModelConfig.getHardwareVersion(
							AppUtils.getInstance().getOptions(), modelName.toUpperCase());
					
					if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(hardwareVersion)) {
						Log.d("error", "by OTA");
						deviceAddress = device.getAddress();
						isOta = true;
						connect = true;
					}
				}
				
				
				// connected is set before the delayed start, so discovery broadcasts during the
				// 500 ms gap hit the guard above. The connect and idle timers are cancelled
				// because a device was found.
				if (connect && !connected) {
					Log.d("error", "connect to: " + device.getAddress() + " - " + device.getName());
					cancelIdleTimeout();
					cancelConnectTimeout();
					stateText.setText(R.string.connecting);
					connected = true;
					// After 500 ms, message code 4 goes to the service and OtaManager starts on
					// deviceAddress with firmwarePath; firmwarePath was set before the service was
					// bound.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							stateText.setText(R.string.connecting);
							sendConnectState(false);
							connectSelectedDevice();
						}
					}, 500);
					
				}
				
				
				break;
				
			case "com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS":
				scanning = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_SCANNING", false);
				
				// After the transfer (syncDone), scanning no longer replaces the state text.
				if (!syncDone) {
					if (scanning) {
						stateText.setText(R.string.scanning);
					}
				}
				
				break;
			
			case "com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION":
				// Each notification-enabled event sends a fresh time packet built from the current
				// clock.
				sendTimeSync();
				break;
				
			case "com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS":
				Boolean isConnected = intent.getBooleanExtra("com.nets.smartbuddy.extras.EXTRA_IS_CONNECT", false);
				
				if (!upgradeCompleted && !syncDone) {
					stateText.setText(connected ? R.string.connected : R.string.disconnected);
				}
				
				connected = isConnected;
				
				// On connect, the 90 s update timeout is cancelled, wasConnected is latched and
				// message code 18 is sent.
				if (connected) {
					cancelUpdateTimeout();
					wasConnected = connected;
					sendGetInfo();
				}
				
				break;
				
			case "com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED":
				// Discovered services are answered with message code 9 to the service.
				sendDiscoverServices();
				break;
				
			case "com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED":
				dataReceived = true;
				byte[] rsp = intent.getByteArrayExtra("com.nets.smartbuddy.extras.EXTRA_DATA_CHANGED");
				 
				// The raw bytes are parsed into command, length and data. Three commands are
				// handled: 6 (start reply), 4 and 32; every other command is ignored.
				IncomingWatchPacket incomingPacket = new IncomingWatchPacket(rsp);
				// The switch only happens on a one-byte reply whose byte is 0, and only once,
				// because awaitingOadStart is cleared below. Without that guard a repeated reply
				// would shift the address again.
				if (incomingPacket.getCommand() == 6
						&& incomingPacket.getLength() == 0x01
						&& (incomingPacket.getData()[0] & 0xFF) == 0x00
						&& awaitingOadStart) {
					
					stateText.setText(R.string.starting_oad);
					
					// Switch to the OAD image address: last address byte + 1
					isOta = true;
					// Only the final colon-separated hex group is changed. For example, a group 0F
					// is read as byte 0x0F, incremented to 0x10, and written back; 0xFF wraps to
					// 0x00 through byte overflow, and revertDeviceAddress's decrement wraps it
					// back.
					byte[] addr = HexUtils.hexToBytes(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1));
					addr[0]++;
					oadState = 20;
					deviceAddress = deviceAddress.substring(0, deviceAddress.lastIndexOf(":")+1)
							+ HexUtils.bytesToHex(addr);
					
					awaitingOadStart = false;
				} else if (incomingPacket.getCommand() == 4) {
					// Command 4 marks the upgrade complete, clears dataReceived so onResume won't
					// arm the enable-image timeout, sets oadState to -1 so result dialogs can
					// show, then checks whether settings must be synced.
					stateText.setText(getString(R.string.completed));
					upgradeCompleted = true;
					dataReceived = false;
					oadState = -1;
					proceedAfterFlash();
				} else if (incomingPacket.getCommand() == 32) {
					// Command 32 answers the sedentary packet sent by sendSedentaryData, so the 60
					// s completion fallback is cancelled first.
					cancelCompletionTimer();
					
					if (incomingPacket.getLength() == 0x01 
							&& incomingPacket.getData() != null 
							&& incomingPacket.getData().length > 0) {
						// Data byte 0 allows syncSedentaryThenUpdate to post the pending settings
						// and sets syncMode to 0. Bytes 1 and 3 drop the pending settings so
						// nothing is posted. Success is reported in every case.
						switch (incomingPacket.getData()[0]) {
						case 0:
							sedentaryReady = true;
							syncMode = 0;
							break;
							
						case 1:
							sedentaryData = null;
							break;
							
						case 3:
							sedentaryData = null;
							break;
							
						default:
							break;
						}
					}
					onUpdateSuccess();
				}
				break;
				
			case "com.nets.smartbuddy.actions.ACTION_ERROR":
				// A service error sets oadState to 20 and disconnects; the message text is only
				// logged, not shown.
				oadState = 20;
				sendDisconnect();
				String errorMsg = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_ERROR_MESSAGE");
				Log.d("error", "errorMessage: " + errorMsg);
				break;
			}
		}
	};
	
	/**
	 * Arms a 90 s check after each reconnect request. If no connection arrived and nothing
	 * aborted, it aborts and disconnects. It reports success when the image transfer had already
	 * finished (syncDone), otherwise a cannot-connect error.
	 */
	private void startUpdateTimeout() {
		cancelUpdateTimeout();
		
		if (updateTimeoutTask == null) {
			updateTimeoutTask = new Runnable() {
				
				@Override
				public void run() {
					if (!wasConnected && !aborted) {
						aborted = true;
						sendDisconnect();
						Activity activity = getActivity();
						if (activity != null) {
							if (syncDone) {
								// oadState must be -1 here, otherwise showResultDialog's gate
								// would block the success dialog.
								oadState = -1;
								trackUpdateSuccess();
								showResultDialog(
										activity.getResources().getString(R.string.watch_update),
										activity.getResources().getString(R.string.watch_upgraded_successful),
										-1);
								
							} else {
								showErrorDialog(
										activity.getResources().getString(R.string.cannot_connect_watch));
							}
						}
					}
				}
			};
		}
		
		if (updateHandler == null) {
			updateHandler = new Handler();
		}
		updateHandler.postDelayed(updateTimeoutTask, updateTimeout);
	}
	
	private void cancelUpdateTimeout() {
		if (updateHandler != null && updateTimeoutTask != null) {
			updateHandler.removeCallbacks(updateTimeoutTask);
		}
	}
	
	/**
	 * Armed from onResume when data had already been received. If not cancelled by onPause within
	 * 10 s, it aborts and shows the enable-image failure.
	 */
	private void startEnableImageTimeout() {
		cancelEnableImageTimeout();
		
		if (enableImageTask == null) {
			enableImageTask = new Runnable() {
				
				@Override
				public void run() {
					dataReceived = false;
					aborted = true;
					trackUpdateError();
					showErrorDialog(getResources().getString(R.string.enable_image_failed));
				}
			};
		}
		
		if (enableImageHandler == null) {
			enableImageHandler = new Handler();
		}
		
		enableImageHandler.postDelayed(enableImageTask, enableImageTimeout);
	}
	
	private void cancelEnableImageTimeout() {
		if (enableImageTask != null && enableImageHandler != null) {
			enableImageHandler.removeCallbacks(enableImageTask);
		}
	}
	
	
	private Runnable downloadTimeoutTask;
	private Handler downloadHandler;
	private int downloadTimeout = 60000;
	/**
	 * True until sendConnectState(true) runs after the service binds. It decides whether onResume
	 * arms the download timeout, and it also opens showResultDialog's gate.
	 */
	private boolean awaitingDownload = true;
	
	/**
	 * 60 s guard around the download. It is cancelled when the service is about to be bound, when
	 * sendConnectState(true) runs, or by onPause; otherwise it shows the cannot-download error.
	 */
	private void startDownloadTimeout() {
		cancelDownloadTimeout();
		
		Log.d("error", "timeOutDownloadHandler");
		if (downloadTimeoutTask == null) {
			downloadTimeoutTask = new Runnable() {
				@Override
				public void run() {
					awaitingDownload = true;
					showErrorDialog(getResources().getString(R.string.cannot_download_firmware));
					Log.d("error", "cannot_download_firmware");
				}
			};
		}
		
		if (downloadHandler == null) {
			downloadHandler = new Handler();
		}
		
		downloadHandler.postDelayed(downloadTimeoutTask, downloadTimeout);
	}
	
	private void cancelDownloadTimeout() {
		if (downloadTimeoutTask != null && downloadHandler != null) {
			downloadHandler.removeCallbacks(downloadTimeoutTask);
		}
	}
	
	/**
	 * First scan stage: if no device is picked within 60 s, startIdleTimeout widens matching and
	 * starts the second 60 s stage, so the setup dialog can appear about two minutes after the
	 * service connects.
	 */
	private void startConnectTimeout() {
		cancelConnectTimeout();
		if (connectTimeoutTask == null) {
			connectTimeoutTask = new Runnable() {
				@Override
				public void run() {
					startIdleTimeout();
				}
			};
		}
		
		if (connectTimeoutHandler == null) {
			connectTimeoutHandler = new Handler();
		}
		
		// if the device is not found within a minute, start the idle check
		connectTimeoutHandler.postDelayed(connectTimeoutTask, 60000);
	}
	
	private void cancelConnectTimeout() {
		if (connectTimeoutTask != null && connectTimeoutHandler != null) {
			connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
		}
	}
	
	/**
	 * idleTimedOut is set at once, so hardware-version matching starts now rather than when this
	 * task fires. After 60 s with no connection ever made, the task aborts, asks the user to set
	 * up the wearable and sends message code 4.
	 */
	private void startIdleTimeout() {
		cancelIdleTimeout();
		
		idleTimedOut = true;

		if (idleTimeoutTask == null) {
			idleTimeoutTask = new Runnable() {
				@Override
				public void run() {
					if (!wasConnected) {
						aborted = true;
						showSetupDialog();
						sendConnectState(false);
					}
				}
			};
		}
		
		if (idleHandler == null) {
			idleHandler = new Handler();
		}

		// show setup dialog if the device is still not connected after a minute
		idleHandler.postDelayed(idleTimeoutTask, 60000);
	}
	
	private void cancelIdleTimeout() {
		if (idleHandler != null && idleTimeoutTask != null) {
			idleHandler.removeCallbacks(idleTimeoutTask);
		}
	}
	
	/**
	 * Shown at most once per fragment instance, since errorDialog is never reset. It cannot be
	 * cancelled, and its neutral button leaves the screen via back navigation.
	 */
	private void showErrorDialog(String errorMessage) {
		Activity activity = getActivity();
		
		if (activity != null && errorDialog == null) {
			MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
				
				@Override
				public void onPositive(DialogFragment dialog) {
				}
				
				@Override
				public void onNeutral(DialogFragment dialog) {
					if (getActivity() != null) {
						getActivity().onBackPressed();
					} 
				}
				
				@Override
				public void onNegative(DialogFragment dialog) {
				}
			};
			
			errorDialog = MessageDialog.newInstance(-1, "", errorMessage);
			errorDialog.setListener(listener);
			errorDialog.setCancelable(false);
			errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}
	
	/**
	 * Same single-show pattern as showErrorDialog, using the setup message; the neutral button
	 * leaves the screen.
	 */
	private void showSetupDialog() {
		Activity activity = getActivity();
		if (activity != null && setupDialog == null) {
			MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
				@Override
				public void onPositive(DialogFragment dialog) {
				}
				
				@Override
				public void onNeutral(DialogFragment dialog) {
					if (getFragmentManager() != null) {
						getActivity().onBackPressed();
					}
				}
				
				@Override
				public void onNegative(DialogFragment dialog) {
				}
			};
			
			setupDialog = MessageDialog.newInstance("", this.getActivity().getResources().getString(R.string.please_set_up_wearable_first));
			setupDialog.setListener(listener);
			setupDialog.setCancelable(false);
			setupDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}
	
	/**
	 * Shown at most once, and only when oadState is -1 or the download is still pending; in any
	 * other state the call does nothing. This fragment is the listener, so onNeutral decides what
	 * happens after it closes.
	 */
	private void showResultDialog(String title, String message, int errorCode) {
		if (resultDialog == null && getActivity() != null && (oadState == -1 || awaitingDownload)) {
			resultDialog = MessageDialog.newInstance(errorCode, title, message);
			resultDialog.setListener(this);
			resultDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isStarted starts true so the first onStart does not download again; onCreateView starts
		// the first download.
		isStarted = true;
		
		firmwareApi = ApiClientFactory.createService(SmartBuddyApi2.class);
		disposables = new io.reactivex.disposables.CompositeDisposable();
		bleController = new OtaManager(getActivity().getApplicationContext(), this);
		
		dataReceived = false;
		awaitingDownload = true;
		
		if (getArguments() != null) {
			deviceName = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_NAME");
			deviceAddress = getArguments().getString("com.nets.smartbuddy.args.ARG_DEVICE_ADDRESS");
			isOta = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_OTA");
			childName = getArguments().getString("com.nets.smartbuddy.args.ARG_CHILD_NAME");
			downloadFile = getArguments().getString("com.nets.smartbuddy.args.ARG_DOWNLOAD_FILE");
			childProfile = (ChildDevice)getArguments().getSerializable("com.nets.smartbuddy.args.ARG_CHILD_WEARABLE");
			newFirmwareVersion = getArguments().getString("com.nets.smartbuddy.args.ARG_NEW_FIRMWARE_VERSION");
			// A FirmwareUpdate argument wins over the separate file-name and version arguments.
			FirmwareUpdate update = (FirmwareUpdate)getArguments().getSerializable("com.nets.smartbuddy.args.ARG_UPDATE_RESPONSE");
			if (update != null) {
				downloadFile = update.getFileName();
				newFirmwareVersion = update.getVersion();
			}
			wearableName = getArguments().getString("com.nets.smartbuddy.args.ARG_WEARABLE_NAME");
			child = (Child)getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD_INFO");
			
			showHrDialog = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_HR_NOTIFIED_DIALOG");
			
			// Empty names fall back to the Child object and the profile's model name.
			if (childName == null || childName.isEmpty()) {
				if (child != null) {
					childName = child.getName();
				}
			}
			
			if (wearableName == null || wearableName.isEmpty()) {
				if (childProfile != null) {
					wearableName = childProfile.getModelName();
				}
			}
		}

		// Runs after the arguments are read, because it compares the argument child with the hub's
		// selected child.
		loadChildInfo();
		
		BluetoothManager manager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager.getAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Keeps the screen on for the whole process; onDestroyView turns it off again.
		AppUtils.getInstance().setKeepScreenOn(getActivity(), true);
		View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
		
		stateText = (TextView)view.findViewById(R.id.txt_state);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		percentageText = (TextView)view.findViewById(R.id.txt_percentage);
        modelText = (TextView)view.findViewById(R.id.txtModel);
        titleText = (TextView)view.findViewById(R.id.txt_title);
        ((TextView)view.findViewById(R.id.txt_desc)).setText(R.string.oad_md1_warning);
        
        // modelName and productCode are filled only from childProfile here; isUpdateRequired may
        // later fill modelName from the child's wearable.
        if (childProfile != null) {
    		modelName = childProfile.getModelName();
    		productCode = childProfile.getBLEId();
        	titleText.setText(
                    getResources().getString(R.string.child_watch,
                    		childProfile.getChildName()));
            modelText.setText(childProfile.getModelName());
        } else {
        	modelText.setText(deviceName);
            titleText.setText(
                    getResources().getString(R.string.child_watch, childName));
        }
        
        if (isOta) {
        	modelText.setText(deviceName);
        }

        // The download starts as soon as the view exists. Without a network, an error dialog shows
        // instead; it passes showResultDialog's gate because awaitingDownload is still true.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
        	downloadFirmware(downloadFile);
        } else {
        	if (getActivity() != null) {
        		showResultDialog(getActivity().getResources().getString(R.string.error),
        				getActivity().getResources().getString(R.string.connection_error), -1);
        	}
        }
        
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        return view;
	}
	
	/**
	 * false between onStop and the next onStart. It also gates UI work in onError and onFinished
	 * so they don't run while the fragment is stopped.
	 */
	private boolean isStarted = true;
	
	@Override
	public void onStart() {
		super.onStart();
		// Downloads again only when coming back after onStop with the download still pending and
		// no file saved.
		if (!isStarted && awaitingDownload && firmwarePath == null) {
			downloadFirmware(downloadFile);
		}
		isStarted = true;
		
		if (networkMonitor != null) {
			networkMonitor.onStart(getActivity());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		disconnecting = false;
		
		// Picks the guard for the current stage. While downloading, the download timeout is armed.
		// If watch data had been seen, the enable-image timeout is armed. Otherwise an unfinished
		// process ends here with success (if syncDone) or error, returning before the receiver is
		// registered.
		if (awaitingDownload) {
			startDownloadTimeout();
		} else {
			if (dataReceived) {
				startEnableImageTimeout();
			} else {
				if (!upgradeCompleted) {
					if (syncDone) {
						Activity activity = getActivity();
						if (activity != null) {
							trackUpdateSuccess();
							showResultDialog(
									activity.getResources().getString(R.string.watch_update),
									activity.getResources().getString(R.string.watch_upgraded_successful),
									-1);
							
						}
					} else {
						Activity activity = getActivity();
						trackUpdateError();
						if (activity != null) {
							showErrorDialog(
									activity.getResources().getString(R.string.enable_image_failed));
						}
					}
					
					return;
				}
			}
		}
		
		// Intercepts the back key so leaving goes through the cancel confirmation.
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
						showCancelDialog();	
						return true;
					}
					
					return false;
				}
			});
		}
		
		// Moves oadState out of -2, the value onPause sets.
		if (oadState == -2) {
			oadState = 20;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.nets.smartbuddy.actions.ACTION_NEW_DISCOVERED_DEVICE");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_SCANNING_STATUS");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_CONNECT_STATUS");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_SERVICES_DISCOVERED");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_ENABLE_NOTIFICATION");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_CHARACTERISTIC_CHANGED");
		filter.addAction("com.nets.smartbuddy.actions.ACTION_ERROR");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
		
		// Without the helper's permission, it is requested; the receiver is already registered at
		// this point.
		if (!networkMonitor.hasPermission(getActivity())) {
			networkMonitor.requestPermission(getActivity(), true);
			return;
		}
	}
	
	/**
	 * Cancels the download, update and enable-image timers, disposes OtaManager and stops
	 * listening for broadcasts. The disconnect and stop messages are sent before unbinding,
	 * because every send method requires serviceBound.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelEnableImageTimeout();
		cancelDownloadTimeout();
		cancelUpdateTimeout();
		bleController.dispose();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
		
		if (scanning) {
			sendConnectState(false);
		}
		
		oadState = -2;
		sendDisconnect();
		sendStop();
		
		if (serviceBound) {
			getActivity().unbindService(serviceConnection);
			serviceBound = false;
		}
		
		if (networkMonitor != null) {
			networkMonitor.onStop();
		}
	}
	
	@Override
	public void onStop() {
		// Clearing the disposables ends any running download; isStarted false lets onStart know a
		// fresh download may be needed.
		disposables.clear();
		isStarted = false;
		super.onStop();
	}
	
	
	@Override
	public void onStarted() {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppUtils.getInstance().setKeepScreenOn(getActivity(), false);
		
		if (getTargetFragment() != null) {
			// The target fragment always gets request code 1405 with RESULT_OK, whatever the
			// outcome.
			getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the BLE service started by this fragment; the intent is cleared so it isn't
		// stopped twice.
		if (serviceIntent != null) {
			getActivity().stopService(serviceIntent);
			serviceIntent = null;
		}
		disposables.dispose();
		
		super.onDestroy();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result of the Bluetooth-enable request sent from downloadFirmware. On success the
		// service is started and, on Android M and later, location permission is checked before
		// binding. A refusal leaves the screen.
		if (requestCode == 111) {
			if (resultCode == Activity.RESULT_OK) {
				serviceIntent = new Intent(getActivity(), BLEService.class);
				getActivity().startService(serviceIntent);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				    	String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
			            requestPermissions(perms, 112);
			        } else {
			        	// Flags 0 means binding does not create the service, so startService above
			        	// must run first.
			        	serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
			        }
				}  else {
					serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
				}
			} else {
				getActivity().onBackPressed();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Continues binding after location permission is granted for code 112; a denial shows a
		// toast and leaves.
		if (requestCode == 112) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
				
			} else {
				Toast.makeText(getActivity(), 
						R.string.please_enable_location_permission_perform_this_action, 
						Toast.LENGTH_SHORT).show();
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
	 * The result dialog closed. After a completed upgrade with a known version, the version is
	 * stored under wearableName (or the profile's model name, or "" when neither exists), then
	 * sedentary settings and the server sync follow. Otherwise the screen just finishes.
	 */
	@Override
	public void onNeutral(DialogFragment dialog) {
		dialog.dismiss();
		
		if (newFirmwareVersion != null && upgradeCompleted) {
			String watchModel = childProfile != null ? childProfile.getModelName() : "";
			String key = wearableName != null ? wearableName : watchModel;
			
			ExtraParams.getInstance().put(key, newFirmwareVersion);
			syncSedentaryThenUpdate();
			
		} else {
			finishUpdate();
		}
	}
	
	private void connectSelectedDevice() {
		// Hands the address and the saved file path to OtaManager; both must be set before this
		// runs.
		bleController.start(deviceAddress, firmwarePath);
	}

	@Override
	public void onError(final int errorCode) {
		// Errors from OtaManager are only shown while the fragment is started; they record an
		// update error and show the enable-image failure.
		if (isStarted) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stateText.setText(R.string.checking_firmware_update_failed);
					trackUpdateError();
					showErrorDialog(getResources().getString(R.string.enable_image_failed));
				}
			});
		}
	}

	@Override
	public void onScanning() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stateText.setText(R.string.scanning);
			}
		});
	}

	@Override
	public void onConnectionChanged(final boolean connected) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stateText.setText(getString(connected ? R.string.connected : R.string.disconnected));
	    		// An OtaManager connection also counts as received data, which makes onResume arm
	    		// the enable-image timeout.
	    		if (connected) {
	    			dataReceived = true;
	    		}
			}
		});
	}

	@Override
	public void onProgress(final float percentage) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stateText.setText(R.string.transferring_image);
        		// The percentage is shown with one decimal, while the bar gets the truncated value
        		// plus one. For example, 42.7 shows as 42.7% and sets the bar to 43.
        		String text = CommonUtils.formatNumber(percentage, 1) + "%";
                percentageText.setText(text);
                progressBar.setProgress((int)percentage + 1);
			}
		});
	}

	@Override
	public void onFinished() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// While started, the address goes back to normal, image mode ends, syncDone is set
				// and the normal address is reconnected after 500 ms; connectToAddress also arms
				// the 90 s update timeout.
				if (isStarted) {
					progressBar.setProgress(100);
					// Must run before isOta is cleared, since revertDeviceAddress only acts while
					// isOta is true.
					revertDeviceAddress();
					isOta = false;
					syncDone = true;
					oadState = 20;
					stateText.setText(R.string.syncing_time);
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							connectToAddress(deviceAddress);
						}
					}, 500);
				}
			}
		});
		
	}
	
	/**
	 * Reverses the start-reply shift by decrementing the first byte of the last hex group, for
	 * example 0x10 back to 0x0F.
	 */
	private void revertDeviceAddress() {
		if (isOta) {
			byte[] addr = HexUtils.hexToBytes(deviceAddress.substring(deviceAddress.lastIndexOf(":") + 1));
			addr[0]--;
			deviceAddress = deviceAddress.substring(0, deviceAddress.lastIndexOf(":")+1)
					+ HexUtils.bytesToHex(addr);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			showCancelDialog();
			break;
		}
	}

	/**
	 * Runs two requests in a chain on the IO scheduler. The first returns download info, and only
	 * a successful response with header error code 0 and a body goes on to fetch the raw file.
	 * Every other case throws, so onError shows a dialog. Results are observed on the main thread.
	 */
	private void downloadFirmware(final String fileName) {
		trackDownloadStart();
		
		stateText.setText(R.string.downloading_firmware);
		
		final String token = PrefsStore.getInstance(getActivity()).getXToken(); 
		firmwareApi.downloadFirmware(token, fileName)
			.subscribeOn(io.reactivex.schedulers.Schedulers.io())
			.flatMap(new io.reactivex.functions.Function<Response<DownloadInfo>, io.reactivex.ObservableSource<? extends Response<ResponseBody>>>() {

				@Override
				public io.reactivex.ObservableSource<? extends Response<ResponseBody>> apply(
						Response<DownloadInfo> response)
						throws Exception {
					if (response.isSuccessful()) {
						// The error details come from response headers. A null ApiError, or a code
						// 0 with no body, falls through to the generic exception.
						ApiError apiError = ApiError.fromResponse(response.headers());
						if (apiError != null) {
							if (apiError.getErrorCode() == 0) {
								DownloadInfo urlResponse = response.body();
								if (urlResponse != null) {
									return firmwareApi.fetchRawByUrl(urlResponse.getUrl(), token);
								}
								
							} else if (apiError.getErrorCode() == 403) {
								trackDownloadError();
								showCodedDialog(apiError.getErrorCode(), apiError.getErrorMessage());
							}
						}
						
						throw new Exception(getString(R.string.cannot_download_firmware));
						
					} else {
						throw new Exception(getString(R.string.service_temporarily_unavailable, response.code()));
					}
				}
				
			})
			.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(new io.reactivex.Observer<Response<ResponseBody>>() {

				@Override
				public void onSubscribe(io.reactivex.disposables.Disposable d) {
					disposables.add(d);
				}

				@Override
				public void onNext(
						Response<ResponseBody> response) {
					if (response.isSuccessful()) {
						// A successful HTTP reply can still carry a nonzero header error code,
						// which stops the flow with a result dialog.
						ApiError apiError = ApiError.fromResponse(response.headers());
						if (apiError != null && apiError.getErrorCode() != 0) {
							trackDownloadError();
							if (getActivity() != null) {
								showResultDialog(getActivity().getResources().getString(R.string.error),
										apiError.getErrorMessage(), apiError.getErrorCode());
							}
							return;
						}
						
						// A null file or a null adapter stops the flow here. The download timeout
						// armed in onResume is still pending and will report the failure.
						File file = saveFirmwareFile(fileName, response.body());
						if (file != null) {
							firmwarePath = file.getPath();
							stateText.setText(R.string.starting_oad);
							// Check if bluetooth is enabled
					        if (bluetoothAdapter != null) {
					            if (!bluetoothAdapter.isEnabled()) {
					                // With Bluetooth off, the user is asked to enable it; the flow
					                // continues in onActivityResult with code 111.
					                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					                startActivityForResult(enableBluetoothIntent, 111);
					            } else {
					            	serviceIntent = new Intent(getActivity(), BLEService.class);
									getActivity().startService(serviceIntent);
									
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									    // Missing location permission continues in
									    // onRequestPermissionsResult with code 112.
									    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
									    	String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
								            requestPermissions(perms, 112);
								            return;
									    }
									}
									// The download timeout is cancelled before binding;
									// onServiceConnected then starts scanning through
									// sendConnectState(true).
									cancelDownloadTimeout();
									serviceBound = getActivity().bindService(serviceIntent, serviceConnection, 0);
					            }
					        }
						}
					} else {
						trackDownloadError();
						if (getActivity() != null) {
							showResultDialog(getActivity().getResources().getString(R.string.error),
				        				getActivity().getResources().getString(R.string.service_temporarily_unavailable, response.code()), -1);
						}
					}
				}

				@Override
				public void onError(Throwable error) {
					trackDownloadError();
					stateText.setText(R.string.cannot_download_firmware);
					
					// SocketTimeoutException is checked first because it is itself an IOException;
					// it passes code 9199191 to the dialog. ConnectException and
					// UnknownHostException are IOExceptions too, so the next branch covers any
					// IOException.
					if (error instanceof SocketTimeoutException) {
						if (getActivity() != null) {
							showResultDialog(getActivity().getResources().getString(R.string.error), 
									getActivity().getResources().getString(R.string.network_not_available), 9199191);
		    			}
					} else {
						if (error instanceof ConnectException || error instanceof UnknownHostException || error instanceof IOException) {
							if (getActivity() != null) {
								showResultDialog(getActivity().getResources().getString(R.string.error), 
					    				getActivity().getResources().getString(R.string.connection_error), -1);
			    			}
						} else {
							if (getActivity() != null) {
			        			showResultDialog(getActivity().getResources().getString(R.string.error), error.getMessage(), -1);
			        		}
						}
					}
					
				}

				@Override
				public void onComplete() {
					
				}
			});
	}
	
	/**
	 * Shows a dialog with the given code, with no listener and no single-show guard; it does
	 * nothing when there is no fragment manager.
	 */
	private void showCodedDialog(int code, String message) {
		MessageDialog dialog = MessageDialog.newInstance(code, "", message);
		if (getFragmentManager() != null) {
			dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}

	// Saves downloaded file and return File object
	private File saveFirmwareFile(String fileName, ResponseBody body) {
		File dir = new File(getActivity().getFilesDir(), "downloaded");
		if (!dir.exists()) {
			dir.mkdirs();
		} else if (dir.isDirectory()) {
			// listFiles can return null when the folder cannot be read, so the loop only runs on a
			// real array.
			if (dir.listFiles() != null) {
				File[] files = dir.listFiles();
				for (File fi : files) {
					fi.delete();
				}
			}
		}
		
		File file = new File(dir, fileName);
		
		InputStream is = null;
		OutputStream os = null;
		
		try {
		    byte[] fileReader = new byte[4096];

		    is = body.byteStream();
		    os = new FileOutputStream(file);

		    while (true) {
		        int read = is.read(fileReader);

		        if (read == -1) {
		            break;
		        }

		        os.write(fileReader, 0, read);
		    }

		    os.flush();
		} catch (IOException e) {
			return null;
		} finally {
		    if (is != null) {
		        try {
		            is.close();
		        } catch (IOException e) {}
		    }

		    if (os != null) {
		        try {
		            os.close();
		        } catch (IOException e) {}
		    }
		}
		
		return file;
	}
	
	/**
	 * Lets only the first qualifying start reply switch to the image address; cleared after the
	 * switch.
	 */
	private boolean awaitingOadStart = true;
	
	/**
	 * The parameter hides the isOta field. true ends the download stage, sends message code 3 and
	 * arms the connect timeout; false sends message code 4. Nothing happens when unbound.
	 */
	private void sendConnectState(boolean isOta) {
		if (serviceBound && serviceMessenger != null) {
			Message message = null;
			if (isOta) {
				awaitingDownload = false;
				cancelDownloadTimeout();
				message = Message.obtain(null, 3);
				startConnectTimeout();
			} else {
				message = Message.obtain(null, 4);
			}
			
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
	
	/**
	 * Arms the 90 s update timeout and asks the service to connect to the given address; it does
	 * nothing before the service is bound.
	 */
	public void connectToAddress(String address) {
		if (serviceBound && serviceMessenger != null) {
			Bundle bundle = new Bundle();
			bundle.putString("com.nets.smartbuddy.extras.EXTRA_ADDRESS", address);
			Message message = Message.obtain(null, 0);
			message.setData(bundle);
			startUpdateTimeout();
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
	
	/**
	 * Wraps raw packet bytes in the bundle under the command key, sent with the given message
	 * code; a RemoteException is swallowed.
	 */
	private void sendCommand(int what, byte[] data) {
		if (serviceBound && serviceMessenger != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("com.nets.smartbuddy.extras.EXTRA_COMMAND", data);
			Message message = Message.obtain(null, what);
			message.setData(bundle);
			
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
	
    private void sendDiscoverServices() {
    	if (serviceBound && serviceMessenger != null) {
			Message message = Message.obtain(null, 9);
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
    
    /**
     * Message code 1; it is sent only while bound and clears the disconnecting flag either way.
     */
    private void sendDisconnect() {
    	disconnecting = false;
    	Log.d("errror", "disconnect " + connected);
    	if (serviceBound && serviceMessenger != null) {
    		Message message = Message.obtain(null, 1);
    		try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
    
    /**
     * Message code 2; wasConnected is cleared first, so the next connection is treated as new by
     * the timeouts.
     */
    private void sendStop() {
    	wasConnected = false;
    	if (serviceBound && serviceMessenger != null) {
    		Message message = Message.obtain(null, 2);
    		try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}
	}
    
    /**
     * Message code 18, sent after each reported connection.
     */
    private void sendGetInfo() {
    	if (serviceBound && serviceMessenger != null) {
    		Message message = Message.obtain(null, 18);
    		try {
				serviceMessenger.send(message);	
			} catch (RemoteException e) {
			}
		}
	}
    
    /**
     * Builds the clock packet. Bytes 0–1 hold the year in little-endian order, followed by month,
     * day, hour, minute and second. Calendar months start at zero, hence the +1.
     */
    private void sendTimeSync() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
         
        byte[] yearBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(year).array();
        
        byte[] sendData = new byte[7];
        
        // A known model other than B01 gets four extra bytes for the timezone offset; a null model
        // keeps the 7-byte layout.
        if (modelName != null && !modelName.equals("B01")) {
        	sendData = new byte[7 + 4];
        }
        
        // The first two little-endian bytes are the low 16 bits of the year, low byte first.
        System.arraycopy(yearBytes, 0, sendData, 0, 2);
        sendData[2] = (byte) month;
        sendData[3] = (byte) date;
        sendData[4] = (byte) hour;
        sendData[5] = (byte) min;
        sendData[6] = (byte) sec;
        
        if (modelName != null && !modelName.equals("B01")) {
        	// getTimezoneOffsetBytes must return at most four bytes, or the copy loop writes past
        	// the 11-byte buffer.
        	byte[] timezoneBytes = AppUtils.getInstance().getTimezoneOffsetBytes();
        	int index = 7;
            for (int i = 0; i < timezoneBytes.length; i++) {
            	sendData[index] = timezoneBytes[i];
            	index++;
            }
        }
        
        // The packet is built with command byte 4 and sent to the service with message code 5.
        OutgoingWatchPacket packet = new OutgoingWatchPacket((byte) 4, sendData);
        
        sendCommand(5, packet.toByteArray());
    }
    
    /**
     * Asks the user to confirm cancelling; each call creates a new dialog, and only "yes" leaves,
     * which runs the onPause cleanup.
     */
    private void showCancelDialog() {
    	MessageDialog dialog = MessageDialog.newInstance(R.string.cancel, R.string.cancel_ota_process);
    	dialog.setListener(cancelDialogListener);
    	dialog.setButtonLabels(getString(R.string.no),  getString(R.string.yes));
    	dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }
    
    MessageDialog.DialogActionListener cancelDialogListener = new MessageDialog.DialogActionListener() {
		
		@Override
		public void onPositive(DialogFragment dialog) {
			AnalyticsTracker.getInstance().trackButtonClick(
					PageName.sb_btnCancelSoftwareUpdate_Yes, null, getActivity());
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}
		
		@Override
		public void onNegative(DialogFragment dialog) {
			AnalyticsTracker.getInstance().trackButtonClick(
					PageName.sb_btnCancelSoftwareUpdate_No, null, getActivity());
		}
		
		@Override
		public void onNeutral(DialogFragment dialog) {
			
		}
	};
	
    /**
     * Set by loadChildInfo; requestFirmwareUpdate broadcasts the sync-completed action only when
     * true.
     */
    private boolean childMatched = false;
    private void loadChildInfo() {
		Child activeChild = null;
		int childId = 0;
		
		if (getActivity() != null && getActivity().getFragmentManager() != null) {
			// The child hub fragment's selected child is the reference for matching.
			Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
			if (fragment instanceof ChildHubFragment) {
				ChildHubFragment childHub = (ChildHubFragment) fragment;
				activeChild = childHub.getSelectedChild();
				childId = activeChild != null ? activeChild.getId() : 0;
			}
		}
		
		// Matches when the hub has a selected child and the argument child is missing, has id 0,
		// or has the same id. For example, hub id 7 with argument id 0 or 7 matches and adopts the
		// hub's child, while argument id 9 triggers a refetch.
		if (childId != 0 && (this.child == null || this.child.getId() == 0 || this.child.getId() == childId)) {
			// We have a matching active profile
			childMatched = true;
			if (activeChild != null) {
				this.child = activeChild;
			}
		} else if (this.child != null) {
			childMatched = false;
			// We request profile again to get updated data
			new ChildDetailRequest(getActivity()).setChildId(this.child.getId()).withCallback(new ResultCallback<Child>() {
				@Override
				public void onResult(ApiResult<Child> result) {
					if (result.getMessage() == null) {
						FirmwareUpgradeFragment2.this.child = result.getValue();
					}
				}
			});
		}
	}
    

    
    /**
     * The child id comes from the profile first, then the child. Model and identifier come from
     * the profile when both are non-empty, else from the child's wearable, else from the scanned
     * name. The BLE address goes as reference with the current syncMode. A child id of 0 sends
     * nothing.
     */
    private void requestFirmwareUpdate() {
		int childId = 0;
		if (childProfile != null) {
			childId = childProfile.getChildId();
		} else if (child != null) {
			childId = child.getId();
		}
		String mModel = modelName;
		String mAddress = deviceName;
		String mRef = deviceAddress;
		if (childProfile != null && !TextUtils.isEmpty(childProfile.getModelName()) && !TextUtils.isEmpty(childProfile.getBLEId())) {
			mModel = childProfile.getModelName();
			mAddress = childProfile.getBLEId();
		} else if (child != null && child.getWearable() != null) {
			mModel = child.getWearable().getModelName();
			mAddress = child.getWearable().getWearableName();
		}
		
		if (childId != 0) {
			// A progress dialog is created unless one is already showing, so repeated calls reuse
			// it.
			if (progressDialog == null || (!progressDialog.isShowing() && getActivity() != null)) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.connecting));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			ResultCallback<SyncStatus> callback = new ResultCallback<SyncStatus>() {
				@Override
				public void onResult(ApiResult<SyncStatus> result) {
					if (result.getMessage() == null) {
						if (childMatched) {
							Intent intent = new Intent();
				    		intent.setAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
				    		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}
						finishUpdate();
					} else {
						handleSyncResult(result.getCode(), result.getMessage(), true);
					}
				}
			};
			
			// The wearable's last record time is sent, or 0 when unknown.
			long beatsId = 0;
			if (child != null && child.getWearable() != null) {
				beatsId = child.getWearable().getLastRecordTime();
			}
			new WatchLocationRequest(getActivity())
			.setLocation(childId, mAddress, mRef, newFirmwareVersion, mModel, beatsId, syncMode)
			.setCallback(callback);
			
		}
	}
    
    /**
     * Sends pending sedentary settings first, then reports the firmware update.
     */
    private void syncSedentaryThenUpdate() {
    	// Without any child id the server steps are skipped and the screen finishes.
    	int childId = 0;
		if (childProfile != null) {
			childId = childProfile.getChildId();
		} else if (child != null) {
			childId = child.getId();
		}
		
		if (childId == 0) {
			finishUpdate();
			return;
		}
		
		// Settings are posted only when the watch acknowledged them (data byte 0) and they are
		// still pending. Otherwise the server sync goes ahead directly.
		if (sedentaryData != null && sedentaryReady) {
			new WatchCommandRequest(getActivity())
			.setCommand("sedentary", sedentaryData.toData(getActivity()), childId)
			.withCallback(new ResultCallback<Object>() {

				@Override
				public void onResult(ApiResult<Object> result) {
					if (result.getMessage() == null) {
						requestFirmwareUpdate();
					} else {
						handleSyncResult(result.getCode(), result.getMessage(), false);
					}
				}
			});
		} else {
			requestFirmwareUpdate();
		}
    }
    
    /**
     * The progress dialog is dismissed before going back, so it doesn't outlive the screen.
     */
    private void dismissProgressAndFinish() {
    	if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
    }
    
    /**
     * A 403 shows its coded dialog and stays on the screen. Other errors either finish (server
     * sync failure) or, after a settings post failure, retry the server sync with syncMode 1. That
     * retry uses finish=true on failure, so there is no loop.
     */
    private void handleSyncResult(int code, String message, boolean finish) {
    	if (code == 403) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			showCodedDialog(code, message);
		} else {
			if (finish) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				finishUpdate();
			} else {
				// proceed with normal sync
				syncMode = 1;
				requestFirmwareUpdate();
			}
		}
    }
    
    /**
     * Both branches leave the screen; the HR branch also broadcasts the HR view navigation action
     * afterwards.
     */
    private void finishUpdate() {
    	if (showHrDialog) {
    		
    		dismissProgressAndFinish();
    		
    		Intent intent = new Intent();
	        intent.setAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
	        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		} else {
			dismissProgressAndFinish();
		}
    }
    
    /**
     * Shows the success dialog (subject to showResultDialog's gate) and sends a disconnect.
     */
    private void onUpdateSuccess() {
    	trackUpdateSuccess();
		if (getActivity() != null) {
			showResultDialog(getActivity().getResources().getString(R.string.watch_update),
					getActivity().getResources().getString(R.string.watch_upgraded_successful), -1);
		}
		sendDisconnect();
    }
    
    private Handler completionHandler;
	private Runnable completionTask;
	/**
	 * 60 s fallback after the sedentary packet is sent: if command 32 never arrives, the update is
	 * reported as successful anyway.
	 */
	private void startCompletionTimer() {
		cancelCompletionTimer();
		
		if (completionTask == null) {
			completionTask = new Runnable() {
				@Override
				public void run() {
					cancelCompletionTimer();
					sendDisconnect();
					onUpdateSuccess();
				}
			};
		}
		
		if (completionHandler == null) {
			completionHandler = new Handler();
		}
		
		completionHandler.postDelayed(completionTask, 60000);
	}
	
	private void cancelCompletionTimer() {
		if (completionHandler != null && completionTask != null) {
			completionHandler.removeCallbacks(completionTask);
		}
	}
	
	private int syncMode = 0;
	private boolean sedentaryReady = false;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Has a side effect: syncMode is always set to 1. modelName is filled from the child's
	 * wearable when empty. The result is true for models that are not Cm2 devices, and for Cm2
	 * devices whose new version passes isVersionAtLeast against "1.6.9".
	 */
	private boolean isUpdateRequired() {
		syncMode = 1;
		
		if (TextUtils.isEmpty(modelName)) {
			if (child != null && child.getWearable() != null) {
				modelName = child.getWearable().getModelName();
			}
		}
		
		Boolean newCm2Model = DeviceModelConfig.isCm2Device(AppUtils.getInstance().getOptions(), modelName);
		
		return !newCm2Model || (newCm2Model && AppUtils.getInstance().isVersionAtLeast(newFirmwareVersion, "1.6.9"));
	}
	
	/**
	 * Called on command 4. It either goes on to the settings check or reports success straight
	 * away.
	 */
	private void proceedAfterFlash() {
		if (isUpdateRequired()) {
			checkWatchSettings();
		} else {
			onUpdateSuccess();
		}
	}
	
	/**
	 * Sedentary settings are synced only when the model's feature list supports them; otherwise
	 * success is reported.
	 */
	private void checkWatchSettings() {
		NotificationSettings settings = DeviceModelConfig.getSupportedFeatures(AppUtils.getInstance().getOptions(), modelName);
		if (settings != null && settings.isSedentary()) {
			syncSedentaryData();
		} else {
			onUpdateSuccess();
		}
	}
	
	private SedentaryReminder sedentaryData;
	
	/**
	 * Loads the child's stored sedentary setting. Stored JSON not starting with "[]" is parsed,
	 * and its period and steps are forced to the defaults when they differ, which marks it for
	 * saving. Missing or unparsable settings send the defaults and save them. A request error
	 * reports success directly.
	 */
	private void syncSedentaryData() {
		final SedentaryReminder defaultSedentary = createSedentaryData();
		// Unlike the other child-id lookups, this one prefers the child over the profile.
		int childId = child != null ? child.getId() : (childProfile != null ? childProfile.getChildId() : 0);
		new WatchTypeRequest(getActivity()).setTypeAndPage("sedentary", childId)
			.withCallback(new ResultCallback<WatchSetting>() {

				@Override
				public void onResult(ApiResult<WatchSetting> result) {
					if (result.getMessage() == null) {
						WatchSetting temp = result.getValue();
						if (temp != null && temp.getValue() != null && 
								!temp.getValue().startsWith("[]")) {
							SedentaryReminderData t = new Gson().fromJson(temp.getValue(), SedentaryReminderData.class);
							
							SedentaryReminder currentSedentary = t.toReminder(getActivity());
							if (currentSedentary != null) {
								boolean needSync = false;
								if (!(currentSedentary.getPeriodTime() == defaultSedentary.getPeriodTime()
										&& currentSedentary.getExpectedStep() == defaultSedentary.getExpectedStep())) {
									needSync = true;
									currentSedentary.setPeriodTime(defaultSedentary.getPeriodTime());
									currentSedentary.setExpectedStep(defaultSedentary.getExpectedStep());
									
								}
								
								sendSedentaryData(currentSedentary, needSync);
								return;
							}
						}
						
						sendSedentaryData(defaultSedentary, true);
					} else {
						onUpdateSuccess();
					}
				}
			});
	}
	
	/**
	 * The defaults are a 60 period and 250 steps unless the hub's app config supplies its own
	 * wearable sedentary defaults.
	 */
	private SedentaryReminder createSedentaryData() {
		SedentaryReminder sedentaryData = new SedentaryReminder();
		
		int period = 60;
		int step = 250;
		if (getActivity() != null && getActivity().getFragmentManager() != null) {
			Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
			if (fragment instanceof ChildHubFragment) {
				ChildHubFragment childHub = (ChildHubFragment) fragment;
				AppConfig appConfig = childHub.getAccountStatus();
				if (appConfig != null && appConfig.getWearableSedentary() != null) {
					period = appConfig.getWearableSedentary().getDefaultInterval();
					step = appConfig.getWearableSedentary().getDefaultSteps();
				}
			}
		}
		
		sedentaryData.setDefaults(getActivity(), period, step);
		return sedentaryData;
	}
	
	/**
	 * Only saveAfter=true keeps the data for syncSedentaryThenUpdate to post later. The completion
	 * timer is armed before sending, so either the command 32 reply or the 60 s fallback ends the
	 * flow.
	 */
	private void sendSedentaryData(SedentaryReminder sedentaryData, boolean saveAfter) {
		if (saveAfter) {
			this.sedentaryData = sedentaryData;
		}
		
		startCompletionTimer();
		sendCommand(5, WatchPacketFactory.instance.infoPacket(sedentaryData).toByteArray());
	}
	
	/**
	 * Analytics segment label: the profile's child name, then the child's name, else null.
	 */
	private String getWatchIdentifier() {
		if (childProfile != null) {
			return childProfile.getChildName();
		} else if(child != null) {
			return child.getName();
		}
		return null;
	}
	
	/**
	 * Each tracking method logs one stage page with the watch identifier as segment.
	 */
	private void trackDownloadStart() {
		AnalyticsTracker.getInstance().trackPageWithSegment(
				PageName.settings_update_watch_download, null, getWatchIdentifier(), getActivity());
	}
	
	private void trackDownloadError() {
		AnalyticsTracker.getInstance().trackPageWithSegment(
				PageName.settings_update_watch_error_download, null, getWatchIdentifier(), getActivity());
	}
	
	private void trackUpdateError() {
		AnalyticsTracker.getInstance().trackPageWithSegment(
				PageName.settings_update_watch_error_update, null, getWatchIdentifier(), getActivity());
	}
	
	private void trackUpdateSuccess() {
		AnalyticsTracker.getInstance().trackPageWithSegment(
				PageName.settings_update_watch_success, null, getWatchIdentifier(), getActivity());
	}
}
