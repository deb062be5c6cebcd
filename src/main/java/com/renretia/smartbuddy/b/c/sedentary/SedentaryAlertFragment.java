/*
 * Lets a user view and edit a sedentary reminder for a child's watch. It reads the current
 * reminder from the watch over Bluetooth and lets the user change the enabled switch, the repeat
 * days and the active time window. It then writes the reminder back to the watch and sends it to
 * the server as a "sedentary" command. The screen starts locked behind click-catching overlays.
 * Tapping an overlay or Edit opens a link prompt that leads through location settings, location
 * permission and Bluetooth to onConnected, which reads the watch and enters edit mode. The shared
 * sedentaryConfig is filled by the seekbar listeners, the watch read and the parent hub fragment,
 * while syncPending and exitRequested decide whether leaving first uploads the config or just pops
 * back.
 */
package com.renretia.smartbuddy.b.c.sedentary;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.RepeatDayAdapter;
import com.renretia.smartbuddy.customview.TwoThumbSeekbar;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.alarm.CheckableItem;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.WatchPacketFactory;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;
import com.renretia.smartbuddy.utils.bluetooth.WatchBleManager;
import com.renretia.smartbuddy.utils.bluetooth.WatchSyncManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles clicks for its own header and overlay views and also serves as the status listener the
 * watch connection reports to, so progress, error dialogs and connection events all come back
 * through this fragment.
 */
public class SedentaryAlertFragment extends BaseFragment implements View.OnClickListener, WatchSyncManager.BluetoothListener {

    //controls
    private View rootView;
    /**
     * timeSeekbar and stepsSeekbar use only their left thumb, while periodSeekbar uses both thumbs
     * for the start and end of the active window, in decimal hours.
     */
    private TwoThumbSeekbar timeSeekbar, stepsSeekbar, periodSeekbar;
    private Switch enableSwitch;
    private RepeatDayAdapter adapter;
    private View periodBlurView, repeatBlurView, enableBlurView;
    private LinearLayout contentLayout;
    private TextView rightText, startTimeText, endTimeText, suggestionText;

    /**
     * Minutes range for the single-thumb time seekbar, from 15 to 180.
     */
    private final float minTimeValue = 15;
    private final float maxTimeValue = 180;

    private final float minStepsValue = 50;
    private final float maxStepsValue = 500;

    /**
     * Period bounds in decimal hours: 14 and 18 are the same moments as the 02:00 PM and 06:00 PM
     * defaults below, so thumbs and text agree on first display.
     */
    private final float minPeriodValue = 14f;
    private final float maxPeriodValue = 18f;

    private final String defaultStartTime = "02:00 PM";
    private final String defaultEndTime = "06:00 PM";
    /**
     * Locale.ENGLISH keeps the AM/PM markers parseable whatever the device language is, since the
     * default strings are parsed with this format.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    private ProgressDialog progressDialog;
    /**
     * Single slot for the current message dialog; each show method creates a dialog only while
     * this is null, and the listeners set it back to null after dismissing.
     */
    private MessageDialog dialog;

    private Child child;
    /**
     * Defaults used when the hub fragment gives no positive interval and steps; syncToWatch and
     * getConfigFromViews write these targets into the reminder, not the seekbar values.
     */
    private int stepsTarget = 250;
    private int minutesTarget = 60;

    //bluetooth
    private WatchBleManager watchManager;

    /**
     * Reacts to adapter power changes: off or turning off cancels all watch work, while on or
     * turning on stops the connect timer and closes any progress or message dialog.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's current state directly instead of the state extra carried by
                // the intent.
                final int newState = BluetoothAdapter.getDefaultAdapter().getState();
                switch (newState) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        watchManager.cancelAll();
                        break;


                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        watchManager.cancelConnectTimer();
                        hideStatus();
                        dismissMessageDialog();
                        break;
                }
            }
        }
    };
    //props
    private String childId = "";
    /**
     * Starts as an empty reminder and is replaced wholesale by loadChildConfig or a watch read, so
     * the seekbar listeners always write into whichever object is current.
     */
    private SedentaryReminder sedentaryConfig = new SedentaryReminder();
    /**
     * Shared by reference with the adapter; updateViews clears and refills this same list so the
     * adapter sees the change after notifyDataSetChanged.
     */
    private ArrayList<CheckableItem> repeatDays = new ArrayList<>();

