package com.renretia.smartbuddy.model.child.watch.device;

import com.google.gson.Gson;
import com.renretia.smartbuddy.model.Child;

import io.realm.RealmObject;
import io.realm.d;

/**
 * Realm-persisted record of a paired watch; the single-letter overrides are the accessors of
 * interface d and read or write the same fields as the named getters and setters.
 */
public class DeviceInfo extends RealmObject implements d {

    private int userId;
    private int childId;
    private String deviceName;
    private String deviceAddress;
    private String deviceModel;
    private String wearableName;
    private String fileName;
    private String newFirmwareVersion;
    private String childInfo;
    private boolean isOAD;
    private boolean isShowHRWarning;

    public DeviceInfo() {

    }

    /**
     * The child is stored as a Gson JSON string in childInfo rather than as a linked object, so
     * later changes to that Child are not reflected here until the record is rewritten.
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

        // The newFileName argument is kept in fileName, which getFileName, e and p read and write.
        this.fileName = newFileName;
        this.newFirmwareVersion = newFirmwareVersion;
        // A null child is serialized by Gson as the text "null", not as a null field.
        Gson gson = new Gson();
        this.childInfo = gson.toJson(child);
        this.isOAD = isOAD;
        this.isShowHRWarning = isShowHRWarning;
    }

    public String getWearableName() {
        return wearableName;
    }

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
     * a, b, c, d, e, f and g write the same fields the named getters read, so either path must
     * stay in step with the other.
     */
    @Override
    public void a(int i) {
        userId = i;
    }

    @Override
    public void a(String str) {
        this.deviceName = str;
    }

    @Override
    public void b(int i) {
        this.childId = i;
    }

    @Override
    public void b(String str) {
        this.deviceAddress = str;
    }

    @Override
    public void b(boolean z) {
        this.isOAD = z;
    }

    @Override
    public void c(String str) {
        this.deviceModel = str;
    }

    @Override
    public void c(boolean z) {
        isShowHRWarning = z;
    }

    @Override
    public void d(String str) {
        this.wearableName = str;
    }

    @Override
    public void e(String str) {
        this.fileName = str;
    }

    @Override
    public void f(String str) {
        this.newFirmwareVersion = str;
    }

    @Override
    public void g(String str) {
        this.childInfo = str;
    }

    @Override
    public int j() {
        return userId;
    }

    @Override
    public int k() {
        return childId;
    }

    @Override
    public String l() {
        return deviceName;
    }

    @Override
    public String m() {
        return deviceAddress;
    }

    @Override
    public String n() {
        return deviceModel;
    }

    @Override
    public String o() {
        return wearableName;
    }

    @Override
    public String p() {
        return fileName;
    }

    @Override
    public String q() {
        return newFirmwareVersion;
    }

    @Override
    public String r() {
        return childInfo;
    }

    @Override
    public boolean s() {
        return isOAD;
    }

    @Override
    public boolean t() {
        return isShowHRWarning;
    }
}
