// Stand-in for the Facebook Android SDK 4 (com.facebook.AccessToken): the token of a Facebook login and
// the token of the current session.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    // The stand-in keeps the profile of the signed-in user with its token; the real SDK reads it
    // from the Graph API server.
    final String name;
    final String email;

    /** Stand-in constructor: a token for the given user, used by the login stand-in. */
    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only; the SDK also caches the token and broadcasts the change.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