    /**
     * editMode flips on each completed watch read and each completed watch write; syncPending
     * becomes true only after a watch write and is cleared when the server replies.
     */
    private boolean editMode = false;
    private boolean syncPending = false;
    /**
     * Set by every back path so that finishing an upload, or finding nothing to upload, returns to
     * the target fragment.
     */
    private boolean exitRequested = false;
    /**
     * Time of the last accepted click, on the elapsedRealtime clock, used by the one-second
     * debounce in onClick.
     */
    private long lastClickTime = 0;

    public SedentaryAlertFragment() {

    }

    /**
     * Stores the child under the same argument key that onCreate reads back.
     */
    public static Fragment newInstance(final Child child) {
        final Fragment fragment = new SedentaryAlertFragment();
        final Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackPage(PageName.watch_stay_active,
            null,
            getActivity());

        //get from arguments
        if (getArguments() != null) {
            // The wearable's name becomes childId, which is passed to the watch manager as the
            // target device name.
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            if (child != null) {
                if (child.getWearable() != null) {
                    childId = child.getWearable().getWearableName();
                }
            }
        }

        //retrieve bluetooth connection instance
        if (getFragmentManager() != null) {
            // Reuses the health screen's existing watch connection when that fragment is present;
            // only otherwise does it fall back to the shared manager instance.
            final Fragment fragment = getFragmentManager().findFragmentByTag(FragmentTag.HealthFragment.getName());
            if (fragment instanceof WatchHealthFragment) {
                watchManager = ((WatchHealthFragment) fragment).getWatchConnection();
            }
        }
        if (watchManager == null) {
            watchManager = WatchBleManager.getInstance(this);
        }

        //get target steps from hub manager
        if (getActivity() != null && getActivity().getFragmentManager() != null) {
            // Targets come from the hub's account status only when both values are positive. For
            // example, interval 0 with steps 300 keeps 60 minutes and 250 steps.
            final Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment) {
                AppConfig status = ((ChildHubFragment) fragment).getAccountStatus();
                if (status != null) {
                    if (status.getWearableSedentary() != null) {
                        if (status.getWearableSedentary().getDefaultInterval() > 0 &&
                            status.getWearableSedentary().getDefaultSteps() > 0) {

                            stepsTarget = status.getWearableSedentary().getDefaultSteps();
                            minutesTarget = status.getWearableSedentary().getDefaultInterval();

                        }
                    }
                }
            }
        }

        // Points the manager at this fragment before any connect attempt, so status and error
        // callbacks land here.
        watchManager.setStatusListener(this);
        watchManager.setFragment(this);
        watchManager.setErrorStatus(2);
        watchManager.setTargetDeviceName(childId);

        // When not yet connected, this only prepares the adapter and starts the service if
        // Bluetooth is already on; the actual connect happens later through onActivityResult or
        // checkLocationAndSync.
        if (!watchManager.isConnected()) {
            watchManager.initBluetoothAdapter(getActivity());
            if (watchManager.isBluetoothEnabled()) {
                watchManager.startService(getActivity());
            }
        }

        final IntentFilter filter = new IntentFilter();
        watchManager.registerDeviceReceiver(getActivity(), filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sedentary, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches the location helper on every start so it holds the current activity.
        locationHelper.attach(getActivity());
    }

