package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.PersonInfo;

/**
 * Body of the registration call: either a username with its RSA-encrypted password, or a social
 * account (provider id, login type and access token) with the person's name.
 */
public class RegisterRequest {

    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("email")
    private String email;
    @SerializedName("socialId")
    private String socialId;
    @SerializedName("loginType")
    private String loginType;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("personInfo")
    private PersonInfo personInfo;

    /**
     * Username form: socialId, loginType, accessToken and personInfo stay null.
     */
    public RegisterRequest(String username, String password, String email) {
        this.username = username;
        this.password = password;
        this.email = email;
    }

    /**
     * Social form: username and password stay null. email is the second argument here but the
     * third in the username form.
     */
    public RegisterRequest(String socialId, String email, String loginType, String accessToken,
                           PersonInfo personInfo) {
        this.socialId = socialId;
        this.email = email;
        this.loginType = loginType;
        this.accessToken = accessToken;
        this.personInfo = personInfo;
    }
}
