/*
 * Listener receiving a single int, passed to onSelected as itemIndex.
 */
package com.renretia.smartbuddy.callback;

public interface IntCallback {
    void onSelected(int itemIndex);
}
