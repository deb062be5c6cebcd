package com.renretia.smartbuddy.model.user.account;

import com.google.gson.annotations.SerializedName;

/**
 * Body that confirms an account deletion with the code emailed for it (entered on the code
 * screen, tag 303).
 */
public class VerifyDeleteRequest {

    /**
     * Sent as text, so a code with leading zeros is kept unchanged.
     */
    @SerializedName("code")
    private String code;

    public VerifyDeleteRequest(String code) {
        this.code = code;
    }
}
