package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of an email change: the token of the verification now pending and the seconds its code
 * stays valid.
 */
public class EmailChangeResponse {

    @SerializedName("verifyingToken")
    private int verifyingToken;
    /**
     * A boxed Long, so it is null when the server leaves it out; check before unboxing.
     */
    @SerializedName("remainingTime")
    private Long remainingTime;

    public int getVerifyingToken() {
        return verifyingToken;
    }

    public Long getRemainingTime() {
        return remainingTime;
    }
}
