/*
 * Stores DeviceInfo rows in the default Realm, filtered by user id, child id and wearable name,
 * and reports results through WearableCallback. Each method opens its own Realm instance and
 * closes it in finally. Queries are detached with copyFromRealm, so callbacks receive plain
 * objects. saveWearable writes asynchronously and reports the object it was given. The other
 * methods read or write on the calling thread, except that addWearableIfMissing hands a new row to
 * saveWearable. onLoaded(null) signals completion without data, and onFinished is reached only
 * when an asynchronous save fails.
 */
package com.renretia.smartbuddy.firmware;

import com.renretia.smartbuddy.model.child.watch.device.DeviceInfo;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class WearableRepository {
    /**
     * Created eagerly when the class loads. The class holds no other fields.
     */
    private static final WearableRepository instance = new WearableRepository();

    public static WearableRepository getInstance() {
        return instance;
    }

    private WearableRepository(){
    }

    /**
     * onLoaded carries the saved row, the loaded rows or null. onFinished reports a failed
     * asynchronous save.
     */
    public interface WearableCallback {
        void onLoaded(ArrayList<DeviceInfo> wearables);
        void onFinished();
    }

    /**
     * Must be called from a thread with a Looper, as Realm requires for asynchronous transactions
     * and their callbacks. On success the callback receives a one-item list holding the passed
     * object rather than the managed copy. On error only onFinished is called.
     */
    public void saveWearable(final DeviceInfo deviceInfo, final WearableCallback callback){
        final Realm realm = Realm.getDefaultInstance();
        try{
            realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealm(deviceInfo);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            ArrayList<DeviceInfo> arrayList = new ArrayList<>();
                            arrayList.add(deviceInfo);
                            callback.onLoaded(arrayList);
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            callback.onFinished();
                        }
                    }
            );

        }finally{
            realm.close();
        }
    }

    /**
     * Any existing row for this user and child skips the save and reports onLoaded(null). Existing
     * rows are only counted, not compared with deviceInfo.
     */
    public void addWearableIfMissing(final int userId, final int childId, final DeviceInfo deviceInfo, final WearableCallback callback){
        final Realm realm = Realm.getDefaultInstance();
        try{
            List<DeviceInfo> childWearables = realm.copyFromRealm(realm.where(DeviceInfo.class)
                            .equalTo("userId", userId)
                            .equalTo("childId", childId)
                            .findAll());
            if(childWearables != null && childWearables.size() > 0){
                callback.onLoaded(null);
            }
            else{
                // Reporting is left to saveWearable: a one-item list on success, onFinished on
                // error.
                saveWearable(deviceInfo, callback);
            }
        }finally{
            realm.close();
        }
    }

    /**
     * Passes every row for the user, detached from Realm, as one list. The cast depends on
     * copyFromRealm returning an ArrayList. A user with no rows yields an empty list.
     */
    public void loadWearables(int userId, final WearableCallback callback){
        final Realm realm = Realm.getDefaultInstance();
        try{
            List<DeviceInfo> childWearables = realm.copyFromRealm(realm.where(DeviceInfo.class)
                            .equalTo("userId", userId)
                            .findAll());
            if(childWearables != null){
                ArrayList<DeviceInfo> wearables = (ArrayList<DeviceInfo>)childWearables;
                callback.onLoaded(wearables);
            }
            else{
                callback.onLoaded(null);
            }
        }finally{
            realm.close();
        }
    }

    /**
     * Every path ends in a single onLoaded(null). When rows are renamed, the call happens inside
     * the transaction, so it runs before the write is committed. Example: rows named "A", null and
     * "B" give names ["A", "B"]. Those two rows become defaultName and the null-named row is
     * unchanged.
     */
    public void renameWearable(final int userId, final int childId, final String defaultName, final WearableCallback callback){
        final Realm realm = Realm.getDefaultInstance();
        try{
            List<DeviceInfo> childWearables = realm.copyFromRealm(realm.where(DeviceInfo.class)
                    .equalTo("userId", userId)
                    .equalTo("childId", childId)
                    .findAll());
            // Rows for this user and child whose name is one of the collected names take
            // defaultName, so every named row for that child is renamed.
            if(childWearables != null && childWearables.size() > 0){
                // Names are collected from the detached copies and then matched again against live
                // rows inside the transaction.
                final ArrayList<String> names = new ArrayList<>();
                for(int i = 0; i < childWearables.size(); i++){
                    if(childWearables.get(i).getWearableName() != null){
                        names.add(childWearables.get(i).getWearableName());
                    }
                }
                // When every name is null, the transaction is skipped and onLoaded(null) follows
                // directly.
                if(names.size() > 0){
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (DeviceInfo wearable : realm.where(DeviceInfo.class)
                                    .equalTo("userId", userId)
                                    .equalTo("childId", childId)
                                    .in("wearableName", names.toArray(new String[names.size()]))
                                    .findAll()) {
                                wearable.setWearableName(defaultName);
                            }
                            callback.onLoaded(null);
                        }
                    });
                }
                else{
                    callback.onLoaded(null);
                }
            }
            else{
                callback.onLoaded(null);
            }
        }finally{
            realm.close();
        }
    }

    /**
     * Deletes, synchronously, every row for the user whose wearable name is in names. Rows
     * belonging to other users are untouched.
     */
    public void updateWearableNames(final int userId, final String[] names, final WearableCallback callback){
        final Realm realm = Realm.getDefaultInstance();
        try{
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(DeviceInfo.class)
                            .equalTo("userId", userId)
                            .in("wearableName", names)
                            .findAll()
                            .deleteAllFromRealm();
                    // Runs inside the transaction, so the callback fires before the deletion is
                    // committed.
                    callback.onLoaded(null);
                }
            });

        }finally{
            realm.close();
        }
    }
}
