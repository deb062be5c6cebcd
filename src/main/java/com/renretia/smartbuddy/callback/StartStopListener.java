/*
 * Listener with two hooks that take no arguments, onStart2 and onStop2.
 */
package com.renretia.smartbuddy.callback;

public interface StartStopListener {
    void onStart2();
    void onStop2();
}
