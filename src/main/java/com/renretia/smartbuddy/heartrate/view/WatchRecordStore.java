/*
 * Wraps Realm storage of raw heart-rate samples and hourly summary records, filtered by childId.
 * Each method opens the default Realm, runs one query or transaction, and closes the Realm in a
 * finally block. Reads copy their results out of Realm into plain lists sorted by ascending
 * timestamp, so callers can keep and change them after the Realm is closed. The two save methods
 * commit asynchronously and report later. The other methods call back synchronously, and those
 * that use executeTransaction do so inside the transaction.
 */
package com.renretia.smartbuddy.heartrate.view;

import com.renretia.smartbuddy.model.child.watch.health.HeartRateRecord;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSample;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;

public class WatchRecordStore {

    /**
     * Created eagerly; the private constructor keeps this as the only instance.
     */
    private static final WatchRecordStore INSTANCE = new WatchRecordStore();

    public static WatchRecordStore getInstance() {
        return INSTANCE;
    }

    private WatchRecordStore() {
    }

    /**
     * Inserts the samples on a background transaction. On success the same list is passed back,
     * and any error becomes onFailure.
     */
    public void saveRecords(final ArrayList<HeartRateSample> records, final RecordsCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.insert(records);
                        }
                    },
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            callback.onRecords(records);
                        }
                    },
                    new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            callback.onFailure();
                        }
                    }
            );
        } finally {
            realm.close();
        }
    }

    /**
     * Calls back with unmanaged copies of the child's samples, oldest first, before the Realm is
     * closed.
     */
    public void loadRecords(int childId, RecordsCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            ArrayList<HeartRateSample> items = (ArrayList<HeartRateSample>) realm.copyFromRealm((Iterable) realm.where(HeartRateSample.class).equalTo("childId", Integer.valueOf(childId)).findAllSorted("timestamp", Sort.ASCENDING));
            if (items != null) {
                callback.onRecords(items);
            } else {
                callback.onRecords(null);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes all raw samples for the child. The callback runs inside the transaction, before it
     * commits, and always receives null.
     */
    public void deleteRecords(final int childId, final RecordsCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    //noinspection ResultOfMethodCallIgnored
                    realm.where(HeartRateSample.class).equalTo("childId", Integer.valueOf(childId)).findAll().deleteAllFromRealm();
                    callback.onRecords(null);
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Success returns the saved list as items1, and an error is reported only through onComplete.
     */
    public void saveSummaries(final ArrayList<HeartRateRecord> summaries, final ListCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insert(summaries);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    callback.onResult(summaries, null);
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    callback.onComplete();
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * The range runs from the timestamp of the first given summary to that of the last, both
     * inclusive, so the list must be sorted ascending. items1 holds the stored matches and items2
     * the given list. An empty or null input yields (null, null).
     */
    public void querySummariesInRange(final int childId, final ArrayList<HeartRateRecord> summaries, final ListCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (summaries != null && summaries.size() > 0) {
                        ArrayList<HeartRateRecord> items = (ArrayList<HeartRateRecord>) realm.copyFromRealm((Iterable)
                                realm.where(HeartRateRecord.class)
                                        .equalTo("childId", Integer.valueOf(childId))
                                        .between("timestamp", summaries.get(0).getTimestamp(), summaries.get(summaries.size() - 1).getTimestamp())
                                        .findAllSorted("timestamp", Sort.ASCENDING)
                        );
                        if (items != null) {
                            callback.onResult(items, summaries);
                        } else {
                            callback.onResult(null, null);
                        }
                    } else {
                        callback.onResult(null, null);
                    }
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Returns every summary for the child, oldest first. An empty list is passed instead of null.
     */
    public void loadSummaries(final int childId, final ListCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ArrayList<HeartRateRecord> items = (ArrayList<HeartRateRecord>) realm.copyFromRealm((Iterable)
                            realm.where(HeartRateRecord.class)
                                    .equalTo("childId", Integer.valueOf(childId))
                                    .findAllSorted("timestamp", Sort.ASCENDING)
                    );
                    if (items != null) {
                        callback.onResult(items, null);
                    } else {
                        callback.onResult(new ArrayList<HeartRateRecord>(), null);
                    }
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes only the child's summaries whose id appears in ids. The callback runs inside the
     * transaction with (null, null).
     */
    public void deleteSummaries(final int childId, final String[] ids, final ListCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    //noinspection ResultOfMethodCallIgnored
                    realm.where(HeartRateRecord.class).equalTo("childId", Integer.valueOf(childId)).in("id", ids).findAll().deleteAllFromRealm();
                    callback.onResult(null, null);
                }
            });
        } finally {
            realm.close();
        }
    }

    public interface RecordsCallback {
        void onRecords(ArrayList<HeartRateSample> items);

        void onFailure();
    }

    /**
     * items1 carries the main result. items2 is filled only by querySummariesInRange, with the
     * list the caller passed in.
     */
    public interface ListCallback {
        void onResult(ArrayList<HeartRateRecord> items1, ArrayList<HeartRateRecord> items2);

        void onComplete();
    }
}
