/*
 * Carries the current firmware version and device model, set once in the constructor; it has no
 * getters or setters.
 */
package com.renretia.smartbuddy.model.user.firmware;

public class DeviceInfo {

    private String currentFirmwareVersion;
    private String deviceModel;

    public DeviceInfo(String currentFirmwareVersion, String deviceModel) {
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.deviceModel = deviceModel;
    }
}
