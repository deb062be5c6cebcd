/*
 * Describes an available firmware update; hasUpdate is an int where any non-zero value counts as
 * true, and JSON key "file" maps to fileName. releaseNote has no getter.
 */
package com.renretia.smartbuddy.model.user.firmware;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirmwareUpdate implements Serializable {
    private int hasUpdate;
    private String releaseNote;

    @SerializedName("file")
    private String fileName;

    private String version;

    public boolean hasUpdate() {
        return hasUpdate != 0;
    }

    public String getFileName() {
        return fileName;
    }

    public String getVersion() {
        return version;
    }
}
