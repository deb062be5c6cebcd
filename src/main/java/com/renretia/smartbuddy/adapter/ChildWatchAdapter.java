/*
 * Lists child devices, one row each with the child's name placed in a localized template and the
 * device's BLE id. The list is held through setProfiles, which swaps null for an empty list so
 * getItemCount and binding never touch a null list. updateProfiles replaces the data and redraws
 * every row. Row taps go to an optional OnItemClickListener with the adapter position.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;

import java.util.ArrayList;
import java.util.List;

public class ChildWatchAdapter extends RecyclerView.Adapter<ChildWatchAdapter.ChildWatchViewHolder>{

    /* Context */
    private Context context;
    /* Profile list */
    private List<ChildDevice> profiles;
    /* Item click listener */
    private OnItemClickListener itemClickListener;

    public ChildWatchAdapter(Context context, List<ChildDevice> profiles) {
        this.context = context;
        setProfiles(profiles);
    }

    /**
     * Every assignment goes through here, so profiles is never null afterwards; a null argument
     * gives an empty list and zero rows.
     */
    private void setProfiles(List<ChildDevice> profiles) {
        this.profiles = profiles;
        if(this.profiles == null) {
            this.profiles = new ArrayList<>();
        }
    }

    @Override
    public ChildWatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    public ChildWatchViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.child_watch_item, parent, false);
        return new ChildWatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChildWatchViewHolder holder, int position) {
        bindProfile(holder, position);
    }

    /**
     * Redraws every row with notifyDataSetChanged; there are no per-item change events.
     */
    public void updateProfiles(List<ChildDevice> profiles) {
        setProfiles(profiles);
        notifyDataSetChanged();
    }

    public void bindProfile(ChildWatchViewHolder holder, int position) {
        ChildDevice profile = profiles.get(position);

        // A null entry leaves the holder's text as it was.
        if(profile != null) {
            // The child's name is placed into the child_watch string template.
            holder.nameView.setText(context.getString(R.string.child_watch, profile.getChildName()));
            // A missing BLE id is shown as an empty string instead of being passed to setText as
            // null.
            holder.bleIdView.setText((profile.getBLEId() == null ? "" : profile.getBLEId()));
        }
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class ChildWatchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameView, bleIdView;
        private RelativeLayout rowView;

        private ChildWatchViewHolder(final View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txtName);
            bleIdView = (TextView) view.findViewById(R.id.txtBleId);
            rowView = (RelativeLayout) view.findViewById(R.id.rlItem);
            // Taps are handled on the inner row layout, not on the item view itself.
            rowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
