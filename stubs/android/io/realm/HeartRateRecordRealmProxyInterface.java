/*
 * Stand-in for the accessor interface that Realm Java's annotation processor generates for the model
 * com.renretia.smartbuddy.model.child.watch.health.HeartRateRecord:
 * one realmGet$/realmSet$ pair per persisted field. The model implements it.
 */
package io.realm;

public interface HeartRateRecordRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    int realmGet$minHr();

    void realmSet$minHr(int value);

    int realmGet$maxHr();

    void realmSet$maxHr(int value);

    int realmGet$avgHr();

    void realmSet$avgHr(int value);

    long realmGet$timestamp();

    void realmSet$timestamp(long value);

    int realmGet$hour();

    void realmSet$hour(int value);

    String realmGet$date();

    void realmSet$date(String value);

    Integer realmGet$childId();

    void realmSet$childId(Integer value);
}
