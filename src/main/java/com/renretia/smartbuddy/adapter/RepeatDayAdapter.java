/*
 * Shows each CheckableItem as a check box that is itself the row, taking the title and checked
 * state from the item. A tap toggles the box first. The click handler then copies the box's new
 * state into the item at that position, so the caller's list always matches what is on screen.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.alarm.CheckableItem;

import java.util.ArrayList;

/**
 * One toggle per day of the week. A tap flips the item's checked state in the caller's list, which
 * the caller reads back when it saves.
 */
public class RepeatDayAdapter extends RecyclerView.Adapter<RepeatDayAdapter.DayViewHolder> {

    private Context context;
    /**
     * The caller's list, changed in place by clicks.
     */
    private ArrayList<CheckableItem> days;

    public RepeatDayAdapter(Context context, ArrayList<CheckableItem> days) {
        this.context = context;
        this.days = days;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_repeat_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        CheckableItem day = days.get(position);
        holder.dayView.setText(day.getTitle());
        // setChecked does not call the click listener, so binding never writes back into the list.
        holder.dayView.setChecked(day.isChecked());
    }

    @Override
    public int getItemCount() {
        return days == null ? 0 : days.size();
    }

    class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckBox dayView;

        private DayViewHolder(View view) {
            super(view);
            // The row itself is the check box.
            dayView = (CheckBox) view;
            // A click listener is used instead of a checked-change listener, so only user taps
            // reach the list.
            dayView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A position of -1, given while the row is being removed or after a data change, or
            // one past the end, is ignored.
            if (position < 0 || position >= days.size()) {
                return;
            }
            // The check box has already toggled before onClick runs, so isChecked holds the new
            // state.
            days.get(position).setChecked(dayView.isChecked());
        }
    }
}
