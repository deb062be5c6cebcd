/*
 * Listener receiving one boolean value, passed to onChanged as checked.
 */
package com.renretia.smartbuddy.callback;

public interface BooleanCallback {
    void onChanged(boolean checked);
}
