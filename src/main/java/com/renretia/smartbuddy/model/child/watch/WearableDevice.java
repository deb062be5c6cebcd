/*
 * Describes a paired wearable, with Gson keys deviceName and currentFirmwareVersion, and matches a
 * BLE device name against model prefixes. forceResetSedentary stays null unless the six-argument
 * constructor sets it.
 */
package com.renretia.smartbuddy.model.child.watch;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.BLEDevice;

import java.util.List;

public class WearableDevice {
    /**
     * MotionRecord compares model names with this value to apply its default timezone.
     */
    public static final String MD1_MODEL = "B01";
    public static final String HR3_MODEL = "HR3";
    public static final String SM2_MODEL = "SM2";
    public static final String OTHER = "Other";

    private String uuid;
    @SerializedName("deviceName")
    private String name;
    private long lastRecordTime;
    @SerializedName("currentFirmwareVersion")
    private String firmwareVersion;
    private String deviceModel;

    private Integer forceResetSedentary = null;

    public WearableDevice(String uuid, String name, long lastRecordTime, String firmwareVersion,
                          String deviceModel) {
        this.uuid = uuid;
        this.name = name;
        this.lastRecordTime = lastRecordTime;
        this.firmwareVersion = firmwareVersion;
        this.deviceModel = deviceModel;
    }

    public WearableDevice(String uuid, String name, long lastRecordTime, String firmwareVersion,
                          String deviceModel,
                          int resetSedentary) {
        this.uuid = uuid;
        this.name = name;
        this.lastRecordTime = lastRecordTime;
        this.firmwareVersion = firmwareVersion;
        this.deviceModel = deviceModel;
        this.forceResetSedentary = resetSedentary;
    }

    /**
     * Returns an empty string when the device or its name is null.
     */
    public static String matchModel(BLEDevice bleDevice, List<String> models) {
        if (bleDevice != null && bleDevice.getName() != null) {
            return matchModelPrefix(bleDevice.getName(), models);
        }
        return "";
    }

    /**
     * The first model in list order that is a case-sensitive prefix of the name wins: for CM2-1234
     * with models C and CM2, C is returned. Empty entries are skipped; no match or missing input
     * gives an empty string.
     */
    public static String matchModelPrefix(String deviceName, List<String> models) {
        String matchedModel = "";

        if (deviceName != null && !deviceName.isEmpty() && models != null) {
            for (String model : models) {
                if (!TextUtils.isEmpty(model) && deviceName.startsWith(model)) {
                    return model;
                }
            }
        }

        return matchedModel;
    }
}
