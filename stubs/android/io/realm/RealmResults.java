/*
 * Stand-in for Realm Java's io.realm.RealmResults: the managed objects a query found, read through
 * the Realm that ran the query (so only on its thread and while it is open).
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        // The rows are copied once, so later writes never show here, unlike Realm's auto-updating
        // results.
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return rows.get(location);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return rows.size();
    }

    /** Deletes every object of these results from the store (inside a transaction); true if there were any. */
    public boolean deleteAllFromRealm() {
        realm.checkIfValidAndInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E object : rows) {
            realm.store.delete(object);
        }
        rows.clear();
        return true;
    }
}
