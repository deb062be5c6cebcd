/*
 * Shows a child's spending for a chosen period. A radio group selects today, week, month or a
 * custom date range, and loadSpendingData turns that choice into a request-option map. The map
 * fetches a spending summary and, when asked, stacked bar-chart data through Retrofit and RxJava.
 * Chart responses replace the inherited cardList, and setChartData draws bars from the amounts for
 * the selected cards. Filters arriving by local broadcast or back from the transaction history
 * screen are replayed through applyFilter, and a profile broadcast swaps the child and reloads.
 * selectDefaultOption binds the views and creates the service before any load can read them, and
 * every network subscription goes into one CompositeDisposable that onStop clears and onDestroy
 * disposes.
 */
package com.renretia.smartbuddy.spending.allowance;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.spending.SpendingFilter;
import com.renretia.smartbuddy.model.child.spending.SpendingSummary;
import com.renretia.smartbuddy.model.child.watch.ChartResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.LimitedDatePickerDialog;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.io.IOException;
import java.net.SocketTimeoutException;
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

/**
 * Extends AllowanceCardView, which supplies the child, cardList and spendingInfo fields and the
 * card helpers used below. The fragment is its own click listener for the buttons, date texts and
 * info icons, and its own check-change listener for the period radio group.
 */
public class SpendingFragment extends AllowanceCardView implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private SmartBuddyApi service;
    private CompositeDisposable disposables;
    private View root;
    /**
     * Display format for the date texts and the range label. The range dates are parsed back from
     * those texts with this same format, so whatever is written into them must stay in this form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    /**
     * Formats every date that goes into a request map, for both the summary and the chart calls.
     */
    private SimpleDateFormat requestDateFormat = new SimpleDateFormat("", Locale.ENGLISH);

    private TextView rangeTimeText;
    private RadioGroup optionGroup;
    private LinearLayout rangePanel;
    private TextView fromDateText;
    private TextView toDateText;
    private BarChart barChart;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by setChartData with one label per bar index. The x-axis formatter reads it by
     * index, so it must be replaced together with the chart entries.
     */
    private ArrayList<String> labels;
    /**
     * Set by setChartData from isZeroForSelection. The value formatter reads it to show a blank
     * instead of a zero total.
     */
    private boolean hasNoData;

    private ImageView sbInfoIcon;
    private ImageView ccInfoIcon;
    private ImageView ezInfoIcon;

    /**
     * Elapsed-realtime stamp of the last accepted click. onClick drops any click that comes within
     * 1000 ms of it, so taps at 5000 ms and 5600 ms let only the first one through.
     */
    private long lastClickTime = 0;
    /**
     * May be replaced by the account calendar config in selectDefaultOption. loadSpendingData
     * tests weekStart + 1 against Calendar.SUNDAY to choose the first day of the week.
     */
    private int weekStart = Calendar.SUNDAY;
    /**
     * Longest allowed span, in months, between the from and to dates. It defaults to 24 and may be
     * replaced by the range config. Both date listeners and both picker dialogs use it.
     */
    private int maxMonths = 24;

    /**
     * Registered in onCreate and removed in onDestroy. It reads a SpendingFilter extra from the
     * transaction action and replays it through applyFilter.
     */
    private BroadcastReceiver transactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                SpendingFilter filter = intent.getParcelableExtra("com.nets.smartbuddy.arg.ARG_DATA_TRANSACTION");
                applyFilter(filter);
            }
        }
    };

    /**
     * Mirrors a SpendingFilter onto the screen. It checks the matching radio button, shows the
     * date panel only for a range, then reloads both summary and chart. A null filter does
     * nothing. A filter string matching no case leaves the selection as it was but still reloads.
     * When the fragment itself is attached as the group listener, check() may also run
     * onCheckedChanged.
     */
    private void applyFilter(SpendingFilter filter) {
        if (filter != null) {
            switch (filter.getFilter()) {
                case "today":
                    optionGroup.check(R.id.rb_today);
                    rangePanel.setVisibility(View.GONE);
                    rangeTimeText.setVisibility(View.VISIBLE);
                    break;
                case "":
                    optionGroup.check(R.id.rb_week);
                    rangePanel.setVisibility(View.GONE);
                    rangeTimeText.setVisibility(View.VISIBLE);
                    break;
                case "month":
                    optionGroup.check(R.id.rb_month);
                    rangePanel.setVisibility(View.GONE);
                    rangeTimeText.setVisibility(View.VISIBLE);
                    break;
                case "range":
                    optionGroup.check(R.id.rb_range);
                    rangePanel.setVisibility(View.VISIBLE);
                    rangeTimeText.setVisibility(View.INVISIBLE);

                    // A range filter missing either date keeps the dates already shown rather than
                    // blanking them.
                    if (!TextUtils.isEmpty(filter.getFromDate()) && !TextUtils.isEmpty(filter.getToDate())) {
                        fromDateText.setText(filter.getFromDate());
                        toDateText.setText(filter.getToDate());
                    }
                    break;
            }

            // Reloads even if the selection did not change, because the filter may carry new
            // dates.
            loadSpendingData(true);
        }
    }

    /**
     * Clamps the picked start date to no later than the current to-date, then to no earlier than
     * maxMonths before it. For example, with maxMonths 24 and a pick 30 months before the to-date,
     * the result is exactly 24 months before the to-date.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar chosen = Calendar.getInstance();
            Calendar canMax = (Calendar) chosen.clone();
            // Uses the picked day at midnight, so comparisons with the parsed to-date, which is
            // also midnight, are by whole days.
            canMax.set(year, month, dayOfMonth, 0, 0, 0);
            canMax.set(Calendar.MILLISECOND, 0);

            Calendar toDate = (Calendar) chosen.clone();
            // If the to-text cannot be parsed, toDate keeps the current moment as its bound.
            try {
                toDate.setTime(dateFormat.parse(toDateText.getText().toString()));
            } catch (ParseException e) {
                // Nothing
            }

            // A start after the end collapses onto the end date.
            if (canMax.after(toDate))
                canMax = toDate;

            Calendar selected = canMax;

            // Cloned so that shifting back by maxMonths does not move toDate itself.
            Calendar canMin = (Calendar) toDate.clone();
            canMin.add(Calendar.MONTH, -maxMonths);

            if (selected.before(canMin))
                selected = canMin;

            fromDateText.setText(dateFormat.format(selected.getTime()));
        }
    };

    /**
     * Clamps the picked end date three ways: no later than now, no earlier than the from-date, and
     * no more than maxMonths after the from-date.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar today = Calendar.getInstance();

            Calendar canMin = (Calendar) today.clone();
            canMin.set(year, month, dayOfMonth, 0, 0, 0);
            canMin.set(Calendar.MILLISECOND, 0);

            // A future pick is replaced by the current moment, including its time of day.
            if (canMin.after(today))
                canMin = today;

            Calendar selected = canMin;

            Calendar fromDate = (Calendar) today.clone();
            try {
                // A from-text that cannot be parsed leaves fromDate at the current moment.
                fromDate.setTime(dateFormat.parse(fromDateText.getText().toString()));
            } catch (ParseException e) {
                // Nothing
            }

            // An end before the start collapses onto the start date.
            if (canMin.before(fromDate))
                selected = fromDate;

            // The upper bound is counted from the start, so start plus maxMonths is the furthest
            // end allowed.
            Calendar canMax = (Calendar) fromDate.clone();
            canMax.add(Calendar.MONTH, maxMonths);

            if (selected.after(canMax))
                selected = canMax;

            toDateText.setText(dateFormat.format(selected.getTime()));
        }
    };

    /**
     * Handed to the inherited setup. When its group changes, it redraws the chart from the cached
     * cardList without a network call, then runs the inherited card filter and option handlers.
     */
    private RadioGroup.OnCheckedChangeListener optionChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setChartData(cardList);
            applyCardFilter();
            onOptionChecked(group);
            onContainerOptionChecked(group);
        }
    };

    /**
     * Registered in onViewCreated and removed in onDestroyView, so it only runs while the views
     * exist. On the profile-update action it switches to the child in the extra.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && !action.isEmpty() && "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE".equals(action)) {
                    Child child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    setChild(child);
                }
            }
        }
    };


    public SpendingFragment() {
    }

    /**
     * Puts the child in the arguments under the key that onCreate reads back, so it survives
     * recreation of the fragment.
     */
    public static SpendingFragment newInstance(Child child) {
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        SpendingFragment fragment = new SpendingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
        }
        // Registered here and unregistered in onDestroy, so filters can arrive even while the view
        // is not yet created.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(transactionReceiver, new IntentFilter("com.nets.smartbuddy.action.ACTION_TRANSACTION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_spending, container, false);
        // setup receives the root and optionChangedListener before selectDefaultOption binds this
        // class's own views. No data is loaded here; the first load runs when the enter animation
        // ends.
        setup(getActivity(), root, optionChangedListener);
        bindViews();
        selectDefaultOption();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                profileUpdateReceiver, new IntentFilter("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE"));
    }

    /**
     * Reads the week start and the month limit from a ChildHubFragment two levels up, when there
     * is one; otherwise the defaults stay. It then binds views and listeners, creates the API
     * service and the disposable container, seeds the date range and configures the chart. No
     * radio button is checked here.
     */
    private void selectDefaultOption() {
        if (getParentFragment() != null
                && getParentFragment().getParentFragment() != null
                && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            ChildHubFragment hub = (ChildHubFragment) getParentFragment().getParentFragment();
            AppConfig config = hub.getAccountStatus();
            if (config != null) {

                if (config.getCalendarConfig() != null) {
                    weekStart = config.getCalendarConfig().getStartOfWeek();
                }

                if (config.getRangeConfig() != null) {
                    maxMonths = config.getRangeConfig().getFilterMonths();
                }
            }
        }

        // Action bar
        TextView title = (TextView) root.findViewById(R.id.txt_title);
        title.setText(R.string.spending);

        root.findViewById(R.id.btn_back).setOnClickListener(this);

        // The service and disposables are created here, so loads, onStop and onDestroy all depend
        // on this method having run.
        service = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();

        rangeTimeText = (TextView) root.findViewById(R.id.txt_range_time);
        optionGroup = (RadioGroup) root.findViewById(R.id.rg_option);
        // The fragment is attached as the group listener. onClick removes it before opening the
        // history screen, and onActivityResult puts it back.
        optionGroup.setOnCheckedChangeListener(this);
        rangePanel = (LinearLayout) root.findViewById(R.id.ll_range_panel);
        fromDateText = (TextView) root.findViewById(R.id.txt_from_date);
        toDateText = (TextView) root.findViewById(R.id.txt_to_date);
        root.findViewById(R.id.btn_search).setOnClickListener(this);
        fromDateText.setOnClickListener(this);
        toDateText.setOnClickListener(this);

        sbInfoIcon = (ImageView) root.findViewById(R.id.img_sb_info);
        ccInfoIcon = (ImageView) root.findViewById(R.id.img_cc_info);
        ezInfoIcon = (ImageView) root.findViewById(R.id.img_ez_info);
        sbInfoIcon.setOnClickListener(this);
        ccInfoIcon.setOnClickListener(this);
        ezInfoIcon.setOnClickListener(this);

        // Seeds the custom range that the date panel shows.
        showCardsExceptAll();

        root.findViewById(R.id.btn_transaction_history).setOnClickListener(this);

        // Bar Chart
        barChart = (BarChart) root.findViewById(R.id.bar_chart);
        Typeface regularFace = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.avenir_roman));

        // An empty no-data text makes a cleared chart show nothing instead of the library's
        // default message.
        barChart.setNoDataText("");
        barChart.setScaleEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.setSelected(false);
        // Touch is off, so bars cannot be highlighted, dragged or scaled.
        barChart.setTouchEnabled(false);
        barChart.setExtraBottomOffset(15f);

        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setTypeface(regularFace);
        yAxis.setTextSize(14f);
        yAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        yAxis.setDrawGridLines(false);
        // The y axis starts at zero and its labels are blanked below, so only the values over the
        // bars show amounts.
        yAxis.setAxisMinimum(0f);
        yAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }
        });

        YAxis yRightAxis = barChart.getAxisRight();
        yRightAxis.setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setTypeface(regularFace);
        xAxis.setTextSize(14f);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.greyish_brown_color));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Maps a bar index to its label, and gives a blank for any index past the end of labels.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value < labels.size() && labels.get((int) value) != null)
                    return labels.get((int) value);
                else
                    return "";
            }
        });
        // A granularity of 1 keeps axis labels on whole indices, one per bar.
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);

        Legend legend = barChart.getLegend();
        legend.setTypeface(regularFace);
        legend.setTextSize(14f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setDrawInside(false);

        // Replaces the legend with a single transparent entry and then hides it.
        LegendEntry[] entries = new LegendEntry[1];
        LegendEntry e = new LegendEntry(null, null, 0, 0, null, Color.TRANSPARENT);
        entries[0] = e;
        legend.setCustom(entries);
        legend.setEnabled(false);
    }

    /**
     * Sets the range from the first of the month five months back up to today. For example, on the
     * 20th of month M the range is the 1st of M-5 to the 20th of M, which is six calendar months
     * counting the current one.
     */
    private void showCardsExceptAll() {
        Calendar toDate = Calendar.getInstance();
        toDateText.setText(dateFormat.format(toDate.getTime()));
        toDate.add(Calendar.MONTH, -5);
        toDate.set(Calendar.DAY_OF_MONTH, 1);
        fromDateText.setText(dateFormat.format(toDate.getTime()));
    }

    /**
     * Slides in or out. Each time an enter animation finishes, it loads the summary and the chart;
     * exiting never loads.
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        int anim = enter ? R.animator.slide_in_left : R.animator.slide_out_left;
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), anim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                if (enter) {
                    loadSpendingData(true);
                }
            }
        });

        return animator;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1405 is the request code that onClick gives the history fragment through
        // setTargetFragment.
        if (requestCode == 1405) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                SpendingFilter filter = data.getParcelableExtra("com.nets.smartbuddy.arg.ARG_DATA_TRANSACTION");
                applyFilter(filter);
            }

            // Reattached after applyFilter whatever the result code, so the radio checks it made
            // did not also run onCheckedChanged.
            optionGroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Switches child, refreshes the inherited cards and clears the chart so the previous child's
     * bars are not shown while the new data loads.
     */
    private void setChild(Child child) {
        this.child = child;
        refreshCards();

        if (barChart != null)
            barChart.clear();

        loadSpendingData(true);
    }

    /**
     * Left empty; here child changes arrive through profileUpdateReceiver instead.
     */
    @Override
    public void onChildSelected(Child child) {

    }

    @Override
    public void onStop() {
        // Hides the dialog and cancels in-flight requests. clear() keeps the container usable when
        // the fragment starts again.
        super.onStop();
        showProgress(false);
        disposables.clear();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileUpdateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. dispose() makes the container final: RxJava
        // disposes anything added to it afterwards at once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(transactionReceiver);
        showProgress(false);
        disposables.dispose();
    }

    /**
     * Shows at most one dialog: a new one is built only if none is showing. Hiding it dismisses
     * the dialog and drops the reference, so the next show builds a fresh one. Only chart loads
     * call it with true.
     */
    public void showProgress(final boolean show) {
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
                progressDialog = null;
            }
        }
    }

    /**
     * Shows a resource-based message dialog with the info text colour.
     */
    private void showInfoDialog(int title, int message) {
        MessageDialog dialog = MessageDialog.newInstance(title, message);
        dialog.setTextColor(R.color.warm_grey_two_color);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // The debounce covers every clickable view handled here, not only the buttons.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.btn_search:
                trackSearch();
                loadSpendingData(false);
                break;

            // Packs the current period and the selected card types into a SpendingFilter, using
            // the same filter strings that applyFilter accepts. It then opens the history screen
            // on top of this one.
            case R.id.btn_transaction_history:
                String cardTypes = getSelectedCardTypes();
                SpendingFilter filter = null;
                // If no radio button is checked, the filter passed on stays null.
                switch (optionGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_today:
                        filter = new SpendingFilter("today", cardTypes);
                        break;

                    case R.id.rb_week:
                        filter = new SpendingFilter("", cardTypes);
                        break;

                    case R.id.rb_month:
                        filter = new SpendingFilter("month", cardTypes);
                        break;

                    case R.id.rb_range:
                        filter = new SpendingFilter("range", fromDateText.getText().toString(), toDateText.getText().toString(), cardTypes);
                        break;
                }

                // Detached so that the radio checks applyFilter makes when history returns a
                // result do not run onCheckedChanged as well.
                optionGroup.setOnCheckedChangeListener(null);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment fragment = TransactionHistoryFragment.newInstance(child, filter);
                fragment.setTargetFragment(SpendingFragment.this, 1405);
                // add keeps this fragment under the history screen, and onCheckedChanged and
                // trackFilter test which fragment is on top of home_container.
                ft.add(R.id.home_container, fragment, TransactionHistoryFragment.class.getSimpleName());
                ft.addToBackStack(TransactionHistoryFragment.class.getSimpleName());
                ft.commit();
                break;

            case R.id.img_cc_info:
                showInfoDialog(R.string.ss_title, R.string.ss_info);
                break;

            case R.id.img_ez_info:
                showInfoDialog(R.string.ez_title, R.string.ez_info);
                break;

            case R.id.img_sb_info:
                showInfoDialog(R.string.sb_title, R.string.sb_info);
                break;

            // Opens the picker on the date currently shown, or on today if that text cannot be
            // parsed. The dialog also gets the to-date and maxMonths, and fromDateListener clamps
            // whatever is picked.
            case R.id.txt_from_date:
                Calendar from = Calendar.getInstance();
                try {
                    from.setTime(dateFormat.parse(fromDateText.getText().toString()));
                } catch (ParseException e) {
                    // Nothing
                }
                LimitedDatePickerDialog fromDialog = new LimitedDatePickerDialog(getActivity(),
                        fromDateListener, from.get(Calendar.YEAR), from.get(Calendar.MONTH),
                        from.get(Calendar.DAY_OF_MONTH));
                fromDialog.setDateRangeBefore(toDateText.getText().toString(), dateFormat, maxMonths);
                fromDialog.show();
                break;

            // Mirrors the from-date picker, bounded by the from-date and maxMonths, with
            // toDateListener clamping the result.
            case R.id.txt_to_date:
                Calendar to = Calendar.getInstance();
                try {
                    to.setTime(dateFormat.parse(toDateText.getText().toString()));
                } catch (ParseException e) {
                    // Nothing
                }
                LimitedDatePickerDialog toDialog = new LimitedDatePickerDialog(getActivity(),
                        toDateListener, to.get(Calendar.YEAR), to.get(Calendar.MONTH),
                        to.get(Calendar.DAY_OF_MONTH));
                toDialog.setDateRangeAfter(fromDateText.getText().toString(), dateFormat, maxMonths);
                toDialog.show();
                break;
        }
    }

    /**
     * Reacts only when this fragment is the one at home_container, so checks made while the
     * history screen is on top are ignored. It hides the date panel, shows it again only for a
     * range, then reloads both summary and chart.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.home_container) instanceof SpendingFragment) {
            trackButton();

            rangePanel.setVisibility(View.GONE);
            rangeTimeText.setVisibility(View.VISIBLE);

            switch (checkedId) {
                case R.id.rb_today:
                    break;

                case R.id.rb_week:
                    break;

                case R.id.rb_month:
                    break;

                case R.id.rb_range:
                    rangePanel.setVisibility(View.VISIBLE);
                    rangeTimeText.setVisibility(View.INVISIBLE);
                    // Choosing range resets the dates to the six-month default each time.
                    showCardsExceptAll();
                    break;
            }

            loadSpendingData(true);
        }
    }

    /**
     * Builds one option map for the checked period and updates rangeTimeText as it goes. It then
     * requests the summary and, when chart is true, the chart with its own copy of the map. If no
     * radio button is checked, only the offset and current day are sent and the label stays as it
     * was.
     */
    private void loadSpendingData(final boolean chart) {

        trackFilter();
        PrefsStore store = PrefsStore.getInstance(getActivity());
        String token = store.getXToken();
        Map<String, Object> options = new HashMap<>();

        // The offset at the current instant, including daylight saving, in minutes east of UTC.
        // For example, UTC+8 gives 28800000 ms / 60 / 1000 = 480.
        int tzOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / 60 / 1000;
        options.put("", tzOffset);
        options.put("currentDay", requestDateFormat.format(System.currentTimeMillis()));

        switch (optionGroup.getCheckedRadioButtonId()) {
            case R.id.rb_today:
                options.put("filter", "today");
                // Today uses the same formatted date for both the start and the end.
                String fromDate = requestDateFormat.format(System.currentTimeMillis());
                rangeTimeText.setText(dateFormat.format(System.currentTimeMillis()));
                options.put("from", fromDate);
                options.put("", fromDate);
                break;

            case R.id.rb_week:
                options.put("filter", "");
                // The GERMANY locale starts weeks on Monday and US on Sunday. Setting DAY_OF_WEEK
                // moves within the current week as that locale defines it, so on a Wednesday with
                // Monday first the date moves back two days.
                Calendar calendar = Calendar.getInstance(Locale.GERMANY);
                // Sunday is used only when weekStart is 0, because Calendar.SUNDAY is 1; any other
                // value gives Monday.
                if ((weekStart + 1) == Calendar.SUNDAY) {
                    calendar = Calendar.getInstance(Locale.US);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }

                String weekStartDate = requestDateFormat.format(calendar.getTime());
                rangeTimeText.setText(dateFormat.format(calendar.getTime()));
                // getActualMaximum(DAY_OF_WEEK) is 7, so this adds 6 days to reach the last day of
                // the same week.
                calendar.add(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
                String weekEndDate = requestDateFormat.format(calendar.getTime());
                rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + dateFormat.format(calendar.getTime()));
                options.put("from", weekStartDate);
                options.put("", weekEndDate);
                break;

            case R.id.rb_month:
                options.put("filter", "month");
                Calendar cal = Calendar.getInstance();
                // Goes from the first to the last day of the current month; in a 30-day month the
                // end is the 30th.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                String monthStartDate = requestDateFormat.format(cal.getTime());
                rangeTimeText.setText(dateFormat.format(cal.getTime()));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                String monthEndDate = requestDateFormat.format(cal.getTime());
                rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + dateFormat.format(cal.getTime()));
                options.put("from", monthStartDate);
                options.put("", monthEndDate);
                break;

            case R.id.rb_range:
                options.put("filter", "range");
                Calendar calendarFrom = Calendar.getInstance();
                try {
                    calendarFrom.setTime(dateFormat.parse(fromDateText.getText().toString()));
                } catch (ParseException e) {
                    // Nothing
                }
                String rangeStart = requestDateFormat.format(calendarFrom.getTime());

                // Reuses the same Calendar. rangeStart is already formatted, so overwriting it
                // with the to-date does not change the start. If the to-text cannot be parsed, the
                // end equals the start.
                Calendar calendarTo = calendarFrom;
                try {
                    calendarTo.setTime(dateFormat.parse(toDateText.getText().toString()));
                } catch (ParseException e) {
                    // Nothing
                }
                String rangeEnd = requestDateFormat.format(calendarTo.getTime());
                rangeTimeText.setText(fromDateText.getText().toString() + " - " + toDateText.getText().toString());
                options.put("from", rangeStart);
                options.put("", rangeEnd);
                break;
        }

        // Offline, neither request is sent and a connection error dialog appears instead.
        if (CommonUtils.isNetworkAvailable(getActivity())) {

            requestSpendingSummary(token, options);

            if (chart) {
                // A copy, so the chart-only overrides below do not touch the map already passed to
                // the summary request.
                Map<String, Object> optionsChart = new HashMap<>(options);

                // For a range, the chart ignores the picked dates and spans from the first of the
                // month five months back to today, the same window as showCardsExceptAll. The
                // summary still uses the picked dates.
                if (optionGroup.getCheckedRadioButtonId() == R.id.rb_range) {
                    Calendar cal = Calendar.getInstance();
                    String todayDate = requestDateFormat.format(cal.getTime());
                    optionsChart.put("", todayDate);

                    cal.add(Calendar.MONTH, -5);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    String firstDate = requestDateFormat.format(cal.getTime());
                    optionsChart.put("from", firstDate);
                }

                showProgress(true);
                service.getSpendingChart(token, child.getId(), optionsChart)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.Observer<Response<ChartResponse>>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                // Adding each subscription lets onStop cancel it and onDestroy
                                // dispose it.
                                disposables.add(disposable);
                            }

                            @Override
                            public void onNext(Response<ChartResponse> response) {
                                showProgress(false);

                                if (response != null) {
                                    // Chart data is applied only for HTTP 200 with a header error
                                    // code of 0. Other status codes just hide the progress dialog,
                                    // and a null ApiError shows nothing.
                                    if (response.code() == 200) {
                                        ApiError error = ApiError.fromResponse(response.headers());
                                        if (error != null) {
                                            if (error.getErrorCode() == 0) {
                                                ChartResponse chart = response.body();

                                                if (chart != null && chart.getChartDatas() != null) {

                                                    if (cardList != null)
                                                        cardList.clear();

                                                    // Keeps a copy of the server list as cardList, which
                                                    // optionChangedListener later redraws from without
                                                    // refetching.
                                                    cardList = new ArrayList<>(chart.getChartDatas());
                                                    setChartData(cardList);
                                                }
                                            } else {
                                                MessageDialog dialog = MessageDialog.newInstance(error.getErrorCode(),
                                                        getString(R.string.error), error.getErrorMessage());
                                                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                showProgress(false);

                                // SocketTimeoutException is a subclass of IOException, so it must
                                // be tested first to get its own message.
                                if (e instanceof SocketTimeoutException) {
                                    MessageDialog dialog = MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else if (e instanceof IOException) {
                                    MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.connection_error);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else {
                                    MessageDialog dialog = MessageDialog.newInstance(getString(R.string.error), e.getMessage());
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        } else {
            MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.connection_error);
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Counts strictly positive segments; for example, [0, 3.5, 2] gives 2.
     */
    private int countNonZero(float[] vals) {
        int num = 0;
        for (float v : vals) {
            if (v > 0f)
                num++;
        }

        return num;
    }

    /**
     * Adds all segments; for example, [0, 3.5, 2] gives 5.5.
     */
    private float sumValues(float[] values) {
        float val = 0f;
        for (float v : values) {
            val += v;
        }

        return val;
    }

    /**
     * Builds one stacked bar per item, with segments from getSelectedAmounts and labels from the
     * items. The y maximum is 1.2 times the tallest total, with a floor of 1. An existing data set
     * is updated in place; otherwise a new one is created with a total-only value formatter. Null
     * or empty items clear the chart.
     */
    private void setChartData(List<ChartResponse.ChartDataItem> items) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        labels = new ArrayList<>();

        if (items != null && items.size() > 0) {

            float maxValue = 0f;
            for (int i = 0; i < items.size(); i++) {
                float[] values = getSelectedAmounts(items.get(i));
                entries.add(new BarEntry(i, values));
                labels.add(items.get(i).getLabel());
                float val = sumAmounts(values);
                if (val > maxValue)
                    maxValue = val;
            }

            // Only the first label's length decides the rotation: more than 8 characters tilts
            // every label by -30 degrees.
            if (labels.get(0).length() > 8) {
                barChart.getXAxis().setLabelRotationAngle(-30f);
            } else {
                barChart.getXAxis().setLabelRotationAngle(0f);
            }

            // For example, a tallest total of 50 gives an axis top of 60, leaving room for the
            // value text. All-zero totals give 0, which is raised to 1.
            float max = maxValue * 1.2f;
            if (max < 1.0f) // Minimum 1 for axis
                max = 1.0f;

            // With 6 bars the x range runs from -0.5 to 5.9, so the first and last bars of width
            // 0.5 are not cut off at the edges.
            barChart.getXAxis().setAxisMinimum(-0.5f);
            barChart.getXAxis().setAxisMaximum(entries.size() - 0.1f);

            barChart.getXAxis().setLabelCount(entries.size());
            barChart.getAxisLeft().setAxisMaximum(max);
            barChart.animateY(250);

            hasNoData = isZeroForSelection(items);

            // The reuse path updates colours and values but keeps the formatter, text style and
            // bar width set when the data set was first created.
            if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
                BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
                ArrayList<Integer> colors = getSelectedColors();
                if (colors != null && colors.size() > 0)
                    set1.setColors(colors);

                set1.setValues(entries);
                barChart.getData().notifyDataChanged();
                barChart.notifyDataSetChanged();
            } else {

                BarDataSet set1 = new BarDataSet(entries, "");
                set1.setDrawIcons(false);
                // Counts the stacked segments drawn so far; the total is shown only on the top segment
                final int[] counter = {0};

                ArrayList<Integer> colors = getSelectedColors();
                if (colors != null && colors.size() > 0)
                    set1.setColors(colors);

                set1.setValueTextSize(10f);
                set1.setValueTextColor(getResources().getColor(R.color.greyish_brown_color));
                set1.setValueTypeface(Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.avenir_book)));
                // The counter shares state across calls. A bar with num positive segments gets
                // blanks for its first num-1 calls, then its total with the counter reset. For
                // example, segments [2, 0, 3] give num 2: the first call returns a blank with the
                // counter at 1, and the second returns 5 formatted to two decimals.
                set1.setValueFormatter(new IValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

                        BarEntry e = (BarEntry) entry;
                        if (e != null && e.getYVals() != null && e.getYVals().length > 0) {

                            int num = countNonZero(e.getYVals());
                            if (num > 0) {
                                if ((num - 1) == counter[0]) {
                                    counter[0] = 0;

                                    float val = sumValues(e.getYVals());
                                    if (val > 0)
                                        return CommonUtils.formatNumberWithPrefix("", val, 2);
                                    else if (hasNoData) {
                                        return "";
                                    } else
                                        return CommonUtils.formatNumberWithPrefix("", 0, 2);

                                } else {
                                    counter[0]++;
                                    return "";
                                }
                            } else {
                                counter[0] = 0;

                                float val = sumValues(e.getYVals());
                                if (val > 0)
                                    return CommonUtils.formatNumberWithPrefix("", val, 2);
                                else if (hasNoData)
                                    return "";
                                else
                                    return CommonUtils.formatNumberWithPrefix("", 0, 2);

                            }
                        } else {
                            // An entry without stacked values gets a blank and resets the counter,
                            // so the next bar starts counting from zero.
                            counter[0] = 0;
                            return "";
                        }
                    }
                });

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);


                // create a data object with the data sets
                BarData data = new BarData(dataSets);
                // Each bar takes half of one x unit, centred on its index.
                data.setBarWidth(0.5f);

                // set data
                barChart.setData(data);
            }

            barChart.invalidate();
        } else {
            barChart.clear();
        }
    }

    /**
     * Stores a successful body in spendingInfo and lets updateSpendingTexts show it. Unlike the
     * chart request, it shows no progress dialog, and a non-200 status gets a message.
     */
    private void requestSpendingSummary(String token, Map<String, Object> options) {
        service.getSpendingSummary(token, child.getId(), options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<SpendingSummary>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<SpendingSummary> response) {
                        if (response != null) {
                            if (response.code() == 200) {
                                ApiError error = ApiError.fromResponse(response.headers());
                                if (error != null) {
                                    if (error.getErrorCode() == 0) {
                                        spendingInfo = response.body();
                                        updateSpendingTexts();
                                    } else {
                                        MessageDialog dialog = MessageDialog.newInstance(error.getErrorCode(),
                                                getString(R.string.error), error.getErrorMessage());
                                        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            } else {
                                // The status code is put into the message; for example, a 503
                                // response shows that number.
                                String error = getString(R.string.service_temporarily_unavailable,
                                        response.code());
                                MessageDialog dialog = MessageDialog.newInstance(getString(R.string.error), error);
                                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof SocketTimeoutException) {
                            MessageDialog dialog = MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available);
                            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof IOException) {
                            MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.connection_error);
                            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog dialog = MessageDialog.newInstance(getString(R.string.error), e.getMessage());
                            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Logs the overview page with the checked period, or with a null filter if nothing is checked.
     * It only logs while this fragment is the one at home_container.
     */
    private void trackFilter() {
        if (getFragmentManager().findFragmentById(R.id.home_container) instanceof SpendingFragment) {
            String filter = null;
            switch (optionGroup.getCheckedRadioButtonId()) {
                case R.id.rb_today:
                    filter = PageName.StatsTab.TODAY.getValue();
                    break;

                case R.id.rb_week:
                    filter = PageName.StatsTab.WEEK.getValue();
                    break;

                case R.id.rb_month:
                    filter = PageName.StatsTab.MONTH.getValue();
                    break;

                case R.id.rb_range:
                    filter = PageName.StatsTab.RANGE.getValue();
                    break;
            }

            AnalyticsTracker.getInstance().trackPage(PageName.spending_overview, filter, getActivity());
        }
    }

    /**
     * Runs from onCheckedChanged after the check, so it records the newly chosen button. It falls
     * back to the today-button page when nothing is checked.
     */
    private void trackButton() {
        if (getFragmentManager().findFragmentById(R.id.home_container) instanceof SpendingFragment) {
            PageName page = PageName.sb_btnToday;
            switch (optionGroup.getCheckedRadioButtonId()) {
                case R.id.rb_today:
                    page = PageName.sb_btnToday;
                    break;

                case R.id.rb_week:
                    page = PageName.sb_btnWeek;
                    break;

                case R.id.rb_month:
                    page = PageName.sb_btnMonth;
                    break;

                case R.id.rb_range:
                    page = PageName.sb_btnRange;
                    break;
            }

            AnalyticsTracker.getInstance().trackButtonClick(page, null, getActivity());
        }
    }

    /**
     * Logs only the search tap; the loadSpendingData call that follows also runs trackFilter.
     */
    private void trackSearch() {
        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSearch, null, getActivity());
    }
}
