package com.renretia.smartbuddy.model.child.watch.setting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Value of the "raise-to-wake" watch setting: whether raising the wrist lights the screen.
 */
public class RaiseToWakeSetting {

    @Expose
    @SerializedName("enabled")
    private boolean enabled;

    public RaiseToWakeSetting(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
