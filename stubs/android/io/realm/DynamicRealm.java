/*
 * Stand-in for Realm Java's io.realm.DynamicRealm: the untyped view of a store handed to a
 * RealmMigration; it gives access to the store's schema.
 */
package io.realm;

public final class DynamicRealm {

    private final InMemoryStore store;

    DynamicRealm(InMemoryStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
