/*
 * A reply holding an integer status and a "data" list of UploadFile entries, each of which may
 * carry an uploadUrl.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UploadFileResponse {
    @SerializedName("status")
    private int status;

    @SerializedName("data")
    private ArrayList<UploadFile> data;

    public ArrayList<UploadFile> getData() {
        return data;
    }

}
