/*
 * Selects which header request and file send OtaManager drives.
 */
package com.renretia.smartbuddy.service.ota.firmware;

public enum UpdateType {
    OTA,
    RESOURCE
}
