package com.renretia.smartbuddy.adapter;

/**
 * Told by a selectable list adapter whenever the set of checked items changes.
 */
public interface OnSelectionChangedListener {
    /**
     * Carries no arguments, so the listener has to read the new selection itself.
     */
    void onSelectionChanged();
}
