/*
 * Serializable Gson model of a device linked to a child: its BLE id, system id, firmware and model
 * names, plus the child's id and name. Every field is marked @Expose, so Gson keeps it even when
 * it is set to handle only exposed fields. Only firmwareVersion has a setter; the other fields can
 * only be read after parsing.
 */
package com.renretia.smartbuddy.model.child.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChildDevice implements Serializable {

    @Expose
    @SerializedName("BLEId")
    private String bLEId;

    @Expose
    @SerializedName("firmwareVersion")
    private String firmwareVersion;

    public String getBLEId() {
        return bLEId;
    }

    @Expose
    @SerializedName("sysgenId")
    private String sysgenId;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Boxed, so a missing childId stays null instead of becoming 0.
     */
    @Expose
    @SerializedName("childId")
    private Integer childId;

    @Expose
    @SerializedName("childName")
    private String childName;

    @Expose
    @SerializedName("modelName")
    private String modelName;

    public String getModelName() {
        return modelName;
    }

    public Integer getChildId() {
        return childId;
    }

    public String getChildName() {
        return childName;
    }

    public String getSysgenId() {
        return sysgenId;
    }
}
