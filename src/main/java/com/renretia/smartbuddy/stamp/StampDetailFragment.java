/*
 * Shows one month's stamp cards one at a time, with Previous and Next controls stepping through
 * them. It reads a month's DataStamp from its arguments. Only after the stamp grid has been laid
 * out does it size the 4-column grid, merge the month's opened, closed and completed items into
 * one list and show the card at the current index. Each card shown refreshes the header texts, the
 * grid and an analytics page event. Destroying the view reports back to the target fragment with
 * request code 1405.
 */
package com.renretia.smartbuddy.stamp;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.StampAdapter2;
import com.renretia.smartbuddy.enums.CompletionStatus;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.stamp.StampDetail;
import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StampDetailFragment extends ChildAwareFragment implements View.OnClickListener {
    private View rootView;
    private TextView monthText, totalText, dateText, priceText;
    private StampAdapter2 gridAdapter;
    private RecyclerView stampRecycler;
    private LinearLayout detailLayout, previousLayout, nextLayout;
    private RelativeLayout noRecordsLayout;
    private Child selectedChild;
    private StampMonthResponse.DataStamp stamp;
    /**
     * Cards in opened, then closed, then completed order; filled by loadStamps and indexed by
     * position.
     */
    private List<StampDetail> stamps = new ArrayList<>();
    /**
     * Index into stamps of the card on screen; starts at 0 and changes only through the Previous
     * and Next clicks, which keep it within the list.
     */
    private int position;
    /**
     * Cell size in pixels taken from the measured grid; columnWidth still being 0 is how
     * measureGrid knows the grid has not been measured yet.
     */
    private int rowHeight;
    private int columnWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stamp_detail, container, false);
        // Arguments are read before the layout listener is registered, so stamp is already set
        // when the listener fires.
        readArguments();
        bindViews();
        // Work that needs the grid size is deferred to a layout listener, because the RecyclerView
        // has no width or height before its first layout pass.
        measureGrid();
        return rootView;
    }

    private void measureGrid() {
        if (columnWidth <= 0) {
            stampRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The listener removes itself first so the setup below runs once
                                // and not on every later layout pass; the older method name is
                                // used below API 16.
                                stampRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                stampRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            // the stamp grid is laid out as 5 rows of 4 columns
                            rowHeight = stampRecycler.getHeight() / 5;
                            // Example: a 720 by 1000 pixel grid gives 180 pixel columns and 200
                            // pixel rows.
                            columnWidth = stampRecycler.getWidth()/4;
                            // Order matters: setupGrid creates gridAdapter, which showStampAt
                            // uses, and loadStamps must fill stamps before showStampAt reads them.
                            setupGrid();
                            loadStamps();
                            showStampAt(position);

                        }
                    });
        }
    }

    /**
     * Hides Previous on the first card and Next on the last, then shows that card's details and
     * grid; when the index is not inside a non-empty list, the detail panel is hidden instead.
     */
    private void showStampAt(int pos) {
        if (pos == 0)
            previousLayout.setVisibility(View.GONE);
        else
            previousLayout.setVisibility(View.VISIBLE);

        if (pos == stamps.size() - 1)
            nextLayout.setVisibility(View.GONE);
        else
            nextLayout.setVisibility(View.VISIBLE);

        if (stamps.size() > 0 && pos < stamps.size()) {
            detailLayout.setVisibility(View.VISIBLE);
            noRecordsLayout.setVisibility(View.GONE);
            showStampDetails(stamps.get(pos));
            gridAdapter.refreshStamps(stamps.get(pos));
        } else {
            detailLayout.setVisibility(View.GONE);
            noRecordsLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        TextView textView = rootView.findViewById(R.id.txt_title);
        textView.setText(getString(R.string.stamp_card));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        stampRecycler = rootView.findViewById(R.id.rvStampList);
        monthText = rootView.findViewById(R.id.txtMonth);
        dateText = rootView.findViewById(R.id.txtDate);
        totalText = rootView.findViewById(R.id.txtTotalValue);
        previousLayout = rootView.findViewById(R.id.llPrevious);
        nextLayout = rootView.findViewById(R.id.llNext);
        detailLayout = rootView.findViewById(R.id.llStampDetail);
        noRecordsLayout = rootView.findViewById(R.id.rlNoRecords);
        priceText = rootView.findViewById(R.id.txtPrice);
        previousLayout.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
    }

    /**
     * The keys "child" and "stamp" match those that StampListFragment.openStampDetail puts in the
     * bundle; with no arguments, stamp stays null and no cards are loaded.
     */
    private void readArguments() {
        if (getArguments() != null) {
            selectedChild = getArguments().getParcelable("child");
            stamp = getArguments().getParcelable("stamp");
        }
    }

    /**
     * Groups or item lists that are null are skipped. Each call appends to stamps rather than
     * replacing it.
     */
    private void loadStamps() {
        if (stamp != null) {
            if (stamp.getOpened() != null && stamp.getOpened().getItems() != null) {
                stamps.addAll(stamp.getOpened().getItems());
            }
            if (stamp.getClosed() != null && stamp.getClosed().getItems() != null) {
                stamps.addAll(stamp.getClosed().getItems());
            }
            if (stamp.getCompleted() != null && stamp.getCompleted().getItems() != null) {
                stamps.addAll(stamp.getCompleted().getItems());
            }
        }
    }

    /**
     * The parameter shadows the field: this.stamp is the whole month, used for the month label,
     * while stamp is the single card being shown.
     */
    private void showStampDetails(StampDetail stamp) {
        if (this.stamp != null) {
            monthText.setText(this.stamp.getDate());
        }
        if (stamp != null) {
            // The counter is built from the position field, e.g. position 2 of 5 cards gives
            // "3/5".
            String points = String.valueOf(position + 1) + "/" + String.valueOf(stamps.size());
            totalText.setText(getResources().getString(R.string.stamp_card_counter, points));
            int total = stamp.getTotal();
            priceText.setText(AppUtils.getInstance().formatHalfUnits(total));
            if (stamp.getStatus() == CompletionStatus.COMPLETED) {
                String dateString = AppUtils.getInstance().formatDate(stamp.getLastUpdate());
                dateText.setText(getActivity().getResources().getString(R.string.stamp_card_completed, dateString));
            } else if (stamp.getStatus() == CompletionStatus.CLOSED) {
                dateText.setText(getActivity().getResources().getString(R.string.stamp_card_closed));
            } else {
                // Open cards show how many stamps remain, e.g. a target of 10 with a total of 7
                // gives 3.
                int moreToGo = stamp.getTarget() - stamp.getTotal();
                dateText.setText(getActivity().getResources().getString(R.string.stamp_more_to_go, String.valueOf(moreToGo)));
            }
            trackStampStatus(stamp.getStatus());
        }
    }

    private void setupGrid() {
        // Four spans match the width divided by 4 in measureGrid.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        stampRecycler.setLayoutManager(layoutManager);
        // The adapter starts with no card; showStampAt pushes each card into it through
        // refreshStamps.
        gridAdapter = new StampAdapter2(getActivity(), null);
        gridAdapter.setStampSize(rowHeight, columnWidth);
        stampRecycler.setAdapter(gridAdapter);
        stampRecycler.setNestedScrollingEnabled(true);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.llPrevious:
                if (position > 0) {
                    position -= 1;
                    showStampAt(position);
                }
                break;
            case R.id.llNext:
                if (position < stamps.size() - 1) {
                    position += 1;
                    showStampAt(position);
                }
                break;
        }
    }

    @Override
    public void onChildSelected(Child child1) {
        // Selecting a child closes this card by popping the back stack, leaving the list
        // underneath to handle the switch.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Request code 1405 matches the one set in openStampDetail, so the list fragment logs its
        // overview page again when this detail goes away.
        getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
    }

    /**
     * Maps the card status to an analytics goal status; any status other than completed or closed
     * is logged as open.
     */
    private void trackStampStatus(CompletionStatus status) {
        PageName.GoalStatus goalStatus;
        if (status == CompletionStatus.COMPLETED) {
            goalStatus = PageName.GoalStatus.COMPLETED;
        } else if (status == CompletionStatus.CLOSED) {
            goalStatus = PageName.GoalStatus.CLOSED;
        } else {
            goalStatus = PageName.GoalStatus.OPEN;
        }

        AnalyticsTracker.getInstance().trackPage(PageName.stamps_stamp_book,goalStatus.getValue(), getActivity());
    }


}
