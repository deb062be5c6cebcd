/*
 * Lists a child's stamp cards month by month, with the first month's totals in a summary header
 * and the other months in a paged RecyclerView. On view creation it binds views, creates an empty
 * list and adapter, and requests the first page for the current child. Each response fills the
 * shared stamps list and stores the cursor for the next page. When the adapter calls onRefresh, a
 * null placeholder row is appended and the next page replaces it. Tapping the logo or a row opens
 * StampDetailFragment for that month with this fragment as target under request code 1405;
 * switching child clears everything and reloads.
 */
package com.renretia.smartbuddy.stamp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.StampAdapter;
import com.renretia.smartbuddy.callback.IntCallback;
import com.renretia.smartbuddy.callback.RefreshCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.request.StampMonthRequest;
import com.renretia.smartbuddy.request.StampYearRequest;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StampListFragment extends ChildAwareFragment implements View.OnClickListener, RefreshCallback, IntCallback {
    private View rootView;
    private ScrollView noRecordsView;
    private TextView totalText, priceText, dateText;
    private Button findOutMoreButton;
    private StampAdapter stampAdapter;
    /**
     * Handed to stampAdapter through setData; index 0 is the month shown in the summary header,
     * and a trailing null marks a page being loaded.
     */
    private List<StampMonthResponse.DataStamp> stamps;
    private RecyclerView stampList;
    private LinearLayout logoLayout;
    private LinearLayout infoLayout;
    private LinearLayout stampsLayout;
    private LinearLayout pastStampLayout;
    /**
     * Shared by onClick and onSelected, so the one-second guard covers buttons and list rows
     * together.
     */
    private long lastClickTime = 0;
    /**
     * Path of the next page with its leading slash removed; null or empty means no more pages, and
     * onChildSelected sets it empty to stop paging until the new child's first page arrives.
     */
    private String nextCursor;


    /**
     * The argument key must match the one onCreate reads, since onCreateView calls child.getId().
     */
    public static StampListFragment newInstance(Child child) {
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        StampListFragment fragment = new StampListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
        }
        AnalyticsTracker.getInstance().trackPage(PageName.stamps_overview, null, getActivity());
    }

    /**
     * Requests the first page for the child id; a null message means success. A result that
     * arrives after the fragment has left its activity is dropped by the getActivity check.
     */
    private void loadStampMonth(int child_id) {
        StampYearRequest request = new StampYearRequest(getActivity());
        request.setYear(child_id)
                .withCallback(new ResultCallback<StampMonthResponse>() {
            @Override
            public void onResult(ApiResult<StampMonthResponse> result) {
                if (getActivity() != null) {
                    if (result.getMessage() == null) {
                        // This replaces the list that setupList gave the adapter, so
                        // refreshAdapter below must pass the new list in.
                        stamps = result.getValue().getData();
                        if (stamps != null && stamps.size() > 0) {
                            showSummary(stamps.get(0));
                            showStampList();
                        } else {
                            showNoStamps();
                        }
                        nextCursor = stripLeadingSlash(result.getValue().getNextUrl());
                        refreshAdapter();
                    } else {
                        showError(result.getCode(), result.getMessage());
                    }
                }
            }
        });
    }

    private void showError(int code, String message) {
        MessageDialog dialog = MessageDialog.newInstance(code, getString(R.string.error), message);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Requests the page at nextCursor. The last element is removed first whatever the outcome, and
     * that element is the null placeholder onRefresh appended. setLoaded and refreshAdapter run
     * after both success and failure.
     */
    private void loadMoreStamps() {
        StampMonthRequest request = new StampMonthRequest(getActivity());
        request.setMonth(nextCursor)
                .withCallback(new ResultCallback<StampMonthResponse>() {
                    @Override
                    public void onResult(ApiResult<StampMonthResponse> result) {
                        // drop the loading placeholder added in onRefresh
                        if (stamps != null && stamps.size() > 0) {
                            stamps.remove(stamps.size() - 1);
                        }
                        if (result.getMessage() == null) {
                            if (result.getValue() != null){
                                if (stamps != null)
                                stamps.addAll(result.getValue().getData());
                                nextCursor = stripLeadingSlash(result.getValue().getNextUrl());
                            }
                        } else {
                            showError(result.getCode(), result.getMessage());
                        }
                        stampAdapter.setLoaded();
                        refreshAdapter();
                    }
                });
    }

    /**
     * Removes one leading slash, e.g. "/a/b" becomes "a/b"; null, a lone "/" and strings without a
     * leading slash come back unchanged.
     */
    private String stripLeadingSlash(String tag) {
        if (tag != null && tag.length() > 1 && tag.startsWith("/")){
                tag = tag.substring(1, tag.length());
        }
        return  tag;
    }

    private void showStampList() {
        pastStampLayout.setVisibility(View.VISIBLE);
        noRecordsView.setVisibility(View.GONE);
        stampList.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the header to the current month with zero stamps and a fixed zero price, because
     * there is no month data to summarise.
     */
    private void showNoStamps() {
        setCurrentMonth();
        totalText.setText(String.valueOf(0) + " " + getResources().getString(R.string.stamps));
        priceText.setText("$0.00");
        pastStampLayout.setVisibility(View.GONE);
        noRecordsView.setVisibility(View.VISIBLE);
        stampList.setVisibility(View.GONE);
        AnalyticsTracker.getInstance().trackPage(PageName.stamps_no_stamps, null, getActivity());
    }

    private void showSummary(StampMonthResponse.DataStamp dataStamp) {
        if (dataStamp != null) {
            // The price comes from the stamp count through formatHalfUnits, the same formatter the
            // detail screen applies to a card total.
            int total = StampAdapter.getStampCount(dataStamp);
            totalText.setText(String.valueOf(total) + " " + getResources().getString(R.string.stamps));
            priceText.setText(AppUtils.getInstance().formatHalfUnits(total));
            dateText.setText(dataStamp.getDate());
        }
    }

    private void setupList() {
        stamps = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        stampList.setLayoutManager(layoutManager);
        // This fragment is passed twice, once for each callback interface it implements, so the
        // adapter can reach onRefresh and onSelected.
        stampAdapter = new StampAdapter(getActivity(), stamps,  this, stampList, this);
        stampList.setAdapter(stampAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stamp, container, false);
        bindViews();
        setupList();
        // Runs after setupList so that stampAdapter exists when the response calls refreshAdapter.
        loadStampMonth(child.getId());
        return rootView;
    }

    private void bindViews() {
        TextView textView = (TextView) rootView.findViewById(R.id.txt_title);
        textView.setText(getString(R.string.stamp_card));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        stampList = rootView.findViewById(R.id.rvListStamp);
        logoLayout = rootView.findViewById(R.id.imgLogoStamp);
        totalText = rootView.findViewById(R.id.txtTotal);
        priceText = rootView.findViewById(R.id.txtPrice);
        dateText = rootView.findViewById(R.id.txtDate);
        logoLayout.setOnClickListener(this);
        stampsLayout = rootView.findViewById(R.id.llStamps);
        noRecordsView = rootView.findViewById(R.id.rlNoRecords);
        pastStampLayout = rootView.findViewById(R.id.llPastStamp);
        findOutMoreButton = (Button) rootView.findViewById(R.id.btnFindOutMore);
        infoLayout = rootView.findViewById(R.id.btn_info_stamps);
        infoLayout.bringToFront();
        findOutMoreButton.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        // Shows the current month until a response replaces it with the date of the first month.
        setCurrentMonth();
    }

    private void setCurrentMonth() {
        // Formats the date as an English three-letter month and a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        dateText.setText(sdf.format(new Date()));
    }

    @Override
    public void onChildSelected(Child child) {
        // The list and cursor are cleared before the new load so the previous child's rows and
        // paging cannot mix with the new child's.
        nextCursor = "";
        if (stamps != null) {
            stamps.clear();
        }
        refreshAdapter();
        stampAdapter.setLoaded();
        this.child = child;
        loadStampMonth(child.getId());
    }

    @Override
    public void onClick(View view) {
        // ignore clicks within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.imgLogoStamp:
                // The logo opens the month at index 0, the one shown in the summary header.
                if (stamps != null && stamps.size() > 0)
                    openStampDetail(stamps.get(0));
                break;
            case R.id.btnFindOutMore:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnFindOutMore, null, getActivity());
                openCreditingPage();
                break;
            case R.id.btn_info_stamps:
                openCreditingPage();
                break;
        }
    }

    /**
     * Opens a fixed web page in a Custom Tab coloured with the primary colour; if no activity can
     * handle it, an error dialog is shown.
     */
    private void openCreditingPage() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        try {
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.bank.example/crediting-account"));
        } catch (ActivityNotFoundException e) {
            MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.install_proper_app);
            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    private void openStampDetail(StampMonthResponse.DataStamp stamp) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelable("child", child);
        bundle.putParcelable("stamp", stamp);
        Fragment fragment = new StampDetailFragment();
        fragment.setTargetFragment(this, 1405);
        fragment.setArguments(bundle);
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_right, R.animator.slide_out_left);
        // The detail is added on top of this fragment rather than replacing it, so this view stays
        // in place and popping the back stack returns to it.
        ft.add(R.id.home_container, fragment, StampDetailFragment.class.getSimpleName());
        ft.addToBackStack(StampDetailFragment.class.getSimpleName());
        ft.commit();
    }



    private void refreshAdapter() {
        stampAdapter.setData(stamps);
    }

    @Override
    public void onRefresh() {
        // Does nothing when the cursor is null or empty, so the placeholder and the request happen
        // only when another page exists.
        if (nextCursor != null && !nextCursor.isEmpty()) {
            // a null item shows the loading row until the next page arrives
            stamps.add(null);
            refreshAdapter();
            loadMoreStamps();
        }
    }

    @Override
    public void onSelected(int position) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Row position p maps to stamps index p + 1 because index 0 is shown in the header, e.g.
        // row 0 opens stamps.get(1); positions past the end are ignored.
        if (position + 1 < stamps.size())
            openStampDetail(stamps.get(position + 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // StampDetailFragment calls this directly with 1405 and RESULT_OK from its onDestroyView,
        // so returning from a detail logs the overview page again.
        if (requestCode == 1405 && resultCode == Activity.RESULT_OK) {
            AnalyticsTracker.getInstance().trackPage(PageName.stamps_overview, null, getActivity());
        }
    }
}
