/*
 * Shows a child's watch heart-rate readings as a line chart for a chosen day, week or month, and
 * lets the parent edit and save the watch's automatic-measurement window. Switching period or
 * pressing prev/next changes periodOffset; updateDateLabel then relabels the header and calls
 * loadHeartRate, which builds a from/to date query, fetches the chart over Retrofit and RxJava,
 * and hands the points to renderChart. The settings section edits an AutoMeasureSettings object
 * taken from the ChildHubFragment. Saving needs a connected watch: the blur overlay opens a
 * connect prompt, setupBluetooth wires up a WatchBleManager, and onSaveClicked sends the settings
 * to the watch before saveSettings sends them to the server. Local broadcasts, registered only
 * between onResume and onPause, reload the chart, switch child or reload settings.
 */
package com.renretia.smartbuddy.heartrate.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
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
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.customview.TwoThumbSeekbar;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.watch.ChartResponse;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasurementHolder;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.firmware.WatchSyncController;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The fragment is its own click and radio-group listener, so onClick receives every button press
 * and onCheckedChanged receives every period change.
 */
public class HeartRateFragment extends ChildAwareFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private ProgressDialog progressDialog;
    private ImageView nextButton;
    private TextView rangeText;
    private TextView timeText;
    private Switch enableSwitch;
    private TextView startTimeText;
    private TextView endTimeText;
    private LineChart chart;
    private RadioGroup periodGroup;
    private ChartMarkerView marker;
    /**
     * Number of periods back from the current one that the chart shows. 0 is the current day, week
     * or month, each prev click adds 1, next subtracts down to 0, and any period change resets it
     * to 0.
     */
    private int periodOffset;
    /**
     * X-axis labels, one per data point. renderChart rebuilds the list, and the x-axis formatter
     * looks labels up by point index.
     */
    private ArrayList<String> timeLabels;
    /**
     * All formats use an English locale, so month names and AM/PM markers do not depend on the
     * device locale. apiDateFormat produces the yyyyMMdd from/to query values.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Also used by initDefaults to parse its default window strings into 24-hour fields.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private TwoThumbSeekbar rangeSeekBar;
    private Button saveButton;
    /**
     * The measurement settings being edited. The seek-bar callbacks write straight into it, and
     * initDefaults creates one whenever none has been supplied.
     */
    private AutoMeasureSettings settings;
    /**
     * Stays null until setupBluetooth runs. onActivityResult, requestBluetoothScan and
     * onSaveClicked all dereference it.
     */
    private WatchBleManager bluetoothHelper;
    /**
     * A single slot shared by the connect prompt and the error and result dialogs. showErrorDialog
     * and showDialog do nothing while it is occupied, so only one of these dialogs shows at a
     * time.
     */
    private MessageDialog connectDialog;
    private View blurView;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_ENABLE_LOCATION = 112;

    private SmartBuddyApi heartRateService;
    private CompositeDisposable disposables;
    private String userId;
    /**
     * Rebuilt from scratch on every loadHeartRate call, so no filter carries over from a previous
     * period.
     */
    private Map<String, Object> requestParams;
    private String dataType;

    protected Child child;

    private View rootView;

    /**
     * Handles the three local actions registered in onResume. A completed sync reloads the chart
     * for the current child, a profile update switches child, and a settings update reloads
     * settings from the hub fragment.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The IntentFilter built in onResume admits only these three actions, so the switch
            // has no default branch.
            switch (action) {
                case "com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED":
                    loadHeartRate(child);
                    break;

                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    Child updatedChild = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    // switchChild compares the new child with the old child field, so it must run
                    // before the field is replaced.
                    switchChild(updatedChild);
                    child = updatedChild;
                    break;

                case "com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS":
                    loadSettingsFor(child);
                    break;
            }
        }
    };
    /**
     * Fallback measurement interval used until initViews reads the wearable config. onSaveClicked
     * stamps it onto the settings on every save.
     */
    private int defaultHeartRate = 5;
    /**
     * Either 12 or 24. The x-axis formatter reformats hour labels unless the value is 24.
     */
    private int hourFormat = 12;
    /**
     * Used in the week range code, where Sunday-start weeks are chosen only when weekStartDay + 1
     * equals Calendar.SUNDAY (1). With this default of Calendar.SUNDAY (1) the sum is 2, so weeks
     * start on Monday unless the config supplies 0.
     */
    private int weekStartDay = Calendar.SUNDAY;
    /**
     * Time of the last accepted click, on the elapsedRealtime clock, used by onClick to drop rapid
     * repeat clicks.
     */
    private long lastClickTime = 0;
    /**
     * Bluetooth target device name, copied from the child's wearable name.
     */
    private String watchId = "";

    private boolean fromHealthView=false;

    private boolean newChild=false;

    /**
     * Initialised in onStart. Both the save path and the Bluetooth setup path check its permission
     * before going on.
     */
    private PermissionHelper permissionHelper=new PermissionHelper();


    /**
     * Packs the child and the two flags into the arguments Bundle, using the keys that onCreate
     * reads back.
     */
    public static Fragment newInstance(Child child, boolean fromHealthView, boolean isNewChild) {
        Fragment fragment = new HeartRateFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        args.putBoolean("com.nets.smartbuddy.actions.ARG_IS_FROM_HEALTH_VIEW", fromHealthView);
        args.putBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", isNewChild);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One API service and one disposable container per fragment instance. Every chart
        // subscription is added to disposables so that onStop and onDestroy can cancel it.
        heartRateService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();

        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            // The default of true applies only when arguments exist but this key is missing.
            // Without any arguments the field keeps false.
            fromHealthView = getArguments().getBoolean("com.nets.smartbuddy.actions.ARG_IS_FROM_HEALTH_VIEW", true);
            newChild = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before initViews, because every findViewById in the setup goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_heart_rate, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // Reads the week start, hour format and measurement interval from the grandparent
        // ChildHubFragment's config. Without that fragment or its config sections, the field
        // defaults stay in place: Sunday, 12-hour and 5.
        if(getParentFragment()!=null && getParentFragment().getParentFragment()!=null
                && getParentFragment().getParentFragment() instanceof ChildHubFragment){
            AppConfig appConfig=((ChildHubFragment) getParentFragment().getParentFragment()).getAccountStatus();
            if(appConfig!=null){
                if(appConfig.getCalendarConfig()!= null){
                    weekStartDay=appConfig.getCalendarConfig().getStartOfWeek();
                    hourFormat=appConfig.getCalendarConfig().getDisplayTimeScale();
                }
                if(appConfig.getWearableConfig()!=null){
                    defaultHeartRate=appConfig.getWearableConfig().getHrAutoMeasurementInterval();
                }
            }
        }

        TextView title = (TextView) rootView.findViewById(R.id.txt_title);
        title.setText(R.string.heart_rate);

        View backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        // Must be set before any load, because loadHeartRate sends it as the chart type.
        dataType = "hr";
        setupChart();

        nextButton = (ImageView) rootView.findViewById(R.id.btn_next);
        // Hidden at first because offset 0 is the current period, and there is nothing later to
        // move to.
        nextButton.setVisibility(View.INVISIBLE);

        periodGroup = (RadioGroup) rootView.findViewById(R.id.rg_option);
        periodGroup.setOnCheckedChangeListener(this);
        // Logs the page view for whichever period button is checked in the inflated layout.
        trackPeriod();
        rangeText = (TextView) rootView.findViewById(R.id.txt_range);
        timeText = (TextView) rootView.findViewById(R.id.txt_time);

        //init period setup section
        enableSwitch = (Switch) rootView.findViewById(R.id.sw_enable);
        // The switch itself is not clickable. Touches go through switchTouchListener, which either
        // asks the user to connect or flips the state by hand.
        enableSwitch.setClickable(false);
        enableSwitch.setOnTouchListener(switchTouchListener);

        startTimeText = (TextView) rootView.findViewById(R.id.txt_start);
        endTimeText = (TextView) rootView.findViewById(R.id.txt_end);

        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        rangeSeekBar = (TwoThumbSeekbar) rootView.findViewById(R.id.tts_period_setup);
        rangeSeekBar.setShowTextBelow(false);
        rangeSeekBar.setDateFormat(timeFormat);
        rangeSeekBar.setShowValue(false);
        rangeSeekBar.setRangeMinus(10);
        // Thumb values are hour floats whose fraction holds the minutes as hundredths. For
        // example, 6.30 gives hour 6 and minute round(0.30 × 100) = 30. Each callback writes into
        // settings, which initDefaults creates when nothing else has supplied it.
        rangeSeekBar.listener = new TwoThumbSeekbar.OnThumbChangeListener() {
            @Override
            public void onRightThumbChanged(float number) {
                int hour=(int)number;
                int minute=Math.round((number-hour)*100);
                settings.setEndHour(hour);
                settings.setEndMinute(minute);
                endTimeText.setText(settings.formatHourFloat(number));
            }

            @Override
            public void onLeftThumbChanged(float number) {
                int hour=(int)number;
                int minute=Math.round((number-hour)*100);
                settings.setStartHour(hour);
                settings.setStartMinute(minute);
                startTimeText.setText(settings.formatHourFloat(number));
            }
        };
        // Order matters here. The seek bar is set up first, initDefaults then fills it with
        // defaults or existing settings, and loadSettingsFor finally replaces those with the hub's
        // settings when the hub is present.
        rangeSeekBar.reinitialize();
        initDefaults();
        loadSettingsFor(child);

        // This overlay covers the settings section while no watch is connected. Tapping it leads
        // to the connect prompt through onClick.
        blurView = rootView.findViewById(R.id.v_period_blur);
        blurView.setOnClickListener(this);

        View prevButton = rootView.findViewById(R.id.btn_prev);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    public boolean isNewChild(){
        return newChild;
    }

    private void setupChart() {
        chart = (LineChart) rootView.findViewById(R.id.lc_hr_chart);

        // The font file path comes from a string resource, and the font is loaded from the app's
        // assets.
        Typeface roman = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.avenir_roman));

        // An empty no-data text means a chart cleared by renderChart shows nothing at all.
        chart.setNoDataText("");
        chart.setScaleEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setSelected(false);
        marker = new ChartMarkerView(getActivity(), R.layout.item_marker);
        marker.setChartView(chart);
        chart.setMarker(marker);

        //config y axis and right axis
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTypeface(roman);
        yAxis.setTextSize(12f);
        yAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(true);
        // Fixed lower bound of 10. renderChart writes missing readings as -1, which falls below
        // this bound.
        yAxis.setAxisMinimum(10f);
        yAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return CommonUtils.formatNumber(value, 0);
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        //config x axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(roman);
        xAxis.setTextSize(14f);
        xAxis.setAxisLineColor(ContextCompat.getColor(getActivity(), R.color.duck_egg_blue_color));
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // When there are more than 8 labels, only indices divisible by 3 (0, 3, 6, …) get text. In
        // 12-hour mode each label is parsed as "HH" and reprinted as "h": "15" becomes "3", "0"
        // becomes "12AM" and "12" becomes "12PM". Labels that fail to parse, and indices outside
        // the list, give "". With 8 or fewer labels, every label is shown unchanged.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (timeLabels.size() > 8) {
                    if (value < timeLabels.size() && timeLabels.get((int) value) != null && ((int) value) % 3 == 0) {
                        if(hourFormat==24){
                            return timeLabels.get((int) value);
                        }else{
                            SimpleDateFormat sdf=new SimpleDateFormat("HH", Locale.ENGLISH);
                            SimpleDateFormat sdf2=new SimpleDateFormat("h", Locale.ENGLISH);
                            try {
                                if (timeLabels.get((int) value).trim().equals("0")) {
                                    return sdf2.format(sdf.parse(timeLabels.get((int) value))) + "AM";
                                }else if (timeLabels.get((int) value).trim().equals("12")) {
                                    return sdf2.format(sdf.parse(timeLabels.get((int) value))) + "PM";
                                }else {
                                    return sdf2.format(sdf.parse(timeLabels.get((int) value)));
                                }
                            } catch (ParseException e) {
                                return "";
                            }
                        }
                    } else {
                        return "";
                    }
                } else {
                    return value < timeLabels.size() && timeLabels.get((int) value) != null ? timeLabels.get((int) value) : "";
                }
            }
        });

        // A granularity of 1 keeps axis values on whole indices, which the formatter casts to int
        // to look up labels.
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);

        //config legend
        Legend lc_legend = chart.getLegend();
        lc_legend.setTypeface(roman);
        lc_legend.setTextSize(14f);
        lc_legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        lc_legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        lc_legend.setDrawInside(false);
        // Replaces the automatic legend, which would come from the data set's empty label, with a
        // single blank custom entry.
        LegendEntry legendEntry = new LegendEntry(null, null, 0, 0, null, 0);
        LegendEntry[] lesEntryArr = new LegendEntry[]{legendEntry};
        lc_legend.setCustom(lesEntryArr);
    }

    /**
     * Draws a zero-width smoothed line with dots and a red gradient fill. A value text size of 0
     * hides the per-point numbers, so readings are only seen through the marker view.
     */
    private void styleDataSet(LineDataSet set) {
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setLineWidth(0f);
        set.setDrawCircleHole(false);
        set.setDrawCircles(true);
        set.setCircleColor(ContextCompat.getColor(getActivity(), R.color.red_chart_start_color));
        set.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.red_chart_start_color));
        set.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.red_chart_start_color));
        set.setHighlightLineWidth(0.5f);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawIcons(false);
        set.setDrawFilled(true);
        set.setFillDrawable(getResources().getDrawable(R.drawable.gradient_red));
        set.setColors(ContextCompat.getColor(getActivity(), R.color.red_chart_start_color));
        set.setValueTextSize(0f);
        set.setValueTextColor(android.R.color.transparent);
    }

    /**
     * With no settings, builds a default window from 06:00 to 22:00 that is switched on and uses
     * the default interval. The start and end fields are filled by parsing the same display
     * strings: "10:00 PM" parses to HOUR_OF_DAY 22 and MINUTE 0, matching the 22f on the seek bar.
     * A ParseException leaves those fields as the constructor set them.
     */
    private void initDefaults() {
        if (settings == null) {
            settings = new AutoMeasureSettings();
            settings.setInterval(defaultHeartRate);
            enableSwitch.setChecked(true);
            rangeSeekBar.setSelectedRange(6f, 22f);
            rangeSeekBar.reinitialize();
            startTimeText.setText("06:00 AM");
            endTimeText.setText("10:00 PM");
            Calendar time = Calendar.getInstance();
            try {
                time.setTime(timeFormat.parse("06:00 AM"));
                settings.setStartHour(time.get(Calendar.HOUR_OF_DAY));
                settings.setStartMinute(time.get(Calendar.MINUTE));
                time.setTime(timeFormat.parse("10:00 PM"));
                settings.setEndHour(time.get(Calendar.HOUR_OF_DAY));
                settings.setEndMinute(time.get(Calendar.MINUTE));
            } catch (ParseException e) {
            }
        }else {
            // With existing settings, only the UI is refreshed from them.
            restoreSettings();
        }
    }

    /**
     * Copies settings into the switch, the two time labels and the seek bar. getHoursFloat(true)
     * supplies the start thumb and getHoursFloat(false) the end thumb.
     */
    private void restoreSettings(){
        if(settings != null){
            enableSwitch.setChecked(settings.isOn());
            startTimeText.setText(settings.formatStartTime());
            endTimeText.setText(settings.formatEndTime());
            rangeSeekBar.setSelectedRange(settings.getHoursFloat(true), settings.getHoursFloat(false));
            rangeSeekBar.reinitialize();
        }
    }

    /**
     * The first chart load happens here rather than in onCreateView. updateDateLabel, which ends
     * in loadHeartRate, runs only once the enter slide animation has finished.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        int id = enter ? R.animator.slide_in_left : R.animator.slide_out_left;
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), id);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (enter) {
                    updateDateLabel(periodOffset);
                }
            }
        });
        return animator;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The helper is initialised each time the fragment starts, before any save or Bluetooth
        // setup can query it.
        if(permissionHelper!=null){
            permissionHelper.init(getActivity());
        }

    }

    /**
     * Registered and unregistered in pairs with onPause, so broadcasts sent while the fragment is
     * paused are not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * clear() cancels in-flight chart requests but leaves the container usable for the next load.
     * onDestroy uses dispose() to shut it for good.
     */
    @Override
    public void onStop() {
        showProgress(false);
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        showProgress(false);
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Shares progressDialog with showProgressMessage and hideProgress. A new dialog is created
     * only when none is showing, and hiding sets the field to null so the next show starts fresh.
     */
    public void showProgress(boolean show) {
        if (show) {
            if(progressDialog==null || !progressDialog.isShowing()){
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks within 1000 ms of the last accepted click are dropped. For example, accepted at
        // 5000 ms, a click at 5800 ms is ignored and one at 6100 ms is accepted. Only accepted
        // clicks move lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }else{
            lastClickTime = SystemClock.elapsedRealtime();
        }

        switch (view.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.btn_prev:
                // Going back has no limit. The next button appears as soon as the view is off the
                // current period.
                periodOffset += 1;
                if(nextButton.getVisibility()!=View.VISIBLE){
                    nextButton.setVisibility(View.VISIBLE);
                }
                updateDateLabel(periodOffset);
                break;
            case R.id.btn_next:
                // Going forward stops at 0, and reaching 0 hides the next button again.
                if (periodOffset > 0) {
                    periodOffset -= 1;
                    if(periodOffset==0){
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    updateDateLabel(periodOffset);
                }
                break;
            case R.id.btn_save:
                onSaveClicked();
                break;
            case R.id.v_period_blur:
                // Before the connect prompt opens, any active recovery in the shared
                // WatchSyncController is stopped.
                WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
                showConnectDialog();
                break;
        }
    }

    /**
     * Sets the header text for the checked period and offset, then always calls loadHeartRate. As
     * a result, every navigation step or period change fetches the chart again.
     */
    private void updateDateLabel(int periodOffset) {
        if (periodGroup.getCheckedRadioButtonId() == R.id.rb_today) {
            if(periodOffset==0){
                timeText.setText(getString(R.string.today));
            }else{
                Calendar day = Calendar.getInstance();
                // For example, offset 2 shows the date two days before today, formatted as dd MMM
                // yyyy.
                day.add(Calendar.DATE, -periodOffset);
                timeText.setText(dayFormat.format(day.getTime()));
            }
            rangeText.setVisibility(View.GONE);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_week) {
            // Offset 0 shows "this week" and 1 shows "a week ago". Larger offsets are passed into
            // the week_ago format string, for example 3.
            if(periodOffset<=0){
                timeText.setText(R.string.this_week);
            }else if(periodOffset==1){
                timeText.setText(R.string.a_week_ago);
            }else{
                timeText.setText(getString(R.string.week_ago, periodOffset));
            }
            // A GERMANY-locale Calendar has Monday as first day of week and a US-locale one has
            // Sunday, so setting DAY_OF_WEEK lands inside the shifted week. Adding
            // getActualMaximum(DAY_OF_WEEK) − 1 = 6 days then gives the last day, Monday to Sunday
            // or Sunday to Saturday. loadHeartRate repeats this same calculation.
            Calendar firstDayOfWeek=Calendar.getInstance(Locale.GERMANY);
            if((weekStartDay+1)==Calendar.SUNDAY){
                firstDayOfWeek=Calendar.getInstance(Locale.US);
                firstDayOfWeek.add(Calendar.WEEK_OF_YEAR, -periodOffset);
                firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }else{
                firstDayOfWeek.add(Calendar.WEEK_OF_YEAR, -periodOffset);
                firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            String firstDayString = dayFormat.format(firstDayOfWeek.getTime());
            firstDayOfWeek.add(Calendar.DAY_OF_WEEK, firstDayOfWeek.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            String lastDayString = dayFormat.format(firstDayOfWeek.getTime());
            rangeText.setVisibility(View.VISIBLE);
            rangeText.setText(String.format(Locale.ENGLISH, "%1$s - %2$s", firstDayString, lastDayString));
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_month) {
            // Offset 0 keeps the current month, and larger offsets step back whole months, for
            // example 1 gives the previous month in MMM yyyy.
            Calendar day = Calendar.getInstance();
            if(periodOffset>0){
                day.add(Calendar.MONTH, -periodOffset);
            }
            timeText.setText(monthFormat.format(day.getTime()));
            rangeText.setVisibility(View.GONE);
        }

        loadHeartRate(child);
    }

    /**
     * Builds the query from the checked period and periodOffset: tz, a filter, and inclusive
     * from/to dates in yyyyMMdd. The stored X-Token is sent as the user identifier alongside the
     * given child's id.
     */
    private void loadHeartRate(Child child) {
        PrefsStore prefsStore=PrefsStore.getInstance(getActivity());
        userId = prefsStore.getXToken();
        requestParams = new HashMap<>();
        TimeZone tz = TimeZone.getDefault();
        // The zone offset in minutes, including daylight saving, at the current instant. For
        // example, UTC+8 is 28,800,000 ms / 60 / 1000 = 480.
        int offset=(tz.getOffset(Calendar.getInstance().getTimeInMillis()))/60/1000;
        requestParams.put("tz", offset);
        if (periodGroup.getCheckedRadioButtonId() == R.id.rb_today) {
            requestParams.put("filter", "today");
            Calendar cal=Calendar.getInstance();
            // A single day, so from and to are the same date.
            cal.add(Calendar.DATE, -periodOffset);
            String apiDate=apiDateFormat.format(cal.getTime());
            requestParams.put("from", apiDate);
            requestParams.put("to", apiDate);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_week) {
            requestParams.put("filter", "week");
            // Must produce the same week as updateDateLabel, or the header range and the fetched
            // data would differ.
            Calendar firstDayOfWeek=Calendar.getInstance(Locale.GERMANY);
            if((weekStartDay+1)==Calendar.SUNDAY){
                firstDayOfWeek=Calendar.getInstance(Locale.US);
                firstDayOfWeek.add(Calendar.WEEK_OF_YEAR, -periodOffset);
                firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }else{
                firstDayOfWeek.add(Calendar.WEEK_OF_YEAR, -periodOffset);
                firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            String firstDayString = apiDateFormat.format(firstDayOfWeek.getTime());
            firstDayOfWeek.add(Calendar.DAY_OF_WEEK, firstDayOfWeek.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            String lastDayString = apiDateFormat.format(firstDayOfWeek.getTime());
            requestParams.put("from", firstDayString);
            requestParams.put("to", lastDayString);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_month) {
            requestParams.put("filter", "month");
            // Steps back periodOffset months, then sets the day to the actual minimum (1) and
            // maximum (28 to 31) of that month. For example, a 30-day month gives from day 01 and
            // to day 30.
            Calendar firstDayOfMonth = Calendar.getInstance();
            firstDayOfMonth.add(Calendar.MONTH, -periodOffset);
            int firstDate = firstDayOfMonth.getActualMinimum(Calendar.DATE);
            firstDayOfMonth.set(Calendar.DATE, firstDate);
            String firstDateString = apiDateFormat.format(firstDayOfMonth.getTime());
            int lastDate = firstDayOfMonth.getActualMaximum(Calendar.DATE);
            firstDayOfMonth.set(Calendar.DATE, lastDate);
            String lastDateString = apiDateFormat.format(firstDayOfMonth.getTime());
            requestParams.put("from", firstDateString);
            requestParams.put("to", lastDateString);
        }

        // Without a network, no request is made and only the connection-error dialog is shown.
        if (CommonUtils.isNetworkAvailable(getActivity())) {

            showProgress(true);


            // The request runs on the io scheduler and delivers on the main thread, so renderChart
            // and the dialogs always touch views on the UI thread.
            heartRateService.getHealthChart(userId, child.getId(), dataType, requestParams)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<ChartResponse>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onNext(Response<ChartResponse> response) {
                            showProgress(false);
                            // A 200 response can still carry an error in its headers. Only error
                            // code 0 draws the chart. A non-zero code shows that code's message,
                            // and a null error object shows nothing.
                            if (response.code() == 200) {
                                ApiError error = ApiError.fromResponse(response.headers());
                                if (error != null) {
                                    if (error.getErrorCode() == 0) {
                                        ChartResponse chartResponse = response.body();
                                        if (chartResponse != null) {
                                            renderChart(chartResponse.getChartDatas());
                                        }
                                    } else {
                                        if (!isHidden()) {
                                            MessageDialog
                                                    .newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                        }
                                    }
                                }
                            } else {
                                // Non-200 statuses show a generic error that includes the status
                                // code, and the dialog is skipped while the fragment is hidden.
                                if (!isHidden()) {
                                    MessageDialog
                                            .newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);

                            if (!isHidden()) {
                                // SocketTimeoutException is itself an IOException, so it must be
                                // tested before the IOException branch. ConnectException and
                                // UnknownHostException are also IOExceptions, so that branch
                                // covers them as well.
                                if (e instanceof SocketTimeoutException) {
                                    MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else {
                                    MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }

    }

    /**
     * Plots the first value of each point; an empty or null list clears the chart.
     */
    private void renderChart(List<ChartResponse.ChartDataItem> chartDatas) {
        // Missing readings and zero readings are turned into -1, which sits below the y-axis
        // minimum of 10. The x-axis labels are collected in the same order as the points.
        ArrayList<Entry> entries = new ArrayList<>();
        timeLabels = new ArrayList<>();
        boolean isDrawFill = true;
        if (chartDatas != null && chartDatas.size() > 0) {
            float maxValue = 0;
            for (int i = 0; i < chartDatas.size(); i++) {
                Float value = chartDatas.get(i).getValues()[0];
                if (value == null || (value != null && value == 0)) {
                    value = -1.0f;
                }
                // A BarEntry with a one-element array has a y equal to that element, so the line
                // data set can plot it as an ordinary point.
                entries.add(new BarEntry(i, new float[]{value}));
                timeLabels.add(chartDatas.get(i).getLabel());
                if (value > maxValue) {
                    maxValue = value;
                }
            }

            // The gradient fill is drawn only when at least one reading is positive. A list of all
            // -1 values plots without fill.
            if (maxValue > 0) {
                isDrawFill = true;
            } else {
                isDrawFill = false;
            }
            //set max value y axis
            float maxAxisValue = maxValue * 1.2f;
            maxAxisValue = maxAxisValue < 100f ? 100f : maxAxisValue;
            chart.getAxisLeft().setAxisMaximum(maxAxisValue);
            marker.setHeight((int)maxAxisValue);

            // An x range from −0.5 to n − 0.5 leaves half a slot either side. With n labels, each
            // point sits centred on its own label.
            chart.getXAxis().setLabelCount(entries.size());
            chart.getXAxis().setAxisMaximum(entries.size() - 0.5f);
            chart.getXAxis().setAxisMinimum(-0.5f);

            chart.animateY(250);
            // When a data set already exists, only its values and fill flag are replaced, which
            // keeps the styling. Otherwise a newly styled data set is created.
            if (chart.getData() != null &&
                    ((LineData) chart.getData()).getDataSetCount() > 0) {
                LineDataSet set1 = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(0);
                set1.setValues(entries);
                set1.setDrawFilled(isDrawFill);
                ((LineData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                LineDataSet lineDataSet = new LineDataSet(entries, "");
                styleDataSet(lineDataSet);
                lineDataSet.setDrawFilled(isDrawFill);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(lineDataSet);

                LineData lineData = new LineData(dataSets);

                chart.setData(lineData);
            }
            chart.invalidate();
        } else {
            // A null or empty list removes all data, and the empty no-data text leaves the chart
            // blank.
            chart.clear();
        }
    }

    /**
     * Acts only when both children exist and their ids differ. If the new child's wearable name is
     * non-empty and DeviceModelConfig reports heart-rate support for it, the chart and settings
     * reload and Bluetooth is pointed at that watch. Otherwise the fragment pops itself off the
     * back stack.
     */
    private void switchChild(Child updatedChild) {
        if (updatedChild != null && child != null) {
            if (updatedChild.getId() != child.getId()) {
                if(updatedChild.getWearable() !=null && !updatedChild.getWearable().getWearableName().isEmpty()
                        && (DeviceModelConfig.getSupportedFeatures(AppUtils.getInstance().getOptions(),
                        updatedChild.getWearable().getWearableName()).isHeartRate())){
                    // Loads with updatedChild, because the child field is only replaced by the
                    // receiver after this method returns.
                    loadHeartRate(updatedChild);
                    loadSettingsFor(updatedChild);
                    watchId = updatedChild.getWearable().getWearableName();
                    if (bluetoothHelper != null) {
                        bluetoothHelper.setTargetDeviceName(watchId);
                    }
                }else{
                    goBack();
                }
            }
        }

    }

    /**
     * On a different child, hides save and shows the blur overlay, cancels any live watch
     * connection and logs the page. The user then has to connect again before saving for the new
     * child.
     */
    @Override
    public void onChildSelected(Child updatedChild) {
        if (updatedChild.getId() != child.getId()) {
            setSaveButtonVisible(false);
            if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                bluetoothHelper.cancelConnection();
            }
            trackPeriod();
        }
    }

    /**
     * Any period change starts again at the current period, hides next, reloads the chart and logs
     * both the page and the button click.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        periodOffset = 0;
        nextButton.setVisibility(View.INVISIBLE);
        updateDateLabel(periodOffset);
        trackPeriod();
        trackPeriodClick();
    }

    /**
     * A hidden save button means no watch is connected, so a touch opens the connect prompt
     * instead of changing the switch. When connected, the checked state is flipped by hand,
     * because the switch itself is not clickable.
     */
    private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (saveButton.getVisibility() == View.GONE) {
                showConnectDialog();
            } else {
                enableSwitch.setChecked(!enableSwitch.isChecked());
            }
            return false;
        }
    };

    /**
     * Reads the adapter's current state rather than the intent extras. Off or turning off allows
     * the enable prompt again, and on or turning on suppresses it.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = BluetoothAdapter.getDefaultAdapter().getState();
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (bluetoothHelper != null) {
                            bluetoothHelper.setEnablePromptAllowed(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_ON:
                        if (bluetoothHelper != null) {
                            bluetoothHelper.setEnablePromptAllowed(false);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Routes watch progress and errors to the shared dialogs. A connection reveals the save
     * button, and a lost connection hides it behind the blur overlay.
     */
    private WatchSyncManager.BluetoothListener bluetoothListener = new WatchSyncManager.BluetoothListener() {
        @Override
        public void showStatus(String message) {
            showProgressMessage(message);
        }

        @Override
        public void hideStatus() {
            hideProgress();
        }

        @Override
        public void onError(int errorCode, String title, String file) {
            showErrorDialog(errorCode, title, file);
        }

        @Override
        public void onConnected() {
            hideStatus();
            setSaveButtonVisible(true);
        }

        @Override
        public void onConnectionChanged(boolean enabled) {
            if (!enabled) {
                setSaveButtonVisible(false);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 111 with RESULT_OK, the prompt flag is cleared and the service started.
        // connectService is then posted 200 ms later on a Handler, not called at once.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothHelper.setEnablePromptAllowed(false);
                bluetoothHelper.startService(getActivity());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothHelper.connectService(getActivity());
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted location permission continues to the Bluetooth check. A denial or an empty
        // result array only shows a toast.
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBluetoothScan();
            } else {
                // Permission was denied
                Toast.makeText(getActivity(), R.string.please_enable_location_permission_perform_this_action, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Continues only when ensureBluetoothEnabled reports Bluetooth is on. If a connection already
     * exists, onConnected is reused so the save button appears without reconnecting.
     */
    private void requestBluetoothScan() {
        if (bluetoothHelper.ensureBluetoothEnabled(this)) {
            if (bluetoothHelper.isConnected()) {
                bluetoothListener.onConnected();
            }
        }
    }

    /**
     * The save button and the blur overlay are always opposite, so exactly one of them covers the
     * settings controls.
     */
    private void setSaveButtonVisible(boolean visible) {
        if (visible) {
            saveButton.setVisibility(View.VISIBLE);
            blurView.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            blurView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes settings from the ChildHubFragment found by tag. Those settings are held by reference,
     * so later edits change the hub's object too. If the hub has none, settings are reset to
     * defaults. If no hub is found, the current settings stay as they are.
     */
    private void loadSettingsFor(Child currentChild) {
        if(getActivity()!=null && getActivity().getFragmentManager()!=null && getActivity().getFragmentManager()
                .findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment){
            AutoMeasureSettings autoMeasureSettings=((ChildHubFragment)getActivity().getFragmentManager()
                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName())).getWatchSettings();
            if(autoMeasureSettings!=null){
                settings = autoMeasureSettings;
                restoreSettings();
            }else{
                settings = null;
                initDefaults();
            }
        }
    }

    /**
     * Wraps the settings in a holder and sends an "hr" command for the current child. A result
     * with a null message counts as success: the settings are then written back into the hub
     * fragment and a success dialog is shown. Otherwise the result's code and message are shown.
     */
    private void saveSettings() {
        AutoMeasurementHolder holder = new AutoMeasurementHolder(settings);
        showProgressMessage(getString(R.string.please_wait));
        new WatchCommandRequest(getActivity())
                .setCommand("hr", holder, child.getId())
                .withCallback(new ResultCallback<Object>() {
                    @Override
                    public void onResult(ApiResult<Object> result) {
                        hideProgress();
                        if (result.getMessage() == null) {
                            if(getActivity()!=null && getActivity().getFragmentManager()!=null && getActivity().getFragmentManager()
                                    .findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment){
                                ((ChildHubFragment)getActivity().getFragmentManager()
                                        .findFragmentByTag(FragmentTag.ChildManagerFragment.getName())).setWatchSettings(settings);
                            }
                            showDialog(0, null, getString(R.string.save_successfully), true);
                        } else {
                            showDialog(result.getCode(), null, result.getMessage(), false);
                        }
                    }
                });
    }

    /**
     * Stops at the permission dialog if the helper reports a missing permission. Otherwise the
     * interval and on-flag are stamped onto the settings and sent to the watch first. The server
     * save in onSuccess runs only after the watch accepts, and onFailure flips the switch back.
     */
    private void onSaveClicked() {

        if(!permissionHelper.hasPermission(getActivity())){
            permissionHelper.showPermissionDialog(getActivity(),false);
            return;
        }

        WatchSyncManager.BluetoothDialogCallback callback = new WatchSyncManager.BluetoothDialogCallback() {
            @Override
            public void onFailure() {
                hideProgress();
                toggleSwitch();
            }

            @Override
            public void onSuccess() {
                hideProgress();
                saveSettings();
            }
        };
        settings.setInterval(defaultHeartRate);
        settings.setOn(enableSwitch.isChecked());
        bluetoothHelper.requestFeatureToggle(callback, settings);
    }

    private void toggleSwitch() {
        enableSwitch.setChecked(!enableSwitch.isChecked());
    }


    /**
     * Uses the connection owned by WatchHealthFragment when that fragment exists, so both screens
     * share one link, and otherwise falls back to the WatchBleManager instance. The helper is
     * pointed at this fragment, its listener and the child's watch name. When not connected, it
     * initialises the adapter and starts the service if Bluetooth is on, then moves on to the
     * permission checks.
     */
    private void setupBluetooth() {
        if (child != null && child.getWearable() != null) {
            watchId = child.getWearable().getWearableName();
        }
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(FragmentTag.HealthFragment.getName());
            if (fragment instanceof WatchHealthFragment) {
                bluetoothHelper = ((WatchHealthFragment) fragment).getWatchConnection();
            }
        }
        if (bluetoothHelper == null) {
            bluetoothHelper = WatchBleManager.getInstance(this);
        }
        IntentFilter filter = new IntentFilter();
        bluetoothHelper.registerDeviceReceiver(getActivity(), filter);
        bluetoothHelper.setStatusListener(bluetoothListener);
        bluetoothHelper.setFragment(this);
        bluetoothHelper.setErrorStatus(4);
        bluetoothHelper.setTargetDeviceName(watchId);

        if (!bluetoothHelper.isConnected()) {
            bluetoothHelper.initBluetoothAdapter(getActivity());
            if (bluetoothHelper.isBluetoothEnabled()) {
                bluetoothHelper.startService(getActivity());
            }
        }
        requestLocationPermission();
    }

    /**
     * Proceeds only while this fragment is the one shown in home_container. On API 23 and above,
     * fine location is a runtime permission and may need requesting. Below that it is granted at
     * install time, so the code goes straight to requestBluetoothScan.
     */
    private void requestLocationPermission() {
        if (getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.home_container);
            if ((fragment instanceof HeartRateFragment)) {
                if(!permissionHelper.hasPermission(getActivity())){
                    permissionHelper.showPermissionDialog(getActivity(),false);
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ENABLE_LOCATION);
                    } else {
                        requestBluetoothScan();
                    }
                } else {
                    requestBluetoothScan();
                }
            }
        }
    }


    private void releaseBluetooth() {
    }

    private void goBack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void showConnectDialog() {
        // Clears whatever dialog holds the shared slot, so the connect prompt always replaces it.
        dismissConnectDialog();

        if (getActivity() != null && connectDialog == null) {
            connectDialog = MessageDialog.newInstance(0, R.string.suggetion_connection);
            connectDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.link_now));
            connectDialog.setListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    // "Link now" logs the click, closes the prompt and starts setupBluetooth.
                    // Cancel only closes the prompt and logs the click.
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnHeartRateMonitoring_LinkNow, null, getActivity());
                    dismissConnectDialog();
                    setupBluetooth();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dismissConnectDialog();
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnHeartRateMonitoring_Cancel, null, getActivity());
                }

                @Override
                public void onNeutral(DialogFragment dialog) {

                }
            });
            connectDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void dismissConnectDialog() {
        if (getActivity() != null) {
            if (connectDialog != null) {
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                connectDialog.dismissAllowingStateLoss();
                connectDialog = null;
            }
        }
    }



    @Override
    public void onDestroyView() {
        // Clears the new-child flag before teardown, so isNewChild reports false from here on.
        newChild=false;
        super.onDestroyView();
        dismissConnectDialog();
        releaseBluetooth();
        Intent intent = new Intent();
        intent.putExtra("com.nets.smartbuddy.actions.ARG_IS_FROM_HEALTH_VIEW", fromHealthView);
        // Reports back to the target fragment with result code 1407 and the fromHealthView flag.
        // This needs a target fragment to have been set, because getTargetFragment() returns null
        // otherwise.
        getTargetFragment().onActivityResult(1407, Activity.RESULT_OK, intent);
    }

    /**
     * Reuses a dialog that is already showing by changing its text, for example when the watch
     * reports its next status step. Otherwise it creates a non-cancellable one.
     */
    public void showProgressMessage(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The positive and neutral buttons both free the shared dialog slot and hide any progress. The
     * negative button does nothing.
     */
    private MessageDialog.DialogActionListener createDialogCallback(final boolean isCloseFragment) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                if (connectDialog != null) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }
                hideProgress();
            }

            @Override
            public void onNegative(DialogFragment dialog) {

            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                if (connectDialog != null) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }
                hideProgress();
            }
        };
    }

    public void showErrorDialog(int code, String title, String message) {
        // Shows nothing when the slot is already taken, so a second error that arrives while a
        // dialog is up is not displayed.
        if (getActivity() != null && connectDialog == null) {
            connectDialog = MessageDialog.newInstance(code, title, message);
            connectDialog.setListener(createDialogCallback(false));
            connectDialog.setCancelable(false);
            connectDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    public void showDialog(int code, String title, String message, boolean isCloseFragment) {
        // The dialog cannot be cancelled with the back button, so it closes only through one of
        // its buttons.
        if (getActivity() != null && connectDialog == null) {
            connectDialog = MessageDialog.newInstance(code, title, message);
            connectDialog.setListener(createDialogCallback(isCloseFragment));
            connectDialog.setCancelable(false);
            connectDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void trackPeriod() {
        // Logs only while this fragment is the one in home_container. The period string stays null
        // if no period button is checked.
        if (getFragmentManager().findFragmentById(R.id.home_container) instanceof HeartRateFragment) {
            String period = null;
            switch (periodGroup.getCheckedRadioButtonId()) {
                case R.id.rb_today:
                    period = PageName.Period.DAILY.getValue();
                    break;
                case R.id.rb_week:
                    period = PageName.Period.WEEKLY.getValue();
                    break;
                case R.id.rb_month:
                    period = PageName.Period.MONTHLY.getValue();
                    break;
                default:
                    break;
            }
            AnalyticsTracker.getInstance().trackPage(PageName.watch_heart_rate, period, getActivity());
        }
    }

    private void trackPeriodClick() {
        // Falls back to the daily button name when no known radio button is checked.
        PageName pageName = PageName.sb_btnDaily;
        switch (periodGroup.getCheckedRadioButtonId()) {
            case R.id.rb_today:
                pageName = PageName.sb_btnDaily;
                break;
            case R.id.rb_week:
                pageName = PageName.sb_btnWeekly;
                break;
            case R.id.rb_month:
                pageName = PageName.sb_btnMonthly;
                break;
            default:
                break;
        }
        AnalyticsTracker.getInstance().trackButtonClick(pageName, null, getActivity());
    }
}
