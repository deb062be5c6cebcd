/*
 * Shows a list of shop items as image cards in a RecyclerView and reports taps back through an
 * IntCallback with the tapped position. Every row uses the same item_e_commerce layout. Binding
 * loads the item's drawable resource with Glide, adds extra top spacing to the first card and
 * extra bottom spacing to the last, and attaches the click handler.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.IntCallback;
import com.renretia.smartbuddy.model.user.shop.ShopItem;

import java.util.ArrayList;

public class ECommerceAdapter extends RecyclerView.Adapter {
    private ArrayList<ShopItem> items;
    private Context context;
    private IntCallback clickListener;

    public ECommerceAdapter(Context context, ArrayList<ShopItem> items,
                            IntCallback clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((ECommerceViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or an out-of-range position falls back to view type 0. RecyclerView receives
        // the type, but inflateItemView ignores it, so every row shares one layout.
        if (items != null && (position >= 0 && position < items.size())) {
            return items.get(position).getViewType();
        }
        return 0;
    }

    public ECommerceViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_e_commerce, parent, false);
        return new ECommerceViewHolder(view);
    }

    public void bindItemView(final ECommerceViewHolder holder, int position) {
        View view  = holder.itemView;
        ImageView imgView = (ImageView)view.findViewById(R.id.img_item);
        CardView cardView = (CardView) view.findViewById(R.id.card_view);
        ShopItem item = items.get(position);

        if (context != null) {
            // The image is a drawable resource id. Glide's disk cache and memory cache are both
            // bypassed, so each bind decodes the image again.
            Glide.with(context).load(Integer.valueOf(item.getImageRes())).
                    apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(imgView);

            // Position 0 is tested first, so in a one-item list the card gets only the top margin
            // and never the bottom one.
            if (position == 0) {
                ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin =
                        context.getResources().getDimensionPixelOffset(R.dimen.d12);
            } else if (position == (items.size() - 1)) {
                ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).bottomMargin =
                        context.getResources().getDimensionPixelOffset(R.dimen.d8);
            }
        }

        // The listener is attached even when context is null. The position is read at click time
        // through getAdapterPosition, so it stays right after items move; it can be NO_POSITION
        // while a layout is pending.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    class ECommerceViewHolder extends RecyclerView.ViewHolder {

        ECommerceViewHolder(View view) {
            super(view);
        }
    }
}
