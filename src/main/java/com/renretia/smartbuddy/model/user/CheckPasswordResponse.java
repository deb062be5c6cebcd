package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the password check and of the device update; a result above 0 means the check passed.
 */
public class CheckPasswordResponse {

    /**
     * A missing result reads as 0, which counts as a failed check.
     */
    @SerializedName("result")
    private int result;

    public int getResult() {
        return result;
    }
}
