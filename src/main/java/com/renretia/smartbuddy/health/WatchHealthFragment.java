/*
 * Shows a child's watch health dashboard: today's steps, distance and calories from the server,
 * heart-rate statistics, and alarm, sedentary and raise-to-wake rows shown according to the
 * features of the watch model and firmware. onCreateView builds the views and calls
 * refreshWatchState, which sets watchFeatures before the visibility and heart-rate code reads it.
 * The end of the enter animation, a sync-completed broadcast, child selection and reload each call
 * loadWatchData. The two switches never flip on touch: a touch records which one was pressed in
 * raiseToWakeMode and links the watch over Bluetooth. Only after the watch confirms is the switch
 * flipped, the setting saved to the server and copied into the ChildHubFragment found by tag,
 * while one currentDialog slot and one loadingDialog serve every dialog path.
 */
package com.renretia.smartbuddy.health;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.NotificationSettings;
import com.renretia.smartbuddy.model.child.watch.SummaryResponse;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasurementHolder;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateStatsResponse;
import com.renretia.smartbuddy.model.child.watch.setting.RaiseToWakeSetting;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.request.WatchDataRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.alarm.AlarmListFragment;
import com.renretia.smartbuddy.ui.activity.ActivityFragment;
import com.renretia.smartbuddy.heartrate.view.HeartRateFragment;
import com.renretia.smartbuddy.b.c.sedentary.SedentaryAlertFragment;
import com.renretia.smartbuddy.firmware.WatchSyncController;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.bluetooth.PermissionHelper;
import com.renretia.smartbuddy.utils.bluetooth.WatchBleManager;
import com.renretia.smartbuddy.utils.bluetooth.WatchSyncManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Response;

/**
 * The child field read and replaced throughout is inherited from ChildAwareFragment, which also
 * delivers onChildSelected; this class is the click listener for every plain button in the layout.
 */
public class WatchHealthFragment extends ChildAwareFragment implements View.OnClickListener {

    /**
     * Shared by setLoading, showProgress and hideProgress; each dismiss path sets it back to null,
     * so null means no progress dialog is up.
     */
    private ProgressDialog loadingDialog;

    private View rootView;
    /**
     * May be injected through setWatchConnection or created lazily in connectWatch;
     * disconnectWatch releases it and sets it to null, so most paths check for null before using
     * it.
     */
    private WatchBleManager watchConnection;
    /**
     * Rebuilt by loadWatchFeatures on each refreshWatchState; it holds a default
     * NotificationSettings when the child has no wearable model.
     */
    private NotificationSettings watchFeatures;
    private TextView stepsText, distanceText, caloriesText, notSupportText,
                     averageText, highestText, lowestText;
    private LinearLayout otherFeatureContainer;
    private RelativeLayout alarmButton, sedentaryButton, rtwContainer;
    private View separator1, separator2;
    private Switch raiseToWakeSwitch, heartRateSwitch;
    private TextView suggestionText;

    /**
     * The English locale keeps month abbreviations the same whatever the device language is.
     */
    private SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Produces eight-digit year, month, day strings, used for both the from and to request
     * parameters.
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    private SmartBuddyApi watchService;
    /**
     * Collects the dashboard subscriptions. onStop clears it so pending results are dropped, and
     * onDestroy disposes it for good.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private String userToken;
    /**
     * Built once per view in buildSyncParams and shared by the dashboard and heart-rate requests.
     */
    private Map<String, Object> requestParams;
    /**
     * Timestamp of the last accepted click, read by the one-second debounce in onClick.
     */
    private long lastClickTime = 0L;
    /**
     * The single message-dialog slot. The show methods do nothing while it is non-null, so a
     * second dialog is dropped rather than stacked, and every close path must set it back to null.
     */
    private MessageDialog currentDialog;
    /**
     * Id of the child from the last profile-update broadcast. It starts at 0, so the first update
     * for any child with a non-zero id counts as a change.
     */
    private int lastChildId = 0;
    private WatchSetupHelper childSettingsNavigator;

