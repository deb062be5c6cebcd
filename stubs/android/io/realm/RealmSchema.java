/*
 * Stand-in for Realm Java's io.realm.RealmSchema: the classes (tables) a store declares, as edited by
 * a migration.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    private static final int MAX_CLASS_NAME_LENGTH = 57;

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    /** Adds a new, empty class to the schema; a name that already exists is refused. */
    public synchronized RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Null or empty class names are not allowed");
        }
        if (className.length() > MAX_CLASS_NAME_LENGTH) {
            throw new IllegalArgumentException("Class name is too long. Limit is " + MAX_CLASS_NAME_LENGTH
                    + " characters: " + className.length());
        }
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }
}
