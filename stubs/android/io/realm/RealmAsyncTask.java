/*
 * Stand-in for Realm Java's io.realm.RealmAsyncTask: handle of a transaction queued by
 * Realm.executeTransactionAsync.
 */
package io.realm;

public interface RealmAsyncTask {
    /** Stops the transaction if it has not run yet and drops its callbacks. */
    void cancel();

    boolean isCancelled();
}
