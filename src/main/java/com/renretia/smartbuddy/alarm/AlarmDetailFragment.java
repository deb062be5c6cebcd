/*
 * Runs the screen that adds or edits one watch alarm for a child. onCreate reads the child and an
 * optional alarm from the arguments, where an alarm means edit mode, and readies a
 * WatchBleManager. initViews then builds the enable switch, the time picker, a seven-day repeat
 * grid and an alarm-type list. saveAlarm validates the input, writes it into alarmInfo and checks
 * it for duplicates against the alarm list fragment. It then sends the single alarm with setAlarm,
 * or requests the watch's alarm status and sends a whole rebuilt list. Each success callback sets
 * alarmChanged, hides the progress dialog and calls closeAndReturn, which reports to the target
 * fragment and pops the back stack.
 */
package com.renretia.smartbuddy.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.AlarmTypeAdapter;
import com.renretia.smartbuddy.adapter.RepeatDayAdapter;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.alarm.CheckableItem;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.WatchPacketFactory;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;
import com.renretia.smartbuddy.utils.bluetooth.WatchBleManager;
import com.renretia.smartbuddy.utils.bluetooth.WatchSyncManager.AlarmSyncCallback;
import com.renretia.smartbuddy.utils.bluetooth.WatchSyncManager.BluetoothListener;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The BLE manager is given this fragment as its status listener, so the showStatus, hideStatus,
 * onConnected and onError overrides below are the ones it can call back into.
 */
public class AlarmDetailFragment extends BaseFragment implements View.OnClickListener, BluetoothListener {

    /**
     * Holds the wearable's name, not an address, and is passed to setTargetDeviceName; it stays
     * empty when the child or its wearable is missing.
     */
    private String watchAddress = "";
    private Child child;
    /**
     * Rebuilt through a Gson round trip, so saveAlarm can mutate it while removeOriginalAlarm
     * still serializes the untouched argument for comparison.
     */
    private AlarmInfo alarmInfo;

    private View rootView;
    private Switch enableSwitch;
    private TimePicker timePicker;
    private TextView rightTextView;
    private RepeatDayAdapter repeatDayAdapter;
    private AlarmTypeAdapter alarmTypeAdapter;

    private WatchBleManager syncManager;
    /**
     * Seven items with ids 0 to 6, Sunday first. The same list instance is handed to
     * RepeatDayAdapter, so fillFromAlarmInfo refills it in place and notifies the adapter rather
     * than replacing it.
     */
    private ArrayList<CheckableItem> repeatDays = new ArrayList<>();
    /**
     * Type codes in the order the list shows them.
     */
    private ArrayList<Integer> alarmTypes = new ArrayList<>();

    /**
     * Set to true only by the success callbacks, and sent back in closeAndReturn so the caller
     * knows whether to reload.
     */
    private boolean alarmChanged = false;

    /**
     * Non-null while a dialog is on screen. onError and showDuplicateAlarmDialog do nothing while
     * it is set, so at most one of their dialogs shows at a time, and every dismiss path must null
     * it.
     */
    private MessageDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * 1 when an alarm argument was given (edit) and 0 otherwise. It is written as the alarm's
     * action, passed to isDuplicateOf, and picks whether pushAlarmToWatch removes the original.
     */
    private int alarmMode = 0;

