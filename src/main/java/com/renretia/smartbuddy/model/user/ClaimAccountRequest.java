package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an account claim request for the given username.
 */
public class ClaimAccountRequest {

    /**
     * The only field in the body; no other account detail is sent.
     */
    @SerializedName("username")
    private String username;

    public ClaimAccountRequest(String username) {
        this.username = username;
    }
}
