/*
 * Shows a single-choice list of alarm type codes, one label and one radio button per row. The
 * selection lives in a single adapter field, selectedType, which bind compares against each row's
 * type code. A row click stores that row's type and redraws every row, so only the matching radio
 * stays checked. setSelection and getSelectedType convert between -1 and the stored value, so
 * callers should read and write the selection only through them.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nets.smartbuddy.R;

import java.util.ArrayList;

public class AlarmTypeAdapter extends RecyclerView.Adapter<AlarmTypeAdapter.AlarmTypeViewHolder> {
    private ArrayList<Integer> types = new ArrayList<>();
    private Context context;
    /**
     * Starts at -2, so no radio is checked until setSelection or a click changes it, unless the
     * list itself holds a type of -2.
     */
    private int selectedType = -2;

    public AlarmTypeAdapter(Context context, ArrayList<Integer> types) {
        this.context = context;
        this.types = types;
    }

    /**
     * An argument of -1 is stored as the last index: with seven types it becomes 6, which
     * getSelectedType turns back into -1. Any other value is stored unchanged.
     */
    public void setSelection(int selection) {
        if (selection == -1) {
            selectedType = types.size() - 1;
        } else {
            selectedType = selection;
        }
    }

    @Override
    public AlarmTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm_type, parent, false);
        return new AlarmTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlarmTypeViewHolder holder, int position) {
        holder.bind(types.get(position), position);
    }

    public int getSelectedType() {
        // A stored 6 is reported as -1; every other value, including the initial -2, is returned
        // unchanged.
        if (selectedType == 6) {
            return -1;
        }
        return selectedType;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    public class AlarmTypeViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private RadioButton radioButton;

        public AlarmTypeViewHolder(View view) {
            super(view);

            labelView = (TextView) view.findViewById(R.id.txt_alarm_type);
            radioButton = (RadioButton) view.findViewById(R.id.rb_alarm_type);
            // The radio ignores touches, so a tap on it reaches the row listener set in bind and
            // selection has one path.
            radioButton.setClickable(false);
        }

        public void bind(final int type, int position) {
            labelView.setText(labelFor(type));
            // The comparison is against the type code, not the row position.
            radioButton.setChecked(selectedType == type);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the current choice only re-checks its radio; a new choice redraws
                    // every row so the old radio clears.
                    if (selectedType == type) {
                        radioButton.setChecked(true);
                    } else {
                        selectedType = type;
                        notifyDataSetChanged();
                    }
                }
            });
        }

        private String labelFor(int type) {
            // Only codes 0, 1, 2 and 4 have their own labels; every other code, such as 3 or 6,
            // shows the no_data string.
            switch (type) {
                case 0:
                    return context.getString(R.string.exercise);
                case 1:
                    return context.getString(R.string.sleep);
                case 2:
                    return context.getString(R.string.meal);
                case 4:
                    return context.getString(R.string.alarm);
                default:
                    return context.getString(R.string.no_data);
            }
        }
    }
}
