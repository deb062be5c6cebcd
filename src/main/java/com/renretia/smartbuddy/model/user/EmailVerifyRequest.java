package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body that verifies a set or changed email with the emailed code.
 */
public class EmailVerifyRequest {

    /**
     * Kept as a String, so a code with leading zeros is sent unchanged.
     */
    @SerializedName("code")
    private String code;

    public EmailVerifyRequest(String code) {
        this.code = code;
    }
}
