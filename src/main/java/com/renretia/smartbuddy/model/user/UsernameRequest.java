package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the username update: the new username.
 */
public class UsernameRequest {

    /**
     * The only field in the body; no other account detail is sent.
     */
    @SerializedName("username")
    private String username;

    public UsernameRequest(String username) {
        this.username = username;
    }
}
