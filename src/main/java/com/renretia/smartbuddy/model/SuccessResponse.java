/*
 * Gson model of a response whose "success" flag reads false when the key is absent.
 */
package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {

    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
