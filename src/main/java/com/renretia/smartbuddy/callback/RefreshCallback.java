/*
 * Listener with one method and no arguments, onRefresh, used to signal a refresh.
 */
package com.renretia.smartbuddy.callback;

public interface RefreshCallback {
    void onRefresh();
}
