/*
 * Generic listener told the index and new value of a changed item.
 */
package com.renretia.smartbuddy.callback;

public interface IndexedCallback<T> {
    void onItemChanged(int index, T itemChanged);
}
