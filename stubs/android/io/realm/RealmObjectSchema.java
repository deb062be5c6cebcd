/*
 * Stand-in for Realm Java's io.realm.RealmObjectSchema: the fields, indexes and primary key of one
 * class in a store's schema, as declared by a migration.
 */
package io.realm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private static final int MAX_FIELD_NAME_LENGTH = 63;
    private static final List<Class<?>> SUPPORTED_TYPES = Arrays.<Class<?>>asList(
            String.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            byte.class, Byte.class, boolean.class, Boolean.class, float.class, Float.class,
            double.class, Double.class, byte[].class, Date.class);
    private static final List<Class<?>> INDEXABLE_TYPES = Arrays.<Class<?>>asList(
            String.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            byte.class, Byte.class, boolean.class, Boolean.class, Date.class);

    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private final Set<String> indexed = new HashSet<>();
    private final Set<String> required = new HashSet<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** Adds a field of a supported type; primitive types are required (not nullable). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (fieldName.length() > MAX_FIELD_NAME_LENGTH) {
            throw new IllegalArgumentException("Field name is currently limited to max "
                    + MAX_FIELD_NAME_LENGTH + " characters: " + fieldName);
        }
        if (fieldType == null || !SUPPORTED_TYPES.contains(fieldType)) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName
                    + "(" + fieldType + ")");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        // If an attribute below throws, the field stays added along with any required or index
        // mark already set. Realm Java removes the new column before rethrowing.
        fields.put(fieldName, fieldType);
        if (fieldType.isPrimitive()) {
            required.add(fieldName);
        }
        if (attributes != null) {
            for (FieldAttribute attribute : attributes) {
                if (attribute == FieldAttribute.INDEXED) {
                    addIndex(fieldName);
                } else if (attribute == FieldAttribute.PRIMARY_KEY) {
                    if (primaryKey != null) {
                        throw new IllegalStateException(className + " already has a primary key: " + primaryKey);
                    }
                    // Any supported type can become the primary key here, including float, double,
                    // byte[] and Date. Realm Java accepts only String and integer fields.
                    primaryKey = fieldName;
                    indexed.add(fieldName);
                } else if (attribute == FieldAttribute.REQUIRED) {
                    required.add(fieldName);
                }
            }
        }
        return this;
    }

    /** Adds a search index to a field that was already added. */
    public RealmObjectSchema addIndex(String fieldName) {
        Class<?> type = fields.get(fieldName);
        if (type == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        if (!INDEXABLE_TYPES.contains(type)) {
            throw new IllegalStateException("Field '" + fieldName + "' of type " + type.getSimpleName()
                    + " can not be indexed");
        }
        if (!indexed.add(fieldName)) {
            throw new IllegalStateException("Field is already indexed: " + fieldName);
        }
        return this;
    }
}
