/*
 * Keeps a list of notifications that is never null, because null input is replaced by an empty
 * list in both the constructor and setNotifications. Each row is bound from the notification's
 * info content, and every missing part maps to empty text or the default menu icon. The view
 * holder records the title's typeface from the layout once, and the bind step derives bold or
 * normal from that base. Clicks forward the row's adapter position to the listener, which is set
 * after construction.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.user.notification.Notification2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists notifications with their category icon, title and category name. Unseen notifications
 * show their title in bold.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private List<Notification2> notifications;
    private Context context;
    private OnItemClickListener itemClickListener;

    public NotificationAdapter(List<Notification2> notifications, Context context) {
        this.context = context;
        // Replacing null with an empty list lets getItemCount and onBindViewHolder skip null
        // checks on the list.
        this.notifications = notifications != null ? notifications : new ArrayList<Notification2>();
    }

    /**
     * Shows the given list, which is usually the caller's own list after it changed it, and
     * rebinds every row.
     */
    public void setNotifications(List<Notification2> notifications) {
        this.notifications = notifications != null ? notifications : new ArrayList<Notification2>();
        // Rebinds everything, because nothing here tells which rows changed.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        Notification2 notification = notifications.get(position);
        // The info may be null; the title, category name and icon below each fall back on their
        // own.
        Notification2.NotificationContent content = notification.getInfo();

        String title = content != null ? content.getTitle() : null;
        holder.titleView.setText(title != null ? title : "");
        // The style is applied to the typeface saved from the layout, not to the view's current
        // one. A reused row that was bold for an unseen notification therefore returns to normal
        // for a seen one.
        holder.titleView.setTypeface(Typeface.create(holder.baseTypeface,
                notification.isSeen() ? Typeface.NORMAL : Typeface.BOLD));

        Notification2.NotificationCategory category = content != null ? content.getCategory() : null;
        // A missing category or category name leaves the type text empty.
        holder.typeView.setText(category != null && category.getName() != null ? category.getName() : "");
        // The icon URL is loaded as given, with no slash unescaping, and the menu icon is the
        // placeholder while it loads.
        if (category != null && !TextUtils.isEmpty(category.getIconUrl())) {
            Glide.with(context)
                    .load(category.getIconUrl())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_menu))
                    .into(holder.iconView);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_menu);
        }
    }

    @Override
    public int getItemCount() {
        // Never null, so no guard is needed here.
        return notifications.size();
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView titleView;
        private TextView typeView;
        private Typeface baseTypeface;

        private NotificationViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.img_logo);
            titleView = (TextView) view.findViewById(R.id.txt_title);
            // Read right after inflation, before any bind changes the style, so this is the
            // layout's own typeface.
            baseTypeface = titleView.getTypeface();
            typeView = (TextView) view.findViewById(R.id.txt_type);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position is passed on unchecked and may be -1 when the row no longer has a
                // position.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
