package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body that links a new social registration to the existing account named by the link token.
 */
public class LinkAccountRequest {

    /**
     * The linkToken from the registration response's data when its action is link.
     */
    @SerializedName("linkToken")
    private String linkToken;

    public LinkAccountRequest(String linkToken) {
        this.linkToken = linkToken;
    }
}
