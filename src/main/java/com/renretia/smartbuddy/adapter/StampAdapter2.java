/*
 * Shows one stamp image per target slot in a RecyclerView, with earned slots first. The
 * constructor and refreshStamps turn a StampDetail into a list of 0/1 flags. bindStamp picks a
 * drawable from each flag and loads it with Glide. setStampSize only stores dimensions; they are
 * applied to each row's container when that row is bound, so call it before binding or before
 * refreshStamps for the size to show.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.child.stamp.StampDetail;

import java.util.ArrayList;
import java.util.List;

public class StampAdapter2 extends RecyclerView.Adapter<StampAdapter2.StampViewHolder> {

    private Context context;
    /**
     * One entry per stamp slot, 1 for earned and 0 for not yet earned; its size is the item count.
     */
    private List<Integer> stampStates;
    /**
     * Stays zero until setStampSize is called, and applyStampSize skips resizing while it is zero
     * or less.
     */
    private int stampHeight;
    private int stampWidth;

    @Override
    public void onBindViewHolder(StampAdapter2.StampViewHolder viewHolder, int position) {
        bindStamp((StampAdapter2.StampViewHolder)viewHolder, position);
    }

    @Override
    public StampAdapter2.StampViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createStampHolder(viewGroup, viewType);
    }

    public class StampViewHolder extends RecyclerView.ViewHolder {

        private TextView monthText;
        private ImageView stampImage;
        private LinearLayout stampContainer;


        public StampViewHolder(View view) {
            super(view);
            monthText = (TextView) view.findViewById(R.id.txtMonth);
            stampImage = (ImageView) view.findViewById(R.id.imgStamp);
            stampContainer = (LinearLayout) view.findViewById(R.id.llStamp);
        }

    }

    public StampAdapter2(Context context, StampDetail stampDetail) {
        this.context = context;

        populateStamps(stampDetail);
    }

    /**
     * Rebuilds the flags from scratch: getTarget gives the slot count and getTotal the number
     * earned, and earned slots are filled first. For example, total 3 and target 5 give [1, 1, 1,
     * 0, 0]. A null detail, or a target of zero or less, leaves an empty list, and a total above
     * the target simply marks every slot earned.
     */
    private void populateStamps(StampDetail stampDetail) {
        stampStates = new ArrayList<>();

        if (stampDetail != null) {
            int achievedStamp = stampDetail.getTotal();
            int totalStamp = stampDetail.getTarget();

            for (int i = 0; i < totalStamp; i++) {
                if (i < achievedStamp) {
                    stampStates.add(1);
                } else {
                    stampStates.add(0);
                }
            }
        }
    }

    /**
     * Height is capped at the width so a stamp is never taller than it is wide; for example,
     * height 120 and width 80 store 80 for both. Only rows bound after this call pick up the new
     * size.
     */
    public void setStampSize(int height, int width) {
        this.stampHeight = height > width ? width : height;
        this.stampWidth = width;
    }

    private void applyStampSize(LinearLayout stampContainer) {
        if (stampHeight > 0 && stampContainer != null) {
            ViewGroup.LayoutParams params = stampContainer.getLayoutParams();
            params.width = stampWidth;
            params.height = stampHeight;
            stampContainer.setLayoutParams(params);
        }
    }

    public void refreshStamps(StampDetail stampDetail) {
        populateStamps(stampDetail);
        notifyDataSetChanged();
    }

    public StampAdapter2.StampViewHolder createStampHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_stamp_list_detail, parent, false);
        return new StampAdapter2.StampViewHolder(view);
    }

    public void bindStamp(StampAdapter2.StampViewHolder viewHolder, int position) {

        TextView monthText =  viewHolder.monthText;
        ImageView stampImage = viewHolder.stampImage;

        // Clears any text left over in a recycled row.
        monthText.setText("");
        applyStampSize(viewHolder.stampContainer);
        // Flag 1 loads ic_stamp1, and any other value loads ic_stamp4.
        int drawableId = (stampStates.get(position) == 1) ? R.drawable.ic_stamp1 : R.drawable.ic_stamp4;
        Glide.with(context).load(Integer.valueOf(drawableId)).into(stampImage);

    }

    @Override
    public int getItemCount() {
        return stampStates.size();
    }
}
