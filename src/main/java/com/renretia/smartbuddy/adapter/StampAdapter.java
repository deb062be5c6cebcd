/*
 * Wraps the caller's month list with an offset of one: row n shows months[n + 1], and the row
 * count is the size minus one, never below 0. A scroll listener added in the constructor sets the
 * loading flag once the last row is visible and calls the load-more listener. The flag blocks
 * further calls until setLoaded clears it. Rows whose month is null are built in code as a centred
 * ProgressBar. Month rows show the stamp count from getStampCount and a price derived from that
 * count, and clicks report the row position.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.IntCallback;
import com.renretia.smartbuddy.callback.RefreshCallback;
import com.renretia.smartbuddy.model.child.stamp.StampDetail;
import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Past months of stamp cards. The first month of the list is shown by the screen's summary, so
 * row 0 shows the second month; a null month is the loading row shown while the next page is
 * fetched. When the list is scrolled to its last row the load-more listener is asked once for the
 * next page, and again only after setLoaded.
 */
public class StampAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types chosen per row by getItemViewType: a month card, or a loading row for a null
     * month.
     */
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_LOADING = 1;

    private Context context;
    private List<StampMonthResponse.DataStamp> months;
    private RefreshCallback loadMoreListener;
    private IntCallback selectedListener;
    /**
     * Shared by the scroll listener and setLoaded. It is set before the listener is called, so
     * more scroll events during the request do not ask again.
     */
    private boolean loading;

    public StampAdapter(Context context, List<StampMonthResponse.DataStamp> months,
                        RefreshCallback loadMoreListener, RecyclerView recyclerView,
                        IntCallback selectedListener) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and monthAt never see null.
        this.months = months != null ? months : new ArrayList<StampMonthResponse.DataStamp>();
        this.loadMoreListener = loadMoreListener;
        this.selectedListener = selectedListener;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // No request is made while one is pending or when there are no rows. Without a
                // LinearLayoutManager the last visible position cannot be read, so nothing happens
                // either.
                if (loading || getItemCount() == 0
                        || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Example: 5 months give 4 rows, so a last visible position of 3 is at least 3 and
                // asks for a page.
                if (layoutManager.findLastVisibleItemPosition() >= getItemCount() - 1) {
                    loading = true;
                    if (StampAdapter.this.loadMoreListener != null) {
                        StampAdapter.this.loadMoreListener.onRefresh();
                    }
                }
            }
        });
    }

    /**
     * Number of stamps collected in the month: the stamps of its open, closed and completed cards
     * together.
     */
    public static int getStampCount(StampMonthResponse.DataStamp month) {
        // Example: open cards with totals 2 and 3, no closed cards and one completed card with
        // total 1 give 6.
        int count = 0;
        if (month != null) {
            count += countStamps(month.getOpened());
            count += countStamps(month.getClosed());
            count += countStamps(month.getCompleted());
        }
        return count;
    }

    /**
     * A null type, a null item list or a null card each add 0.
     */
    private static int countStamps(StampMonthResponse.TypeStamp type) {
        int count = 0;
        if (type != null && type.getItems() != null) {
            for (StampDetail card : type.getItems()) {
                if (card != null) {
                    count += card.getTotal();
                }
            }
        }
        return count;
    }

    /**
     * Replacing the data does not clear the loading flag; only setLoaded does.
     */
    public void setData(List<StampMonthResponse.DataStamp> months) {
        this.months = months != null ? months : new ArrayList<StampMonthResponse.DataStamp>();
        notifyDataSetChanged();
    }

    /** Lets the next scroll to the end ask for another page. */
    public void setLoaded() {
        loading = false;
    }

    private StampMonthResponse.DataStamp monthAt(int position) {
        // Position 0 maps to months[1]. Callers pass only positions below getItemCount, which
        // keeps the index inside the list.
        return months.get(position + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list turns its row into the spinner row.
        return monthAt(position) == null ? TYPE_LOADING : TYPE_MONTH;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // This row has no layout resource and nothing to bind.
            return new LoadingViewHolder(frame);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stamp, parent, false);
        return new MonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows are skipped, so bind only ever receives non-null months.
        if (holder instanceof MonthViewHolder) {
            ((MonthViewHolder) holder).bind(monthAt(position));
        }
    }

    @Override
    public int getItemCount() {
        // An empty or single-month list gives no rows, since the first month is not shown here.
        return Math.max(0, months.size() - 1);
    }

    class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView stampImage;
        private TextView dateText;
        private TextView totalText;
        private TextView priceText;

        private MonthViewHolder(View view) {
            super(view);
            stampImage = (ImageView) view.findViewById(R.id.imgStamp);
            dateText = (TextView) view.findViewById(R.id.txtDate);
            totalText = (TextView) view.findViewById(R.id.txtTotal);
            priceText = (TextView) view.findViewById(R.id.txtPrice);
            view.setOnClickListener(this);
        }

        private void bind(StampMonthResponse.DataStamp month) {
            // The month is non-null here, because null months get the loading view type.
            int total = getStampCount(month);
            stampImage.setImageResource(R.drawable.ic_stamp);
            dateText.setText(month.getDate());
            // Example: a total of 12 shows as "12" followed by a space and the stamps string.
            totalText.setText(String.valueOf(total) + " " + context.getResources().getString(R.string.stamps));
            // The price text depends only on the stamp count.
            priceText.setText(AppUtils.getInstance().formatHalfUnits(total));
        }

        @Override
        public void onClick(View view) {
            if (selectedListener != null) {
                // Reports the row position, which is one less than the month's index in the list,
                // and may be -1 for a row that no longer has a position.
                selectedListener.onSelected(getAdapterPosition());
            }
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LoadingViewHolder(View view) {
            super(view);
        }
    }
}
