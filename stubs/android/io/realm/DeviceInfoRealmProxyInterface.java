/*
 * Stand-in for the accessor interface that Realm Java's annotation processor generates for the model
 * com.renretia.smartbuddy.model.child.watch.device.DeviceInfo:
 * one realmGet$/realmSet$ pair per persisted field. The model implements it.
 */
package io.realm;

public interface DeviceInfoRealmProxyInterface {
    int realmGet$userId();

    void realmSet$userId(int value);

    int realmGet$childId();

    void realmSet$childId(int value);

    String realmGet$deviceName();

    void realmSet$deviceName(String value);

    String realmGet$deviceAddress();

    void realmSet$deviceAddress(String value);

    String realmGet$deviceModel();

    void realmSet$deviceModel(String value);

    String realmGet$wearableName();

    void realmSet$wearableName(String value);

    String realmGet$fileName();

    void realmSet$fileName(String value);

    String realmGet$newFirmwareVersion();

    void realmSet$newFirmwareVersion(String value);

    String realmGet$childInfo();

    void realmSet$childInfo(String value);

    boolean realmGet$isOAD();

    void realmSet$isOAD(boolean value);

    boolean realmGet$isShowHRWarning();

    void realmSet$isShowHRWarning(boolean value);
}
