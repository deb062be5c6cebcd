/*
 * Builds the child-picker rows: a circular avatar, the child's name and an edit button, with the
 * row whose child id equals selectedId highlighted. Row taps go to an optional OnItemClickListener
 * with the adapter position. Edit taps go to an optional ChildEditListener with the bound Child
 * object itself. Both listeners and the selected id can be changed after construction, but
 * setSelectedId does not redraw the rows.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;

import java.util.List;

public class ChildSubmenuAdapter extends RecyclerView.Adapter<ChildSubmenuAdapter.ChildSubmenuViewHolder>{

    /* Context */
    private Context context;
    /* Child list*/
    private List<Child> children;
    /* Selected Child ID */
    private int selectedId = -1;
    /*Item Click Listener*/
    private OnItemClickListener itemClickListener;

    /**
     * Checked when the edit button is tapped rather than at bind time, so setting it later still
     * takes effect.
     */
    private ChildEditListener editListener;

    /**
     * selectedId is a child id, not a list position; pass -1 or 0 to highlight nothing.
     */
    public ChildSubmenuAdapter(Context context, List<Child> children, int selectedId) {
        this.context = context;
        this.children = children;
        this.selectedId = selectedId;
    }

    @Override
    public ChildSubmenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    public ChildSubmenuViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.submenu_child_item, parent, false);
        return new ChildSubmenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChildSubmenuViewHolder holder, int position) {
        bindChild(holder, position);
    }

    public void bindChild(ChildSubmenuViewHolder holder, int position) {
        final Child child = children.get(position);
        if(!TextUtils.isEmpty(child.getAvatar())) {
            // Glide loads the avatar asynchronously into the view; the placeholder shows the
            // default image until it arrives, and circleCrop makes it round.
            Glide.with(context)
                    .load(child.getAvatar())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_avatar).circleCrop())
                    .into(holder.avatarView);
        } else {
            // With no avatar, the default drawable goes through the same Glide options so it is
            // cropped to a circle like the loaded images.
            Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_avatar).circleCrop())
                    .into(holder.avatarView);
        }

        holder.nameView.setText(child.getName());
        // The chip number view is always hidden, so the colors set on it below never show.
        holder.chipView.setVisibility(View.GONE);

        /* If selected */
        if(selectedId > 0 && selectedId == child.getId()) {
            // Reached only when selectedId is positive and equals this child's id. Both branches
            // set every color and icon, so a reused holder carries no highlight from an earlier
            // row.
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.mid_blue_color));
            holder.nameView.setTextColor(Color.WHITE);
            holder.chipView.setTextColor(Color.WHITE);
            holder.editButton.setImageResource(R.drawable.ic_edit_white);

        } else {
            holder.container.setBackgroundColor(Color.TRANSPARENT);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.greyish_brown_color));
            holder.chipView.setTextColor(context.getResources().getColor(R.color.greyish_brown_color));
            holder.editButton.setImageResource(R.drawable.ic_edit);
        }

        // A new listener is set on every bind and captures this row's child, so a reused holder
        // never reports a stale child.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(editListener != null) {
                    editListener.onEdit(view, child);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return children.size();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setEditListener(ChildEditListener editListener) {
        this.editListener = editListener;
    }

    /**
     * Only stores the id; the caller must trigger a redraw, for example with notifyDataSetChanged,
     * before the highlight moves.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    class ChildSubmenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout container;
        private ImageView avatarView;
        private TextView nameView;
        private TextView chipView;
        private ImageView editButton;

        private ChildSubmenuViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.container);
            avatarView = (ImageView) view.findViewById(R.id.img_avatar);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            chipView = (TextView) view.findViewById(R.id.txt_chip_number);
            editButton = (ImageView) view.findViewById(R.id.btn_edit);
            // The whole row takes taps; the edit button has its own listener set in bindChild.
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Receives the tapped view and the Child bound to that row, not a position.
     */
    public interface ChildEditListener{
        void onEdit(View view, Child child);
    }
}
