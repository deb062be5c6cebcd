package com.renretia.smartbuddy.listener;

/**
 * Told when a paged list has scrolled to its end and the next page should be loaded.
 */
public interface OnLoadMoreListener {
    void onRefresh();
}
