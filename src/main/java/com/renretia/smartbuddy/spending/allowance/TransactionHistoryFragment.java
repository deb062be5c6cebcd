/*
 * Shows a child's spending transactions in a paged list, filtered by today, this week, this month
 * or a chosen date range, and hands the chosen filter back to its target fragment when its view is
 * destroyed. The radio group, date pickers, search button, swipe refresh, scroll-to-end listener
 * and profile-update broadcast all lead into loadTransactions. That method turns the selected
 * option into yyyyMMdd bounds, fills urlTemplate and fetches a page on an io thread, with the
 * result delivered on the main thread. A fresh load (saveRequest false) replaces the shared
 * transactions list, while a paged load appends to it, and nextPageUrl carries the next-page link
 * between calls. The first load starts only after the enter animation ends, and the saved filter
 * is restored before the radio listener is attached, so restoring it starts no extra load.
 */
package com.renretia.smartbuddy.spending.allowance;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.TransactionAdapter;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.spending.SpendingFilter;
import com.renretia.smartbuddy.model.child.spending.SpendingHistoryResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.EndlessScrollListener;
import com.renretia.smartbuddy.utils.LimitedDatePickerDialog;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Acts as both the click listener and the radio-change listener, so onClick and onCheckedChanged
 * receive the events of every view wired in initViews.
 */
