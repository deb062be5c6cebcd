package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the forgot-password calls: the channel type ("email") and address, plus either the
 * number of codes sent so far or the code the user entered.
 */
public class EmailCodeRequest {

    @SerializedName("type")
    private String type;
    @SerializedName("email")
    private String email;
    @SerializedName("resendCount")
    private int resendCount;
    @SerializedName("code")
    private String code;

    /**
     * Send or resend form: code stays null.
     */
    public EmailCodeRequest(String type, String email, int resendCount) {
        this.type = type;
        this.email = email;
        this.resendCount = resendCount;
    }

    /**
     * Verify form: resendCount is still sent, as 0, because it is a primitive.
     */
    public EmailCodeRequest(String type, String email, String code) {
        this.type = type;
        this.email = email;
        this.code = code;
    }
}
