/*
 * Stand-in for Realm Java's io.realm.Realm (the served library needs its native core and Gradle
 * bytecode transformer, which this host cannot load). A Realm is one thread's handle on the
 * in-memory store (InMemoryStore) of a configuration's path: every Realm of that path sees the same
 * objects. Handles are cached per thread and reference counted (getInstance/close), writes run in
 * transactions (one writer at a time, rolled back when cancelled or when the transaction body
 * throws), and asynchronous transactions run on a background thread with their callbacks delivered
 * on the calling thread's Looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class Realm implements Closeable {

    private static final String TAG = "REALM_JAVA";
    private static final String INCORRECT_THREAD_MESSAGE =
            "Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.";
    private static final String CLOSED_MESSAGE =
            "This Realm instance has already been closed, making it unusable.";
    private static final String NOT_IN_TRANSACTION_MESSAGE =
            "Changing Realm data can only be done from inside a transaction.";

    private static final Object GLOBAL_LOCK = new Object();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RealmAsyncTransaction");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final RealmConfiguration configuration;
    final InMemoryStore store;
    private final Thread thread;
    private int referenceCount;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, InMemoryStore store) {
        this.configuration = configuration;
        this.store = store;
        this.thread = Thread.currentThread();
    }

    // ---- setup --------------------------------------------------------------------------------

    /**
     * Remembers the application context (its files directory holds the stores) and sets a default
     * configuration ("default.realm", schema version 0) for a newly given application.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (GLOBAL_LOCK) {
            // A context other than the one already kept replaces it and also replaces the default
            // configuration, discarding one set by setDefaultConfiguration. Realm Java initializes
            // only on its first init call and ignores later ones.
            if (applicationContext != appContext) {
                applicationContext = appContext;
                defaultConfiguration = new RealmConfiguration.Builder(appContext).build();
            }
        }
    }

    static Context applicationContext() {
        synchronized (GLOBAL_LOCK) {
            return applicationContext;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (GLOBAL_LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static RealmConfiguration getDefaultConfiguration() {
        synchronized (GLOBAL_LOCK) {
            return defaultConfiguration;
        }
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            if (applicationContext() == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        return getInstance(configuration);
    }

    /** This thread's Realm for the configuration's path; each call must be matched by close(). */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> cache = INSTANCES.get();
        // The cache is keyed by path alone. A second configuration for the same path, for example
        // with another schema version, gets the handle opened with the first one, whereas Realm
        // Java throws IllegalArgumentException when configurations for one file differ.
        Realm realm = cache.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm(configuration, InMemoryStore.open(configuration));
            cache.put(configuration.getPath(), realm);
        }
        realm.referenceCount++;
        return realm;
    }

    public String getPath() {
        return configuration.getPath();
    }

    // ---- transactions -------------------------------------------------------------------------

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public boolean isInTransaction() {
        return !closed && inTransaction;
    }

    /** Waits until no other thread writes to the store, then starts a write transaction. */
    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        }
        store.lock.lock();
        store.beginWrite();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValidAndInTransaction();
        store.commitWrite();
        inTransaction = false;
        store.lock.unlock();
    }

    /** Drops every change made since beginTransaction(). */
    public void cancelTransaction() {
        checkIfValidAndInTransaction();
        store.rollbackWrite();
        inTransaction = false;
        store.lock.unlock();
    }

    /** Runs the transaction body on this thread and commits; if the body throws, nothing is kept. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            } else {
                Log.w(TAG, "Could not cancel transaction, not currently in a transaction.");
            }
            throw e;
        }
    }

    /**
     * Runs the transaction body on a background thread with its own Realm; onSuccess or onError is
     * then posted to this thread's Looper.
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction,
                                                  final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final Looper looper = Looper.myLooper();
        if ((onSuccess != null || onError != null) && looper == null) {
            throw new IllegalStateException("Callback cannot be delivered on current thread. "
                    + "Realm cannot be automatically updated on a thread without a looper.");
        }
        final Handler handler = looper == null ? null : new Handler(looper);
        final RealmConfiguration realmConfiguration = configuration;
        final AsyncTransaction task = new AsyncTransaction();
        task.future = ASYNC_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled()) {
                    return;
                }
                Throwable failure = null;
                Realm bgRealm = null;
                try {
                    bgRealm = Realm.getInstance(realmConfiguration);
                    bgRealm.beginTransaction();
                    try {
                        transaction.execute(bgRealm);
                        if (!task.isCancelled()) {
                            bgRealm.commitTransaction();
                        }
                    } finally {
                        if (bgRealm.isInTransaction()) {
                            bgRealm.cancelTransaction();
                        }
                    }
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    if (bgRealm != null) {
                        bgRealm.close();
                    }
                }
                if (task.isCancelled()) {
                    return;
                }
                final Throwable error = failure;
                if (handler == null) {
                    if (error != null) {
                        Log.e(TAG, "Async transaction failed", error);
                    }
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isCancelled()) {
                            return;
                        }
                        if (error == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(error);
                        } else {
                            // This stub throws a plain RuntimeException here, whereas Realm Java
                            // throws its own RealmException, a RuntimeException subclass.
                            throw new RuntimeException("Async transaction failed", error);
                        }
                    }
                });
            }
        });
        return task;
    }

    private static final class AsyncTransaction implements RealmAsyncTask {
        volatile Future<?> future;
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            Future<?> f = future;
            if (f != null) {
                // Cancelling with false lets a body that is already running finish, and only the
                // cancelled flag skips its commit and callbacks. Realm Java cancels the pending
                // future with interruption.
                f.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    // ---- objects ------------------------------------------------------------------------------

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of the object and returns the stored (managed) copy; the argument stays unmanaged. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValidAndInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (store.isManaged(object)) {
            return object;
        }
        return store.insertCopy(object);
    }

    /** Stores the objects without handing managed copies back; objects already stored are skipped. */
    public void insert(Collection<? extends RealmModel> objects) {
        checkIfValidAndInTransaction();
        if (objects == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        for (RealmModel object : objects) {
            if (object == null) {
                throw new IllegalArgumentException("Null object cannot be inserted into Realm.");
            }
            if (!store.isManaged(object)) {
                store.insertCopy(object);
            }
        }
    }

    /** Unmanaged copies (an ArrayList) of stored objects, e.g. of a query's results. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        checkIfValid();
        ArrayList<E> unmanaged = new ArrayList<>();
        store.lock.lock();
        try {
            for (E object : realmObjects) {
                if (object == null || !store.isManaged(object)) {
                    throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
                }
                unmanaged.add(InMemoryStore.copyOf(object));
            }
        } finally {
            store.lock.unlock();
        }
        return unmanaged;
    }

    // ---- life cycle ---------------------------------------------------------------------------

    /**
     * Releases one getInstance() reference; the last one closes this thread's handle and drops a
     * transaction left open.
     */
    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (closed) {
            Log.w(TAG, "Calling close() on a Realm that is already closed: " + getPath());
            return;
        }
        referenceCount--;
        if (referenceCount > 0) {
            return;
        }
        if (inTransaction) {
            store.rollbackWrite();
            inTransaction = false;
            store.lock.unlock();
        }
        closed = true;
        Map<String, Realm> cache = INSTANCES.get();
        if (cache.get(getPath()) == this) {
            cache.remove(getPath());
        }
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MESSAGE);
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException(INCORRECT_THREAD_MESSAGE);
        }
    }

    void checkIfValidAndInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException(NOT_IN_TRANSACTION_MESSAGE);
        }
    }
}
