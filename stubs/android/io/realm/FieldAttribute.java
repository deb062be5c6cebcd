/*
 * Stand-in for Realm Java's io.realm.FieldAttribute: extra attributes a migration can give a field
 * it adds with RealmObjectSchema.addField.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
