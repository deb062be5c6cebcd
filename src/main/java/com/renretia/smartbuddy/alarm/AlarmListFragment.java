/*
 * Shows a child's watch alarms, first copied from the hub fragment, and brings them into step with
 * the watch over Bluetooth before it allows any edits. Once connected, onConnected asks the watch
 * for its alarm list. The first reply (while cleanHouse is true) is compared with the app's list,
 * and if they differ the app's alarms are pushed to the watch. Later replies replace the shown
 * list and switch on edit mode. In edit mode, adding or tapping an alarm opens
 * AlarmDetailFragment; toggles and long-press deletes go straight to the watch, and any change
 * sets hasChanges so that leaving the screen first saves the list to the server through a
 * WatchCommandRequest.
 */
package com.renretia.smartbuddy.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.NotificationSettings;
import com.renretia.smartbuddy.model.child.alarm.CheckableItem;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.WatchPacketFactory;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;
import com.renretia.smartbuddy.utils.bluetooth.WatchBleManager;
import com.renretia.smartbuddy.utils.bluetooth.WatchSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Handed to the watch manager in onCreate and again on return from the detail screen, so the
 * manager reports connection, progress and errors back to this fragment.
 */
public class AlarmListFragment extends ChildAwareFragment implements View.OnClickListener, WatchSyncManager.BluetoothListener {
	private Button addAlarmButton;
	private ProgressDialog progressDialog;
	/**
	 * True until the first alarm list arrives from the watch; that reply is taken as the watch's
	 * current state to compare against, and every later reply as the list to show.
	 */
	private boolean cleanHouse = true;
	/**
	 * Set once the watch matches the app or has been sent the app's list; deleteAlarm uses it to
	 * choose between deleting one alarm on the watch and removing it locally then pushing the
	 * whole list.
	 */
	private boolean watchSynced = false;
	private View rootView;
	private WatchBleManager watchBleManager;
	private Child shownChild;
	private AlarmAdapter adapter;
	private MessageDialog dialog;
	/**
	 * Elapsed-realtime stamp of the last accepted tap, shared by onClick and the list item
	 * handlers to drop quick repeats: a tap at 5300 ms after one accepted at 5000 ms is ignored,
	 * since 300 is under 1000.
	 */
	private long nextButtonTime = 0;
	/**
	 * Bluetooth going off cancels all watch work; coming on clears the progress and message
	 * dialogs of whichever alarm screen sits on top of home_container.
	 */
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Reads the adapter's current state instead of the intent extra, so the switch
				// acts on the state at the moment of handling.
				final int state = BluetoothAdapter.getDefaultAdapter().getState();
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
						//STOP SYNC IF SYNCING
						watchBleManager.cancelAll();
						break;
					case BluetoothAdapter.STATE_ON:
					case BluetoothAdapter.STATE_TURNING_ON:
						// The detail screen is added over this one in the same container, so only
						// the screen found there has its dialogs cleared.
						if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.home_container) instanceof AlarmListFragment) {
							hideStatus();
							dismissDialog3();
						} else if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.home_container) instanceof AlarmDetailFragment) {
							((AlarmDetailFragment) getFragmentManager().findFragmentById(R.id.home_container)).hideStatus();
							((AlarmDetailFragment) getFragmentManager().findFragmentById(R.id.home_container)).dismissDialog2();
						}
						break;
				}
			}
		}
	};
	/**
	 * Wearable name of the shown child, used as the Bluetooth target device name; stays empty when
	 * the child has no wearable.
	 */
	private String childId = "";
	/**
	 * The watch's own alarms from the first reply, kept only to be sorted and compared with
	 * alarms.
	 */
	private ArrayList<AlarmInfo> watchAlarms = new ArrayList<AlarmInfo>();
	/**
	 * The list the adapter shows and the server receives; the same instance is given to the
	 * adapter and returned by the getters, so it is always cleared and refilled in place.
	 */
	private ArrayList<AlarmInfo> alarms = new ArrayList<>();
	/**
	 * False until the watch is synced; while false, Add and item taps show the connection dialog
	 * instead of opening the detail screen.
	 */
	private boolean isEditMode = false;
	/**
	 * Set when alarms change on the watch from here or come back changed from the detail screen;
	 * while true, leaving the screen saves to the server first.
	 */
	private boolean hasChanges = false;
	/**
	 * Marks that the user asked to leave; the screen is popped only after a save succeeds without
	 * a message, or at once when nothing needs saving.
	 */
	private boolean pendingLeave = false;


	/**
	 * Stores the child under the same argument key that onCreate reads back.
	 */
	public static Fragment newInstance(Child child) {
		AlarmListFragment frag = new AlarmListFragment();
		Bundle args = new Bundle();
		args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
		frag.setArguments(args);
		return frag;

	}

	/**
	 * A profile update may retarget the watch or close the screen; a watch settings update reloads
	 * the list from the hub.
	 */
	private BroadcastReceiver updateProfileBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
					Child child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
					handleChildSwitch(child);
					// shownChild is replaced after handleChildSwitch, which compares the new child
					// against the old value still held in shownChild.
					AlarmListFragment.this.shownChild = child;
					break;
				case "com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS":
					refreshAlarms(shownChild);
					break;
			}

		}
	};

	/**
	 * The neutral button closes the screen while a fragment manager is still present, and
	 * otherwise just dismisses the dialog.
	 */
	private MessageDialog.DialogActionListener leaveDialogListener = new MessageDialog.DialogActionListener() {
		@Override
		public void onNeutral(DialogFragment dialog) {
			if (getFragmentManager() != null) {
				returnToParent();
			} else {
				dialog.dismissAllowingStateLoss();
			}
		}

		@Override
		public void onNegative(DialogFragment dialog) {
		}

		@Override
		public void onPositive(DialogFragment dialog) {
		}
	};

	/**
	 * Reads the child, reuses the health fragment's watch connection when that fragment is
	 * present, otherwise takes the shared manager instance, then points the manager at this
	 * fragment and at the child's device.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().trackPage(PageName.watch_alarms, null, getActivity());
		if (getArguments() != null) {
			shownChild = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
			if (shownChild != null && shownChild.getWearable() != null) {
				childId = shownChild.getWearable().getWearableName();
			}
		}
		/* init watch sync manager*/

		if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(FragmentTag.HealthFragment.getName()) instanceof WatchHealthFragment) {
			watchBleManager = ((WatchHealthFragment) getFragmentManager().findFragmentByTag(FragmentTag.HealthFragment.getName())).getWatchConnection();
		}
		if (watchBleManager == null) {
			watchBleManager = WatchBleManager.getInstance(AlarmListFragment.this);
		}
		watchBleManager.setStatusListener(AlarmListFragment.this);
		watchBleManager.setFragment(AlarmListFragment.this);
		watchBleManager.setErrorStatus(0);
		watchBleManager.setTargetDeviceName(childId);

		// When not yet connected, the adapter is set up, but the service starts only if Bluetooth
		// is already on; otherwise it starts after the enable-Bluetooth result in
		// onActivityResult.
		if (!watchBleManager.isConnected()) {
			watchBleManager.initBluetoothAdapter(getActivity());
			if (watchBleManager.isBluetoothEnabled()) {
				watchBleManager.startService(getActivity());
			}
		}
		IntentFilter filterIntent = new IntentFilter();
		watchBleManager.registerDeviceReceiver(getActivity(), filterIntent);

	}

	/**
	 * Local receivers are registered here and unregistered in onDestroyView, one pair per view.
	 * The root view takes focus so its key listener sees Back, which goes through leaveScreen to
	 * save before leaving.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
		registerUpdateReceiver();
		initViews();
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					AlarmListFragment.this.pendingLeave = true;
					leaveScreen(false);
					return true;
				} else {
					return false;
				}
			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Checks Bluetooth each time the screen becomes visible.
		bluetoothChecker.checkBluetooth(getActivity());
	}

	private PermissionHelper bluetoothChecker = new PermissionHelper();

	/**
	 * Stops when ensureBluetoothEnabled returns false. Syncs at once only when already connected;
	 * otherwise the sync waits for the manager to call onConnected.
	 */
	private void tryStartSync() {
		if (!watchBleManager.ensureBluetoothEnabled(AlarmListFragment.this)) {
			return;
		}
		if (watchBleManager.isConnected()) {
			onConnected();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111: enable bluetooth request, 1415: alarm detail screen
		if (requestCode == 111) {
			// Turns the enable prompt off and starts the service, then posts the connect 200 ms
			// later on the main thread. A refusal leaves the screen, saving first if there are
			// changes.
			if (resultCode == Activity.RESULT_OK) {
				watchBleManager.setEnablePromptAllowed(false);
				watchBleManager.startService(getActivity());
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						watchBleManager.connectService(getActivity());
					}
				}, 200);
			} else {
				pendingLeave = true;
				leaveScreen(false);
			}
		} else if (requestCode == 1415 && resultCode == Activity.RESULT_OK) {
			// Back from the detail screen: restores page tracking and Back handling, and makes
			// this fragment the shared manager's listener again.
			AnalyticsTracker.getInstance().trackPage(PageName.watch_alarms, null, getActivity());
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						pendingLeave = true;
						leaveScreen(false);
						return true;
					} else {
						return false;
					}
				}
			});
			watchBleManager.setStatusListener(AlarmListFragment.this);
			watchBleManager.setFragment(AlarmListFragment.this);
			watchBleManager.setErrorStatus(0);
			// The detail screen must return an intent here, because data is read without a null
			// check.
			boolean isRefresh = data.getBooleanExtra("com.nets.smartbuddy.args.ARG_IS_LOAD", false);
			// A true load flag marks changes and re-reads the watch list; since cleanHouse is
			// already false, that reply replaces alarms and triggers a save.
			if (isRefresh) {
				hasChanges = true;
				onConnected();
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// 112 is the request code used by requestLocationPermission; a denial shows a toast
			// and leaves the screen.
			case 112:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryStartSync();
				} else {
					Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
					pendingLeave = true;
					leaveScreen(false);
				}
				break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Shows the hub's header only while this fragment is visible and the hub sits in
		// main_container.
		if (isVisible() && getActivity() != null && getActivity().getFragmentManager() != null && getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {
			((ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container)).setHomeHeaderVisible(true);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Closes both dialogs along with the view so neither outlives it.
		super.onDestroyView();
		unregisterUpdateReceiver();
		dismissDialog3();
		hideStatus();
	}

	private void registerUpdateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
		intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateProfileBroadcast, intentFilter);
	}

	private void unregisterUpdateReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateProfileBroadcast);
	}

	/**
	 * Acts only when both children are known and their ids differ. If the new child's wearable
	 * supports alarms according to DeviceModelConfig, the watch target is switched to it; a child
	 * without such a wearable, or with an empty wearable name, closes the screen.
	 */
	private void handleChildSwitch(Child child) {
		if (child != null && shownChild != null && child.getId() != shownChild.getId()) {
			if (child.getWearable() != null && !child.getWearable().getWearableName().isEmpty()) {
				NotificationSettings feat = DeviceModelConfig.getFeaturesForWearable(child.getWearable());
				if (feat.isAlarm()) {
					childId = child.getWearable().getWearableName();
					watchBleManager.setTargetDeviceName(childId);
				} else {
					returnToParent();
				}
			} else {
				returnToParent();
			}
		}
	}


	@Override
	public void onChildSelected(Child child) {
		super.onChildSelected(child);
		// Switching child drops edit mode, so the new child must go through the connection dialog,
		// and any open connection to the previous watch is cancelled.
		if (child.getId() != shownChild.getId()) {
			exitEditMode();
			if (watchBleManager.isConnected()) {
				watchBleManager.cancelConnection();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The view is disabled briefly and taps within 1000 ms of the last accepted one are
		// dropped.
		AppUtils.getInstance().disableTemporarily(v);
		if (SystemClock.elapsedRealtime() - nextButtonTime < 1000) {
			return;
		}
		nextButtonTime = SystemClock.elapsedRealtime();
		switch (v.getId()) {
			case R.id.btn_add_alarm:
				onAddAlarmClicked();
				break;
			case R.id.btn_back:
				pendingLeave = true;
				leaveScreen(false);
				break;
			case R.id.txt_right_text:
				// Clearing connectedAlert stops a later sync from also opening the add screen.
				connectedAlert = false;
				onEditClicked();
				break;

		}
	}

	/**
	 * Set when the connection dialog is opened from Add; once sync finishes and edit mode turns
	 * on, updateListState opens the add screen automatically.
	 */
	private boolean connectedAlert = false;

	private void onAddAlarmClicked() {
		if (!isAdded()) return;
		// Before sync, Add only asks to connect. In edit mode the detail screen is added over this
		// one with request code 1415, so its result returns to onActivityResult, and this screen
		// is hidden and kept in the back stack.
		if (!isEditMode) {
			connectedAlert = true;
			showConnectionDialog();
		} else {
			AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnNewAlarm, null, getActivity());
			connectedAlert = false;
			Fragment fragment = AlarmDetailFragment.newInstance(shownChild);
			fragment.setTargetFragment(AlarmListFragment.this, 1415);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
			ft.add(R.id.home_container, fragment, AlarmDetailFragment.class.getSimpleName());
			ft.addToBackStack(AlarmDetailFragment.class.getSimpleName());
			ft.hide(AlarmListFragment.this);
			ft.commit();
		}
	}

	private void initViews() {
		/* GUI */
		RecyclerView mListView = ((RecyclerView) rootView.findViewById(R.id.rcv_alarm_list));
		mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter holds the same alarms list, so later clear/addAll calls followed by
		// notifyDataSetChanged update the view.
		adapter = new AlarmAdapter(getActivity(), alarms);
		adapter.setEditMode(isEditMode);
		adapter.setListener(alarmItemListener);
		mListView.setAdapter(adapter);

		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.alarm_title));
		addAlarmButton = (Button) rootView.findViewById(R.id.btn_add_alarm);
		addAlarmButton.setOnClickListener(this);

		// Loads the hub's copy of the alarms and sets the Add button; this must come after the
		// adapter is created, since refreshAlarms notifies it.
		refreshAlarms(shownChild);
	}

	/**
	 * Every exit goes through saveAlarms; the pop itself happens there or after the save result
	 * arrives.
	 */
	private void leaveScreen(boolean isFromSetup) {
		saveAlarms(isFromSetup);
	}

	private void saveAlarms(final boolean isFromSetup) {
		// With changes, each alarm is converted by toAlarmData into an "alarm" command for the
		// child. A normal leave shows progress and gets a callback; from setup, the request is
		// handed to the hub's executeWithProgress with no callback here. Without changes, the
		// screen pops only when leaving was asked and not from setup.
		if (hasChanges) {
			ArrayList data = new ArrayList<>();
			for (int i = 0; i < alarms.size(); i++) {
				data.add(alarms.get(i).toAlarmData(getActivity()));
			}
			WatchCommandRequest request = new WatchCommandRequest(getActivity())
					.setCommand("alarm", data, shownChild.getId());
			if (!isFromSetup) {
				showStatus(getString(R.string.please_wait));
				request
						.withCallback(new ResultCallback<Object>() {
							@Override
							public void onResult(ApiResult<Object> result) {
								hideStatus();
								// A null message counts as success: showSaveResult(0, "", false)
								// pops if a leave is pending, then the hub's copy is updated if
								// the hub is still found under its tag.
								hasChanges = false;
								if (result.getMessage() == null) {
									showSaveResult(0, "", false);
									if (getActivity() == null || getActivity().getFragmentManager() == null)
										return;
									if (!(getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment))
										return;
									ChildHubFragment grandFragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
									grandFragment.setAlarms(alarms);
								} else {
									showSaveResult(result.getCode(), result.getMessage(), isFromSetup);
								}
							}
						});
			} else {
				if (getActivity() == null || getActivity().getFragmentManager() == null ||
						!(getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment))
					return;
				ChildHubFragment grandFragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container);
				grandFragment.executeWithProgress(request);
			}
		} else if (getFragmentManager() != null && pendingLeave && !isFromSetup) {
			pendingLeave = false;
			returnToParent();
		}
	}

	/**
	 * Calls onActivityResult on the target fragment with 1405, RESULT_OK and no data, so a target
	 * fragment must have been set; then pops the back stack.
	 */
	private void returnToParent() {
		// tell the target fragment that this screen is closing
		getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}

	private void showSaveResult(int code, String message, boolean isFromSetup) {
		// A dialog appears for any nonzero code, or for code 0 with text: (0, "") pops when a
		// leave is pending, while (0, "x") shows "x" and stays. From setup, the error goes to the
		// hub's showErrorDialog.
		if ((code == 0 && !TextUtils.isEmpty(message)) || code != 0) {
			if (!isFromSetup) {
				MessageDialog dialog = MessageDialog.newInstance(code, "", message);
				if (getFragmentManager() == null) return;
				dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
			} else {
				if (getActivity() == null || getActivity().getFragmentManager() == null ||
						!(getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment))
					return;
				ChildHubFragment grandFragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container);
				grandFragment.showErrorDialog(code, message);
			}
		} else {
			if (getFragmentManager() != null && pendingLeave && !isFromSetup) {
				pendingLeave = false;
				returnToParent();
			}
		}
	}

	/**
	 * Returns the live list, not a copy; getAlarmList returns the same instance.
	 */
	public ArrayList<AlarmInfo> getAlarms() {
		return alarms;
	}

	/**
	 * Copies the hub's alarms into the shared list in place; a null hub list leaves it empty.
	 * Nothing changes if the hub is not found under its tag.
	 */
	private void refreshAlarms(Child child) {
		if (getActivity() == null || getActivity().getFragmentManager() == null) return;
		if (!(getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment))
			return;

		ChildHubFragment grandFragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
		ArrayList<AlarmInfo> alarmsTemp = grandFragment.getAlarms();
		alarms.clear();
		if (alarmsTemp != null) {
			alarms.addAll(alarmsTemp);
		}
		adapter.notifyDataSetChanged();
		updateAddButton();
	}

	private void onEditClicked() {
		if (!isEditMode) {
			showConnectionDialog();
		} else {
			exitEditMode();
		}
	}

	/**
	 * Runs only while this screen is the top fragment in home_container. With Bluetooth off it
	 * prompts and stops; on API 23 and up it asks for fine location with code 112 when missing;
	 * otherwise it goes to tryStartSync.
	 */
	private void requestLocationPermission() {
		if (getFragmentManager() == null ||
				!(getFragmentManager().findFragmentById(R.id.home_container) instanceof AlarmListFragment)) {
			return;
		}
		if (!bluetoothChecker.isBluetoothOn(getActivity())) {
			bluetoothChecker.promptBluetooth(getActivity(), false);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
			} else {
				tryStartSync();
			}
		} else {
			tryStartSync();
		}
	}


	/**
	 * Edit mode only ever turns on here, after each sync completion. A pending Add from the
	 * connection dialog then opens the add screen.
	 */
	private void updateListState() {
		if (!isEditMode) {
			toggleEditMode();
			refreshAdapter();
			if (connectedAlert) {
				connectedAlert = false;
				onAddAlarmClicked();
			}
		}
	}

	private void toggleEditMode() {
		if (!isEditMode) {
			isEditMode = true;
		} else {
			isEditMode = false;
		}
	}

	private void refreshAdapter() {
		adapter.setEditMode(isEditMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Leaves edit mode and redraws only when edit mode is on, so repeated calls do nothing.
	 */
	private void exitEditMode() {
		if (isEditMode) {
			toggleEditMode();
			refreshAdapter();
		}
	}

	private void updateAddButton() {
		// the watch holds at most 10 alarms
		if (alarms.size() >= 10) {
			addAlarmButton.setVisibility(View.GONE);
		} else {
			addAlarmButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConnectionChanged(boolean toggled) {

	}

	public boolean isWatchSynced() {
		return watchSynced;
	}

	public ArrayList<AlarmInfo> getAlarmList() {
		return alarms;
	}

	//sync methods

	/**
	 * Sorts the alarms read from the watch by index and checks whether they match the app's alarms.
	 */
	private boolean alarmsInSync() {
		/* sort alarms*/
		Collections.sort(watchAlarms, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareIndex((AlarmInfo) o1, (AlarmInfo) o2);
			}

			public int compareIndex(AlarmInfo m1, AlarmInfo m2) {
				// Indexes are compared as strings, so ordering is lexicographic: indexes 2, 10, 1
				// sort as 1, 10, 2.
				return String.valueOf(m1.getIndex()).compareTo(String.valueOf(m2.getIndex()));
			}
		});

		// The lists match only when their sizes are equal and each pair at the same position
		// passes equalsAlarm.
		if (alarms.size() != watchAlarms.size()) {
			return false;
		}

		for (int i = 0; i < alarms.size(); i++) {
			if (!alarms.get(i).equalsAlarm(watchAlarms.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Differing lists go through the push sequence; matching ones finish the sync at once.
	 */
	private void onWatchAlarmsLoaded() {
		if (!alarmsInSync()) {
			pushAlarmsToWatch();
		} else {
			onSyncComplete();
		}

	}

	/**
	 * Marks the watch synced, clears progress and turns on edit mode through updateListState.
	 */
	private void onSyncComplete() {
		watchSynced = true;
		hideStatus();
		updateAddButton();
		updateListState();
	}

	private void deleteAlarm(final int position) {
		// Once synced, a single alarm marked with action 2 is sent by setAlarm; its reply marks
		// changes and re-reads the whole list through onConnected, which replaces alarms and
		// saves. Before sync, the alarm is removed locally and the whole list is pushed.
		if (watchSynced) {
			if (!bluetoothChecker.isBluetoothOn(getActivity())) {
				bluetoothChecker.promptBluetooth(getActivity(), false);
				return;
			}
			WatchSyncManager.AlarmSyncCallback fetchAlarmsCallback = new WatchSyncManager.AlarmSyncCallback() {
				@Override
				public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
					hasChanges = true;
					onConnected();
				}
			};
			AlarmInfo info = alarms.get(position);
			info.setAction(2);
			watchBleManager.setAlarm(R.string.syncing, R.string.sync_watch_failed_sync_text, info, fetchAlarmsCallback);
		} else {
			alarms.remove(position);
			pushAlarmsToWatch();
		}
	}

	private void setAlarmEnabled(final int position, final boolean enabled) {
		if (!bluetoothChecker.isBluetoothOn(getActivity())) {
			bluetoothChecker.promptBluetooth(getActivity(), false);
			return;
		}
		WatchSyncManager.AlarmSyncCallback callback = new WatchSyncManager.AlarmSyncCallback() {
			@Override
			public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
				if (AlarmListFragment.this.alarms.size() > 0) {
					hasChanges = true;
					AlarmListFragment.this.alarms.get(position).setOn(enabled);
					adapter.notifyDataSetChanged();
				}
			}
		};

		// The repeat field is rebuilt from the alarm's current days plus the enabled flag by
		// WatchPacketFactory, and the alarm is marked with action 1. The info object is changed
		// before sending, while the shown on flag is set only in the reply, and only if the list
		// is non-empty.
		AlarmInfo info = alarms.get(position);
		int dayOfWeek = info.getDayOfWeeks();
		ArrayList<CheckableItem> days = WatchPacketFactory.instance.toDays(dayOfWeek);
		int newDays = WatchPacketFactory.instance.encodeRepeat(enabled, days);
		info.setDayOfWeeks(newDays);
		info.setAction(1);
		watchBleManager.setAlarm(R.string.syncing, R.string.sync_watch_failed_sync_text, info, callback);
	}

	/**
	 * Asks the watch for its alarm status first and sends the list only from that reply, so the
	 * two steps run in order.
	 */
	private void pushAlarmsToWatch() {
		WatchSyncManager.AlarmSyncCallback fetchAlarmsCallback = new WatchSyncManager.AlarmSyncCallback() {
			@Override
			public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
				sendAlarmsToWatch();
			}
		};
		watchBleManager.requestAlarmStatus(fetchAlarmsCallback);
	}

	private void sendAlarmsToWatch() {
		// An empty list finishes the sync without sending anything. Otherwise setAlarmList sends
		// the list, and its reply re-reads the watch through onConnected; because cleanHouse is
		// false by then, that reply fills alarms and turns on edit mode.
		if (alarms.size() <= 0) {
			onSyncComplete();
			return;
		}
		WatchSyncManager.AlarmSyncCallback fetchAlarmsCallback = new WatchSyncManager.AlarmSyncCallback() {
			@Override
			public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
				watchSynced = true;
				onConnected();
			}
		};
		watchBleManager.setAlarmList(R.string.syncing, R.string.sync_watch_failed_sync_text, alarms, fetchAlarmsCallback);
	}

	@Override
	public void onConnected() {
		// Every path that re-reads the watch comes through here, and each reply goes to
		// syncCallback.
		watchBleManager.requestAlarmList(syncCallback);
	}

	//Sync manager callback-----------------------------------------------------------------------------------------------------
	private WatchSyncManager.AlarmSyncCallback syncCallback = new WatchSyncManager.AlarmSyncCallback() {
		@Override
		public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
			// The progress shown here is cleared by onSyncComplete, or by the watch manager
			// through hideStatus.
			if (cleanHouse) {
				showStatus(getString(R.string.please_wait));
				AlarmListFragment.this.watchAlarms.clear();
				AlarmListFragment.this.watchAlarms.addAll(alarms);
				cleanHouse = false;
				onWatchAlarmsLoaded();
			} else {
				AlarmListFragment.this.alarms.clear();
				AlarmListFragment.this.alarms.addAll(alarms);
				adapter.notifyDataSetChanged();
				if (hasChanges) {
					// Saves as a normal leave; pendingLeave decides whether the screen then pops.
					saveAlarms(false);
				}
				updateAddButton();
				updateListState();
			}
		}
	};

	// adapter listener
	private AlarmItemListener alarmItemListener = new AlarmItemListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (SystemClock.elapsedRealtime() - nextButtonTime < 1000) {
				return;
			}
			nextButtonTime = SystemClock.elapsedRealtime();
			if (!isAdded()) return;
			// In edit mode, opens the detail screen for the tapped alarm with request code 1415;
			// before sync, asks to connect without the automatic add.
			if (isEditMode) {
				AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditAlarm, null, getActivity());
				Fragment fragment = AlarmDetailFragment.newInstance(shownChild, alarms.get(position));
				fragment.setTargetFragment(AlarmListFragment.this, 1415);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
				ft.add(R.id.home_container, fragment, AlarmDetailFragment.class.getSimpleName());
				ft.addToBackStack(AlarmDetailFragment.class.getSimpleName());
				ft.hide(AlarmListFragment.this);
				ft.commit();
			} else {
				connectedAlert = false;
				showConnectionDialog();
			}
		}

		@Override
		public void onItemToggle(View view, int position, boolean isChecked) {
			setAlarmEnabled(position, isChecked);
		}

		@Override
		public void onItemLongClick(View view, int position) {
			// Long presses use a shorter 400 ms window before deleting.
			if (SystemClock.elapsedRealtime() - nextButtonTime < 400) {
				return;
			}
			nextButtonTime = SystemClock.elapsedRealtime();
			deleteAlarm(position);
		}
	};

	/**
	 * Each button dismisses the dialog and clears the field, because the show methods refuse to
	 * open a new dialog while it is set. For the connection dialog, the positive button starts the
	 * Bluetooth and permission chain; for an error dialog, it hides progress.
	 */
	private MessageDialog.DialogActionListener createDialogListener(final Boolean isConnectDialog) {
		return new MessageDialog.DialogActionListener() {
			@Override
			public void onNegative(DialogFragment dialog) {
				if (AlarmListFragment.this.dialog != null) {
					AlarmListFragment.this.dialog.dismiss();
					AlarmListFragment.this.dialog = null;
				}
				if (isConnectDialog) {
					AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSetAlarms_Cancel, null, getActivity());
				}
			}

			@Override
			public void onPositive(DialogFragment dialog) {
				if (AlarmListFragment.this.dialog != null) {
					AlarmListFragment.this.dialog.dismiss();
					AlarmListFragment.this.dialog = null;
				}
				if (isConnectDialog) {
					AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSetAlarms_LinkNow, null, getActivity());
					requestLocationPermission();
				} else {
					hideStatus();
				}
			}

			@Override
			public void onNeutral(DialogFragment dialog) {
				if (AlarmListFragment.this.dialog != null) {
					AlarmListFragment.this.dialog.dismiss();
					AlarmListFragment.this.dialog = null;
				}
				hideStatus();
			}
		};
	}

	/**
	 * Positions are adapter positions, used directly as indexes into alarms.
	 */
	public interface AlarmItemListener {
		void onItemClick(View view, int position);

		void onItemToggle(View view, int position, boolean isChecked);

		void onItemLongClick(View view, int position);

	}

	@Override
	public void showDialogWithListener(int title, String titleString, String message, MessageDialog.DialogActionListener dialogActionListener) {
		// Only one dialog is shown at a time through the shared field, and it cannot be cancelled,
		// so only its buttons or dismissDialog3 clear the field.
		if (getActivity() == null || dialog != null || !isAdded()) {
			return;
		}
		dialog = MessageDialog.newInstance(title, titleString, message);
		dialog.setListener(dialogActionListener);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
	}

	@Override
	public void onError(int title, String titleString, String message) {
		if (getActivity() == null || dialog != null || !isAdded()) {
			return;
		}
		dialog = MessageDialog.newInstance(title, titleString, message);
		dialog.setListener(createDialogListener(false));
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
	}

	public void showConnectionDialog() {
		if (getActivity() == null || dialog != null || !isAdded()) {
			return;
		}
		// Offers cancel or link-now; its listener routes link-now to requestLocationPermission.
		dialog = MessageDialog.newInstance(null, getString(R.string.suggetion_connection));
		dialog.setButtonLabels(getString(R.string.cancel), getString(R.string.link_now));
		dialog.setListener(createDialogListener(true));
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
	}

	public void dismissDialog3() {
		if (getActivity() == null) return;
		if (dialog != null) {
			// Dismissing with state loss allowed lets this run from a broadcast or from
			// onDestroyView after state has been saved.
			dialog.dismissAllowingStateLoss();
			dialog = null;
		}
	}

	@Override
	public void showStatus(String progressMessage) {
		// Updates the text of a dialog that is already showing instead of stacking a second one; a
		// new one cannot be cancelled by the user.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(progressMessage);
		} else {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void hideStatus() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
