package com.renretia.smartbuddy.model.user.account;

import com.google.gson.annotations.SerializedName;

/**
 * Body that confirms an account deletion with the account password.
 */
public class VerifyDeleteRequest {

    @SerializedName("password")
    private String password;

    public VerifyDeleteRequest(String password) {
        this.password = password;
    }
}