    /**
     * Set by the switch touch listener; once the watch is linked it selects whether the
     * raise-to-wake flow or the heart-rate flow runs.
     */
    private boolean raiseToWakeMode = true;
    // whether to open the HR view when the fragment starts
    private boolean navigateToHrView = false;
    /**
     * Passed through unchanged to HeartRateFragment when the heart-rate screen is opened.
     */
    private boolean isNewChild = false;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // The broadcast child replaces the current one. refreshWatchConnection runs before
                // lastChildId is updated, so it can still see that a different child was chosen
                // and drop the old watch link; features and row visibility are then recomputed for
                // the new child.
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    refreshWatchConnection();
                    lastChildId = child.getId();
                    refreshWatchState();
                    break;
                // A finished sync means the server has new totals, so the dashboard is fetched
                // again.
                case "com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED":
                    loadWatchData();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW":
                    showHrSettingsSuggestion();
                    break;
                // Each switch is refreshed from the hub's stored value only when the watch has
                // that feature, because the row is hidden otherwise.
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS":
                    if (watchFeatures != null && watchFeatures.isRaiseToWake()) {
                        updateRaiseToWakeSwitch();
                    }
                    if (watchFeatures != null && watchFeatures.isHeartRate()) {
                        updateHeartRateSwitch();
                    }
                    break;
            }
        }
    };

    /**
     * Reads the state from the default adapter rather than from the intent extra. While Bluetooth
     * is off or turning off, the manager may prompt the user to enable it; once it is turning on
     * or on, that prompt is turned off.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (BluetoothAdapter.getDefaultAdapter().getState()) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (watchConnection != null) {
                            watchConnection.setEnablePromptAllowed(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_ON:
                        if (watchConnection != null) {
                            watchConnection.setEnablePromptAllowed(false);
                        }
                        break;
                }
            }
        }
    };

    private PermissionHelper locationHelper = new PermissionHelper();
    /**
     * Callbacks from the Bluetooth manager: errors go to showErrorDialog, status text goes to the
     * shared progress dialog, and a new connection starts whichever toggle flow raiseToWakeMode
     * selects.
     */
    private WatchSyncManager.BluetoothListener bluetoothListener = new WatchSyncManager.BluetoothListener() {
        @Override
        public void onConnectionChanged(boolean watchManaged) {

        }

        @Override
        public void onError(int errorCode, String title, String description) {
            showErrorDialog(errorCode, title, description);
        }

        @Override
        public void showStatus(String message) {
            showProgress(message);
        }

        @Override
        public void hideStatus() {
            hideProgress();
        }

        // Continues the toggle flow when the watch had to be linked first; checkLocationAndConnect
        // starts the same flow when the link already exists.
        @Override
        public void onConnected() {
            if (raiseToWakeMode) {
                enableRaiseToWake();
            } else {
                enableHeartRateMonitoring();
            }
        }
    };

    /**
     * Rebuilt on each heart-rate toggle attempt by enableHeartRateMonitoring, sent to the watch,
     * then passed to saveHeartRateSetting after the watch confirms.
     */
    private AutoMeasureSettings heartRateSetting = null;


    /**
     * Both switches are made non-clickable in initViews, and their checked state changes only in
     * the success callbacks of the toggle flows. This listener reacts only to ACTION_UP, records
     * which switch was touched in raiseToWakeMode and starts the link flow. Returning false leaves
     * the touch to the view's own handling.
     */
    private View.OnTouchListener createToggleTouchListener(final boolean isRtwMode) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Any active recovery in the sync controller is stopped before the watch is used,
                // as the watch-related buttons in onClick also do.
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                raiseToWakeMode = isRtwMode;
                showConnectionDialog();
                return false;
            }
        };
    }

    /**
     * Stores the child under the child argument key, which onCreate reads back.
     */
    public static Fragment newInstance(Child child) {
        Fragment fragment = new WatchHealthFragment();
        Bundle parameters = new Bundle();
        parameters.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(parameters);
        return fragment;
    }

    /**
     * Also stores the HR-view flag under the action-string key and the new-child flag; onCreate
     * reads both with the same keys and defaults them to false.
     */
    public static Fragment newInstanceForNavigation(Child child, boolean showHrView, boolean isNewChild) {
        Fragment fragment = new WatchHealthFragment();
        Bundle parameters = new Bundle();
        parameters.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        parameters.putBoolean("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW", showHrView);
        parameters.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isNewChild);
        fragment.setArguments(parameters);
        return fragment;
    }

    /**
     * The API service and the disposable container are created here, before any view or request
     * can use them. Missing arguments leave the child and both flags at their defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        watchService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            navigateToHrView = getArguments().getBoolean("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW", false);
            isNewChild = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", false);
        }

        trackOverviewView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the view and the setup navigator are made here; initViews then binds widgets and
        // works out feature visibility, so watchFeatures is set by the time onCreateView returns.
        rootView = inflater.inflate(R.layout.fragment_health, container, false);
        childSettingsNavigator = new WatchSetupHelper(getActivity());
        initViews();
        return rootView;
    }

    /**
     * Binds widgets and listeners. Both switches start checked and stay that way until the hub's
     * stored values are read during refreshWatchState. buildSyncParams must run before
     * refreshWatchState, because updateHrSupport can call loadHeartRateStats, which sends
     * requestParams.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.watch_title));

        // This reads rootView, so it works only after inflation.
        updateSetupButtonVisibility();

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        stepsText = (TextView) rootView.findViewById(R.id.txt_steps_value);
        distanceText = (TextView) rootView.findViewById(R.id.txt_distance_value);
        caloriesText = (TextView) rootView.findViewById(R.id.txt_calories_value);
        notSupportText = (TextView) rootView.findViewById(R.id.txt_not_support);
        averageText = (TextView) rootView.findViewById(R.id.txt_average_value);
        highestText = (TextView) rootView.findViewById(R.id.txt_highest_value);
        lowestText = (TextView) rootView.findViewById(R.id.txt_lowest_value);
        otherFeatureContainer = (LinearLayout) rootView.findViewById(R.id.ll_other_feature_container);
        alarmButton = (RelativeLayout) rootView.findViewById(R.id.btn_alarm);
        sedentaryButton = (RelativeLayout) rootView.findViewById(R.id.btn_sedentary);
        rtwContainer = (RelativeLayout) rootView.findViewById(R.id.rl_rtw_container);
        raiseToWakeSwitch = (Switch) rootView.findViewById(R.id.sw_enable);
        raiseToWakeSwitch.setChecked(true);
        raiseToWakeSwitch.setClickable(false);
        raiseToWakeSwitch.setOnTouchListener(createToggleTouchListener(true));
        heartRateSwitch = (Switch) rootView.findViewById(R.id.sw_hr_enable);
        heartRateSwitch.setChecked(true);
        heartRateSwitch.setClickable(false);
        heartRateSwitch.setOnTouchListener(createToggleTouchListener(false));
        separator1 = rootView.findViewById(R.id.v_separate1);
        separator2 = rootView.findViewById(R.id.v_separate2);
        suggestionText = (TextView) rootView.findViewById(R.id.txt_suggestion);

        rootView.findViewById(R.id.btn_sync_watch).setOnClickListener(this);
        rootView.findViewById(R.id.btn_set_up).setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        sedentaryButton.setOnClickListener(this);
        rootView.findViewById(R.id.rl_steps_container).setOnClickListener(this);
        rootView.findViewById(R.id.rl_hr_container).setOnClickListener(this);
        rootView.findViewById(R.id.v_hr_temp).setOnClickListener(this);

        // The token and query parameters must exist before refreshWatchState can start the
        // heart-rate request.
        buildSyncParams();
        refreshWatchState();
    }

    /**
     * Looks two levels up for the hub. The setup button is shown when the hub has no profile or a
     * device count of zero or less, and hidden otherwise. If the grandparent is not a
     * ChildHubFragment, the layout's own visibility stays.
     */
    public void updateSetupButtonVisibility() {
        if (getParentFragment() != null &&
                getParentFragment().getParentFragment() != null &&
                getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            final ChildHubFragment childHubFragment = (ChildHubFragment) getParentFragment().getParentFragment();
            if (childHubFragment.getUserProfile() == null || childHubFragment.getUserProfile().getDeviceCount() <= 0)
                rootView.findViewById(R.id.btn_set_up).setVisibility(View.VISIBLE);
            else
                rootView.findViewById(R.id.btn_set_up).setVisibility(View.GONE);
        }
    }

    /**
     * Slides in or out to the left. The dashboard is fetched only when an enter animation ends, so
     * the first request waits for the transition; the exit animation triggers nothing.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        int id;

        if (enter) {
            id = R.animator.slide_in_left;
        } else {
            id = R.animator.slide_out_left;
        }

        Animator animator = AnimatorInflater.loadAnimator(getActivity(), id);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(enter){
                    loadWatchData();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });

        return animator;

    }

    /**
     * The location state is checked on every start. The HR-view flag is cleared before openHrView,
     * so the jump to the heart-rate screen happens once and not on each return to this fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (locationHelper != null) {
            locationHelper.checkLocationState(getActivity());
        }

        if (navigateToHrView) {
            navigateToHrView = false;
            openHrView(false);
        }
    }

    /**
     * The filter lists sync-completed, profile-update and settings-update actions; onPause removes
     * this registration.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
    }

    /**
     * Closes any loading dialog and clears the pending subscriptions. clear, unlike dispose in
     * onDestroy, leaves the container usable, so loadWatchData works again after a restart.
     */
    @Override
    public void onStop() {
        setLoading(false);
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        setLoading(false);
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Showing creates a new dialog only when none is already visible. Hiding dismisses it and sets
     * the shared field to null, the same field that showProgress and hideProgress use.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setMessage("Please wait...");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Debounce: with a click accepted at 0 ms, a click at 500 ms is ignored and one at 1200 ms
     * goes through and becomes the new reference. Ignored clicks do not move the timestamp, so the
     * window always counts from the last accepted click.
     */
    @Override
    public void onClick(View view) {

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
        }

        switch (view.getId()) {
            case R.id.btn_alarm:
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                openAlarmOrSedentary(true);
                break;
            case R.id.btn_sedentary:
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                openAlarmOrSedentary(false);
                break;
            case R.id.rl_hr_container:
                openHrView(true);
                break;
            case R.id.rl_steps_container:
                // The activity screen is added on top of home_container rather than replacing this
                // fragment, and it returns through onActivityResult with request code 1405.
                Fragment fragment = ActivityFragment.newInstance(child);
                fragment.setTargetFragment(this, 1405);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                fragmentTransaction.add(R.id.home_container, fragment, ActivityFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(ActivityFragment.class.getSimpleName());
                fragmentTransaction.commit();
                break;
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            // The Bluetooth link is torn down before leaving. The sync screen uses the child
            // currently selected in the hub, not this fragment's child, and it is added to the
            // hub's main_container through the hub's fragment manager with the hub as target.
            // Without a wearable name, an error dialog asks for setup first.
            case R.id.btn_sync_watch:
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSyncWatch, null, getActivity());
                disconnectWatch();
                if (getParentFragment() != null && getParentFragment().getParentFragment() != null &&
                        getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                    Child child = ((ChildHubFragment) getParentFragment().getParentFragment()).getSelectedChild();
                    if (child != null && child.getWearable() != null && child.getWearable().getWearableName() != null) {
                        Fragment fragmentSync = WatchSyncFragment.newInstance(false, child, null);
                        if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                            fragmentSync.setTargetFragment(getParentFragment().getParentFragment(), 1405);
                        }

                        FragmentTransaction fragmentTransactionSync = getParentFragment().getParentFragment().getFragmentManager().beginTransaction();
                        fragmentTransactionSync.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                        fragmentTransactionSync.add(R.id.main_container, fragmentSync, FragmentTag.WatchSyncFragment.getName());
                        fragmentTransactionSync.addToBackStack(FragmentTag.WatchSyncFragment.getName());
                        fragmentTransactionSync.commit();
                    } else {
                        MessageDialog.newInstance(R.string.error, R.string.please_set_up_wearable_first).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
                break;
            // Tears down the watch link, then lets the navigator show the setup prompt for the
            // current child inside the parent fragment.
            case R.id.btn_set_up:
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSetup, null, getActivity());
                disconnectWatch();
                if (getFragmentManager() != null) {
                    childSettingsNavigator.showSetupPrompt(child, getParentFragment());
                }
                break;
        }
    }

    /**
     * Reads watchFeatures, so it relies on refreshWatchState having run in initViews. trace is
     * true from user taps and false from the start-up navigation in onStart. Watches without heart
     * rate get the purchase suggestion dialog instead.
     */
    public void openHrView(boolean trace) {
        if (watchFeatures.isHeartRate()) {
            Fragment hrFragment = HeartRateFragment.newInstance(child, trace, isNewChild);
            hrFragment.setTargetFragment(this, 1407);
            FragmentTransaction hrFragTransaction = getFragmentManager().beginTransaction();
            hrFragTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
            hrFragTransaction.add(R.id.home_container, hrFragment, HeartRateFragment.class.getSimpleName());
            hrFragTransaction.addToBackStack(HeartRateFragment.class.getSimpleName());
            hrFragTransaction.commit();
        } else {
            showNotSupportDialog();
        }
    }

    /**
     * Sends a disconnect only when all of these hold: this fragment or the activity screen is on
     * top of home_container, the child id differs from lastChildId, the child has a wearable with
     * a non-empty name, and the manager exists and is connected. Example: showing child 5 and then
     * receiving child 7 while linked drops the link; receiving child 5 again keeps it.
     */
    private void refreshWatchConnection() {
        if (getFragmentManager() != null && (getFragmentManager().findFragmentById(R.id.home_container) instanceof WatchHealthFragment ||
                getFragmentManager().findFragmentById(R.id.home_container) instanceof ActivityFragment) &&
                child != null && child.getId() != lastChildId && child.getWearable() != null && !child.getWearable().getWearableName().isEmpty() &&
        watchConnection != null && watchConnection.isConnected()) {
                watchConnection.sendDisconnect();
        }
    }

    /**
     * Only the dashboard totals are fetched again here; feature flags are recomputed on
     * profile-update broadcasts.
     */
    @Override
    public void onChildSelected(Child child) {
        loadWatchData();
    }

    /**
     * The time-zone offset is converted from milliseconds to minutes: UTC+8 gives 28,800,000 ms,
     * and dividing by 60 and then by 1000 gives 480. from and to are both the current day. All
     * values are computed once per view creation, and later reloads reuse them.
     */
    private void buildSyncParams() {
        userToken = PrefsStore.getInstance(getActivity()).getXToken();
        requestParams = new HashMap<>();
        TimeZone tzDefault = TimeZone.getDefault();
        int timezoneOffset = tzDefault.getOffset(Calendar.getInstance().getTimeInMillis()) / 60 / 1000;
        requestParams.put("tz", timezoneOffset);
        requestParams.put("filter", "today");
        Calendar cal = Calendar.getInstance();
        String date = compactDateFormat.format(cal.getTime());
        requestParams.put("from", date);
        requestParams.put("to", date);
    }

    /**
     * Reloads the screen's data; the hub calls it when a result comes back to this screen.
     */
    public void reload() {
        loadWatchData();
    }

    /**
     * Needs child, userToken and requestParams to be set. The request runs on the IO scheduler and
     * results arrive on the main thread so views can be updated. Each subscription goes into
     * disposables, so onStop cancels a request still in flight.
     */
    private void loadWatchData() {
        watchService.getHealthDashboard(userToken, child.getId(), requestParams)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<SummaryResponse>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<SummaryResponse> response) {
                        // Totals are shown only for HTTP 200 with an ApiError from the headers
                        // whose code is 0. If the headers give no ApiError, nothing is shown and
                        // no dialog appears; any other status shows the service-unavailable
                        // message with the status code.
                        if (response.code() == 200) {
                            ApiError error = ApiError.fromResponse(response.headers());

                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    SummaryResponse summaryResponse = response.body();
                                    if (summaryResponse != null && summaryResponse.getData() != null) {
                                        // Steps go through formatNumber with 0 as the second
                                        // argument.
                                        String step = CommonUtils.formatNumber(summaryResponse.getData().getSteps(), 0);
                                        stepsText.setText(step);

                                        // Zero or negative distance shows a plain 0 instead of
                                        // being formatted; positive values go through formatNumber
                                        // with 2 as the second argument.
                                        double distance = summaryResponse.getData().getDistances();
                                        if(distance <= 0){
                                            distanceText.setText("0");
                                        } else {
                                            String distanceString = CommonUtils.formatNumber(distance, 2);
                                            distanceText.setText(distanceString);
                                        }

                                        // Calories are truncated by the int cast, so 123.9 shows
                                        // as 123, and zero or negative values show 0.
                                        double calories = summaryResponse.getData().getCalories();
                                        if(calories <= 0){
                                            caloriesText.setText("0");
                                        } else {
                                            String caloriesString = String.valueOf((int)calories);
                                            caloriesText.setText(caloriesString);
                                        }
                                    }
                                } else {
                                    // Errors are shown only while the fragment is not hidden; a
                                    // hidden dashboard fails without a dialog.
                                    if (!isHidden()) {
                                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            }
                        } else {
                            if (!isHidden()) {
                                MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Order matters: SocketTimeoutException is itself an IOException, so it
                        // must be tested first or it would fall into the connection-error branch.
                        // ConnectException and UnknownHostException are also IOExceptions, so the
                        // IOException test alone would already cover them.
                        if (!isHidden()) {
                            if (e instanceof SocketTimeoutException) {
                                MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            } else {
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uses the same query parameters as the dashboard. Any message in the result is treated as no
     * data, so the three labels show the no-data text rather than an error.
     */
    private void loadHeartRateStats() {
        new WatchDataRequest(getActivity()).setWatchQuery(child.getId(), requestParams)
                .withCallback(new ResultCallback<HeartRateStatsResponse>() {
                    @Override
                    public void onResult(ApiResult<HeartRateStatsResponse> payload) {
                        if (payload.getMessage() == null) {
                            HeartRateStatsResponse response = payload.getValue();
                            showHeartRateStats(response);
                        } else {
                            showHeartRateStats((HeartRateStatsResponse) null);
                        }
                    }
                });
    }

    /**
     * getString needs the fragment attached, so a detached fragment shows empty labels instead of
     * the no-data text. Otherwise the bpm values are formatted by the stats object using the
     * activity context.
     */
    private void showHeartRateStats(HeartRateStatsResponse statsResponse) {
        if (statsResponse == null || statsResponse.getData() == null) {
            String value = "";
            if (getActivity() != null && isAdded()) {
                value = getString(R.string.no_data);
            }
            averageText.setText(value);
            lowestText.setText(value);
            highestText.setText(value);
        } else {
            HeartRateStatsResponse.BpmStats stats = statsResponse.getData();
            averageText.setText(stats.formatAvgBpm(getActivity()));
            lowestText.setText(stats.formatLowestBpm(getActivity()));
            highestText.setText(stats.formatHighestBpm(getActivity()));
        }
    }

    /**
     * The hub is found by tag in the activity's fragment manager. A null stored value means
     * checked; without a hub the switch keeps its current state.
     */
    private void updateRaiseToWakeSwitch() {
        if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                        .getName()) instanceof ChildHubFragment) {
            Boolean enabledRaiseToWake = ((ChildHubFragment) getActivity().getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName
                            ())).getWatchEnabled();
            raiseToWakeSwitch.setChecked(enabledRaiseToWake == null ? true : enabledRaiseToWake
                    .booleanValue());
        }
    }

    /**
     * A null stored setting means checked; otherwise the switch follows the setting's on flag.
     */
    private void updateHeartRateSwitch() {
        if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                        .getName()) instanceof ChildHubFragment) {
            AutoMeasureSettings setting = ((ChildHubFragment) getActivity().getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName
                            ())).getWatchSettings();
            heartRateSwitch.setChecked(setting == null ? true : setting
                    .isOn().booleanValue());
        }
    }

    /**
     * Called after the switch has already been flipped, so it sends the new state. The hub's copy
     * is updated only when the result carries no message and the hub is found; the progress dialog
     * is hidden in every case.
     */
    private void saveRaiseToWake() {
        RaiseToWakeSetting setting = new RaiseToWakeSetting(raiseToWakeSwitch.isChecked());
        showProgress(getString(R.string.please_wait));
        new WatchCommandRequest(getActivity()).setCommand(
                "raise-to-wake", setting, child.getId())
                .withCallback(new ResultCallback<Object>() {
                    @Override
                    public void onResult(ApiResult<Object> payload) {
                        hideProgress();
                        if (payload.getMessage() == null && getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                                .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                                        .getName()) instanceof ChildHubFragment) {
                            ((ChildHubFragment) getActivity().getFragmentManager()
                                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName
                                            ())).setWatchEnabled(raiseToWakeSwitch.isChecked());
                        }
                    }
                });
    }

    /**
     * On success a toast-style message dialog reports the new state and the hub stores these
     * settings; on a result with a message, only the progress dialog is closed.
     */
    private void saveHeartRateSetting(final AutoMeasureSettings heartRateSettings) {
        AutoMeasurementHolder setting = new AutoMeasurementHolder(heartRateSettings);
        showProgress(getString(R.string.please_wait));
        new WatchCommandRequest(getActivity()).setCommand(
                "hr", setting, child.getId())
                .withCallback(new ResultCallback<Object>() {
                    @Override
                    public void onResult(ApiResult<Object> payload) {
                        hideProgress();
                        if (payload.getMessage() == null) {
                            showHrToggleMessage();
                            if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                                    .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                                            .getName()) instanceof ChildHubFragment) {
                                ((ChildHubFragment) getActivity().getFragmentManager()
                                        .findFragmentByTag(FragmentTag.ChildManagerFragment.getName
                                                ())).setWatchSettings(heartRateSettings);
                            }
                        }
                    }
                });
    }

    /**
     * The switch was flipped before the save, so its checked state already reflects the new
     * setting.
     */
    private void showHrToggleMessage() {
        showMessageDialog(0, null, getString(heartRateSwitch.isChecked() ?
                R.string.enable_hr : R.string.disable_hr));
    }

    /**
     * Starts from a default so watchFeatures is set even without a wearable. Feature lookup needs
     * a non-empty model name and uses both the model and the firmware version, so a firmware
     * change can change which rows appear.
     */
    private void loadWatchFeatures() {
        watchFeatures = new NotificationSettings();
        if (child.getWearable() != null && !child.getWearable().getModelName().isEmpty()) {
            watchFeatures = DeviceModelConfig.getFeaturesForDevice(child.getWearable().getModelName(), child.getWearable().getFirmwareVersion());
        }
    }

    /**
     * With heart rate supported, the stats area is shown, the switch is refreshed from the hub and
     * the stats are requested; otherwise only the not-supported text is shown.
     */
    private void updateHrSupport() {
        if (watchFeatures.isHeartRate()) {
            notSupportText.setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_hr_support_container).setVisibility(View.VISIBLE);
            updateHeartRateSwitch();
            loadHeartRateStats();
        } else {
            notSupportText.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_hr_support_container).setVisibility(View.GONE);
        }
    }

    /**
     * The whole container is hidden when none of alarm, sedentary and raise-to-wake is supported.
     * Example: alarm only shows the container and the alarm row, hides the other two rows, and
     * updateSeparators hides both separators.
     */
    private void updateFeatureVisibility() {
        if (!watchFeatures.isAlarm() && !watchFeatures.isSedentary() && !watchFeatures.isRaiseToWake()) {
            otherFeatureContainer.setVisibility(View.GONE);
        } else {
            otherFeatureContainer.setVisibility(View.VISIBLE);

            if (watchFeatures.isAlarm()) {
                alarmButton.setVisibility(View.VISIBLE);
            } else {
                alarmButton.setVisibility(View.GONE);
            }
            if (watchFeatures.isSedentary()) {
                sedentaryButton.setVisibility(View.VISIBLE);
            } else {
                sedentaryButton.setVisibility(View.GONE);
            }
            if (watchFeatures.isRaiseToWake()) {
                rtwContainer.setVisibility(View.VISIBLE);
                updateRaiseToWakeSwitch();
            } else {
                rtwContainer.setVisibility(View.GONE);
            }
            updateSeparators();
        }
    }

    /**
     * The first separator needs both alarm and sedentary and the second needs both raise-to-wake
     * and sedentary. Example: alarm with raise-to-wake and no sedentary hides both separators.
     */
    private void updateSeparators() {
        if (watchFeatures.isAlarm() && watchFeatures.isSedentary()) {
            separator1.setVisibility(View.VISIBLE);
        } else {
            separator1.setVisibility(View.GONE);
        }
        if (watchFeatures.isRaiseToWake() && watchFeatures.isSedentary()) {
            separator2.setVisibility(View.VISIBLE);
        } else {
            separator2.setVisibility(View.GONE);
        }
    }

    /**
     * Features must be loaded first, because the two update steps read watchFeatures.
     */
    private void refreshWatchState() {
        loadWatchFeatures();
        updateHrSupport();
        updateFeatureVisibility();
    }

    /**
     * Request codes 1405, 1406 and 1407 come from the child screens opened here, and each return
     * records the overview page view again. For 1407, this fragment is popped only when the extra
     * is present and false; a missing extra defaults to true and keeps it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1407 ||
                requestCode == 1405 ||
                requestCode == 1406){
            trackOverviewView();
            if (requestCode == 1407 &&
                    data != null && !data.getBooleanExtra("com.nets.smartbuddy.actions.ARG_IS_FROM_HEALTH_VIEW", true)) {
                getFragmentManager().popBackStack();
            }

        } else if(requestCode == 111){
            // After RESULT_OK for request code 111, the enable prompt is turned off and the
            // service started, and the connect call is posted 200 ms later on the main thread.
            if (resultCode == Activity.RESULT_OK) {
                watchConnection.setEnablePromptAllowed(false);
                watchConnection.startService(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        watchConnection.connectService(getActivity());
                    }
                }, 200);
            }
        }
    }

    /**
     * Request code 112 is the one requestLocationPermission sends. An empty result, as when the
     * request is cancelled, is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if (requestCode == 112) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationAndConnect();
            } else {
                // Permission was denied or request was cancelled
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops when Bluetooth is not enabled. When the watch is not yet connected nothing more
     * happens here; the listener's onConnected continues the flow once the link is up.
     */
    private void checkLocationAndConnect(){
        if (!watchConnection.ensureBluetoothEnabled(this)) {
            return;
        }
        if (watchConnection.isConnected()) {
            if (raiseToWakeMode) {
                enableRaiseToWake();
            } else {
                enableHeartRateMonitoring();
            }
        }
    }

    /**
     * Asks the watch for the opposite of the switch's current state. Only on success is the
     * progress dialog hidden, the switch flipped and the new state saved; onFailure does nothing,
     * so the switch keeps its old state.
     */
    private void enableRaiseToWake() {
        WatchSyncManager.BluetoothDialogCallback callback =
                new WatchSyncManager.BluetoothDialogCallback() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        toggleRaiseToWakeSwitch();
                        saveRaiseToWake();
                    }

                    @Override
                    public void onFailure() {

                    }
                };
        watchConnection.requestSwitch(callback, !raiseToWakeSwitch.isChecked());
    }

    private void toggleRaiseToWakeSwitch() {
        raiseToWakeSwitch.setChecked(!raiseToWakeSwitch.isChecked());
    }

    /**
     * The interval defaults to 5 unless the hub's account status has a wearable config. The hub's
     * stored setting is reused when present, with its interval overwritten. The on flag is set to
     * the opposite of the switch: a switch showing on sends off. On success the switch is flipped
     * and the setting saved to the server.
     */
    private void enableHeartRateMonitoring() {
        heartRateSetting = null;
        int interval = 5;

        if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                        .getName()) instanceof ChildHubFragment) {

            ChildHubFragment fragment = (ChildHubFragment) getActivity().getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            final AppConfig status = fragment.getAccountStatus();

            if (status.getWearableConfig() != null) {
                interval = status.getWearableConfig().getHrAutoMeasurementInterval();
            }
            heartRateSetting = fragment.getWatchSettings();
        }

        if (heartRateSetting == null) {
            heartRateSetting = new AutoMeasureSettings(interval);
        } else {
            heartRateSetting.setInterval(interval);
        }
        heartRateSetting.setOn(!heartRateSwitch.isChecked());

        WatchSyncManager.BluetoothDialogCallback callback = new WatchSyncManager.BluetoothDialogCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                heartRateSwitch.setChecked(!heartRateSwitch.isChecked());
                saveHeartRateSetting(heartRateSetting);
            }

            @Override
            public void onFailure() {

            }
        };

        watchConnection.requestFeatureToggle(callback, heartRateSetting);
    }

    /**
     * Lets a caller supply the manager; connectWatch creates one only when this is still null.
     */
    public void setWatchConnection(WatchBleManager watchConnection) {
        this.watchConnection = watchConnection;
    }

    /**
     * The target name comes from the wearable name and is empty without a wearable. The receiver,
     * listener, fragment, error status and target are set on each call, even when already linked.
     * The service starts only when the link is down and the adapter is enabled, and the permission
     * step that follows leads into checkLocationAndConnect.
     */
    private void connectWatch() {
        String mac = "";
        if (child != null && child.getWearable() != null) {
            mac = child.getWearable().getWearableName();
        }
        if (watchConnection == null) {
            watchConnection = WatchBleManager.getInstance(this);
        }

        IntentFilter intentFilter = new IntentFilter();
        watchConnection.registerDeviceReceiver(getActivity(), intentFilter);
        watchConnection.setStatusListener(bluetoothListener);
        watchConnection.setFragment(this);
        watchConnection.setErrorStatus(3);
        watchConnection.setTargetDeviceName(mac);

        if (!watchConnection.isConnected()) {
            watchConnection.initBluetoothAdapter(getActivity());
            boolean isEnabled = watchConnection.isBluetoothEnabled();
            if (isEnabled) {
                watchConnection.startService(getActivity());
            }
        }

        requestLocationPermission();
    }

    /**
     * Acts only while this fragment is on top of home_container. With location services off, a
     * dialog is shown and the flow stops. From API 23 the fine-location permission is requested at
     * runtime with code 112; otherwise the flow continues directly.
     */
    private void requestLocationPermission() {
        if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.home_container) instanceof WatchHealthFragment) {
            if (!locationHelper.isLocationEnabled(getActivity())) {
                locationHelper.showEnableLocationDialog(getActivity(), false);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check Permissions Now
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
                } else {
                    checkLocationAndConnect();
                }
            } else {
                checkLocationAndConnect();
            }
        }
    }

    /**
     * Undoes connectWatch step by step: disconnect message, cancel, receiver removal, unbinding,
     * service stop and release, then the field is set to null so the next connectWatch gets a
     * fresh instance. Runs in onDestroyView and before the sync and setup screens.
     */
    private void disconnectWatch() {
        if (watchConnection != null) {

            watchConnection.sendDisconnect();

            watchConnection.cancelConnection();

            watchConnection.unregisterDeviceReceiver(getActivity());

            watchConnection.disconnectService(getActivity());

            watchConnection.stopService(getActivity());

            watchConnection.release(this);

            watchConnection = null;
        }
    }

    public WatchBleManager getWatchConnection() {
        return watchConnection;
    }

    /**
     * Both screens are added over home_container with the same animations; the alarm list returns
     * with request code 1405 and the sedentary screen with 1406, both handled in onActivityResult.
     */
    private void openAlarmOrSedentary(final boolean isAlarm) {
        if (isAlarm) {
            Fragment fragment = AlarmListFragment.newInstance(child);
            fragment.setTargetFragment(this, 1405);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
            fragmentTransaction.add(R.id.home_container, fragment, AlarmListFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(AlarmListFragment.class.getSimpleName());
            fragmentTransaction.commit();
        } else {
            Fragment fragment = SedentaryAlertFragment.newInstance(child);
            fragment.setTargetFragment(this, 1406);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
            fragmentTransaction.add(R.id.home_container, fragment, SedentaryAlertFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(SedentaryAlertFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }


    /**
     * The current dialog is dismissed first so the slot check passes. Visit now records the tap
     * and switches the hub to its e-commerce tab; Later only records the tap and closes the
     * dialog.
     */
    private void showNotSupportDialog() {
        dismissCurrentDialog();
        if (getActivity() != null && currentDialog == null) {
            currentDialog = MessageDialog.newInstance(0, R.string.not_support_heart_rate_suggest);
            currentDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.visit_now));
            currentDialog.setListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {

                    AnalyticsTracker.getInstance().trackButtonClick(PageName.
                            sb_btnPurchaseWatch_VisitNow, null, getActivity());

                    dismissCurrentDialog();
                    if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                            .getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment
                                    .getName()) instanceof ChildHubFragment) {
                        ((ChildHubFragment) getActivity().getFragmentManager()
                                .findFragmentByTag(FragmentTag.ChildManagerFragment.getName
                                        ())).selectEcommerceTab();
                    }
                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                }

                @Override
                public void onNegative(DialogFragment dialog) {

                    AnalyticsTracker.getInstance().trackButtonClick(PageName.
                            sb_btnPurchaseWatch_Later, null, getActivity());

                    dismissCurrentDialog();
                }
            });
            currentDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Already linked: connectWatch re-registers the manager and goes through the permission step
     * to the toggle flow without asking. Otherwise Link now starts connectWatch and Cancel closes
     * the dialog, each recording a tap named after the switch in raiseToWakeMode.
     */
    private void showConnectionDialog() {
        // if connection is there, then connect watch directly
        if (watchConnection != null && watchConnection.isConnected()) {
            connectWatch();
        } else {
            // otherwise show connection dialog
            dismissCurrentDialog();

            if (getActivity() != null && currentDialog == null) {
                currentDialog = MessageDialog.newInstance(0, R.string.suggetion_connection);
                currentDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.link_now));
                currentDialog.setListener(new MessageDialog.DialogActionListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {

                        if (raiseToWakeMode) {
                            AnalyticsTracker.getInstance().trackButtonClick(PageName.
                                    sb_btnRaiseToWake_LinkNow, null, getActivity());
                        } else {
                            AnalyticsTracker.getInstance().trackButtonClick(PageName.
                                    sb_btnHeartRateMonitoring_LinkNow, null, getActivity());
                        }

                        dismissCurrentDialog();
                        connectWatch();
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {
                    }

                    @Override
                    public void onNegative(DialogFragment dialog) {
                        if (raiseToWakeMode) {
                            AnalyticsTracker.getInstance().trackButtonClick(PageName.
                                    sb_btnRaiseToWake_Cancel, null, getActivity());
                        } else {
                            AnalyticsTracker.getInstance().trackButtonClick(PageName.
                                    sb_btnHeartRateMonitoring_Cancel, null, getActivity());
                        }

                        dismissCurrentDialog();
                    }
                });
                currentDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity has saved its state, for
     * example from onDestroyView.
     */
    private void dismissCurrentDialog() {
        if (getActivity() != null && currentDialog != null) {
            currentDialog.dismissAllowingStateLoss();
            currentDialog = null;
        }
    }

    /**
     * The dialog slot and the Bluetooth link go with the view, so a recreated view starts without
     * either.
     */
    @Override
    public void onDestroyView() {
        dismissCurrentDialog();
        disconnectWatch();
        super.onDestroyView();
    }

    /**
     * A visible dialog only gets its message replaced, so a sequence of status messages reuses one
     * dialog; otherwise a new non-cancelable one is created in the shared field.
     */
    public void showProgress(String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setMessage(message);
        } else {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    public void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Positive and neutral actions close the dialog, free the slot and hide any progress dialog;
     * the negative action does nothing.
     */
    private MessageDialog.DialogActionListener createDismissListener(boolean isSuccess) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                if (currentDialog != null) {

                    currentDialog.dismiss();
                    currentDialog = null;
                }
                hideProgress();
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                hideProgress();
            }

            @Override
            public void onNegative(DialogFragment dialog) {

            }
        };
    }

    /**
     * Dropped when another dialog already holds the slot. The dialog is not cancelable, so the
     * dismiss listener is the only thing that frees the slot.
     */
    public void showErrorDialog(int code, String title, String description) {
        if (getActivity() != null && currentDialog == null) {
            currentDialog = MessageDialog.newInstance(code, title, description);
            currentDialog.setListener(createDismissListener(false));
            currentDialog.setCancelable(false);
            currentDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Same as showErrorDialog but used for success messages such as the heart-rate result; a
     * dialog already in the slot blocks it.
     */
    public void showMessageDialog(int code, String title, String description) {
        if (getActivity() != null && currentDialog == null) {
            currentDialog = MessageDialog.newInstance(code, title, description);
            currentDialog.setListener(createDismissListener(true));
            currentDialog.setCancelable(false);
            currentDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Offers the heart-rate settings. The positive action frees the slot and opens the heart-rate
     * screen with trace true, and the negative action only frees the slot.
     */
    private void showHrSettingsSuggestion() {
        if (getActivity() != null && currentDialog == null) {

            MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                    openHrView(true);
                }

                @Override
                public void onNeutral(DialogFragment dialog) {

                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                }
            };

            currentDialog = MessageDialog.newInstance(0, R.string.suggest_hr_settings);
            currentDialog.setButtonLabels(getString(R.string.ok), getString(R.string.hr_settings));
            currentDialog.setListener(listener);
            currentDialog.setCancelable(false);
            if (getFragmentManager() != null) {
                currentDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Called from onCreate and again on each return from the alarm, sedentary, activity or
     * heart-rate screens.
     */
    public void trackOverviewView() {
        // Track watch overview screen.
        AnalyticsTracker.getInstance().trackPage(PageName.watch_overview, null, getActivity());
    }
}
