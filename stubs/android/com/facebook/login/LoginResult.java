// Stand-in for the Facebook Android SDK 4 (com.facebook.login.LoginResult): the outcome of a successful
// Facebook login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    /**
     * Package-private, token only; the SDK's constructor is public and also takes granted and
     * denied permission sets.
     */
    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
