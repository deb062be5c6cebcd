/*
 * Stand-in for Realm Java's io.realm.RealmMigration: run by Realm when a store written with an older
 * schema version is opened with a configuration that names a newer one.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
