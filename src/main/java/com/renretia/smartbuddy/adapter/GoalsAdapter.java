/*
 * Binds each achieved goal's name and logo into a grid cell. The logo goes through the same slash
 * unescaping and Glide loading as the goal icon grid, with the default goal icon used when the
 * logo is empty. Unlike that adapter, the click listener is fixed in the constructor and reports
 * the adapter position of the tapped cell.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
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
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedData;

import java.util.ArrayList;

/**
 * Grid of achieved goals, each shown with its logo and name. The list is the caller's own list,
 * so the caller adds pages to it and calls notifyDataSetChanged.
 */
public class GoalsAdapter extends RecyclerView.Adapter<GoalsAdapter.GoalViewHolder> {

    private Context context;
    /**
     * Held by reference; onBindViewHolder reads whatever the list holds at bind time.
     */
    private ArrayList<GoalsAchievedData> goals;
    private OnItemClickListener itemClickListener;

    public GoalsAdapter(Context context, ArrayList<GoalsAchievedData> goals, OnItemClickListener itemClickListener) {
        this.context = context;
        this.goals = goals;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public GoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_goals, parent, false);
        return new GoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoalViewHolder holder, int position) {
        // get is reached only for positions below getItemCount, and a null list gives a count of
        // 0.
        GoalsAchievedData goal = goals.get(position);
        // The goal name is set as is; a null name leaves the text view empty.
        holder.nameView.setText(goal.getGoalName());
        // Logo links come with escaped slashes, as on the goal screens; without a logo the
        // default goal icon is shown.
        if (!TextUtils.isEmpty(goal.getGoalLogo())) {
            Glide.with(context)
                    .load(goal.getGoalLogo().replace("\\/", "/"))
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_goal))
                    .into(holder.logoView);
        } else {
            holder.logoView.setImageResource(R.drawable.ic_goal);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound against it.
        return goals == null ? 0 : goals.size();
    }

    class GoalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView logoView;
        private TextView nameView;

        private GoalViewHolder(View view) {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.img_logo);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            // The whole cell forwards clicks to this holder.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position is passed on unchecked and may be -1 when the cell has just been
                // removed.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
