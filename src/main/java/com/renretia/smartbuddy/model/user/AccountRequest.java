package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the child account switches (allow payment, auto transfer): the new status.
 */
public class AccountRequest {

    /**
     * Sent as a number; it stays 0 until setStatus is called.
     */
    @SerializedName("status")
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
