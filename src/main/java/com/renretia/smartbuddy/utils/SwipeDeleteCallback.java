package com.renretia.smartbuddy.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe-to-delete for a list: items cannot be dragged, and a swipe in one of the given directions
 * is handed to the listener together with the item's adapter position. The listener decides
 * whether the item really goes.
 */
public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Told about each swiped item.
     */
    public interface OnSwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private final Context context;
    private final OnSwipeListener listener;

    public SwipeDeleteCallback(int dragDirs, int swipeDirs, Context context, OnSwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Refusing every move means dragging never reorders items, even when dragDirs is not zero.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position takes pending adapter changes into account.
        int position = viewHolder.getAdapterPosition();
        // A holder that is no longer bound to an item has no position to report.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            // ItemTouchHelper leaves the swiped view out of sight. The listener must remove the
            // item or notify the adapter to bring it back.
            listener.onItemSwiped(viewHolder, direction, position);
        }
    }
}
