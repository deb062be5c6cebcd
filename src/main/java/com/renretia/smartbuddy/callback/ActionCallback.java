/*
 * Listener with one method and no arguments, called to signal an action.
 */
package com.renretia.smartbuddy.callback;

public interface ActionCallback {
    void onAction();
}
