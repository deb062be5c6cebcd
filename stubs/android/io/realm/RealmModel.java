/*
 * Stand-in for Realm Java's io.realm.RealmModel: the marker interface every stored model class
 * carries (RealmObject implements it).
 */
package io.realm;

public interface RealmModel {
}
