package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the set-email and change-email calls. A change carries the RSA-encrypted password; a
 * resend carries how many codes were sent so far and the selected child.
 */
public class ChangeEmailRequest {

    @SerializedName("email")
    private String email;
    @SerializedName("password")
    private String password;
    /**
     * resendCount and childId are primitives, so both are sent as 0 when the chosen constructor
     * leaves them unset.
     */
    @SerializedName("resendCount")
    private int resendCount;
    @SerializedName("childId")
    private int childId;

    public ChangeEmailRequest(String email) {
        this.email = email;
    }

    public ChangeEmailRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Resend form: password stays null, while resendCount and childId are filled.
     */
    public ChangeEmailRequest(String email, int resendCount, int childId) {
        this.email = email;
        this.resendCount = resendCount;
        this.childId = childId;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }
}
