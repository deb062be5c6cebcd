package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the public-key request: the account (username, email or user id) the key is for.
 */
public class ActivateRequest {

    /**
     * Keyed username even when it holds an email or user id.
     */
    @SerializedName("username")
    private String username;

    public ActivateRequest(String username) {
        this.username = username;
    }
}
