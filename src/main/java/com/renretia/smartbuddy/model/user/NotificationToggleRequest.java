package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body that turns a child's push notifications on or off.
 */
public class NotificationToggleRequest {

    /**
     * Primitive: sent as false unless setEnabled(true) is called.
     */
    @SerializedName("enabled")
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
