/*
 * Names one file to upload, sent as "fileName"; "uploadUrl" is only read back, and the
 * one-argument constructor leaves it null.
 */
package com.renretia.smartbuddy.model.child.watch.health;

import com.google.gson.annotations.SerializedName;

public class UploadFile {
    @SerializedName("fileName")
    private String fileName;
    @SerializedName("uploadUrl")
    private String uploadUrl;

    public UploadFile() {
    }

    public UploadFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
