package com.renretia.smartbuddy.adapter;

import android.view.View;

/**
 * Click callback shared by the list adapters: receives the clicked view and the adapter position
 * of its item.
 */
public interface OnItemClickListener {
    /**
     * position is the adapter position, which can be -1 during updates.
     */
    void onItemClick(View view, int position);
}
