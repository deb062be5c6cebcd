/*
 * Shows a child's savings as three totals (allowance, stamp and overall) and a stacked bar chart,
 * for a period picked in a radio group: a today option that shows an info panel, week, month, or a
 * custom from/to range. onCheckedChanged and the search button call loadData, which builds request
 * parameters for the selected period, fills the range label, and sends a summary request and/or a
 * chart request through Retrofit and RxJava. summaryObserver writes the totals and savingsObserver
 * hands chart items to showBarChart. Both observers put their subscriptions into one
 * CompositeDisposable, which onStop clears and onDestroy disposes. initViews must run before any
 * loading, because it creates the API client, the disposable container and every view that
 * loadData reads or writes.
 */
package com.renretia.smartbuddy.browser;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.savings.SavingsSummary;
import com.renretia.smartbuddy.model.child.watch.ChartResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.LimitedDatePickerDialog;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.Observer;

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

import retrofit2.Response;

/**
 * Loads data only for the child inherited from ChildAwareFragment, which onCreate takes from the
 * arguments that newInstance puts there. One handler for clicks and one for period changes cover
 * every control in the layout.
 */
public class SavingsFragment extends ChildAwareFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private SmartBuddyApi savingApi;
    /**
     * Created in initViews and shared by both observers. It lets onStop cancel requests still
     * running and onDestroy stop any later subscription.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ProgressDialog progressDialog;

    private TextView rangeTimeText, totalSavingsText, allowanceSavingsText, stampSavingsText, savingTodayText;
    private TextView fromDateText, toDateText, importantNoteText;
    private LinearLayout totalSavingContainer, detailContainer, infoContainer, rangePanel;
    private RadioGroup periodGroup;
    private BarChart savingsChart;

    /**
     * Used both to show dates and to parse them back from the from/to text views, so the text in
     * those views must always be written with this same pattern.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Formats every date sent to the server and the current day in loadData.
     */
    private SimpleDateFormat requestDateFormat = new SimpleDateFormat("", Locale.ENGLISH);

    private CustomTabLauncher linkOpener;
    private ImageView totalSavingsInfoIcon, allowanceSavingsInfoIcon, stampSavingsInfoIcon;
    /**
     * Minimum gap in milliseconds between two accepted clicks, measured with
     * SystemClock.elapsedRealtime.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;
    private long lastClickTime = 0;
    /**
     * Start-of-week setting from the app config. The default of 1 sends loadData down the
     * Monday-first path.
     */
    private int weekStartDay = 1;
    /**
     * Largest span in months allowed between the from-date and the to-date. It is 24 unless the
     * app config gives another value.
     */
    private int monthRange = 24;
    private View dividerLine;
    /**
     * Rebuilt by every showBarChart call and read by xAxisFormatter to turn an x index into a
     * label.
     */
    private ArrayList<String> barLabels;
    /**
     * Set by showBarChart before values are drawn, so the value formatter can hide "0" labels when
     * the whole chart has no savings.
     */
    private boolean allZeroValues;


    public SavingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SavingsFragment.
     */
    public static SavingsFragment newInstance(Child child) {
        // The argument key must match the one onCreate reads, or the fragment starts without a
        // child.
        SavingsFragment fragment = new SavingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // child is inherited. If there are no arguments it keeps whatever value it already
            // had.
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are inflated without attaching to the container, because the fragment manager
        // attaches the returned root itself.
        rootView = inflater.inflate(R.layout.fragment_saving, container, false);
        linkOpener = new CustomTabLauncher(getActivity());
        initViews();
        return rootView;
    }

    private void initViews() {
        // Reads the start of the week and the month limit from the grandparent ChildHubFragment.
        // Either setting stays at its field default when the fragment is hosted elsewhere or a
        // config part is null.
        if (getParentFragment() != null
                && getParentFragment().getParentFragment() != null
                && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            AppConfig appConfig = ((ChildHubFragment) getParentFragment().getParentFragment()).getAccountStatus();
            if (appConfig != null) {
                if (appConfig.getCalendarConfig() != null) {
                    weekStartDay = appConfig.getCalendarConfig().getStartOfWeek();
                }
                if (appConfig.getRangeConfig() != null) {
                    monthRange = appConfig.getRangeConfig().getFilterMonths();
                }
            }
        }

        importantNoteText = rootView.findViewById(R.id.txt_important_note);
        // Adds underline to the existing paint flags instead of replacing them, so the note looks
        // like a link.
        importantNoteText.setPaintFlags(importantNoteText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        importantNoteText.setOnClickListener(this);

        totalSavingsInfoIcon = rootView.findViewById(R.id.img_total_savings_info);
        totalSavingsInfoIcon.setOnClickListener(this);
        allowanceSavingsInfoIcon = rootView.findViewById(R.id.img_allowance_saving_info);
        allowanceSavingsInfoIcon.setOnClickListener(this);
        stampSavingsInfoIcon = rootView.findViewById(R.id.img_stamp_savings_info);
        stampSavingsInfoIcon.setOnClickListener(this);

        ((TextView) rootView.findViewById(R.id.txt_title))
                .setText(getString(R.string.savings));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        savingApi = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        savingsChart = rootView.findViewById(R.id.bc_chart);
        rangeTimeText = rootView.findViewById(R.id.txt_range_time);

        periodGroup = rootView.findViewById(R.id.rg_option);
        rangePanel = rootView.findViewById(R.id.ll_range_panel);
        rangePanel.setVisibility(View.GONE);
        fromDateText = rootView.findViewById(R.id.txt_from_date);
        toDateText = rootView.findViewById(R.id.txt_to_date);
        // Fills the range fields before their listeners are attached, so they always hold
        // parseable text for the date pickers and loadData.
        setDefaultDateRange();
        fromDateText.setOnClickListener(this);
        toDateText.setOnClickListener(this);
        rootView.findViewById(R.id.btn_search).setOnClickListener(this);

        totalSavingsText = rootView.findViewById(R.id.txt_total_savings);
        allowanceSavingsText = rootView.findViewById(R.id.txt_allowance_savings);
        stampSavingsText = rootView.findViewById(R.id.txt_stamp_savings);
        savingTodayText = rootView.findViewById(R.id.txt_saving_today);
        infoContainer = rootView.findViewById(R.id.ll_info_container);
        rootView.findViewById(R.id.btn_link_account).setOnClickListener(this);

        totalSavingContainer = rootView.findViewById(R.id.ll_total_saving_container);
        detailContainer = rootView.findViewById(R.id.ll_detail);
        dividerLine = rootView.findViewById(R.id.v_line);

        // Starts in the info layout. This also sends a page event for whichever period button is
        // checked at that moment.
        updateVisibility(false);
        // The listener is attached before check(), so selecting the today option goes through
        // onCheckedChanged like a user tap.
        periodGroup.setOnCheckedChangeListener(this);
        periodGroup.check(R.id.rb_today);

        Typeface tfRegular = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.avenir_roman));
        // An empty no-data text keeps the chart blank between clearChart and the next data.
        savingsChart.setNoDataText("");
        savingsChart.setScaleEnabled(false);
        savingsChart.getDescription().setEnabled(false);
        savingsChart.setSelected(false);
        savingsChart.setDrawGridBackground(false);
        savingsChart.setTouchEnabled(false);
        savingsChart.getAxisRight().setEnabled(false);

        YAxis leftYAxis = savingsChart.getAxisLeft();
        leftYAxis.setTypeface(tfRegular);
        leftYAxis.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        leftYAxis.setTextSize(14f);
        leftYAxis.setDrawGridLines(false);
        // Bars always rise from zero. The top of the axis is set for each data set in
        // showBarChart.
        leftYAxis.setAxisMinimum(0);

        // The left axis shows no labels
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });

        XAxis xAxis = savingsChart.getXAxis();
        xAxis.setTypeface(tfRegular);
        xAxis.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        xAxis.setTextSize(14f);
        // A granularity of 1 keeps one x label per bar index, because the bars sit at whole-number
        // x values.
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        xAxis.setValueFormatter(xAxisFormatter);

        Legend l = savingsChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setDrawInside(false);
        l.setTypeface(tfRegular);
        l.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        l.setTextSize(12f);
        l.setXEntrySpace(20f);
        l.setYOffset(5f);

        // The data set has an empty label, so a custom legend supplies the two entries. Their
        // colours match getBarColors in the same order as the stack segments.
        List<LegendEntry> legendEntryList = new ArrayList<>();
        LegendEntry allowanceLegend = new LegendEntry();
        allowanceLegend.label = getString(R.string.allowance_savings);
        allowanceLegend.form = Legend.LegendForm.SQUARE;
        allowanceLegend.formSize = 12f;
        allowanceLegend.formLineWidth = 12f;
        allowanceLegend.formColor = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.mid_blue_color);
        legendEntryList.add(allowanceLegend);

        LegendEntry stampLegend = new LegendEntry();
        stampLegend.label = getString(R.string.stamp_savings);
        stampLegend.form = Legend.LegendForm.SQUARE;
        stampLegend.formSize = 12f;
        stampLegend.formLineWidth = 12f;
        stampLegend.formColor = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.squash_color);
        legendEntryList.add(stampLegend);
        l.setCustom(legendEntryList.toArray(new LegendEntry[legendEntryList.size()]));
    }

    /**
     * Switches between the data layout (range text, totals, details, divider, note) and the info
     * panel, then records the checked period for analytics. rangeTimeText becomes INVISIBLE rather
     * than GONE so it keeps its space in the layout.
     */
    private void updateVisibility(boolean visible) {
        trackPeriodSelection();
        if (visible) {
            rangeTimeText.setVisibility(View.VISIBLE);
            totalSavingContainer.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.GONE);
            importantNoteText.setVisibility(View.VISIBLE);
        } else {
            rangeTimeText.setVisibility(View.INVISIBLE);
            totalSavingContainer.setVisibility(View.GONE);
            detailContainer.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
            importantNoteText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the range to today back to the 1st of the month five months earlier, which covers six
     * calendar months. For example, in the eighth month of a year the from-date becomes the 1st of
     * the third month.
     */
    private void setDefaultDateRange() {
        Calendar calendar = Calendar.getInstance();
        toDateText.setText(displayDateFormat.format(calendar.getTime()));
        calendar.add(Calendar.MONTH, -5);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        fromDateText.setText(displayDateFormat.format(calendar.getTime()));


    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering slides in from the left; leaving slides out to the left.
        int resourceId = enter ? R.animator.slide_in_left : R.animator.slide_out_left;
        final Animator animator = AnimatorInflater.loadAnimator(getActivity(), resourceId);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        return animator;
    }


    /**
     * Colour resource ids, not colour values. BarDataSet.setColors with a Context resolves them.
     * Index 0 colours allowance segments and index 1 colours stamp segments.
     */
    private int[] getBarColors() {
        return new int[]{R.color.mid_blue_color, R.color.squash_color};
    }

    @Override
    public void onChildSelected(Child selectedChild) {
        // Clears the old child's bars first, so they are never shown under the new selection.
        clearChart();
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            // The today option shows only the info panel, so there is nothing to reload for it.
            if (periodGroup.getCheckedRadioButtonId() != R.id.rb_today) {
                loadData(true);
            }
        } else if (!isHidden()) {
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        showProgress(false);
        // clear() disposes the running requests but keeps the container usable, so requests made
        // after the fragment restarts can still be added.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showProgress(false);
        // After dispose() the container disposes anything added to it, so no later response can
        // reach views that are gone.
        disposables.dispose();
    }

    public void showProgress(boolean show) {
        if (show) {
            // Creates a new dialog only when none is showing, so repeated calls never stack
            // dialogs. The dialog cannot be cancelled, so only showProgress(false) removes it.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Dropping the reference lets the next show call build a fresh dialog for the
                // current activity.
                progressDialog = null;
            }
        }
    }

    private void showInfoDialog(int title, int message) {
        MessageDialog messageDialog = MessageDialog.newInstance(title, message);
        messageDialog.setTextColor(R.color.warm_grey_two_color);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    private void showImportantNotes() {
        // A null message with a notes array makes the dialog show the list of important notes
        // instead of a single message.
        MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.important_note), null);
        messageDialog.setTextColor(R.color.warm_grey_two_color);
        messageDialog.setShowNotes(R.array.important_notes);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks that follow the last accepted one too closely
        if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_TIME_INTERVAL) {
            return;
        }
        // The window restarts only on accepted clicks, and it is shared by all controls. With
        // clicks at 5000, 5600 and 6100 ms, the second one is ignored and the third is accepted.
        lastClickTime = SystemClock.elapsedRealtime();
        Calendar calendar;

        switch (view.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.img_allowance_saving_info:
                showInfoDialog(R.string.allowance_savings, R.string.allowance_savings_info);
                break;
            case R.id.img_stamp_savings_info:
                showInfoDialog(R.string.stamp_savings, R.string.stamp_savings_info);
                break;
            case R.id.img_total_savings_info:
                showInfoDialog(R.string.total_savings_title, R.string.total_savings_info);
                break;
            case R.id.txt_important_note:
                showImportantNotes();
                break;
            case R.id.txt_from_date:
                // Opens the picker at the current from-date, or at today if the text can't be
                // parsed. The dialog is told the to-date and monthRange so it can limit which
                // dates can be chosen.
                calendar = Calendar.getInstance();
                try {
                    calendar.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
                } catch (ParseException e) {
                }

                LimitedDatePickerDialog datePickerDialog = new LimitedDatePickerDialog(getActivity(), fromDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setDateRangeBefore(toDateText.getText().toString(), displayDateFormat, monthRange);
                datePickerDialog.show();
                break;
            case R.id.txt_to_date:
                // Mirrors the from-date case: opens at the current to-date and is limited by the
                // from-date and monthRange.
                calendar = Calendar.getInstance();
                try {
                    calendar.setTime(displayDateFormat.parse(toDateText.getText().toString()));
                } catch (ParseException e) {
                }
                LimitedDatePickerDialog datePickerDialog1 = new LimitedDatePickerDialog(getActivity(), toDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog1.setDateRangeAfter(fromDateText.getText().toString(), displayDateFormat, monthRange);
                datePickerDialog1.show();
                break;
            case R.id.btn_search:
                trackSearchButton();
                // Search loads only the summary. The chart is left as it was when the range tab
                // was selected.
                loadData(false);
                break;

            case R.id.btn_link_account:
                openCreditingAccount();
                break;

        }
    }

    // Keeps the from-date no later than the to-date and within monthRange months of it
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Starts from a clone of now so the picked day is set at midnight with zero
            // milliseconds. If the to-date text can't be parsed, toDate stays at the current
            // moment.
            Calendar maxDate = Calendar.getInstance();
            Calendar calendar = (Calendar) maxDate.clone();
            calendar.set(year, month, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Calendar toDate = (Calendar) maxDate.clone();
            try {
                toDate.setTime(displayDateFormat.parse(toDateText.getText().toString()));
            } catch (ParseException e) {
            }
            if (calendar.after(toDate)) {
                calendar = (Calendar) toDate.clone();
            }
            Calendar minDate = (Calendar) toDate.clone();
            minDate.add(Calendar.MONTH, -monthRange);
            if (calendar.before(minDate)) {
                calendar = (Calendar) minDate.clone();
            }
            fromDateText.setText(displayDateFormat.format(calendar.getTime()));
        }
    };
    // Keeps the to-date between the from-date and today, and within monthRange months of the from-date
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // maxDate is the current moment, so a future pick becomes now with its time of day,
            // while any other pick stays at midnight.
            Calendar maxDate = Calendar.getInstance();
            Calendar calendar = (Calendar) maxDate.clone();
            calendar.set(year, month, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.after(maxDate)) {
                calendar = (Calendar) maxDate.clone();
            }
            Calendar fromDate = (Calendar) maxDate.clone();
            try {
                fromDate.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
            } catch (ParseException e) {
            }
            if (calendar.before(fromDate)) {
                calendar = (Calendar) fromDate.clone();
            }
            Calendar minDate = (Calendar) fromDate.clone();
            // Despite its name, minDate here is the latest allowed to-date. With a from-date on
            // the 1st and monthRange 24, anything after the 1st 24 months later is pulled back to
            // that day.
            minDate.add(Calendar.MONTH, monthRange);
            if (calendar.after(minDate)) {
                calendar = (Calendar) minDate.clone();
            }
            toDateText.setText(displayDateFormat.format(calendar.getTime()));
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int optionId) {
        trackPeriodButton();
        switch (optionId) {
            case R.id.rb_today:
                updateVisibility(false);
                rangePanel.setVisibility(View.GONE);
                break;
            case R.id.rb_week:
            case R.id.rb_month:
                updateVisibility(true);
                rangePanel.setVisibility(View.GONE);
                // Week and month load both the summary and the chart for the computed period.
                loadData(true);
                break;
            case R.id.rb_range:
                updateVisibility(true);
                rangePanel.setVisibility(View.VISIBLE);
                // Hidden after updateVisibility because the range panel already shows the chosen
                // dates.
                rangeTimeText.setVisibility(View.INVISIBLE);
                // Choosing the range tab always resets the fields to the default six months before
                // loading.
                setDefaultDateRange();
                loadData(true);
                break;


        }
    }

    /**
     * Shared by every summary request. Each subscription adds its own disposable to the container.
     */
    private Observer<Response<SavingsSummary>> summaryObserver = new Observer<Response<SavingsSummary>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onNext(Response<SavingsSummary> response) {
            // Totals are shown only for status 200 with an error header parsed to code 0. A null
            // ApiError shows nothing. Any other non-200 status shows a dialog that includes the
            // status code.
            if (response != null) {
                if (response.code() == 200) {
                    ApiError error = ApiError.fromResponse(response.headers());
                    if (error != null) {
                        if (error.getErrorCode() == 0) {
                            SavingsSummary savingsSummary = response.body();
                            if (savingsSummary != null) {
                                // Server amounts are whole hundredths, so 1250 shows as 12.50.
                                // Zero or negative results are shown as zero.
                                float fPart = savingsSummary.getSavings() / 100f;
                                if (fPart > 0) {
                                    allowanceSavingsText.setText((CommonUtils.formatNumberWithPrefix("", fPart, 2)));
                                } else {
                                    allowanceSavingsText.setText((CommonUtils.formatNumberWithPrefix("", 0.0, 2)));
                                }
                                fPart = savingsSummary.getStamp() / 100f;
                                if (fPart > 0) {
                                    stampSavingsText.setText((CommonUtils.formatNumberWithPrefix("", fPart, 2)));
                                } else {
                                    stampSavingsText.setText((CommonUtils.formatNumberWithPrefix("", 0.0, 2)));
                                }
                                fPart = savingsSummary.getTotal() / 100f;
                                if (fPart > 0) {
                                    totalSavingsText.setText((CommonUtils.formatNumberWithPrefix("", fPart, 2)));
                                } else {
                                    totalSavingsText.setText((CommonUtils.formatNumberWithPrefix("", 0.0, 2)));
                                }
                            }

                        } else {
                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            // SocketTimeoutException is an IOException, so it has to be tested before the general
            // IOException branch or it would get the connection message. ConnectException and
            // UnknownHostException are IOExceptions too and land in the same branch.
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

        @Override
        public void onComplete() {

        }
    };

    /**
     * Handles chart responses with the same status and header checks as the summary observer, and
     * hides the progress dialog that loadData showed before the request.
     */
    private Observer<Response<ChartResponse>> savingsObserver = new Observer<Response<ChartResponse>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onNext(Response<ChartResponse> response) {
            // Hidden before any checks, so the dialog goes away whatever the outcome.
            showProgress(false);
            if (response != null) {
                if (response.code() == 200) {
                    ApiError error = ApiError.fromResponse(response.headers());
                    if (error != null) {
                        if (error.getErrorCode() == 0) {
                            ChartResponse chartResponse = response.body();
                            // A body with no chart list leaves the chart as it was. An empty list
                            // reaches showBarChart, which returns without drawing.
                            if (chartResponse != null && chartResponse.getChartDatas() != null) {
                                showBarChart(chartResponse.getChartDatas());
                            }
                        } else {
                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            // Hides the dialog on failure too, because onNext never runs in that case.
            showProgress(false);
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

        @Override
        public void onComplete() {

        }
    };

    /**
     * Builds one parameter map from the checked period. It sends the summary request unless the
     * today option is checked, and the chart request only when shouldLoadChart is true. With the
     * today option and false, only the connectivity check happens.
     */
    private void loadData(boolean shouldLoadChart) {
        boolean todayButtons = false;
        // The stored token and the child's id go with every request, so child must be set before
        // this runs.
        String accessToken = PrefsStore.getInstance(getActivity()).getXToken();
        Map<String, Object> params = new HashMap<>();
        // Adds the device's current offset from UTC in minutes, daylight saving included. An
        // offset of 28,800,000 ms gives 480.
        params.put("", TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / 60 / 1000);
        String currentDate = requestDateFormat.format(System.currentTimeMillis());
        params.put("currentDay", currentDate);

        if (periodGroup.getCheckedRadioButtonId() == R.id.rb_today) {
            todayButtons = true;
            String fromDate, toDate;
            params.put("filter", "");
            // Calendar.set(DAY_OF_WEEK) resolves within the week defined by the locale's first
            // day. The German locale starts weeks on Monday and the US locale on Sunday, so each
            // choice lands on the start of the current week.
            Calendar calendar = Calendar.getInstance(Locale.GERMANY);
            // A week start value of 0 means the week begins on Sunday, otherwise on Monday
            if (weekStartDay + 1 == 1) {
                calendar = Calendar.getInstance(Locale.US);
                calendar.set(Calendar.DAY_OF_WEEK, 1);
            } else {
                calendar.set(Calendar.DAY_OF_WEEK, 2);
            }
            fromDate = requestDateFormat.format(calendar.getTime());
            rangeTimeText.setText(displayDateFormat.format(calendar.getTime()));
            // Adds six days, because DAY_OF_WEEK's maximum is 7, to reach the last day of the same
            // week. The time of day is kept from the current moment.
            calendar.add(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            toDate = requestDateFormat.format(calendar.getTime());
            // The label becomes "start - end" in the display format.
            rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + displayDateFormat.format(calendar.getTime()));
            params.put("from", fromDate);
            params.put("", toDate);

        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_week) {
            String fromDate, toDate;
            params.put("filter", "");
            Calendar calendar = Calendar.getInstance(Locale.GERMANY);
            if (weekStartDay + 1 == 1) {
                calendar = Calendar.getInstance(Locale.US);
                calendar.set(Calendar.DAY_OF_WEEK, 1);
            } else {
                calendar.set(Calendar.DAY_OF_WEEK, 2);
            }
            fromDate = requestDateFormat.format(calendar.getTime());
            rangeTimeText.setText(displayDateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
            toDate = requestDateFormat.format(calendar.getTime());
            rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + displayDateFormat.format(calendar.getTime()));
            params.put("from", fromDate);
            params.put("", toDate);

        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_month) {
            String fromDate, toDate;
            params.put("filter", "month");
            Calendar calendar = Calendar.getInstance();
            // The first to last day of the current month. getActualMaximum follows the month's
            // length, for example 29 in a leap-year February.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

            fromDate = requestDateFormat.format(calendar.getTime());
            rangeTimeText.setText(displayDateFormat.format(calendar.getTime()));

            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            toDate = requestDateFormat.format(calendar.getTime());

            rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + displayDateFormat.format(calendar.getTime()));
            params.put("from", fromDate);
            params.put("", toDate);

        } else if (periodGroup.getCheckedRadioButtonId() == R.id.rb_range) {
            String fromDate, toDate;
            params.put("filter", "range");
            Calendar calendar = Calendar.getInstance();
            try {
                // A from-date that can't be parsed leaves the calendar at now. A to-date that
                // can't be parsed keeps the from-date.
                calendar.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
            } catch (ParseException e) {
            }
            fromDate = requestDateFormat.format(calendar.getTime());

            try {
                calendar.setTime(displayDateFormat.parse(toDateText.getText().toString()));
            } catch (ParseException e) {
            }

            toDate = requestDateFormat.format(calendar.getTime());
            rangeTimeText.setText(fromDateText.getText().toString() + " - " + fromDateText.getText().toString());


            params.put("from", fromDate);
            params.put("", toDate);
        }

        if (CommonUtils.isNetworkAvailable(getActivity())) {
            // The today option sends no summary request.
            if (todayButtons == false) {
                // The summary gets its own copy, because the request reads the map on the io
                // thread while the chart below may still change it.
                savingApi.getSavingsSummary(accessToken, child.getId(), new HashMap<>(params))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(summaryObserver);
            }

            if (shouldLoadChart) {
                // The chart for a custom range always covers the default period of the last six months
                if (periodGroup.getCheckedRadioButtonId() == R.id.rb_range) {
                    Calendar calendar = Calendar.getInstance();
                    params.put("", requestDateFormat.format(calendar.getTime()));
                    calendar.add(Calendar.MONTH, -5);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    params.put("from", requestDateFormat.format(calendar.getTime()));
                }
                showProgress(true);
                // The chart gets the original map, which already holds any range-tab override made
                // above.
                savingApi.getSavingsChart(accessToken, child.getId(), params)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(savingsObserver);
            }
        } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Returns true only if every segment is above zero. An empty array counts as all positive.
     */
    private boolean allPositive(float[] vals) {
        boolean res = true;
        for (float val : vals) {
            if (val <= 0) {
                res = false;
            }
        }
        return res;
    }

    private float sumValues(float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }

    /**
     * Returns false on the first value above zero. Null items, null arrays and an empty list all
     * count as zero.
     */
    private boolean allZero(List<ChartResponse.ChartDataItem> dataPoints) {
        for (int i = 0; i < dataPoints.size(); i++) {
            ChartResponse.ChartDataItem dataItem = dataPoints.get(i);
            if (dataItem != null && dataItem.getValues() != null && dataItem.getValues().length > 0) {
                for (int j = 0; j < dataItem.getValues().length; j++) {
                    float value = dataItem.getValues()[j];
                    if (value > 0f) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws one stacked bar per item at x = index, in hundredths as in the summary. Each item
     * needs at least two values: allowance first, then stamp. barLabels is reset before the empty
     * check, so after an empty list the x labels come back blank.
     */
    private void showBarChart(List<ChartResponse.ChartDataItem> dataPoints) {
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();
        barLabels = new ArrayList<>();
        if (dataPoints == null || dataPoints.size() <= 0) {
            return;
        }
        float max = 0f, value, val1, val2;
        for (int i = 0; i < dataPoints.size(); i++) {
            val1 = (float) dataPoints.get(i).getValues()[0] / 100;
            val2 = (float) dataPoints.get(i).getValues()[1] / 100;
            values.add(new BarEntry(i, new float[]{val1, val2}));
            barLabels.add(dataPoints.get(i).getLabel());
            value = val1 + val2;
            if (value > max) {
                max = value;
            }

        }

        // Only the first label's length decides the rotation. Any label longer than 8 characters
        // makes all labels slant by 30 degrees.
        if (barLabels.get(0).length() > 8) {
            savingsChart.getXAxis().setLabelRotationAngle(-30f);
        } else {
            savingsChart.getXAxis().setLabelRotationAngle(0f);
        }

        // Leaves 20% headroom above the tallest stack for its value label, so a tallest total of
        // 50 gives an axis top of 60. The floor of 1 keeps an all-zero chart from having a
        // zero-height axis.
        max *= 1.2f;
        if (max < 1) {
            max = 1;
        }
        // Half-unit margins centre the bars on whole-number x values. Six bars give an x range of
        // -0.5 to 5.5.
        savingsChart.getXAxis().setAxisMinimum(-0.5F);
        savingsChart.getXAxis().setAxisMaximum(values.size() - 0.5F);
        savingsChart.getAxisLeft().setAxisMaximum(max);
        savingsChart.animateY(250);
        allZeroValues = allZero(dataPoints);
        // When a data set exists, only its entries are swapped, so colours, width and formatter
        // stay as they were first set. clearChart removes the data, so the next call builds a
        // fresh set.
        if (savingsChart.getData() != null && savingsChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) savingsChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            savingsChart.getData().notifyDataChanged();
            savingsChart.notifyDataSetChanged();
        } else {
            BarDataSet set1;
            set1 = new BarDataSet(values, "");
            set1.setDrawIcons(false);
            set1.setColors(getBarColors(), getActivity());
            // Index of the stack segment being formatted within the current bar
            final int[] j = {0};

            set1.setValueTextSize(10f);
            set1.setValueTextColor(getResources().getColor(R.color.greyish_brown_color));
            set1.setValueTypeface(Typeface.createFromAsset(getResources().getAssets(),
                    getResources().getString(R.string.avenir_book)));
            // For bars with only positive segments, the total is shown on the last segment only
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    BarEntry barEntry = (BarEntry) entry;
                    if (barEntry == null || barEntry.getYVals() == null || barEntry.getYVals().length <= 0) {
                        j[0] = 0;
                        return "";
                    }
                    // With two positive segments, say 3 and 2, the first call returns blank and
                    // moves the index to 1. The second call matches the last index, resets it and
                    // returns the total 5 with two decimals.
                    if (allPositive(barEntry.getYVals())) {
                        if ((barEntry.getYVals().length - 1) == j[0]) {
                            j[0] = 0;
                            float sum = sumValues(barEntry.getYVals());
                            if (sum > 0f) {
                                return CommonUtils.formatNumberWithPrefix("", sum, 2);
                            } else {
                                if (allZeroValues) {
                                    return "";
                                } else {
                                    return CommonUtils.formatNumberWithPrefix("", 0.0, 2);
                                }
                            }
                        } else {
                            j[0]++;
                            return "";
                        }
                    } else {
                        // Bars with a zero or negative segment reset the index, and every segment
                        // call returns the bar's total.
                        j[0] = 0;
                        float sum = sumValues(barEntry.getYVals());
                        if (sum > 0f) {
                            return CommonUtils.formatNumberWithPrefix("", sum, 2);
                        } else {
                            if (allZeroValues) {
                                return "";
                            } else {
                                return CommonUtils.formatNumberWithPrefix("", 0.0, 2);
                            }
                        }
                    }

                }
            });
            List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(dataSets);
            // Bars take half of each one-unit slot, which leaves gaps between them.
            data.setBarWidth(0.5f);
            savingsChart.setData(data);
        }
        savingsChart.invalidate();
    }

    private void clearChart() {
        // clear() drops the chart data, so the next showBarChart takes the branch that builds a
        // new data set.
        savingsChart.invalidate();
        savingsChart.clear();
    }

    public void openCreditingAccount() {
        // Opens a fixed page through linkOpener's custom tab.
        String url = "https://bank.example/crediting-account";
        linkOpener.openInCustomTab(url);
    }

    private IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The axis value is truncated to an index. Indexes with no label, and null labels,
            // give an empty string.
            if (barLabels.size() > (int) value && barLabels.get((int) value) != null) {
                return barLabels.get((int) value);
            } else {
                return "";
            }
        }
    };

    private void trackPeriodSelection() {
        // The tab name stays null when no option is checked, and the page event is sent anyway.
        String tabName = null;
        switch (periodGroup.getCheckedRadioButtonId()) {
            case R.id.rb_today:
                tabName = PageName.StatsTab.INFO.getValue();
                break;
            case R.id.rb_week:
                tabName = PageName.StatsTab.WEEK.getValue();
                break;
            case R.id.rb_month:
                tabName = PageName.StatsTab.MONTH.getValue();
                break;
            case R.id.rb_range:
                tabName = PageName.StatsTab.RANGE.getValue();
                break;
        }
        AnalyticsTracker.getInstance().trackPage(PageName.savings_overview, tabName, getActivity());
    }

    private void trackPeriodButton() {
        // sb_btnToday is the fallback when the checked id matches none of the options; the today
        // option itself reports sb_btnInfo.
        PageName pageName = PageName.sb_btnToday;
        switch (periodGroup.getCheckedRadioButtonId()) {
            case R.id.rb_today:
                pageName = PageName.sb_btnInfo;
                break;
            case R.id.rb_week:
                pageName = PageName.sb_btnWeek;
                break;
            case R.id.rb_month:
                pageName = PageName.sb_btnMonth;
                break;
            case R.id.rb_range:
                pageName = PageName.sb_btnRange;
                break;
        }
        AnalyticsTracker.getInstance().trackButtonClick(pageName, null, getActivity());
    }

    private void trackSearchButton() {
        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSearch, null, getActivity());
    }
}
