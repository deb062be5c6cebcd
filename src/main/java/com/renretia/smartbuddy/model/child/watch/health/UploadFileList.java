/*
 * Wraps a list of UploadFile entries under the JSON key "data" and has no getters.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UploadFileList {
    @SerializedName("data")
    private ArrayList<UploadFile> data;

    public UploadFileList() {
    }

    public UploadFileList(ArrayList<UploadFile> data) {
        this.data = data;
    }
}
