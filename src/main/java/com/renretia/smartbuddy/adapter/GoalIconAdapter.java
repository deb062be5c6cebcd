/*
 * Shows the caller's logo list by reference and loads each logo's link with Glide into the row
 * image. Escaped "\/" sequences in the link are turned into "/" first, for example "a\/b.png"
 * becomes "a/b.png". A missing logo or empty link shows the built-in goal icon instead. The click
 * listener is set after construction and receives the row's adapter position from the view holder.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.goal.GoalLogo;

import java.util.ArrayList;

/**
 * Grid of the logos a goal can use. A tap reports the logo's position to the click listener.
 */
public class GoalIconAdapter extends RecyclerView.Adapter<GoalIconAdapter.GoalIconViewHolder> {

    /**
     * Kept by reference; changes the caller makes appear only after the caller notifies the
     * adapter.
     */
    private ArrayList<GoalLogo> logos;
    private Context context;
    private OnItemClickListener itemClickListener;

    public GoalIconAdapter(ArrayList<GoalLogo> logos, Context context) {
        this.logos = logos;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    @Override
    public GoalIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_goal_icon, parent, false);
        return new GoalIconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoalIconViewHolder holder, int position) {
        GoalLogo logo = logos.get(position);
        // A null logo or an empty link falls to the else branch, so the row still gets an image.
        if (logo != null && !TextUtils.isEmpty(logo.getLink())) {
            Glide.with(context)
                    .load(logo.getLink().replace("\\/", "/"))
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_goal))
                    .into(holder.logoView);
        } else {
            holder.logoView.setImageResource(R.drawable.ic_goal);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return logos == null ? 0 : logos.size();
    }

    class GoalIconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView logoView;

        private GoalIconViewHolder(View view) {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.img_logo);
            // The whole row is clickable, not only the image.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition is passed on unchecked, so the listener may receive -1 when
                // the row no longer has a position.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
