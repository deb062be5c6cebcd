/*
 * Stand-in for the accessor interface that Realm Java's annotation processor generates for the model
 * com.renretia.smartbuddy.model.child.watch.health.HeartRateSample:
 * one realmGet$/realmSet$ pair per persisted field. The model implements it.
 */
package io.realm;

public interface HeartRateSampleRealmProxyInterface {
    long realmGet$timestamp();

    void realmSet$timestamp(long value);

    int realmGet$hr();

    void realmSet$hr(int value);

    int realmGet$tz();

    void realmSet$tz(int value);

    String realmGet$raw();

    void realmSet$raw(String value);

    Integer realmGet$childId();

    void realmSet$childId(Integer value);

    String realmGet$id();

    void realmSet$id(String value);
}