    /**
     * Time of the last accepted click on the elapsedRealtime clock, used for the 400 ms debounce
     * in onClick.
     */
    private long lastClickTime = 0;

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // While Bluetooth is on or coming up, any pending connect timer is cancelled; when it
            // goes off, all manager work is cancelled.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (BluetoothAdapter.getDefaultAdapter().getState()) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        syncManager.cancelConnectTimer();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        syncManager.cancelAll();
                        break;
                }
            }
        }
    };

    /**
     * Completion for the single-alarm setAlarm path; the received list is ignored and the screen
     * closes with alarmChanged set.
     */
    private AlarmSyncCallback syncCallback = new AlarmSyncCallback() {
        @Override
        public void onAlarmsReceived(ArrayList<AlarmInfo> alarms) {
            alarmChanged = true;
            hideStatus();
            closeAndReturn();
        }
    };

    public AlarmDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Edit mode: the alarm argument makes onCreate set alarmMode to 1 and fill the views from it.
     */
    public static Fragment newInstance(Child child, final AlarmInfo alarm) {
        Fragment fragment = new AlarmDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        args.putParcelable("com.nets.smartbuddy.args.ARG_ALARM_INFO", alarm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Add mode: with no alarm argument, alarmInfo stays null and alarmMode 0.
     */
    public static Fragment newInstance(Child child) {
        Fragment fragment = new AlarmDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    private PermissionHelper permissionHelper = new PermissionHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackPage(PageName.watch_alarms_add_or_edit, null, getActivity());
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            // With no alarm argument, Gson serializes null to "null" and reads it back as null, so
            // add mode still reaches the null check below.
            alarmInfo = new Gson().fromJson(new Gson().toJson((AlarmInfo) getArguments().getParcelable("com.nets.smartbuddy.args.ARG_ALARM_INFO")), AlarmInfo.class);
            if(child != null && child.getWearable() != null) {
                watchAddress = child.getWearable().getWearableName();
            }
            if (alarmInfo != null) {
                alarmMode = 1;
            } else {
                alarmMode = 0;
            }
        }

        // Reuses the connection owned by the health fragment when it is on the back stack, and
        // falls back to the shared instance otherwise.
        if (getFragmentManager() != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(FragmentTag.HealthFragment.getName());
            if (frag instanceof WatchHealthFragment) {
                syncManager = ((WatchHealthFragment) frag).getWatchConnection();
            }
        }

        if (syncManager == null) {
            syncManager = WatchBleManager.getInstance(this);
        }

        // These must be set before any connect starts, so that status and error callbacks reach
        // this fragment and the right device is targeted.
        syncManager.setStatusListener(this);
        syncManager.setFragment(this);
        syncManager.setErrorStatus(1);
        syncManager.setTargetDeviceName(watchAddress);

        // The service is started here only when the watch is not already connected and Bluetooth
        // is already on; otherwise onResume's ensureBluetoothEnabled and onActivityResult take
        // over.
        if (!syncManager.isConnected()) {
            syncManager.initBluetoothAdapter(getActivity());
            if (syncManager.isBluetoothEnabled()) {
                syncManager.startService(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm_detail, container, false);
        initViews();
        // The root view must hold focus for its key listener to see the back key. Back on
        // ACTION_DOWN goes through closeAndReturn so the result is delivered; returning true
        // consumes it, and every other event returns false.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        closeAndReturn();
                        return true;
                    }
                }
                return false;
            }
        });
        return rootView;
    }



    @Override
    public void onStart() {
        super.onStart();
        permissionHelper.checkPermissions(getActivity());
    }


    @Override
    public void onClick(View v) {
        // Drops a click that comes within 400 ms of the last accepted one. For example, with an
        // accepted tap at 1000 ms, a tap at 1300 is ignored and one at 1450 is handled; only
        // accepted taps move lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 400){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_back:
                closeAndReturn();
                break;
            case R.id.txt_right_text: {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSave, null, getActivity());
                saveAlarm();
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and up, a missing fine-location grant triggers request 112 and skips the
        // Bluetooth check until a later resume.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                return;
            }
        }
        if (!syncManager.ensureBluetoothEnabled(this)) {
            return;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 111 returns RESULT_OK, the enable prompt is switched off and the service
        // started. Connecting is posted 200 ms later on this thread's Handler, after startService.
        // Any other result closes the screen.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                syncManager.setEnablePromptAllowed(false);
                syncManager.startService(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncManager.connectService(getActivity());
                    }
                }, 200);
            } else {
                closeAndReturn();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 112) {
            // An empty result array counts as denied; the user is told and the screen closes.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
                closeAndReturn();
                return;
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing, so it does not outlive the fragment.
        hideStatus();
    }

    /**
     * Order matters: both adapters must exist before fillFromAlarmInfo, which selects and notifies
     * on them. The switch defaults to on for a new alarm.
     */
    private void initViews() {
        enableSwitch = rootView.findViewById(R.id.sw_enable);
        enableSwitch.setChecked(true);

        timePicker = rootView.findViewById(R.id.time_picker);
        styleTimePicker();

        RecyclerView repeatDayRecycler = (RecyclerView) rootView.findViewById(R.id.rcv_repeat_day);
        // Seven columns lay the whole week out in one row.
        repeatDayRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        loadRepeatDays();
        repeatDayAdapter = new RepeatDayAdapter(getActivity(), repeatDays);
        repeatDayRecycler.setAdapter(repeatDayAdapter);

        RecyclerView alarmTypeRecycler = (RecyclerView) rootView.findViewById(R.id.rcv_alarm_type);
        alarmTypeRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        loadAlarmTypes();
        alarmTypeAdapter = new AlarmTypeAdapter(getActivity(), alarmTypes);
        alarmTypeRecycler.setAdapter(alarmTypeAdapter);

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        TextView title = (TextView) rootView.findViewById(R.id.txt_title);
        title.setText(getString(R.string.alarm_title));

        rightTextView = rootView.findViewById(R.id.txt_right_text);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(getString(R.string.save));
        rightTextView.setOnClickListener(this);

        fillFromAlarmInfo();
    }


    /**
     * Preselects today. The day is formatted as an English full name and compared, ignoring case,
     * against the string resources from getDayName. On Wednesday, for example, "Wednesday" must
     * equal R.string.wednesday; if those resources are translated, nothing gets preselected.
     */
    private void loadRepeatDays() {
        repeatDays.add(new CheckableItem(0, getString(R.string.sun_short), false));
        repeatDays.add(new CheckableItem(1, getString(R.string.mon_short), false));
        repeatDays.add(new CheckableItem(2, getString(R.string.tue_short), false));
        repeatDays.add(new CheckableItem(3, getString(R.string.wed_short), false));
        repeatDays.add(new CheckableItem(4, getString(R.string.thu_short), false));
        repeatDays.add(new CheckableItem(5, getString(R.string.fri_short), false));
        repeatDays.add(new CheckableItem(6, getString(R.string.sat_short), false));
        Calendar timeCalendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String currentDay = simpleDateFormat.format(timeCalendar.getTime());
        for (int i = 0; i < repeatDays.size(); i++) {
            if (currentDay.trim().toLowerCase().equalsIgnoreCase(getDayName(repeatDays.get(i).getId()).trim().toLowerCase())) {
                repeatDays.get(i).setChecked(true);
                break;
            }
        }
    }

    /**
     * Maps ids 0 to 6, Sunday first, to full day names; any other id yields an empty string, which
     * matches no formatted day.
     */
    private String getDayName(int day) {
        switch (day) {
            case 0:
                return getString(R.string.sunday);
            case 1:
                return getString(R.string.monday);
            case 2:
                return getString(R.string.tuesday);
            case 3:
                return getString(R.string.wednesday);
            case 4:
                return getString(R.string.thursday);
            case 5:
                return getString(R.string.friday);
            case 6:
                return getString(R.string.saturday);
        }
        return "";
    }

    /**
     * Codes are added in display order. fillFromAlarmInfo selects 4 by default for a new alarm.
     */
    private void loadAlarmTypes() {
        alarmTypes.add(4);
        alarmTypes.add(0);
        alarmTypes.add(2);
        alarmTypes.add(1);
    }

    /**
     * Fill alarm info to view when the alarm info exist.
     */
    private void fillFromAlarmInfo() {
        // The decoded days replace the today default only when toDays returns at least one item.
        // The time is set only in edit mode, so a new alarm keeps the picker's initial time.
        if (alarmInfo != null) {
            enableSwitch.setChecked(alarmInfo.isOn());
            ArrayList<CheckableItem> painterDays = WatchPacketFactory.instance.toDays(alarmInfo.getDayOfWeeks());
            if (painterDays.size() > 0) {
                repeatDays.clear();
                repeatDays.addAll(painterDays);
                repeatDayAdapter.notifyDataSetChanged();
            }
            alarmTypeAdapter.setSelection(alarmInfo.getType());
            alarmTypeAdapter.notifyDataSetChanged();
            setTime(alarmInfo.getHour(), alarmInfo.getMinute());
        } else {
            alarmTypeAdapter.setSelection(4);
            alarmTypeAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    private void setTime(int hours, int minute) {
        // setHour and setMinute exist from API 23; older levels use the deprecated setters with
        // the same meaning.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(hours);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minute);
        }
    }

    /**
     * Checks run in this order: permission, at least one repeat day, then a valid type, where -2
     * means none. Each failure shows a dialog or a request and returns before alarmInfo is
     * touched.
     */
    private void saveAlarm() {
        if (!permissionHelper.hasPermission(getActivity())) {
            permissionHelper.requestPermission(getActivity(), false);
            return;
        }
        int alarmType = alarmTypeAdapter.getSelectedType();
        if (!hasRepeatDaySelected()) {
            onError(0, getString(R.string.error), getString(R.string.please_select_day_repeat));
            return;
        }

        if (alarmType == -2) {
            onError(0, getString(R.string.error), getString(R.string.error));
            return;
        }

        if (alarmInfo == null) {
            alarmInfo = new AlarmInfo();
        }
        // Fields are written into alarmInfo before the duplicate check, so a cancelled save leaves
        // the edited values on it; the next save rewrites them all.
        alarmInfo.setOn(enableSwitch.isChecked());

        alarmInfo.setAction(alarmMode);
        if (Build.VERSION.SDK_INT < 23) {
            alarmInfo.setHour(timePicker.getCurrentHour());
            alarmInfo.setMinute(timePicker.getCurrentMinute());

        } else {
            alarmInfo.setHour(timePicker.getHour());
            alarmInfo.setMinute(timePicker.getMinute());
        }
        alarmInfo.setType(alarmType);
        // The encoding takes both the on flag and the checked days.
        alarmInfo.setDayOfWeeks(WatchPacketFactory.instance.encodeRepeat(alarmInfo.isOn(), repeatDays));

        // Check duplicate alarm
        if (isDuplicateAlarm(alarmInfo)) {
            showDuplicateAlarmDialog();
            return;
        }

        // needsWatchSync is true when no list fragment is found, which sends the single alarm.
        // Otherwise the watch's alarms are requested first and the full list is pushed.
        if (needsWatchSync()) {
            syncManager.setAlarm(R.string.syncing, R.string.sync_watch_failed_sync_text, alarmInfo, syncCallback);
        } else {
            fetchWatchAlarmsThenSave(alarmInfo);
        }

    }

    private boolean hasRepeatDaySelected() {
        for (int position = 0; position < repeatDays.size(); position++) {
            if (repeatDays.get(position).isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty existing list counts as no duplicate. The comparison itself, which also
     * depends on alarmMode, is left to isDuplicateOf.
     */
    private boolean isDuplicateAlarm(AlarmInfo item) {
        ArrayList<AlarmInfo> alarmList = getExistingAlarms();
        if (alarmList != null && alarmList.size() > 0) {
            for (int i = 0; i < alarmList.size(); i++) {
                if (alarmList.get(i).isDuplicateOf(item, alarmMode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the alarm list fragment is not on the fragment manager under its
     * class-name tag.
     */
    private ArrayList<AlarmInfo> getExistingAlarms() {
        if (getFragmentManager() != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(AlarmListFragment.class.getSimpleName());
            if (frag instanceof AlarmListFragment) {
                return ((AlarmListFragment) frag).getAlarms();
            }
        }
        return null;
    }

    /**
     * Calls the target fragment's onActivityResult directly with request 1415 and RESULT_OK, even
     * on cancel. The caller must have set a target fragment; the extra carries alarmChanged.
     */
    private void closeAndReturn() {
        Intent intent = new Intent();
        intent.putExtra("com.nets.smartbuddy.args.ARG_IS_LOAD", alarmChanged);
        getTargetFragment().onActivityResult(1415, Activity.RESULT_OK, intent);
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }


    /**
     * Looks up the framework's internal ids for the hour, minute and AM/PM spinners. findViewById
     * returns null when a picker style lacks them, and stylePicker treats null as having no
     * children.
     */
    private void styleTimePicker() {
        Resources system = Resources.getSystem();
        int hoursNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minutesNumberPickerId = system.getIdentifier("minute", "id", "android");
        int amPmNumberPickerId = system.getIdentifier("amPm", "id", "android");

        NumberPicker hoursNumberPicker = (NumberPicker) timePicker.findViewById(hoursNumberPickerId);
        NumberPicker minutesNumberPicker = (NumberPicker) timePicker.findViewById(minutesNumberPickerId);
        NumberPicker amPmNumberPicker = (NumberPicker) timePicker.findViewById(amPmNumberPickerId);
        stylePicker(hoursNumberPicker);
        stylePicker(minutesNumberPicker);
        stylePicker(amPmNumberPicker);
    }


    /**
     * Reaches into NumberPicker's private fields by reflection, re-setting the divider on every
     * pass. The wheel paint and text are styled only when the child is an EditText, and each child
     * is handled in its own try.
     */
    private void stylePicker(NumberPicker numberPicker) {

        // A null picker gives a count of 0, so the loop never dereferences it.
        final int count = numberPicker == null ? 0 : numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field selectionDividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                selectionDividerField.setAccessible(true);
                selectionDividerField.set(numberPicker, new ColorDrawable(Color.BLACK));

                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText) {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(numberPicker);
                    paint.setColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.avenir_medium));
                    paint.setTypeface(typeface);
                    ((EditText) child).setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
                    ((EditText) child).setTypeface(typeface);
                }
                numberPicker.invalidate();
            } catch (final Exception e) {
                // Styling is best effort; the private fields may not exist on every platform version
            }
        }
    }

    /**
     * Returns the list fragment's isWatchSynced result, and true when that fragment is absent.
     */
    private boolean needsWatchSync() {
        if (getFragmentManager() != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(AlarmListFragment.class.getSimpleName());
            if (frag instanceof AlarmListFragment) {
                return ((AlarmListFragment) frag).isWatchSynced();
            }
        }
        return true;
    }

    /**
     * Copies the list through Gson with a TypeToken, so the element type survives. The edits in
     * pushAlarmToWatch then go to the copy, not to the list fragment's own list; with no list
     * fragment it returns an empty list.
     */
    private ArrayList<AlarmInfo> copyAlarmList() {
        if (getFragmentManager() != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(AlarmListFragment.class.getSimpleName());
            if (frag instanceof AlarmListFragment) {
                ArrayList<AlarmInfo> alarmList = ((AlarmListFragment) frag).getAlarmList();
                Type listType = new TypeToken<ArrayList<AlarmInfo>>() {
                }.getType();
                return new Gson().fromJson(new Gson().toJson(alarmList), listType);
            }
        }
        return new ArrayList<>();
    }

    /**
     * First asks the watch for its alarm status; only when that reply arrives is the full list
     * built and pushed. The received items are not used.
     */
    private void fetchWatchAlarmsThenSave(final AlarmInfo info) {
        AlarmSyncCallback callback = new AlarmSyncCallback() {
            @Override
            public void onAlarmsReceived(ArrayList<AlarmInfo> items) {
                pushAlarmToWatch(info);
            }
        };
        syncManager.requestAlarmStatus(callback);
    }


    /**
     * Builds the full list the watch should hold. For example, with a copy of [A, B, C] and an
     * edit of B into B2, B is removed, B2 gets action 0 and is appended, giving [A, C, B2].
     */
    private void pushAlarmToWatch(AlarmInfo info) {
        AlarmSyncCallback callback = new AlarmSyncCallback() {
            @Override
            public void onAlarmsReceived(ArrayList<AlarmInfo> items) {
                alarmChanged = true;
                hideStatus();
                closeAndReturn();
            }
        };
        ArrayList<AlarmInfo> watchList = copyAlarmList();
        if (alarmMode == 1) {
            removeOriginalAlarm(watchList);
        }
        info.setAction(0);
        watchList.add(info);
        syncManager.setAlarmList(R.string.syncing, R.string.sync_watch_failed_sync_text, watchList, callback);
    }


    /**
     * Matches by comparing Gson JSON with the unmodified argument alarm and removes only the first
     * equal entry. If none matches, the list is left as is, so the edited alarm is appended next
     * to the old one.
     */
    private void removeOriginalAlarm(ArrayList<AlarmInfo> list) {
        Gson gson = new Gson();
        String original = gson.toJson((AlarmInfo) getArguments().getParcelable("com.nets.smartbuddy.args.ARG_ALARM_INFO"));
        for (int i = 0; i < list.size(); i++) {
            if (gson.toJson(list.get(i)).equals(original)) {
                list.remove(i);
                return;
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean connecting) {
    }

    /**
     * A completed connection clears the progress dialog shown while connecting.
     */
    @Override
    public void onConnected() {
        hideStatus();
    }

    /**
     * The positive action does nothing. Negative and neutral both dismiss the dialog and hide
     * progress, and neutral also closes the screen when closeAfter is true; onError passes false.
     */
    private MessageDialog.DialogActionListener createDialogListener(final boolean closeAfter) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment f) {
            }

            @Override
            public void onNegative(DialogFragment f) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                hideStatus();
            }

            @Override
            public void onNeutral(DialogFragment f) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                hideStatus();
                if (closeAfter) closeAndReturn();
            }
        };
    }

    @Override
    public void onError(int error_code, String title, String message) {
        // Ignored when the fragment is detached or another dialog is already showing; the dialog
        // cannot be cancelled by tapping outside or pressing back.
        if (getActivity() != null && alertDialog == null) {
            alertDialog = MessageDialog.newInstance(error_code, title, message);
            alertDialog.setListener(createDialogListener(false));
            alertDialog.setCancelable(false);
            alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * The positive action discards the edit and closes the screen; the negative action only
     * dismisses, leaving the user on the form to change it.
     */
    public void showDuplicateAlarmDialog() {
        if (getActivity() != null && alertDialog == null) {
            alertDialog = MessageDialog.newInstance(getString(R.string.error), getString(R.string.alarm_duplication));
            alertDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
            alertDialog.setListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment f) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    closeAndReturn();
                }

                @Override
                public void onNegative(DialogFragment f) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }

                @Override
                public void onNeutral(DialogFragment f) {
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    public void dismissDialog2() {
        if (getActivity() != null && alertDialog != null) {
            // dismissAllowingStateLoss lets this run even after the activity has saved its state.
            alertDialog.dismissAllowingStateLoss();
            alertDialog = null;
        }
    }

    @Override
    public void showStatus(String text) {
        // While a progress dialog is visible, only its message changes; otherwise a new
        // non-cancelable one is shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(text);
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void hideStatus() {
        // Safe to call repeatedly; the field is nulled so the next showStatus creates a fresh
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