    /**
     * Stops if ensureBluetoothEnabled reports false. If already connected it reads the watch at
     * once; otherwise the read starts when the manager calls onConnected.
     */
    private void checkLocationAndSync() {
        if (!watchManager.ensureBluetoothEnabled(this)) {
            return;
        }

        if (watchManager.isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result for request code 111. On OK it turns off further enable prompts, starts the
        // service and connects 200 ms later. Otherwise it leaves through leaveWith, which pops
        // back when nothing is pending.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                watchManager.setEnablePromptAllowed(false);
                watchManager.startService(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        watchManager.connectService(getActivity());
                    }
                }, 200);
            } else {
                exitRequested = true;
                leaveWith(false);
            }
        } else if (requestCode == 1415) {
            // Result for request code 1415: re-registers this fragment with the manager, then
            // reads the watch only when the returned intent's boolean extra is true.
            if (resultCode == Activity.RESULT_OK) {
                watchManager.setStatusListener(this);
                watchManager.setFragment(this);
                watchManager.setErrorStatus(2);
                boolean isSync = data.getBooleanExtra("com.nets.smartbuddy.args.ARG_IS_LOAD", false);
                if (isSync) {
                    onConnected();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission result for request code 112: granted continues to the Bluetooth check, denied
        // shows a toast and leaves the screen.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationAndSync();
            } else {
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
                exitRequested = true;
                leaveWith(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes both dialogs together with the view so that neither remains tied to a view that
        // is gone.
        dismissMessageDialog();
        hideStatus();
    }

    //helpers

    private void onTopRightClicked() {
        // Outside edit mode the button offers to link the watch; in edit mode it acts as Save and
        // writes to the watch.
        if (!editMode) {
            showLinkDialog();
        } else {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnStayActive_Save,
                null,
                getActivity());
            syncToWatch();
        }
    }

    /**
     * Runs 200 ms after the link dialog closes. It checks location services first, then the fine
     * location permission on API 23 and above, and only then Bluetooth.
     */
    private void requestLocationPermission() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!locationHelper.isLocationEnabled(getActivity())) {
                    locationHelper.showLocationSettings(getActivity(), Boolean.FALSE);
                    return;
                }

                if (Build.VERSION.SDK_INT >= 23) {
                    final int locationPermission = ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
                    if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 112);
                    } else {
                        checkLocationAndSync();
                    }
                } else {
                    checkLocationAndSync();
                }
            }
        }, 200);
    }

    private void initViews() {
        periodBlurView = rootView.findViewById(R.id.period_blur_view);
        repeatBlurView = rootView.findViewById(R.id.repeat_blur_view);
        enableBlurView = rootView.findViewById(R.id.enable_blur_view);
        contentLayout = rootView.findViewById(R.id.ll_content);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.sedentary_alert));
        rightText = rootView.findViewById(R.id.txt_right_text);
        rightText.setVisibility(View.VISIBLE);
        updateEditButton();
        rightText.setOnClickListener(this);
        enableSwitch = rootView.findViewById(R.id.sw_enable);

        RecyclerView repeatList = rootView.findViewById(R.id.rcv_repeat_day);
        // Seven columns so that the seven day items sit in one row.
        repeatList.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        adapter = new RepeatDayAdapter(getActivity(), repeatDays);
        repeatList.setAdapter(adapter);
        timeSeekbar = rootView.findViewById(R.id.tts_time_setup);
        stepsSeekbar = rootView.findViewById(R.id.tts_steps_setup);
        periodSeekbar = rootView.findViewById(R.id.tts_period_setup);
        startTimeText = rootView.findViewById(R.id.txt_start);
        endTimeText = rootView.findViewById(R.id.txt_end);

        // Overlays cover the settings from the start and block input until edit mode hides them.
        setOverlayVisible(true);
        initRepeatDays();

        suggestionText = rootView.findViewById(R.id.txt_suggestion);

        timeSeekbar.setShowValue(false);
        timeSeekbar.setShowSecondThumb(false);
        timeSeekbar.setRange(false, minTimeValue, maxTimeValue);
        // Rounds the thumb to whole minutes, so 47.6 becomes 48; syncToWatch later replaces this
        // value with minutesTarget.
        timeSeekbar.listener = new TwoThumbSeekbar.OnThumbChangeListener() {
            @Override
            public void onLeftThumbChanged(float leftValue) {
                sedentaryConfig.setPeriodTime(Math.round(leftValue));
            }

            @Override
            public void onRightThumbChanged(float rightValue) {

            }
        };
        timeSeekbar.reinitialize();

        stepsSeekbar.setShowValue(false);
        stepsSeekbar.setShowSecondThumb(false);
        stepsSeekbar.setRange(false, minStepsValue, maxStepsValue);
        stepsSeekbar.listener = new TwoThumbSeekbar.OnThumbChangeListener() {
            @Override
            public void onLeftThumbChanged(float leftValue) {
                // Rounds the thumb to whole steps; syncToWatch later replaces this value with
                // stepsTarget.
                sedentaryConfig.setExpectedStep(Math.round(leftValue));
            }

            @Override
            public void onRightThumbChanged(float rightValue) {

            }
        };
        stepsSeekbar.reinitialize();

        periodSeekbar.setShowTextBelow(false);
        periodSeekbar.setDateFormat(timeFormat);
        periodSeekbar.setShowValue(false);
        periodSeekbar.setRangeMinus(10);
        periodSeekbar.listener = new TwoThumbSeekbar.OnThumbChangeListener() {
            @Override
            public void onLeftThumbChanged(float leftValue) {
                // The thumb value's integer part is the hour, and its fraction times 100, rounded,
                // is the minute. For example, 14.3 gives hour 14 and minute 30.
                int startHour = (int) leftValue;
                int startMinute = Math.round(100 * (leftValue - startHour));


                sedentaryConfig.setStartHour(startHour);
                sedentaryConfig.setStartMinute(startMinute);

                startTimeText.setText(sedentaryConfig.formatDecimalTime(leftValue));
            }

            @Override
            public void onRightThumbChanged(float rightValue) {
                // Same split for the end thumb: 17.45 gives hour 17 and minute 45.
                int endHour = (int) rightValue;
                int endMinute = Math.round(100 * (rightValue - endHour));

                sedentaryConfig.setEndHour(endHour);
                sedentaryConfig.setEndMinute(endMinute);

                endTimeText.setText(sedentaryConfig.formatDecimalTime(rightValue));
            }
        };
        periodSeekbar.reinitialize();

        // Applied after all the listeners are in place, so the defaults reach both the seekbar and
        // the reminder.
        setDefaultTimes();

        ((TextView) rootView.findViewById(R.id.txt_sedentary_warning)).setText(getString(R.string.sedentary_warning,
            minutesTarget,
            stepsTarget));

        // Taps on the overlays go to onClick, which shows the link prompt while the screen is not
        // in edit mode.
        periodBlurView.setOnClickListener(this);
        repeatBlurView.setOnClickListener(this);
        enableBlurView.setOnClickListener(this);

        // The root needs focus for the key listener to get the back key; acting only on ACTION_UP
        // means one press leaves once.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        exitRequested = true;
                        leaveWith(false);
                        return true;
                    }
                }
                return false;
            }
        });

        // Runs last because updateViews touches the switch, texts, adapter and seekbar created
        // above.
        loadChildConfig();
    }

    /**
     * Resets the switch and the thumbs to 14–18, then parses the default strings into the
     * reminder: "02:00 PM" gives HOUR_OF_DAY 14 and minute 0, and "06:00 PM" gives 18 and 0. On a
     * ParseException the reminder's hours stay unchanged.
     */
    private void setDefaultTimes() {
        enableSwitch.setChecked(false);

        periodSeekbar.setSelectedRange(minPeriodValue, maxPeriodValue);
        periodSeekbar.reinitialize();
        startTimeText.setText(defaultStartTime);
        endTimeText.setText(defaultEndTime);

        Calendar tempCal = Calendar.getInstance();
        try {
            tempCal.setTime(timeFormat.parse(defaultStartTime));

            sedentaryConfig.setStartHour(tempCal.get(Calendar.HOUR_OF_DAY));
            sedentaryConfig.setStartMinute(tempCal.get(Calendar.MINUTE));

            tempCal.setTime(timeFormat.parse(defaultEndTime));

            sedentaryConfig.setEndHour(tempCal.get(Calendar.HOUR_OF_DAY));
            sedentaryConfig.setEndMinute(tempCal.get(Calendar.MINUTE));


        } catch (ParseException e) {

        }
    }

    /**
     * Ids run 0 to 6 starting with Sunday; Monday to Friday start checked and the weekend days
     * start unchecked.
     */
    private void initRepeatDays() {
        //Initialize Days
        repeatDays.add(new CheckableItem(0, getString(R.string.sun_short), false));
        repeatDays.add(new CheckableItem(1, getString(R.string.mon_short), true));
        repeatDays.add(new CheckableItem(2, getString(R.string.tue_short), true));
        repeatDays.add(new CheckableItem(3, getString(R.string.wed_short), true));
        repeatDays.add(new CheckableItem(4, getString(R.string.thu_short), true));
        repeatDays.add(new CheckableItem(5, getString(R.string.fri_short), true));
        repeatDays.add(new CheckableItem(6, getString(R.string.sat_short), false));
    }

    private void updateViews() {
        if (sedentaryConfig != null) {
            enableSwitch.setChecked(sedentaryConfig.isOn());

            // If decoding the reminder's day value yields an empty list, the current day items are
            // kept rather than cleared.
            ArrayList<CheckableItem> selectedDays =
                WatchPacketFactory.instance.toDays(sedentaryConfig.getDayOfWeek());

            if (selectedDays.size() > 0) {
                repeatDays.clear();
                repeatDays.addAll(selectedDays);
                adapter.notifyDataSetChanged();
            }

            startTimeText.setText(sedentaryConfig.formatStartTime());
            endTimeText.setText(sedentaryConfig.formatEndTime());

            // Converts the stored hour and minute into decimal hours, so 14:30 moves the thumb to
            // 14.5.
            periodSeekbar.setSelectedRange(
                toHours(sedentaryConfig.getStartHour(), sedentaryConfig.getStartMinute()),
                toHours(sedentaryConfig.getEndHour(), sedentaryConfig.getEndMinute())
            );

            periodSeekbar.reinitialize();
        }
    }

    /**
     * When the overlays are hidden, the content layout is made focusable and clickable so the
     * settings receive touches directly.
     */
    private void setOverlayVisible(boolean visible) {
        if (visible) {
            periodBlurView.setVisibility(View.VISIBLE);
            periodBlurView.setFocusable(true);
            periodBlurView.setClickable(true);

            repeatBlurView.setVisibility(View.VISIBLE);
            repeatBlurView.setFocusable(true);
            repeatBlurView.setClickable(true);

            enableBlurView.setVisibility(View.VISIBLE);
            enableBlurView.setFocusable(true);
            enableBlurView.setClickable(true);
        } else {
            periodBlurView.setVisibility(View.GONE);
            repeatBlurView.setVisibility(View.GONE);
            enableBlurView.setVisibility(View.GONE);

            contentLayout.setFocusable(true);
            contentLayout.setClickable(true);
        }
    }

    private void updateEditButton() {
        if (!editMode) {
            rightText.setText(getString(R.string.edit));
        } else {
            rightText.setText(getString(R.string.save));
        }
    }
    /**
     * Flips the mode, relabels the button, and shows the overlays only when the screen is not in
     * edit mode.
     */
    private void toggleEditMode() {
        if (!editMode) {
            editMode = true;
        } else {
            editMode = false;
        }

        updateEditButton();
        setOverlayVisible(!editMode);
    }
    /**
     * Takes the hub fragment's cached settings object itself, not a copy, and redraws the views
     * from it.
     */
    private void loadChildConfig() {
        if (getActivity() != null &&
            getActivity().getFragmentManager() != null &&
            getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment) {
            final ChildHubFragment fragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            final SedentaryReminder childSettings = fragment.getChildSettings();
            if (childSettings != null) {
                sedentaryConfig = childSettings;
                updateViews();
            }
        }
    }
    private void leaveWith(final boolean isFromRetro) {
        sendSedentaryConfig(isFromRetro);
    }
    /**
     * With nothing pending, it pops back only when an exit was requested, not in the retro case,
     * and a fragment manager exists; clearing exitRequested makes that happen once. Otherwise it
     * builds the "sedentary" command from the reminder and the child's id, which needs the child
     * from the arguments.
     */
    private void sendSedentaryConfig(final boolean isFromRetro) {
        if (!syncPending) {
            if (getFragmentManager() != null &&
                exitRequested && !isFromRetro) {
                exitRequested = false;
                returnToTarget();
            }
            return;
        }
        final WatchCommandRequest sedentaryRequest = new WatchCommandRequest(getActivity())
            .setCommand("sedentary", sedentaryConfig.toData(getActivity()), child.getId());
        // In the normal path this fragment shows progress and handles the reply. A null message
        // counts as success and stores the reminder in the hub fragment.
        if (!isFromRetro) {
            showStatus(getString(R.string.please_wait));
            sedentaryRequest.withCallback(new ResultCallback<Object>() {
                @Override
                public void onResult(final ApiResult<Object> result) {
                    hideStatus();
                    syncPending = false;
                    if (result.getMessage() == null) {
                        showResultMessage(0, "", isFromRetro);
                        if (getActivity() != null &&
                            getActivity().getFragmentManager() != null &&
                            getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment) {
                            final ChildHubFragment fragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                            fragment.setChildSettings(sedentaryConfig);
                        }
                    } else {
                        showResultMessage(result.getCode(), result.getMessage(), isFromRetro);
                    }
                }
            });
        } else {
            // In the retro path the request goes to the hub fragment in the main container, which
            // runs it with its own progress.
            if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {
                final ChildHubFragment fragment = (ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container);
                fragment.executeWithProgress(sedentaryRequest);
            }
        }
    }
    /**
     * Sends RESULT_OK with code 1406 to the target fragment and then pops the back stack; the
     * opener must have set a target fragment.
     */
    private void returnToTarget() {
        getTargetFragment().onActivityResult(1406, Activity.RESULT_OK, null);
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
    private void showResultMessage(final int errorCode, final String message, final boolean isFromRetro) {
        // Shows a dialog when the code is non-zero or the message is non-empty. For example, (0,
        // "") shows nothing and may return to the target, while (0, "Saved") or (5, "") shows a
        // dialog.
        if ((errorCode == 0 && !TextUtils.isEmpty(message)) || errorCode != 0) {
            if (!isFromRetro) {
                MessageDialog messageDialog = MessageDialog.newInstance(errorCode, "", message);
                if (getFragmentManager() != null) {
                    messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            } else {
                if (getActivity() != null &&
                    getActivity().getFragmentManager() != null &&
                    getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {

                    final ChildHubFragment fragment =
                        (ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container);
                    fragment.showErrorDialog(errorCode, message);
                }
            }
        } else {
            if (getFragmentManager() != null && exitRequested && !isFromRetro) {
                exitRequested = false;
                returnToTarget();
            }
        }
    }
    /**
     * Needs location services on and at least one repeat day. It then fills the reminder from the
     * targets, the switch and the encoded days, and asks the manager to write it to the watch. On
     * completion it marks the upload pending, leaves edit mode and sends the config to the server.
     */
    private void syncToWatch() {
        if (!locationHelper.isLocationEnabled(getActivity())) {//location not enabled
            locationHelper.showLocationSettings(getActivity(), Boolean.FALSE);
            return;
        }

        if (!hasRepeatDay()) {
            onError(0, getString(R.string.error), getString(R.string.please_select_day_repeat));
            return;
        }

        final WatchSyncManager.WatchSyncRequest watchSyncRequest = new WatchSyncManager.WatchSyncRequest() {
            @Override // successful
            public void onCompleted(final SedentaryReminder reminder) {
                syncPending = true;
                hideStatus();
                toggleEditMode();
                if (syncPending) {
                    sendSedentaryConfig(false);
                }
            }

            @Override
            public void onFailed() {
            }
        };

        sedentaryConfig.setExpectedStep(stepsTarget);
        sedentaryConfig.setPeriodTime(minutesTarget);
        sedentaryConfig.setOn(enableSwitch.isChecked());
        sedentaryConfig.setDayOfWeek(WatchPacketFactory.instance.encodeRepeat(
            sedentaryConfig.isOn(),
            repeatDays));

        watchManager.updateWatchInfo(
            R.string.syncing,
            R.string.sync_watch_failed_sync_text,
            sedentaryConfig,
            watchSyncRequest);
    }
    /**
     * Returns true as soon as any day is checked; an empty list returns false.
     */
    private boolean hasRepeatDay() {
        for (int i = 0; i < repeatDays.size(); i++) {
            if (repeatDays.get(i).isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a separate reminder for a caller without syncing. The Gson round trip makes a deep
     * copy, so changes to the result leave the live config untouched; with no config, the copy
     * starts from the 14:00–18:00 defaults.
     */
    public SedentaryReminder getConfigFromViews() {
        SedentaryReminder sedentaryConfig;
        if (this.sedentaryConfig != null) {
            final com.google.gson.Gson gson = new com.google.gson.Gson();
            sedentaryConfig = gson.fromJson(gson.toJson(this.sedentaryConfig), SedentaryReminder.class);
        } else {
            sedentaryConfig = new SedentaryReminder();

            Calendar tempCal = Calendar.getInstance();
            try {
                tempCal.setTime(timeFormat.parse(defaultStartTime));

                sedentaryConfig.setStartHour(tempCal.get(Calendar.HOUR_OF_DAY));
                sedentaryConfig.setStartMinute(tempCal.get(Calendar.MINUTE));

                tempCal.setTime(timeFormat.parse(defaultEndTime));

                sedentaryConfig.setEndHour(tempCal.get(Calendar.HOUR_OF_DAY));
                sedentaryConfig.setEndMinute(tempCal.get(Calendar.MINUTE));


            } catch (ParseException e) {

            }
        }

        // Applies the same overrides as syncToWatch: switch state, encoded days, and the interval
        // and step targets.
        sedentaryConfig.setOn(enableSwitch.isChecked());
        sedentaryConfig.setDayOfWeek(
            WatchPacketFactory.instance.encodeRepeat(
                sedentaryConfig.isOn(),
                repeatDays));

        sedentaryConfig.setPeriodTime(minutesTarget);
        sedentaryConfig.setExpectedStep(stepsTarget);

        return sedentaryConfig;
    }

    //        click listener
    @Override
    public void onClick(final View v) {
        // Each tap briefly disables the view, and taps within 1000 ms of the last accepted tap are
        // dropped. For example, taps at 5000 ms and 5600 ms accept only the first.
        AppUtils.getInstance().disableTemporarily(v);
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_back:
                exitRequested = true;
                leaveWith(false);
                break;
            case R.id.txt_right_text: // Right text
                onTopRightClicked();
                break;
            case R.id.period_blur_view:
            case R.id.repeat_blur_view:
            case R.id.enable_blur_view:
                // Overlay taps prompt for linking only outside edit mode; in edit mode they do
                // nothing.
                if (!editMode) {
                    showLinkDialog();
                }
                break;
        }
    }

    //        Watch sync listener
    @Override
    public void onConnected() {
        // Asks the manager to read the current reminder from the watch and feeds the result into
        // the views.
        WatchSyncManager.WatchSyncRequest watchSyncRequest = new WatchSyncManager.WatchSyncRequest() {
            @Override
            public void onCompleted(final SedentaryReminder reminder) {
                // Entering edit mode happens on every completed read. The progress dialog is
                // hidden here only when no reminder came back; a reminder read fills the views.
                toggleEditMode();
                if (reminder == null) {
                    hideStatus();
                } else {
                    // After this replacement the seekbar listeners write into the reminder read
                    // from the watch.
                    sedentaryConfig = reminder;
                    updateViews();
                }
            }

            @Override
            public void onFailed() {
            }
        };

        if (watchManager != null) {
            watchManager.requestWatchInfo(watchSyncRequest);
        }
    }
    @Override
    public void onConnectionChanged(final boolean connected) {

    }

    //        Dialog listener
    private MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onNegative(final DialogFragment dialog) {
        }
        @Override
        public void onNeutral(final DialogFragment dialog) {
            // Returns to the target when still attached; otherwise it only dismisses the dialog
            // without losing state.
            if (getFragmentManager() != null) {
                returnToTarget();
            } else {
                dialog.dismissAllowingStateLoss();
            }
        }
        @Override
        public void onPositive(DialogFragment dialog) {
        }
    };
    /**
     * Both Neutral and Positive dismiss the tracked dialog, clear the slot and hide progress; only
     * Neutral with isReturn also leaves the screen. onError passes false.
     */
    private MessageDialog.DialogActionListener createDialogListener(final boolean isReturn) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(final DialogFragment dialog) {
            }
            @Override
            public void onNeutral(final DialogFragment dialog) {
                if (SedentaryAlertFragment.this.dialog != null) {
                    SedentaryAlertFragment.this.dialog.dismiss();
                    SedentaryAlertFragment.this.dialog = null;
                }
                hideStatus();
                if (isReturn) {
                    returnToTarget();
                }
            }
            @Override
            public void onPositive(final DialogFragment dialog) {
                if (SedentaryAlertFragment.this.dialog != null) {
                    SedentaryAlertFragment.this.dialog.dismiss();
                    SedentaryAlertFragment.this.dialog = null;
                }
                hideStatus();
            }
        };
    }
    @Override
    public void showDialogWithListener(final int errorCode, final String errorTitle, final String errorMessage, final MessageDialog.DialogActionListener listener) {
        // Only creates a dialog when attached and the slot is empty; it is not cancelable, so the
        // user must press a button, and the listener clears the slot.
        if (getActivity() != null && dialog == null) {
            dialog = MessageDialog.newInstance(errorCode, errorTitle, errorMessage);
            dialog.setListener(listener);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }
    @Override
    public void onError(final int errorCode, final String errorTitle, final String errorMessage) {
        if (getActivity() != null && dialog == null) {
            dialog = MessageDialog.newInstance(errorCode, errorTitle, errorMessage);
            dialog.setListener(createDialogListener(false));
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }
    /**
     * Cancel only closes the prompt. Link now closes it and starts the location, permission and
     * Bluetooth chain in requestLocationPermission.
     */
    public void showLinkDialog() {
        if (getActivity() != null && dialog == null) {
            MessageDialog.DialogActionListener linkDialogListener =
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onNegative(final DialogFragment dialog) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnStayActive_Cancel,
                            null,
                            getActivity());
                        if (SedentaryAlertFragment.this.dialog != null) {
                            SedentaryAlertFragment.this.dialog.dismiss();
                            SedentaryAlertFragment.this.dialog = null;
                        }
                    }

                    @Override
                    public void onPositive(final DialogFragment dialog) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnStayActive_LinkNow,
                            null,
                            getActivity());
                        if (SedentaryAlertFragment.this.dialog != null) {
                            SedentaryAlertFragment.this.dialog.dismiss();
                            SedentaryAlertFragment.this.dialog = null;
                        }
                        requestLocationPermission();
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {
                    }
                };
            dialog = MessageDialog.newInstance(
                null,
                getString(R.string.suggetion_connection));
            dialog.setButtonLabels(
                getString(R.string.cancel),
                getString(R.string.link_now));
            dialog.setListener(linkDialogListener);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }
    public void dismissMessageDialog() {
        if (getActivity() != null && dialog != null) {
            // dismissAllowingStateLoss lets this run from onDestroyView or the Bluetooth receiver
            // even after the state has been saved.
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }
    @Override
    public void showStatus(final String message) {
        // Updates the message of a progress dialog that is already showing instead of stacking a
        // second one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    @Override
    public void hideStatus() {
        // Clears the field after dismissing so the next showStatus builds a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // PERMISSION.
    private PermissionHelper locationHelper = new PermissionHelper();

    /**
     * Converts an hour and minute to decimal hours: 14 and 30 give 14.5, and 18 and 0 give 18.0.
     */
    private float toHours(int hour, int minute) {
        return hour + (minute / 60f);
    }
}