public class TransactionHistoryFragment extends ChildAwareFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private TextView rangeTimeText;
    private RadioGroup filterGroup;
    private TextView noRecordText;

    private SmartBuddyApi apiService;
    private EndlessScrollListener scrollListener;
    /**
     * The adapter holds this same list object, so every change is made in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SpendingHistoryResponse.SpendingTransaction> transactions;
    private TransactionAdapter adapter;
    /**
     * Filter passed in through newInstance. Each load rewrites its option and date texts, and
     * onDestroyView sends it back to the target fragment.
     */
    private SpendingFilter filter;

    /**
     * Packs the child and the starting filter into the argument bundle, which onCreate reads back
     * under the same keys.
     */
    public static TransactionHistoryFragment newInstance(Child child, SpendingFilter filter) {
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        args.putParcelable("com.nets.smartbuddy.args.ARG_FILTER", filter);

        TransactionHistoryFragment fragment = new TransactionHistoryFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no filter was passed, cardType keeps its empty default until a child is selected or
        // updated.
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            filter = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_FILTER");

            if (filter != null) {
                cardType = filter.getCardType();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_spending_transaction_history, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so profile updates are handled only
        // while the view exists.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(profileUpdateReceiver, new IntentFilter("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE"));
    }

    private void initViews() {
        // The account config is read from the grandparent hub fragment. When that fragment, the
        // config or one of its sections is missing, firstDayOfWeek stays 1 (a Monday week) and
        // maxMonthRange stays 24.
        if (getParentFragment() != null &&
                getParentFragment().getParentFragment() != null &&
                getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            AppConfig config = ((ChildHubFragment) getParentFragment().getParentFragment()).getAccountStatus();
            if (config != null) {
                if (config.getCalendarConfig() != null) {
                    firstDayOfWeek = config.getCalendarConfig().getStartOfWeek();
                }
                if (config.getRangeConfig() != null) {
                    maxMonthRange = config.getRangeConfig().getFilterMonths();
                }
            }
        }

        apiService = ApiClientFactory.createService(SmartBuddyApi.class);
        // Created together with the view. onStop clears it so later loads can reuse it, and
        // onDestroy disposes it.
        disposables = new CompositeDisposable();
        rangeTimeText = (TextView) rootView.findViewById(R.id.txt_range_time);
        filterGroup = (RadioGroup) rootView.findViewById(R.id.rg_option);
        noRecordText = (TextView) rootView.findViewById(R.id.txt_no_record);

        rootView.findViewById(R.id.btn_transaction_history).setOnClickListener(this);

        RecyclerView rcvListTransaction = (RecyclerView) rootView.findViewById(R.id.rcv_list_transaction);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rcvListTransaction.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // When nextPageUrl is null or empty, scrolling to the end requests nothing more.
                if (!TextUtils.isEmpty(nextPageUrl)) {
                    String url = nextPageUrl;
                    // The leading slash is dropped so the link has the same relative form as
                    // urlTemplate. It is passed as the template with saveRequest true, so its rows
                    // are appended and no page view is logged.
                    if (nextPageUrl.startsWith("/")) {
                        url = nextPageUrl.substring(1);
                    }
                    loadTransactions(url, true);
                }
            }
        };
        rcvListTransaction.addOnScrollListener(scrollListener);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srf_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        transactions = new ArrayList<>();
        adapter = new TransactionAdapter(getActivity(), transactions);
        rcvListTransaction.setAdapter(adapter);

        rangePanel = (LinearLayout) rootView.findViewById(R.id.ll_range_panel);
        fromDateText = (TextView) rootView.findViewById(R.id.txt_from_date);
        toDateText = (TextView) rootView.findViewById(R.id.txt_to_date);
        // Both range texts get defaults first. restoreFilterSelection overwrites them only for a
        // saved range whose two dates are both present.
        setDefaultDateRange();

        // Runs before the checked-change listener is attached below, so checking the saved option
        // does not fire onCheckedChanged or start a second load.
        restoreFilterSelection();

        filterGroup.setOnCheckedChangeListener(this);
        fromDateText.setOnClickListener(this);
        toDateText.setOnClickListener(this);

        rootView.findViewById(R.id.btn_search).setOnClickListener(this);

        // The root view must be focusable and focused to receive the back key through the listener
        // below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    getFragmentManager().popBackStack();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets a six-calendar-month window ending today. If today is the 15th of month 8, the to text
     * shows that day and the from text shows the 1st of month 3.
     */
    private void setDefaultDateRange() {
        Calendar calendar = Calendar.getInstance();
        toDateText.setText(displayDateFormat.format(calendar.getTime()));
        calendar.add(Calendar.MONTH, -5);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        fromDateText.setText(displayDateFormat.format(calendar.getTime()));
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // The first request waits for the end of the enter animation. Exit animations start no
        // load.
        int animator = enter ? R.animator.slide_in_bottom : R.animator.slide_out_bottom;
        Animator a = AnimatorInflater.loadAnimator(getActivity(), animator);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (enter) {
                    loadTransactions(urlTemplate, false);
                }
            }
        });

        return a;
    }

    /**
     * The urlTemplate parameter shadows the field: fresh loads pass the field's template, and
     * paged loads pass nextPageUrl. Only fresh loads log the selected option as a page view.
     */
    private void loadTransactions(String urlTemplate, final boolean saveRequest) {
        if (!saveRequest) {
            logSelectedFilter();
        }
        String token = PrefsStore.getInstance(getActivity()).getXToken();
        int checkedId = filterGroup.getCheckedRadioButtonId();
        String filterType = "";
        String from = "";
        String to = "";
        Calendar calendar;

        switch (checkedId) {
            case R.id.rb_today:
                filterType = "today";
                // Today uses the same day for both bounds. SimpleDateFormat.format accepts the
                // millisecond value as a Number.
                from = apiDateFormat.format(System.currentTimeMillis());
                rangeTimeText.setText(displayDateFormat.format(System.currentTimeMillis()));
                to = from;
                break;
            case R.id.rb_week:
                filterType = "week";
                // The week starts on Sunday when so configured, otherwise on Monday
                Locale l = Locale.GERMANY;
                // A Locale.GERMANY calendar starts its week on Monday and a Locale.US calendar on
                // Sunday, so setting DAY_OF_WEEK moves to the first day of the current week as
                // each locale defines it.
                calendar = Calendar.getInstance(l);
                // Calendar.SUNDAY is 1, so the Sunday-start week is chosen only when the
                // configured firstDayOfWeek is 0. The default of 1 gives a Monday week.
                if (firstDayOfWeek + 1 == Calendar.SUNDAY) {
                    l = Locale.US;
                    calendar = Calendar.getInstance(l);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                from = apiDateFormat.format(calendar.getTime());
                rangeTimeText.setText(displayDateFormat.format(calendar.getTime()));

                // getActualMaximum(DAY_OF_WEEK) is 7, so six days are added to reach the last day
                // of the week. A week starting on Monday the 8th ends on Sunday the 14th.
                calendar.add(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK) - 1);
                to = apiDateFormat.format(calendar.getTime());
                rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + displayDateFormat.format(calendar.getTime()));
                break;
            case R.id.rb_month:
                filterType = "month";
                Calendar c = Calendar.getInstance();
                // Spans the whole current month from its first day to its last, for example the
                // 1st to the 30th in a 30-day month.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                from = apiDateFormat.format(c.getTime());
                rangeTimeText.setText(displayDateFormat.format(c.getTime()));

                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                to = apiDateFormat.format(c.getTime());
                rangeTimeText.setText(rangeTimeText.getText().toString() + " - " + displayDateFormat.format(c.getTime()));
                break;
            case R.id.rb_range:
                filterType = "range";
                Calendar c1 = Calendar.getInstance();
                // The bounds come from the on-screen date texts. If a text cannot be parsed, c1
                // keeps its previous time: the current time for from, and the from value for to.
                try {
                    c1.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
                } catch (ParseException e) {
                }
                from = apiDateFormat.format(c1.getTime());
                try {
                    c1.setTime(displayDateFormat.parse(toDateText.getText().toString()));
                } catch (ParseException e) {
                }
                to = apiDateFormat.format(c1.getTime());
                // For the range option the summary text is cleared, because the dates are shown in
                // the range panel.
                rangeTimeText.setText("");
                break;
        }

        // The filter stores the option and the display-format date texts. restoreFilterSelection
        // reads these back, and onDestroyView returns them.
        filter.setFilter(filterType);
        filter.setToDate(toDateText.getText().toString());
        filter.setFromDate(fromDateText.getText().toString());

        if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
            // Each placeholder is filled from this call's values by plain string replacement. The
            // child's id is read here, so child must already be set.
            String url = urlTemplate
                    .replace("{filter}", filterType)
                    .replace("{from}", from)
                    .replace("{to}", to)
                    .replace("{childId}", String.valueOf(child.getId()))
                    .replace("{cardType}", cardType);

            // The progress dialog is hidden in onNext or onError. onStop and onDestroy also hide
            // it when a request is disposed before either callback runs.
            setLoading(true);
            apiService.fetchSpendingByUrl(token, url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<Response<SpendingHistoryResponse>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Collected so that onStop and onDestroy can cancel a request still in
                            // flight.
                            disposables.add(d);
                        }

                        @Override
                        public void onNext(Response<SpendingHistoryResponse> response) {
                            setLoading(false);
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            // Success needs both HTTP 200 and an error code of 0 in the ApiError
                            // built from the headers. When no ApiError is built, nothing is shown
                            // and the list is left unchanged.
                            if (response.code() == 200) {
                                ApiError apiError = ApiError.fromResponse(response.headers());
                                if (apiError != null) {
                                    if (apiError.getErrorCode() == 0) {
                                        SpendingHistoryResponse data = response.body();
                                        if (data != null) {
                                            // nextPageUrl is updated even when the page has no
                                            // data list, and the next onLoadMore uses it.
                                            nextPageUrl = data.getNextUrl();
                                            if (data.getData() != null) {
                                                // Fresh loads replace the rows and paged loads
                                                // append to them. The empty-state text follows the
                                                // combined size.
                                                if (!saveRequest) {
                                                    transactions.clear();
                                                }
                                                transactions.addAll(data.getData());
                                                adapter.notifyDataSetChanged();
                                                if (transactions.size() > 0) {
                                                    noRecordText.setVisibility(View.GONE);
                                                } else {
                                                    noRecordText.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    } else {
                                        MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            } else {
                                // Any other HTTP status shows a service-unavailable message that
                                // includes the status code.
                                MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            setLoading(false);
                            // Errors are shown only while the fragment is not hidden. The timeout
                            // check comes first because SocketTimeoutException is itself an
                            // IOException and would otherwise fall into the connection-error
                            // branch.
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
        } else {
            // With no network the request is not sent, although the filter fields above have
            // already been updated.
            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onChildSelected(Child child) {
        super.onChildSelected(child);
        nextPageUrl = "";
        transactions.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();
        cardType = child.getCardTypeLabels(true);
        loadTransactions(urlTemplate, false);
    }

    /**
     * Called by the profile broadcast receiver. It performs the same reset as onChildSelected, but
     * assigns the child field directly instead of passing through the superclass.
     */
    private void updateChild(Child updatedChild) {
        child = updatedChild;
        nextPageUrl = "";
        transactions.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();
        cardType = updatedChild.getCardTypeLabels(true);
        loadTransactions(urlTemplate, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setLoading(false);
        // clear cancels pending requests but leaves the container usable for later loads. dispose
        // in onDestroy makes any later addition be disposed at once.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setLoading(false);
        disposables.dispose();
    }

    /**
     * Showing builds a new non-cancelable dialog only when none is showing, so repeated true calls
     * do not stack dialogs. Hiding dismisses the dialog and drops the reference, so the next show
     * builds a fresh one.
     */
    public void setLoading(boolean isShow) {
        if (isShow) {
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

    @Override
    public void onClick(View v) {
        // Prevent repeated clicks
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
        // Taps that come within 1000 ms of the last accepted tap on any handled view are ignored.
        // The timestamp is updated only for accepted taps.
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btn_transaction_history:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_search:
                logSearchClick();
                // Search reloads from the first page using the current option and date texts.
                loadTransactions(urlTemplate, false);
                break;
            case R.id.txt_from_date:
                Calendar c = Calendar.getInstance();
                try {
                    // The picker opens on the date currently shown, or on today when the text
                    // cannot be parsed.
                    c.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
                } catch (ParseException e) {
                }

                LimitedDatePickerDialog dialog = new LimitedDatePickerDialog(getActivity(),
                        fromDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                // The picker is limited relative to the to date and maxMonthRange, and
                // fromDateListener clamps the chosen date again.
                dialog.setDateRangeBefore(toDateText.getText().toString(), displayDateFormat, maxMonthRange);
                dialog.show();
                break;
            case R.id.txt_to_date:
                c = Calendar.getInstance();
                try {
                    c.setTime(displayDateFormat.parse(toDateText.getText().toString()));
                } catch (ParseException e) {
                }

                LimitedDatePickerDialog dialogTo = new LimitedDatePickerDialog(getActivity(),
                        toDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                // The picker is limited relative to the from date and maxMonthRange, and
                // toDateListener clamps the chosen date again.
                dialogTo.setDateRangeAfter(fromDateText.getText().toString(), displayDateFormat, maxMonthRange);
                dialogTo.show();
                break;
        }
    }

    /**
     * For a saved range, this also shows the range panel. It restores the two dates only when both
     * are non-empty; otherwise the default six-month range stays.
     */
    private void restoreFilterSelection() {
        if (filter != null) {
            switch (filter.getFilter()) {
                case "today":
                    filterGroup.check(R.id.rb_today);
                    break;
                case "week":
                    filterGroup.check(R.id.rb_week);
                    break;
                case "month":
                    filterGroup.check(R.id.rb_month);
                    break;
                case "range":
                    filterGroup.check(R.id.rb_range);
                    rangePanel.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(filter.getFromDate()) && !TextUtils.isEmpty(filter.getToDate())) {
                        fromDateText.setText(filter.getFromDate());
                        toDateText.setText(filter.getToDate());
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        logFilterChange();
        scrollListener.resetState();
        switch (checkedId) {
            case R.id.rb_range:
                rangePanel.setVisibility(View.VISIBLE);
                setDefaultDateRange();
                loadTransactions(urlTemplate, false);
                break;
            case R.id.rb_month:
                rangePanel.setVisibility(View.GONE);
                loadTransactions(urlTemplate, false);
                break;
            case R.id.rb_week:
                rangePanel.setVisibility(View.GONE);
                loadTransactions(urlTemplate, false);
                break;
            case R.id.rb_today:
                rangePanel.setVisibility(View.GONE);
                loadTransactions(urlTemplate, false);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(profileUpdateReceiver);
        Intent intent = new Intent("com.nets.smartbuddy.action.ACTION_TRANSACTION");
        intent.putExtra("com.nets.smartbuddy.arg.ARG_DATA_TRANSACTION", filter);
        getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, intent);
    }

    /**
     * Maps the checked option to its analytics label. If nothing is checked, the label stays null.
     */
    private void logSelectedFilter() {
        String optionText = null;
        switch (filterGroup.getCheckedRadioButtonId()) {
            case R.id.rb_today:
                optionText = PageName.StatsTab.TODAY.getValue();
                break;
            case R.id.rb_week:
                optionText = PageName.StatsTab.WEEK.getValue();
                break;
            case R.id.rb_month:
                optionText = PageName.StatsTab.MONTH.getValue();
                break;
            case R.id.rb_range:
                optionText = PageName.StatsTab.RANGE.getValue();
                break;
        }
        AnalyticsTracker.getInstance().trackPage(PageName.spending_transaction_history,
                optionText,
                getActivity());
    }

    private void logFilterChange() {
        // Clicks are tracked only while this fragment is the one in home_container. sb_btnToday is
        // the fallback when nothing is checked.
        if (getFragmentManager().findFragmentById(R.id.home_container) instanceof TransactionHistoryFragment) {
            PageName page = PageName.sb_btnToday;
            switch (filterGroup.getCheckedRadioButtonId()) {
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

    private void logSearchClick() {
        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSearch, null, getActivity());
    }

    /**
     * Next-page link from the last response. It is emptied when the child changes.
     */
    private String nextPageUrl;

    private SwipeRefreshLayout refreshLayout;

    private LinearLayout rangePanel;
    private TextView fromDateText;
    private TextView toDateText;
    /**
     * The display format is fixed to English, so texts written with it parse back the same way on
     * any device locale. The API bounds use compact yyyyMMdd.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Value for the cardType placeholder. It starts empty and is set from the filter or from the
     * selected child.
     */
    private String cardType = "";
    private long lastClickTime = 0;
    /**
     * Week start from the account config: 0 selects a Sunday week, and any other value a Monday
     * week.
     */
    private int firstDayOfWeek = 1;
    /**
     * Largest span, in months, allowed between the range's from and to dates.
     */
    private int maxMonthRange = 24;

    private ProgressDialog progressDialog;

    private CompositeDisposable disposables;

    /**
     * Pull-to-refresh restarts paging and reloads the first page. The spinner is stopped in onNext
     * or onError.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            scrollListener.resetState();
            loadTransactions(urlTemplate, false);
        }
    };
    /**
     * The placeholders are filled by plain string replacement in loadTransactions. The path is
     * relative and has no leading slash.
     */
    private String urlTemplate = "child/{childId}/transaction/history?filter={filter}&from={from}&to={to}&cardType={cardType}";
    /**
     * Clamps the picked from date to no later than the to date and no more than maxMonthRange
     * months before it. With a to date on the 30th of month 6 and a 24-month limit, picking month
     * 2 three years earlier gives the 30th of month 6 two years earlier.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar dateCal = Calendar.getInstance();
            Calendar fromDate = (Calendar) dateCal.clone();
            // The time fields are zeroed so the comparison with the midnight value parsed from the
            // to text works by day.
            fromDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            fromDate.set(Calendar.MILLISECOND, 0);

            Calendar toDate = (Calendar) dateCal.clone();
            // If the to text cannot be parsed, toDate stays at the current time.
            try {
                toDate.setTime(displayDateFormat.parse(toDateText.getText().toString()));
            } catch (ParseException e) {
            }

            if (fromDate.after(toDate)) {
                fromDate = toDate;
            }

            Calendar calFrom = (Calendar) toDate.clone();
            calFrom.add(Calendar.MONTH, -maxMonthRange);
            if (fromDate.before(calFrom)) {
                fromDate = calFrom;
            }
            fromDateText.setText(displayDateFormat.format(fromDate.getTime()));
        }
    };
    /**
     * Clamps the picked to date in this order: no later than now, no earlier than the from date,
     * and no more than maxMonthRange months after the from date. A later clamp can override an
     * earlier one.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar dateCal = Calendar.getInstance();
            Calendar toDate = (Calendar) dateCal.clone();
            toDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            toDate.set(Calendar.MILLISECOND, 0);

            // A future pick becomes the current time, which is displayed as today.
            if (toDate.after(dateCal)) {
                toDate = dateCal;
            }

            Calendar fromDate = (Calendar) dateCal.clone();
            try {
                fromDate.setTime(displayDateFormat.parse(fromDateText.getText().toString()));
            } catch (ParseException e) {
            }

            if (toDate.before(fromDate)) {
                toDate = fromDate;
            }

            // With a from date on the 1st of month 3 and a 24-month limit, the latest allowed to
            // date is the 1st of month 3 two years later.
            Calendar calFrom = (Calendar) fromDate.clone();
            calFrom.add(Calendar.MONTH, maxMonthRange);
            if (toDate.after(calFrom)) {
                toDate = calFrom;
            }
            toDateText.setText(displayDateFormat.format(toDate.getTime()));
        }
    };

    /**
     * Only the profile-update action is handled. The child in the extra replaces the current one,
     * and the list reloads from the first page.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null && !action.isEmpty()) {
                    switch (action) {
                        case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                            Child child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                            updateChild(child);
                            break;
                    }
                }
            }
        }
    };
}
