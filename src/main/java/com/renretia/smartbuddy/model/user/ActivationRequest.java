package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the account activation and of the activation-code resend (which leaves code and type
 * null and carries the resend count).
 */
public class ActivationRequest {

    @SerializedName("username")
    private String username;
    @SerializedName("code")
    private String code;
    @SerializedName("type")
    private String type;
    /**
     * A primitive int, so the key is always sent; it is 0 unless setResendCount is called.
     */
    @SerializedName("resendCount")
    private int resendCount;

    /**
     * For a resend, pass null code and type and set resendCount afterwards.
     */
    public ActivationRequest(String username, String code, String type) {
        this.username = username;
        this.code = code;
        this.type = type;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }
}
