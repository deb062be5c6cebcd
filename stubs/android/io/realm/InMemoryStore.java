/*
 * Part of the stand-in for Realm Java (io.realm): the in-memory database behind every Realm of one
 * configuration path. It keeps one table (list of managed objects, in insertion order) per model
 * class, lets one write transaction run at a time and rolls a cancelled transaction back to the
 * state it started from. Stored ("managed") objects are the store's own copies of what callers pass
 * in; persisted fields are the model's non-static, non-transient fields.
 */
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class InMemoryStore {

    private static final Map<String, InMemoryStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String path;
    final RealmSchema schema = new RealmSchema();
    /** Held by the writing thread for a whole transaction, and briefly by readers. */
    final ReentrantLock lock = new ReentrantLock();

    private volatile long version;
    private final Map<Class<?>, ArrayList<RealmModel>> tables = new LinkedHashMap<>();
    private final Set<RealmModel> managed = Collections.newSetFromMap(new IdentityHashMap<RealmModel, Boolean>());
    private Snapshot snapshot;

    private InMemoryStore(String path, long version) {
        this.path = path;
        this.version = version;
    }

    /**
     * Returns the store at the configuration's path. A new store starts at the configured schema
     * version; an existing one written with an older version is first migrated.
     */
    static InMemoryStore open(RealmConfiguration config) {
        synchronized (STORES) {
            InMemoryStore store = STORES.get(config.getPath());
            // A new store starts empty and lives only while the process runs, unlike Realm, which
            // keeps its data in a file at this path.
            if (store == null) {
                store = new InMemoryStore(config.getPath(), config.getSchemaVersion());
                STORES.put(config.getPath(), store);
                return store;
            }
            store.migrateIfNeeded(config);
            return store;
        }
    }

    private void migrateIfNeeded(RealmConfiguration config) {
        if (config.getSchemaVersion() == version) {
            return;
        }
        lock.lock();
        try {
            long newVersion = config.getSchemaVersion();
            if (newVersion < version) {
                throw new IllegalArgumentException(String.format(
                        "Provided schema version %d is less than last set version %d.", newVersion, version));
            }
            if (newVersion == version) {
                return;
            }
            RealmMigration migration = config.getMigration();
            if (migration == null) {
                // Realm throws RealmMigrationNeededException here; this stub throws
                // IllegalStateException with a similar message.
                throw new IllegalStateException("Migration is required due to the following errors:\n"
                        + "- Schema version changed from " + version + " to " + newVersion
                        + ", but no migration was supplied in the RealmConfiguration for " + path);
            }
            migration.migrate(new DynamicRealm(this), version, newVersion);
            version = newVersion;
        } finally {
            lock.unlock();
        }
    }

    // ---- transactions -------------------------------------------------------------------------

    /** Called with the lock held: remembers the tables and every managed object's field values. */
    void beginWrite() {
        snapshot = new Snapshot();
    }

    void commitWrite() {
        snapshot = null;
    }

    /** Puts the tables, the managed set and the objects' field values back as they were. */
    void rollbackWrite() {
        Snapshot s = snapshot;
        snapshot = null;
        if (s == null) {
            return;
        }
        tables.clear();
        tables.putAll(s.tables);
        managed.clear();
        managed.addAll(s.managed);
        for (Map.Entry<RealmModel, Object[]> entry : s.values.entrySet()) {
            writeFields(entry.getKey(), entry.getValue());
        }
    }

    private final class Snapshot {
        final Map<Class<?>, ArrayList<RealmModel>> tables = new LinkedHashMap<>();
        final Set<RealmModel> managed = Collections.newSetFromMap(new IdentityHashMap<RealmModel, Boolean>());
        final Map<RealmModel, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, ArrayList<RealmModel>> entry : InMemoryStore.this.tables.entrySet()) {
                tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            managed.addAll(InMemoryStore.this.managed);
            for (RealmModel object : InMemoryStore.this.managed) {
                values.put(object, readFields(object));
            }
        }
    }

    // ---- rows ---------------------------------------------------------------------------------

    boolean isManaged(RealmModel object) {
        return managed.contains(object);
    }

    /** Stores a copy of the unmanaged object and returns that copy. */
    <E extends RealmModel> E insertCopy(E object) {
        // No primary-key check is made, so a duplicate key is stored as another row, unlike Realm,
        // which throws on a duplicate primary key.
        E copy = copyOf(object);
        ArrayList<RealmModel> table = tables.get(copy.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(copy.getClass(), table);
        }
        table.add(copy);
        managed.add(copy);
        return copy;
    }

    /** The managed objects of one class, in table order. */
    List<RealmModel> rows(Class<?> clazz) {
        ArrayList<RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<RealmModel>() : new ArrayList<>(table);
    }

    boolean delete(RealmModel object) {
        if (!managed.remove(object)) {
            return false;
        }
        ArrayList<RealmModel> table = tables.get(object.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
        }
        return true;
    }

    // ---- reflection over persisted fields -----------------------------------------------------

    static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        fields = Collections.unmodifiableList(fields);
        FIELDS.put(clazz, fields);
        return fields;
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : persistedFields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException(String.format(
                "Invalid query: field '%s' not found in class '%s'.", fieldName, clazz.getSimpleName()));
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] readFields(Object object) {
        List<Field> fields = persistedFields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), object);
        }
        return values;
    }

    static void writeFields(Object object, Object[] values) {
        List<Field> fields = persistedFields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(object, values[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new instance of the object's class (through its no-argument constructor) with the same field values. */
    @SuppressWarnings("unchecked")
    static <E> E copyOf(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            // Field values are copied one level deep, so linked objects and lists are shared with
            // the source, unlike Realm, which stores copies of linked objects as well.
            writeFields(copy, readFields(object));
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + object.getClass().getName()
                    + " must have a no-argument constructor to be stored in Realm", e);
        }
    }
}
