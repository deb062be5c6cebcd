/*
 * Stand-in for the accessor interface that Realm Java's annotation processor generates for the model
 * com.renretia.smartbuddy.model.child.watch.MotionRecord:
 * one realmGet$/realmSet$ pair per persisted field. The model implements it.
 */
package io.realm;

public interface MotionRecordRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    long realmGet$timestamp();

    void realmSet$timestamp(long value);

    int realmGet$type();

    void realmSet$type(int value);

    long realmGet$numberOfSteps();

    void realmSet$numberOfSteps(long value);

    long realmGet$calories();

    void realmSet$calories(long value);

    String realmGet$raw();

    void realmSet$raw(String value);

    int realmGet$tz();

    void realmSet$tz(int value);

    Integer realmGet$childId();

    void realmSet$childId(Integer value);
}
