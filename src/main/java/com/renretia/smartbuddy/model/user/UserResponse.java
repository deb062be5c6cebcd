package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the account calls that send or check a code; remainingTimeout is the number of
 * seconds the code stays valid.
 */
public class UserResponse {

    /**
     * Boxed Long: null when the response leaves the timeout out.
     */
    @SerializedName("remainingTimeout")
    private Long remainingTimeout;

    public Long getRemainingTimeout() {
        return remainingTimeout;
    }
}
