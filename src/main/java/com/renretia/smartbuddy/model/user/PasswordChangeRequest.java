package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a password change; both passwords are RSA-encrypted by the caller.
 */
public class PasswordChangeRequest {

    @SerializedName("currentPassword")
    private String currentPassword;
    @SerializedName("newPassword")
    private String newPassword;

    /**
     * Order matters: both are Strings, so swapping current and new still compiles.
     */
    public PasswordChangeRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
