package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the forgot-password calls: code and expirySeconds give how long the emailed code is
 * valid; token (after a verified code) authorises setting the new password.
 */
public class CodeResponse {

    /**
     * Missing numbers read as 0 and a missing token as null.
     */
    @SerializedName("code")
    private int code;
    @SerializedName("expirySeconds")
    private int expirySeconds;
    /**
     * Present only after a verified code; pass it on to set the new password.
     */
    @SerializedName("token")
    private String token;

    public int getCode() {
        return code;
    }

    public int getExpirySeconds() {
        return expirySeconds;
    }

    public String getToken() {
        return token;
    }
}
