/*
 * Shows school names from a list shared with its owner, one name per row. Taps report the row's
 * index together with the name at that index to the callback. The click handler checks the
 * position against the list's current size, because the list can change between binding and the
 * tap.
 */
package com.renretia.smartbuddy.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.IndexedCallback;

import java.util.ArrayList;

/**
 * Rows of the school search list. The list is the picker's filtered list, which it refills before
 * calling notifyDataSetChanged; a tap reports the row's index and school name to the callback.
 */
public class SchoolSearchAdapter extends RecyclerView.Adapter<SchoolSearchAdapter.SchoolViewHolder> {

    /**
     * Shared by reference; its contents are refilled from outside.
     */
    private ArrayList<String> schools;
    private IndexedCallback<String> callback;

    public SchoolSearchAdapter(ArrayList<String> schools, IndexedCallback<String> callback) {
        this.schools = schools;
        this.callback = callback;
    }

    @Override
    public SchoolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_school_searching, parent, false);
        return new SchoolViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SchoolViewHolder holder, int position) {
        holder.nameView.setText(schools.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return schools == null ? 0 : schools.size();
    }

    class SchoolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;

        private SchoolViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Skips a null callback, a position of -1 and any position past the end of the list as
            // it stands now.
            if (callback != null && position >= 0 && position < schools.size()) {
                callback.onItemChanged(position, schools.get(position));
            }
        }
    }
}
