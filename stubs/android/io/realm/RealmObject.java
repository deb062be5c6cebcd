/*
 * Stand-in for Realm Java's io.realm.RealmObject: the base class of the app's stored models. The
 * in-memory store (InMemoryStore) tracks which instances it manages, so this class holds no state
 * of its own and Gson sees only the model's fields.
 */
package io.realm;

/**
 * Unlike Realm's RealmObject, this has no methods such as isValid or deleteFromRealm.
 */
public abstract class RealmObject implements RealmModel {
}
