/*
 * Shows a child's step activity as a bar chart with step, distance and calorie totals, for a day,
 * week or month chosen by a radio group, and pages back through earlier periods. Each navigation
 * event (period change, prev/next, the end of the enter animation, child selection, a watch-sync
 * broadcast) goes through updateDateLabel or straight to fetchStepHistory followed by
 * fetchSummary. fetchStepHistory builds the token and query map that fetchSummary then reuses, so
 * the two must run in that order. Chart responses feed drawBarChart, summary responses fill the
 * three text views, and both requests are tracked in one CompositeDisposable that lifecycle
 * callbacks clear or dispose.
 */
package com.renretia.smartbuddy.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.watch.ChartResponse;
import com.renretia.smartbuddy.model.child.watch.SummaryResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

public class ActivityFragment extends ChildAwareFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private TextView stepsText;
    private TextView distancesText;
    private TextView caloriesText;
    private RadioGroup periodGroup;
    private TextView rangeText;
    private TextView timeText;
    private BarChart barChart;
    /**
     * Number of periods counted back from the current one: 0 is today, this week or this month,
     * and each step back adds one; it is never decremented below 0.
     */
    private int pageOffset;
    private SmartBuddyApi childService;
    private CompositeDisposable disposables;
    private String token;
    /**
     * Built by fetchStepHistory and read again by fetchSummary, so the summary always uses the
     * same date range and time zone as the chart request made just before it.
     */
    private Map<String, Object> requestParams;
    private ProgressDialog progressDialog;
    /**
     * Bar labels from the latest chart response, indexed by bar position; the X axis formatter
     * reads it, and drawBarChart replaces it on every response, including empty ones.
     */
    private ArrayList<String> chartLabels;
    /**
     * All three formats use an English locale so month names and digits match regardless of device
     * language; apiDateFormat produces the compact date strings sent as from and to.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Display time scale taken from the calendar config; 24 shows hour labels unchanged, any other
     * value converts them to a 12-hour form in the X axis formatter.
     */
    private int hoursPerDay = 12;
    private ImageView nextButton;
    /**
     * Time of the last accepted click on the elapsed-realtime clock, used to drop clicks that come
     * within one second of it.
     */
    private long lastClickTime = 0;
    private String dataType;
    /**
     * Start-of-week value from the calendar config; the default of 1 selects the Monday-start
     * branch in both week calculations.
     */
    private int weekStartDay = 1;

    /**
     * Registered only between onResume and onPause, so broadcasts arriving while the fragment is
     * paused are not seen.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED":
                    // A finished watch sync refreshes both chart and totals for the period
                    // currently shown.
                    fetchStepHistory();
                    fetchSummary();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    // Only swaps the child used by later requests; no refetch happens here.
                    child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    break;
            }
        }
    };

    /**
     * Passes the child in the argument bundle so that onCreate can restore it, including after the
     * system recreates the fragment.
     */
    public static Fragment newInstance(final Child child) {
        final Fragment fragment = new ActivityFragment();

        final Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API client and the disposable container are created once per fragment instance and
        // outlive view recreation; onStop only clears the container while onDestroy disposes it
        // for good.
        childService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();

        if (getArguments() != null) {
            final Bundle args = getArguments();
            child = args.getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_activity, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // The calendar settings come from the ChildHubFragment two levels up the parent chain;
        // when that grandparent is absent or of another type, the defaults of Monday start and
        // 12-hour labels stay in place.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null
                && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            final ChildHubFragment hubFragment = (ChildHubFragment) getParentFragment().getParentFragment();
            final AppConfig config = hubFragment.getAccountStatus();
            if (config != null && config.getCalendarConfig() != null) {
                weekStartDay = config.getCalendarConfig().getStartOfWeek();
                final AppConfig.CalendarConfig calendarConfig = config.getCalendarConfig();
                if (calendarConfig != null) {
                    hoursPerDay = calendarConfig.getDisplayTimeScale();
                }
            }
        }
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.activity_title));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        stepsText = (TextView) rootView.findViewById(R.id.txt_steps);
        distancesText = (TextView) rootView.findViewById(R.id.txt_distances);
        caloriesText = (TextView) rootView.findViewById(R.id.txt_calories);
        // The chart request always asks for the steps data type.
        dataType = "steps";

        nextButton = (ImageView) rootView.findViewById(R.id.btn_next);
        // The next button starts hidden because pageOffset starts at 0 and there is no later
        // period to page to.
        nextButton.setVisibility(View.INVISIBLE);
        periodGroup = (RadioGroup) rootView.findViewById(R.id.rg_option);
        periodGroup.setOnCheckedChangeListener(this);
        // Analytics for the initial period is sent here, once the radio group reference exists,
        // since trackPeriodSelection reads its checked button.
        trackPeriodSelection();

        rangeText = (TextView) rootView.findViewById(R.id.txt_range);
        timeText = (TextView) rootView.findViewById(R.id.txt_time);

        barChart = (BarChart) rootView.findViewById(R.id.bc_health_chart);
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.avenir_roman));
        barChart.setNoDataText("");
        // Scaling, touch and selection are all turned off, so the chart is display-only and paging
        // is done with the prev and next buttons.
        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.setSelected(false);

        final YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextSize(14);
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        leftAxis.setDrawGridLines(false);
        // Anchoring the axis at zero keeps bars proportional; the top of the axis is set per
        // response in drawBarChart.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(final float value, final AxisBase axis) {
                // Step counts on the left axis are formatted with no decimal places.
                return CommonUtils.formatNumber(value, 0);
            }
        });

        final YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        final XAxis xAxis = barChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(14);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // with many bars only every third label is shown, in 12-hour form unless the 24-hour scale is set
                if (chartLabels.size() > 8) {
                    // Example with 24 hourly labels and a 12-hour scale: index 0 with label "0"
                    // parses as hour 0 and prints "12AM", index 12 with label "12" prints "12PM",
                    // index 15 with label "15" prints "3", and index 4 prints nothing because 4 is
                    // not a multiple of 3.
                    if (value < chartLabels.size() && chartLabels.get((int) value) != null
                            && (int) value % 3 == 0) {
                        if (hoursPerDay == 24) {
                            return chartLabels.get((int) value);
                        } else {
                            final SimpleDateFormat HHFormat = new SimpleDateFormat("HH", Locale.ENGLISH);
                            final SimpleDateFormat hFormat = new SimpleDateFormat("h", Locale.ENGLISH);
                            try {
                                if(chartLabels.get((int) value).trim().equals("0")){
                                    return hFormat.format(HHFormat.parse(chartLabels.get((int)value)))+"AM";
                                }
                                else if(chartLabels.get((int) value).trim().equals("12")){
                                    return hFormat.format(HHFormat.parse(chartLabels.get((int)value)))+"PM";
                                }
                                else
                                    return hFormat.format(HHFormat.parse(chartLabels.get((int)value)));
                            } catch (ParseException e) {
                                // A label that is not a valid hour is shown as blank instead of
                                // failing the chart draw.
                                return "";
                            }
                        }
                    } else {
                        return "";
                    }
                } else {
                    // With eight or fewer bars, such as a week of days, every label is shown as
                    // received.
                    if (value < chartLabels.size() && chartLabels.get((int) value) != null) {
                        return chartLabels.get((int) value);
                    } else {
                        return "";
                    }
                }
            }
        });
        // A granularity of 1 keeps the axis from asking for labels between bar positions, where
        // the cast to int would repeat a neighbouring label.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        final Legend l = barChart.getLegend();
        l.setTypeface(tf);
        l.setTextSize(14);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setDrawInside(false);

        // Replaces the legend built from the data set with a single entry that has no label, form
        // or colour.
        l.setCustom(new LegendEntry[]{new LegendEntry(null, null, 0f, 0f, null, 0)});

        rootView.findViewById(R.id.btn_prev).setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public Animator onCreateAnimator(final int transit, final boolean enter, final int nextAnim) {
        // The slide direction depends only on whether the fragment is entering; the transit and
        // nextAnim arguments are ignored.
        final int animRes = enter ? R.animator.slide_in_left : R.animator.slide_out_left;
        final Animator anim = AnimatorInflater.loadAnimator(getActivity(), animRes);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                // When the entering slide finishes, the date label is set and both requests are
                // made, so this is where the first data load happens after the fragment is shown.
                if (enter) {
                    updateDateLabel(pageOffset);
                }
            }
        });

        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onStop() {
        setProgressVisible(false);
        // clear cancels in-flight requests but keeps the container usable, so requests made after
        // a restart can still be tracked.
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        setProgressVisible(false);
        // dispose is final; any disposable added after this point is disposed immediately.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Shows or hide progress dialog.
     */
    public void setProgressVisible(final boolean show) {
        // A new dialog is created only when none is showing, so the chart request cannot stack a
        // second dialog over one already open; only fetchStepHistory shows it, and either its
        // response or its error hides it.
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Dropping the reference makes the next show create a fresh dialog rather than
                // reuse a dismissed one.
                progressDialog = null;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Clicks within 1000 ms of the last accepted one are ignored, which keeps a double tap
        // from paging twice and firing two pairs of requests.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_prev:
                // Prev has no upper bound on the offset; each press moves one period further back
                // and makes next available.
                pageOffset++;
                if (nextButton.getVisibility() != View.VISIBLE) {
                    nextButton.setVisibility(View.VISIBLE);
                }
                updateDateLabel(pageOffset);
                break;
            case R.id.btn_next:
                // Next only acts while there is a later period to return to; reaching offset 0
                // hides the button again, so the current period is the latest one reachable.
                if (pageOffset > 0) {
                    --pageOffset;
                    if (pageOffset == 0) {
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    updateDateLabel(pageOffset);
                }
                break;
        }
    }

    /**
     * Sets the headline and optional range text for the checked period and offset, then starts
     * both requests, so every navigation path that calls this also refreshes the data.
     */
    private void updateDateLabel(int pageOffset) {
        if (periodGroup.getCheckedRadioButtonId() == R.id.rb_today) {
            if (pageOffset == 0) {
                timeText.setText(getString(R.string.today));
            } else {
                final Calendar now = Calendar.getInstance();
                // Example: offset 2 on the daily view shows the date two days before today in dd
                // MMM yyyy form.
                now.add(Calendar.DATE, -pageOffset);
                timeText.setText(dayMonthYearFormat.format(now.getTime()));
            }
            rangeText.setVisibility(View.GONE);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_week) {
            if (pageOffset <= 0) {
                timeText.setText(R.string.this_week);
            } else if (pageOffset == 1) {
                timeText.setText(R.string.a_week_ago);
            } else {
                timeText.setText(getString(R.string.week_ago, pageOffset));
            }
            // The GERMANY locale gives a calendar whose weeks start on Monday and the US locale
            // one whose weeks start on Sunday, so setting DAY_OF_WEEK snaps to the first day of
            // the week containing the shifted date.
            Calendar now = Calendar.getInstance(Locale.GERMANY);
            // a start of week of 0 means the week begins on Sunday
            if (weekStartDay + 1 == Calendar.SUNDAY) {
                now = Calendar.getInstance(Locale.US);
                now.add(Calendar.WEEK_OF_YEAR, -pageOffset);
                now.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            } else {
                now.add(Calendar.WEEK_OF_YEAR, -pageOffset);
                now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            final String from = dayMonthYearFormat.format(now.getTime());
            // getActualMaximum(DAY_OF_WEEK) is 7, so adding 6 days moves from the first day to the
            // last day of the same week; on a Wednesday with offset 1 and a Monday start, the date
            // goes back seven days, snaps to that week's Monday, and the range ends on the
            // following Sunday.
            now.add(Calendar.DAY_OF_WEEK, now.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            final String to = dayMonthYearFormat.format(now.getTime());
            rangeText.setVisibility(View.VISIBLE);
            rangeText.setText(String.format(Locale.ENGLISH, "%1$s - %2$s", from, to));
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_month) {
            final Calendar now = Calendar.getInstance();
            // For the month view the headline is just the month and year, so the day of month left
            // by the subtraction has no effect on the label.
            if (pageOffset > 0) {
                now.add(Calendar.MONTH, -pageOffset);
            }
            timeText.setText(monthFormat.format(now.getTime()));
            rangeText.setVisibility(View.GONE);
        }
        fetchStepHistory();
        fetchSummary();
    }

    private void fetchStepHistory() {
        // The token is read fresh from preferences on each call and stored in a field for the
        // fetchSummary call that follows.
        token = PrefsStore.getInstance(getActivity()).getXToken();
        requestParams = new HashMap<>();
        // The device's current UTC offset in milliseconds, including daylight saving, converted to
        // minutes; for example UTC+8 is 28,800,000 ms, which becomes 480.
        long tz = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());
        final int min = (int) (tz / 60 / 1000);
        requestParams.put("tz", min);
        if (periodGroup.getCheckedRadioButtonId() == R.id.rb_today) {
            requestParams.put("filter", "today");
            final Calendar now = Calendar.getInstance();
            // Daily requests send the same yyyyMMdd date as both from and to.
            now.add(Calendar.DATE, -pageOffset);
            String from = apiDateFormat.format(now.getTime());
            requestParams.put("from", from);
            requestParams.put("to", from);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_week) {
            requestParams.put("filter", "week");
            Calendar now = Calendar.getInstance(Locale.GERMANY);
            // Same week arithmetic as in updateDateLabel, so the range sent to the server matches
            // the range shown above the chart.
            if (weekStartDay + 1 == Calendar.SUNDAY) {
                now = Calendar.getInstance(Locale.US);
                now.add(Calendar.WEEK_OF_YEAR, -pageOffset);
                now.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            } else {
                now.add(Calendar.WEEK_OF_YEAR, -pageOffset);
                now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            String from = apiDateFormat.format(now.getTime());
            now.add(Calendar.DAY_OF_WEEK, now.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            String to = apiDateFormat.format(now.getTime());
            requestParams.put("from", from);
            requestParams.put("to", to);
        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_month) {
            requestParams.put("filter", "month");
            final Calendar now = Calendar.getInstance();
            // Going back whole months and then setting the first and last valid day yields the
            // full month, for example day 1 to day 30 of a 30-day month; setting the day after the
            // month subtraction avoids landing on a day that month does not have.
            now.add(Calendar.MONTH, -pageOffset);
            now.set(Calendar.DAY_OF_MONTH, now.getActualMinimum(Calendar.DAY_OF_MONTH));
            String from = apiDateFormat.format(now.getTime());
            now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
            String to = apiDateFormat.format(now.getTime());
            requestParams.put("from", from);
            requestParams.put("to", to);
        }
        // Without a network, only the connection error dialog is shown; the chart is left as it
        // was, and fetchSummary, called next by every caller, still sends its request.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            setProgressVisible(true);
            // The request runs on a new thread and its results are delivered on the main thread,
            // so the dialog, chart and message dialogs are only touched from the UI thread.
            childService.getHealthChart(token, child.getId(), dataType, requestParams).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Response<ChartResponse>>() {
                @Override
                public void onSubscribe(final Disposable d) {
                    disposables.add(d);
                }

                @Override
                public void onNext(Response<ChartResponse> response) {
                    setProgressVisible(false);
                    // Success needs both HTTP 200 and an error code of 0 in the API error read
                    // from the response headers; when those headers yield no error object, nothing
                    // is drawn and no message is shown.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        final ApiError error = ApiError.fromResponse(response.headers());
                        if (error != null) {
                            if (error.getErrorCode() == 0) {
                                ChartResponse chartResponse = response.body();
                                if (chartResponse != null) {
                                    drawBarChart(chartResponse.getChartDatas());
                                }
                            } else if (!isHidden()) {
                                MessageDialog.newInstance(error.getErrorCode(),
                                        getString(R.string.error), error.getErrorMessage()).
                                        show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    } else if (!isHidden()) {
                        MessageDialog.newInstance(getString(R.string.error),
                                getString(R.string.service_temporarily_unavailable, response.code()))
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    setProgressVisible(false);
                    if (!isHidden()) {
                        // SocketTimeoutException is checked first because it is also an
                        // IOException and would otherwise fall into the generic connection error
                        // branch; every other IOException, including ConnectException and
                        // UnknownHostException, shows the connection error.
                        if (throwable instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191,
                                    R.string.error, R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (throwable instanceof ConnectException
                                || throwable instanceof UnknownHostException || throwable instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // Any non-IO failure shows the throwable's own message text.
                            MessageDialog.newInstance(getString(R.string.error), throwable.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    // set data to bar chart
    private void drawBarChart(List<ChartResponse.ChartDataItem> chartDatas) {
        final ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
        chartLabels = new ArrayList<>();
        // Starts at 0, so a response containing only zero or negative step values leaves the axis
        // top at the floor of 10 set below.
        float maxValue = 0;
        // When the data is null or empty the chart is cleared.
        if (chartDatas != null && chartDatas.size() > 0) {
            for (int i = 0; i < chartDatas.size(); i++) {
                // Only the first entry of each item's values array is used as the bar height, and
                // bars are placed at x positions 0, 1, 2 in response order to match chartLabels
                // indices.
                float steps = chartDatas.get(i).getValues()[0];
                yVals.add(new BarEntry(i, new float[]{steps}));
                chartLabels.add(chartDatas.get(i).getLabel());
                if (steps > maxValue) {
                    maxValue = steps;
                }
            }
            barChart.getXAxis().setLabelCount(yVals.size());
            // Setting the axis from -0.5 to size minus 0.5 leaves half a slot on each side, so the
            // first and last bars of width 0.5 are not cut off; 7 bars span -0.5 to 6.5.
            barChart.getXAxis().setAxisMaximum(yVals.size() - 0.5f);
            barChart.getXAxis().setAxisMinimum(-0.5f);
            barChart.animateY(250);
            // Adds 20% headroom above the tallest bar with a floor of 10; a maximum of 5000 steps
            // gives an axis top of 6000, while a maximum of 4 gives 4.8, which is raised to 10.
            float maxVal = maxValue * 1.2f;
            maxVal = maxVal < 10 ? 10 : maxVal;
            barChart.getAxisLeft().setAxisMaximum(maxVal);

            // When a data set already exists, only its values are replaced and both the data and
            // the chart are notified, which keeps the colour and styling set when the data set was
            // first built.
            if (barChart.getData() != null &&
                    barChart.getData().getDataSetCount() > 0) {

                BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
                set1.setValues(yVals);
                barChart.getData().notifyDataChanged();
                barChart.notifyDataSetChanged();

            } else {
                BarDataSet set1;
                set1 = new BarDataSet(yVals, "");
                set1.setDrawIcons(false);
                set1.setColors(new int[]{ContextCompat.getColor(getActivity(), R.color.mid_blue_color)});
                // A value text size of 0 keeps numbers from being drawn on top of the bars.
                set1.setValueTextSize(0f);
                set1.setValueTextColor(android.R.color.transparent);

                ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                dataSets.add(set1);

                BarData data = new BarData(dataSets);
                data.setBarWidth(0.5f);
                barChart.setData(data);

            }
           barChart.invalidate();
        } else {
            // clear removes the data, so the next non-empty response takes the branch that builds
            // a new data set.
            barChart.clear();
        }
    }

    @Override
    public void onChildSelected(final Child child) {
        // Switching child keeps the current period and offset and reloads both requests for the
        // new child.
        fetchStepHistory();
        fetchSummary();
        trackPeriodSelection();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing the period resets paging to the current period, because an offset counted in
        // weeks means something different in days or months.
        pageOffset = 0;
        nextButton.setVisibility(View.INVISIBLE);
        updateDateLabel(pageOffset);
        trackPeriodSelection();
        trackPeriodView();
    }

    private void fetchSummary() {
        // Reuses the token and query map left by the preceding fetchStepHistory call rather than
        // building its own, and runs on the IO scheduler; it does not show or hide the progress
        // dialog.
        childService.getHealthDashboard(token, child.getId(), requestParams).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.Observer<Response<SummaryResponse>>() {
            @Override
            public void onSubscribe(final Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(Response<SummaryResponse> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    final ApiError error = ApiError.fromResponse(response.headers());
                    if (error != null) {
                        if (error.getErrorCode() == 0) {
                            final SummaryResponse summaryResponse = response.body();
                            if (summaryResponse != null && summaryResponse.getData() != null) {
                                String step = CommonUtils.formatNumber(summaryResponse.getData().getSteps(), 0);
                                stepsText.setText(step);
                                double distances = summaryResponse.getData().getDistances();
                                // Zero or negative distances show "0"; positive ones are formatted
                                // with two decimal places.
                                if (distances <= 0) {
                                    distancesText.setText("0");
                                } else {
                                    String distanceText = CommonUtils.formatNumber(distances, 2);
                                    distancesText.setText(distanceText);
                                }
                                double calories = summaryResponse.getData().getCalories();
                                if (calories <= 0) {
                                    caloriesText.setText("0");
                                } else {
                                    // Calories are truncated toward zero, not rounded, so 123.9 is
                                    // shown as 123.
                                    String calText = String.valueOf((int) calories);
                                    caloriesText.setText(calText);
                                }
                            }
                        } else if (!isHidden()) {
                            MessageDialog.newInstance(error.getErrorCode(),
                                    getString(R.string.error), error.getErrorMessage()).
                                    show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else if (!isHidden()) {
                    MessageDialog.newInstance(getString(R.string.error),
                            getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }

            @Override
            public void onError(Throwable throwable) {

                if (!isHidden()) {
                    // Same failure handling as the chart request: a timeout is checked before the
                    // broader IOException branch.
                    if (throwable instanceof SocketTimeoutException) {
                        MessageDialog.newInstance(9199191,
                                R.string.error, R.string.network_not_available)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else if (throwable instanceof ConnectException
                            || throwable instanceof UnknownHostException || throwable instanceof IOException) {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), throwable.getMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports to the target fragment each time this view is torn down, with a fixed request
        // code and RESULT_OK and no data intent.
        getTargetFragment().onActivityResult(1405,
                Activity.RESULT_OK, null);
    }

    private void trackPeriodSelection() {
        // The page view is only recorded when this fragment is the one currently in the home
        // container, so calls made while it is behind another screen are not counted.
        if (getFragmentManager().findFragmentById(R.id.home_container) instanceof ActivityFragment) {
            String period = null;
            // If no period button is checked, period stays null and the page is tracked without a
            // period value.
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
            }
            AnalyticsTracker.getInstance().trackPage(PageName.watch_steps,
                    period, getActivity());
        }
    }

    private void trackPeriodView() {
        // Defaults to the daily button so that an unchecked group still reports a button name.
        PageName button = PageName.sb_btnDaily;
        switch (periodGroup.getCheckedRadioButtonId()) {

            case R.id.rb_today:
                button = PageName.sb_btnDaily;
                break;
            case R.id.rb_week:
                button = PageName.sb_btnWeekly;
                break;
            case R.id.rb_month:
                button = PageName.sb_btnMonthly;
                break;
        }
        AnalyticsTracker.getInstance().trackButtonClick(button, null, getActivity());
    }
}
