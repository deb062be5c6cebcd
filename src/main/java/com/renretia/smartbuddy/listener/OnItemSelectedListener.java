package com.renretia.smartbuddy.listener;

/**
 * Told which row of a list was tapped.
 */
public interface OnItemSelectedListener {
    void onSelected(int position);
}
