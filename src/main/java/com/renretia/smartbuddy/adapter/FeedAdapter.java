/*
 * Binds feed entries into cards with a title, summary, relative time, optional cropped image,
 * source avatar, unseen marker, continue-reading link and optional selection checkbox. The adapter
 * keeps its own copy of the entry list. updateItems replaces that list through a DiffUtil pass
 * keyed by item and source ids, while the bulk setters change flags on the entries in place. A
 * checkbox tap writes the selected state back to its entry and notifies an
 * OnSelectionChangedListener. A row tap goes to an OnItemClickListener with the current adapter
 * position, and filterByChecked splits the list by the same selected flags.
 */
package com.renretia.smartbuddy.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.customview.CornerTransformation;
import com.renretia.smartbuddy.model.user.feed.FeedEntry;
import com.renretia.smartbuddy.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends RecyclerView.Adapter {
    private List<FeedEntry> items;
    private Context context;
    private OnItemClickListener itemClickListener;
    private OnSelectionChangedListener selectionListener;
    /**
     * Built once with a fixed English locale, so month names do not follow the device language;
     * every bind reuses this instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    public FeedAdapter(Context context, List<FeedEntry> feedItems) {
        this.context = context;
        // The references are copied into a fresh list, so the clear and addAll calls in
        // updateItems never touch the caller's list.
        items = new ArrayList<>();
        items.addAll(feedItems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public long getItemId(int position) {
        // Uses the inner item's id when there is one. Otherwise it falls back to the default
        // Adapter implementation, which returns RecyclerView.NO_ID.
        if ((position >= 0) && (position < items.size())) {
            FeedEntry entry = items.get(position);
            if (entry.getItem() != null) {
                return entry.getItem().getId();
            }
        }
        return super.getItemId(position);
    }

    /**
     * Sets showCb, which bindItemView uses to show or hide the checkbox, on every non-null entry.
     * The adapter is not notified here, so rows change only when they are next bound.
     */
    public void setAllChecked(final boolean showCb) {
        for (FeedEntry feedEntry : items) {
            if (feedEntry != null) {
                feedEntry.setShowCb(showCb);
            }
        }
    }

    /**
     * Sets the selected flag on every non-null entry and tells the selection listener once.
     * RecyclerView itself is not notified, so visible checkboxes update only when rebound.
     */
    public void setAllCheckedAndNotify(final boolean selected) {
        for (FeedEntry feedEntry : items) {
            if (feedEntry != null) {
                feedEntry.setSelected(selected);
            }
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    /**
     * Keeps, in list order, the entries whose isSelected equals the argument. For example, with
     * three entries flagged true, false, true, passing true returns the first and third.
     */
    public List<FeedEntry> filterByChecked(boolean selected) {
        List<FeedEntry> filteredList = new ArrayList<>();
        for (FeedEntry feedEntry : items) {
            if ((selected && feedEntry.isSelected()) || (!selected && !feedEntry.isSelected())) {
                filteredList.add(feedEntry);
            }
        }

        return filteredList;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindItemView((FeedViewHolder) holder, position);
    }

    /**
     * The position captured at bind time can be stale after inserts or removals, so the live
     * adapter position is used instead. When that position is NO_POSITION no entry is updated, but
     * the listener still fires.
     */
    private void onCheckChanged(final FeedAdapter.FeedViewHolder holder, final int position) {
        int newPosition = holder.getAdapterPosition();
        if (newPosition != RecyclerView.NO_POSITION) {
            // The checkbox has already toggled itself by the time onClick runs, so isChecked holds
            // the new selection.
            items.get(newPosition).setSelected(holder.checkBox.isChecked());
            notifyItemChanged(newPosition);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    public FeedAdapter.FeedViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View feedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_item, parent, false);
        return new FeedAdapter.FeedViewHolder(feedView);
    }

    public void bindItemView(final FeedAdapter.FeedViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // When the entry has no inner item, only the checkbox and avatar are bound here. The text,
        // image, time and link views keep what they last showed.
        FeedEntry item = items.get(position);
        if (item.getItem() != null) {
            holder.title.setText(item.getItem().getTitle());
            holder.content.setText(item.getItem().getShortDescription());
            adjustImageHeight(holder.image);
            bindContent(holder, item);
            bindTime(holder, item);
            bindContinueReading(holder, item);

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, holder.getAdapterPosition());
                    }
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckChanged(holder, position);
                }
            });

            bindSeenState(holder, item);
        }

        // Checkbox state and visibility are set on every bind because holders are recycled between
        // entries.
        holder.checkBox.setChecked(item.isSelected());
        if (item.isShowCb()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        bindAvatar(holder, item);
    }

    private void bindTime(FeedViewHolder holder, FeedEntry item) {
        // Times are in seconds; older than 28 days shows the full date
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
        long difference = currentTime - item.getItem().getCreatedTime();
        // For example, an entry created 7500 s ago falls in the hour branch and shows 7500 / 3600
        // = 2. At 2419199 s it shows 27 days, and one second later it switches to the formatted
        // date.
        if (difference < 60L) {
            holder.time.setText(R.string.moment_ago);
        } else if (difference < 3600L) {
            holder.time.setText(context.getString(R.string.minute_ago,
                    (int) (difference / 60L)));
        } else if (difference < 86400L) {
            holder.time.setText(context.getString(R.string.hour_ago,
                    (int) (difference / 3600L)));
        } else if (difference < 2419200L) {
            holder.time.setText(context.getString(R.string.day_ago,
                    (int) (difference / 86400L)));
        } else {
            Calendar calendar = Calendar.getInstance();
            // Scaled to milliseconds for Calendar, then rendered with the shared dd MMM yyyy
            // pattern.
            calendar.setTimeInMillis(item.getItem().getCreatedTime() * 1000L);
            holder.time.setText(dateFormat.format(calendar.getTime()));
        }
    }

    private void bindSeenState(FeedViewHolder holder, FeedEntry item) {
        // The unseen marker is hidden when isSeen is null or exactly the string "true". Any other
        // value, such as "false", shows it.
        if (item.getItem().getIsSeen() == null || item.getItem().getIsSeen().equals(String.valueOf(true))) {
            holder.seenIcon.setVisibility(View.GONE);
        } else {
            holder.seenIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindContinueReading(FeedViewHolder holder, FeedEntry item) {
        // The link is shown when at least one of refUrl or url is non-empty. It is hidden only
        // when both are null or empty.
        boolean isContinueReadEmpty = (item.getItem().getRefUrl() == null || TextUtils.isEmpty(item.getItem().getRefUrl())) &&
                (item.getItem().getUrl() == null || TextUtils.isEmpty(item.getItem().getUrl()));
        if (isContinueReadEmpty) {
            holder.continueReading.setVisibility(View.GONE);
        } else {
            holder.continueReading.setVisibility(View.VISIBLE);
        }
    }

    private void bindContent(FeedViewHolder holder, FeedEntry item) {
        // Without an image, the container is hidden and the text uses the padding_start dimension.
        // With an image, it uses padding_start2 instead; the top, end and bottom paddings are the
        // same in both cases.
        if (TextUtils.isEmpty(item.getItem().getImage())) {
            holder.imageContainer.setVisibility(View.GONE);
            int paddingStart = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_start);
            int paddingTop = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_top);
            int paddingEnd = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_end);
            int paddingBottom = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_bottom);
            holder.content.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        } else {
            holder.imageContainer.setVisibility(View.VISIBLE);
            // URLs ending in "gif" are decoded with asGif so the animation plays, and asGif has to
            // come before load because it changes the request type. Both branches run CenterCrop
            // first and the top-corner CornerTransformation second, in that order.
            if (item.getItem().getImage().endsWith("gif")) {
                Glide.with(context).asGif().
                        apply(new RequestOptions().transforms(new Transformation[] {
                                new CenterCrop(),
                                new CornerTransformation(context,
                                        22,
                                        0,
                                        CornerTransformation.Corner.TOP) })).
                        load(item.getItem().getImage()).
                        into(holder.image);
            } else {
                Glide.with(context).
                        load(item.getItem().getImage()).
                        apply(new RequestOptions().transforms(new Transformation[] {
                                new CenterCrop(),
                                new CornerTransformation(context,
                                        22,
                                        0,
                                        CornerTransformation.Corner.TOP) })).
                        into(holder.image);
            }

            int paddingStart = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_start2);
            int paddingTop = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_top);
            int paddingEnd = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_end);
            int paddingBottom = context.getResources().
                    getDimensionPixelSize(R.dimen.feed_item_content_padding_bottom);
            holder.content.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
    }

    private void bindAvatar(FeedViewHolder holder, FeedEntry item) {
        // Nothing is loaded when the entry has no source, so the avatar view keeps its current
        // image. An empty logo loads the default avatar drawable itself, circle-cropped the same
        // way as a real logo.
        if (item.getSource() != null) {
            if (!TextUtils.isEmpty(item.getSource().getLogo())) {
                Glide.with(context).
                        load(item.getSource().getLogo()).
                        apply(new RequestOptions().placeholder(R.drawable.bg_default_avatar).dontAnimate().
                                transform(new CircleCrop())).
                        into(holder.avatar);
            } else {
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.bg_default_avatar))
                        .apply(
                                new RequestOptions()
                                        .placeholder(R.drawable.bg_default_avatar)
                                        .dontAnimate()
                                        .transform(new CircleCrop())
                        )
                        .into(holder.avatar);
            }
        }
    }

    /**
     * Sizes the image at its next pre-draw, once the measured width is known: height = width /
     * 1.784, so a 1080 px wide image gets about 605 px. The listener removes itself first so it
     * runs only once per bind, using a freshly fetched observer because the one captured earlier
     * may no longer be alive. Returning true lets the frame draw.
     */
    private void adjustImageHeight(final ImageView image) {
        final ViewTreeObserver observer =  image.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        image.getViewTreeObserver().removeOnPreDrawListener(this);

                        int imageWidth = image.getMeasuredWidth();
                        int imageHeight = AppUtils.getInstance().divide(imageWidth, 1.784f);

                        ViewGroup.LayoutParams params = image.getLayoutParams();
                        params.height = imageHeight;
                        return true;
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * The diff is computed while this.items still holds the old entries, because FeedDiffCallback
     * reads that same list. Only then is the list refilled and the changes dispatched; move
     * detection is on.
     */
    public void updateItems(List<FeedEntry> items) {
        DiffUtil.DiffResult result = DiffUtil
                .calculateDiff(new FeedDiffCallback(this.items, items),
                        true);
        this.items.clear();
        this.items.addAll(items);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Two entries count as the same item when both their inner item ids and their source ids are
     * equal. Two nulls compare as equal, and a null against a non-null compares as different.
     * Contents are compared with FeedEntry.equals.
     */
    private class FeedDiffCallback extends DiffUtil.Callback {
        private List<FeedEntry> oldItems;
        private List<FeedEntry> newItems;

        private FeedDiffCallback(List<FeedEntry> oldItems, List<FeedEntry> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            FeedEntry oldEntry = oldItems.get(oldItemPosition);
            FeedEntry newEntry = newItems.get(newItemPosition);
            // For example, old and new entries with item id 7 and no source on either side match.
            // If only one side has a source, they do not.
            return (oldEntry.getItem() == null ? newEntry.getItem() == null : newEntry.getItem() != null
                    && oldEntry.getItem().getId() == newEntry.getItem().getId()) &&
                        (oldEntry.getSource() == null ? newEntry.getSource() == null : newEntry.getSource() != null
                        && oldEntry.getSource().getId() == newEntry.getSource().getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }
    }

    public class FeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Logo of feed item
         */
        private ImageView avatar;

        /**
         * Title of feed item
         */
        private TextView title;

        /**
         * Time of feed item
         */
        private TextView time;

        /**
         * Content of feed item
         */
        private TextView content;

        /**
         * Wraps the image and is hidden along with it when the entry has no image.
         */
        private FrameLayout imageContainer;
        /**
         * Image feed item
         */
        private ImageView image;

        /**
         * Root layout of feed item
         */
        private RelativeLayout rootLayout;

        /**
         * The link to continue reading
         */
        private TextView continueReading;

        /**
         * The image indicates feed item is not seen
         */
        private ImageView seenIcon;

        /**
         * The check box for selecting the feed item
         */
        private CheckBox checkBox;

        /**
         * Every child view is looked up once here, so binds do not repeat findViewById.
         */
        private FeedViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.img_logo);
            title = view.findViewById(R.id.txt_title);
            time = view.findViewById(R.id.txt_time);
            content = view.findViewById(R.id.txt_content);
            imageContainer = view.findViewById(R.id.image_container);
            image = view.findViewById(R.id.img_image);
            rootLayout = view.findViewById(R.id.rlItem);
            continueReading = view.findViewById(R.id.txtContinueReading);
            seenIcon = view.findViewById(R.id.ll_seen);
            checkBox = view.findViewById(R.id.cb_selected_feed);
        }
    }
}
