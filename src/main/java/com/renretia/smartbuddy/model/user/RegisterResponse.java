package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * What to do after a registration: action "login" (log straight in), "link" (an account with this
 * email exists; data.linkToken links the social account to it) or "verify" (an activation code was
 * sent to data.username and is valid for timeout seconds).
 */
public class RegisterResponse {

    @SerializedName("action")
    private String action;
    /**
     * Boxed, so null when absent; it is meaningful for action verify.
     */
    @SerializedName("timeout")
    private Long timeout;
    /**
     * May be null; linkToken is expected for link and username for verify.
     */
    @SerializedName("data")
    private Data data;

    public String getAction() {
        return action;
    }

    public Long getTimeout() {
        return timeout;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("linkToken")
        private String linkToken;
        @SerializedName("username")
        private String username;

        public String getLinkToken() {
            return linkToken;
        }

        public String getUsername() {
            return username;
        }
    }
}
