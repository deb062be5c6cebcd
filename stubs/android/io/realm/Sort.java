/*
 * Stand-in for Realm Java's io.realm.Sort: the order of a sorted query.
 */
package io.realm;

public enum Sort {
    /**
     * Only ASCENDING exists here; Realm's Sort also has DESCENDING.
     */
    ASCENDING
}
