package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Result of a login (also of the login that follows registration or activation). statusCode
 * 5067 means the password must be reset first, 5031 that the account is not activated yet.
 * expiresIn is in seconds; a negative value means the session token never expires.
 */
public class LoginResponse {

    @SerializedName("statusCode")
    private int statusCode;
    /**
     * The session token, sent as X-Token on later calls. Screens read it as token, xToken or
     * authToken.
     */
    @SerializedName("token")
    private String token;
    @SerializedName("refreshToken")
    private String refreshToken;
    /**
     * A primitive long: a missing value reads as 0, not as the negative never-expires value.
     */
    @SerializedName("expiresIn")
    private long expiresIn;
    /**
     * Numeric here, unlike UserProfile.userId, which holds a login name.
     */
    @SerializedName("userId")
    private int userId;
    @SerializedName("analyticsId")
    private String analyticsId;
    /**
     * passwordExpired and parentAccount read as false when absent.
     */
    @SerializedName("passwordExpired")
    private boolean passwordExpired;
    @SerializedName("parentAccount")
    private boolean parentAccount;
    /**
     * Seconds left on the activation code of an account that is not activated yet (status 5031).
     */
    @SerializedName("activationInfo")
    private Long activationInfo;
    /**
     * Reset session for status 5067; null for a child whose password the parent must reset.
     */
    @SerializedName("passwordResetInfo")
    private PasswordResetInfo passwordResetInfo;

    public int getStatusCode() {
        return statusCode;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the same token as getToken.
     */
    public String getXToken() {
        return token;
    }

    /**
     * Also the same token.
     */
    public String getAuthToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public int getUserId() {
        return userId;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public boolean isParentAccount() {
        return parentAccount;
    }

    /**
     * Null when the response leaves it out.
     */
    public Long getActivationInfo() {
        return activationInfo;
    }

    public PasswordResetInfo getPasswordResetInfo() {
        return passwordResetInfo;
    }

    /**
     * Same object as getPasswordResetInfo.
     */
    public PasswordResetInfo getResetInfo() {
        return passwordResetInfo;
    }

    /**
     * The temporary token that lets the user set a new password without logging in.
     */
    public static class PasswordResetInfo {
        @SerializedName("temporaryToken")
        private String temporaryToken;

        public String getTemporaryToken() {
            return temporaryToken;
        }

        /**
         * Returns the temporary token; there is no separate session id.
         */
        public String getSessionId() {
            return temporaryToken;
        }
    }
}
