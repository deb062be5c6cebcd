package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body that links a social profile (provider token, login type and provider user id) to the
 * logged-in account.
 */
public class SocialLinkRequest {

    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("loginType")
    private String loginType;
    @SerializedName("socialId")
    private String socialId;

    /**
     * The order is accessToken, loginType, socialId; all three are Strings, so a swap still
     * compiles.
     */
    public SocialLinkRequest(String accessToken, String loginType, String socialId) {
        this.accessToken = accessToken;
        this.loginType = loginType;
        this.socialId = socialId;
    }
}
