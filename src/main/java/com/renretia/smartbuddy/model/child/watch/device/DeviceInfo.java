/*
 * Holds one paired watch's identity, firmware-update state and owning child as a Realm record. The
 * full constructor fills every field at once and turns the Child into a JSON string. Later reads
 * go through the named getters or the realmGet$ accessors, and writes go through the two named
 * setters or the realmSet$ accessors, all of which touch the same fields directly. userId and
 * childId are reachable only through the realm accessors.
 */
package com.renretia.smartbuddy.model.child.watch.device;

import com.google.gson.Gson;
import com.renretia.smartbuddy.model.Child;

import io.realm.RealmObject;
import io.realm.DeviceInfoRealmProxyInterface;

/**
 * Realm-persisted record of a paired watch; the realmGet$/realmSet$ overrides are the accessors of
 * DeviceInfoRealmProxyInterface and read or write the same fields as the named getters and setters.
 */
public class DeviceInfo extends RealmObject implements DeviceInfoRealmProxyInterface {

    private int userId;
    private int childId;
    private String deviceName;
    private String deviceAddress;
    private String deviceModel;
    private String wearableName;
    private String fileName;
    private String newFirmwareVersion;
    /**
     * JSON text of the Child passed to the constructor, not a Child object, so readers must parse
     * it back with Gson; a record made with the no-argument constructor leaves it null.
     */
    private String childInfo;
    /**
     * Flag kept next to newFirmwareVersion and fileName; it is set at construction and changed
     * later only through setOAD or realmSet$isOAD.
     */
    private boolean isOAD;
    private boolean isShowHRWarning;

    /**
     * Leaves every String null, both ints 0 and both flags false; Realm requires a public
     * no-argument constructor, and fields are then filled through the realmSet$ accessors.
     */
    public DeviceInfo() {

    }

    /**
     * Copies each argument into its field in one pass; the Child is serialized rather than kept as
     * an object, so changes made to it afterwards are not reflected in childInfo.
     */
    public DeviceInfo(int userId, int childId,
                      String deviceName,
                      String deviceAddress,
                      String deviceModel,
                      String wearableName,
                      String newFileName,
                      String newFirmwareVersion,
                      Child child, boolean isOAD, boolean isShowHRWarning) {
        this.userId = userId;
        this.childId = childId;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceModel = deviceModel;
        this.wearableName = wearableName;

        // The newFileName argument is kept in fileName, which getFileName and the fileName accessors
        // read and write.
        this.fileName = newFileName;
        this.newFirmwareVersion = newFirmwareVersion;
        // A fresh Gson with default settings writes every non-transient field of the Child; a null
        // child gives the text "null" rather than a null field.
        Gson gson = new Gson();
        this.childInfo = gson.toJson(child);
        this.isOAD = isOAD;
        this.isShowHRWarning = isShowHRWarning;
    }

    public String getWearableName() {
        return wearableName;
    }

    public void setWearableName(String wearableName) {
        this.wearableName = wearableName;
    }

    /**
     * Writes isOAD directly, the same field that realmGet$isOAD and isOAD() read.
     */
    public void setOAD(boolean OAD) {
        isOAD = OAD;
    }

    public boolean isOAD() {
        return isOAD;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getChildInfo() {
        return childInfo;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public boolean isShowHRWarning() {
        return isShowHRWarning;
    }

    /**
     * The realmSet$ methods write the same fields the named getters read, so either path must
     * stay in step with the other.
     */
    @Override
    public void realmSet$userId(int i) {
        userId = i;
    }

    @Override
    public void realmSet$deviceName(String str) {
        this.deviceName = str;
    }

    @Override
    public void realmSet$childId(int i) {
        this.childId = i;
    }

    @Override
    public void realmSet$deviceAddress(String str) {
        this.deviceAddress = str;
    }

    @Override
    public void realmSet$isOAD(boolean z) {
        this.isOAD = z;
    }

    @Override
    public void realmSet$deviceModel(String str) {
        this.deviceModel = str;
    }

    @Override
    public void realmSet$isShowHRWarning(boolean z) {
        isShowHRWarning = z;
    }

    @Override
    public void realmSet$wearableName(String str) {
        this.wearableName = str;
    }

    @Override
    public void realmSet$fileName(String str) {
        this.fileName = str;
    }

    @Override
    public void realmSet$newFirmwareVersion(String str) {
        this.newFirmwareVersion = str;
    }

    @Override
    public void realmSet$childInfo(String str) {
        this.childInfo = str;
    }

    @Override
    public int realmGet$userId() {
        return userId;
    }

    @Override
    public int realmGet$childId() {
        return childId;
    }

    @Override
    public String realmGet$deviceName() {
        return deviceName;
    }

    @Override
    public String realmGet$deviceAddress() {
        return deviceAddress;
    }

    @Override
    public String realmGet$deviceModel() {
        return deviceModel;
    }

    @Override
    public String realmGet$wearableName() {
        return wearableName;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$newFirmwareVersion() {
        return newFirmwareVersion;
    }

    @Override
    public String realmGet$childInfo() {
        return childInfo;
    }

    @Override
    public boolean realmGet$isOAD() {
        return isOAD;
    }

    @Override
    public boolean realmGet$isShowHRWarning() {
        return isShowHRWarning;
    }
}
