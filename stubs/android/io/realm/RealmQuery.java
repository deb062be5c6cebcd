/*
 * Stand-in for Realm Java's io.realm.RealmQuery: conditions on the persisted fields of one model
 * class (looked up by field name through reflection), evaluated against the in-memory store when
 * the results are asked for.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private static final List<Class<?>> INTEGER_TYPES = Arrays.<Class<?>>asList(
            byte.class, Byte.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class);

    private interface Condition {
        boolean matches(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Rows whose integer field equals the value (a null value matches a null field). */
    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        realm.checkIfValid();
        final Field field = integerField(fieldName);
        if (value == null && field.getType().isPrimitive()) {
            throw new IllegalArgumentException("Trying to compare a non-nullable field '" + fieldName + "' with null.");
        }
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = InMemoryStore.get(field, object);
                if (value == null || fieldValue == null) {
                    return value == null && fieldValue == null;
                }
                return ((Number) fieldValue).longValue() == value.longValue();
            }
        });
        return this;
    }

    /** Rows whose string field equals one of the values. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        realm.checkIfValid();
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        final Field field = InMemoryStore.field(clazz, fieldName);
        if (field.getType() != String.class) {
            throw typeMismatch(fieldName, field, "STRING");
        }
        final List<String> accepted = new ArrayList<>(Arrays.asList(values));
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return accepted.contains((String) InMemoryStore.get(field, object));
            }
        });
        return this;
    }

    /** Rows whose integer field lies between from and to, both included. */
    public RealmQuery<E> between(String fieldName, final long from, final long to) {
        realm.checkIfValid();
        final Field field = integerField(fieldName);
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Object fieldValue = InMemoryStore.get(field, object);
                if (fieldValue == null) {
                    return false;
                }
                long v = ((Number) fieldValue).longValue();
                return v >= from && v <= to;
            }
        });
        return this;
    }

    /** All matching rows in table order. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        // Rows are matched once, at this call, and the RealmResults holds that fixed list, so
        // later writes to the store never show up in it. Realm Java's results are live and update
        // themselves.
        return new RealmResults<>(realm, evaluate());
    }

    /** All matching rows ordered by one field (nulls first when ascending). */
    public RealmResults<E> findAllSorted(String fieldName, final Sort sortOrder) {
        realm.checkIfValid();
        if (sortOrder == null) {
            throw new IllegalArgumentException("A non-null Sort must be provided");
        }
        final Field field = InMemoryStore.field(clazz, fieldName);
        Class<?> type = field.getType();
        if (!(INTEGER_TYPES.contains(type) || type == String.class || type == boolean.class || type == Boolean.class
                || type == float.class || type == Float.class || type == double.class || type == Double.class
                || type == java.util.Date.class)) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch - "
                    + type.getSimpleName() + " cannot be sorted.");
        }
        List<E> rows = evaluate();
        Collections.sort(rows, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E left, E right) {
                Object a = InMemoryStore.get(field, left);
                Object b = InMemoryStore.get(field, right);
                int result;
                if (a == null || b == null) {
                    result = a == null ? (b == null ? 0 : -1) : 1;
                } else if (a instanceof Number && !(a instanceof Float || a instanceof Double)) {
                    result = Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                } else {
                    result = ((Comparable) a).compareTo(b);
                }
                return sortOrder == Sort.ASCENDING ? result : -result;
            }
        });
        // Like findAll, the sorted list is a snapshot taken at this call and keeps its rows and
        // order when the store later changes.
        return new RealmResults<>(realm, rows);
    }

    @SuppressWarnings("unchecked")
    private List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        realm.store.lock.lock();
        try {
            for (RealmModel object : realm.store.rows(clazz)) {
                boolean match = true;
                for (Condition condition : conditions) {
                    if (!condition.matches(object)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    rows.add((E) object);
                }
            }
        } finally {
            realm.store.lock.unlock();
        }
        return rows;
    }

    private Field integerField(String fieldName) {
        Field field = InMemoryStore.field(clazz, fieldName);
        if (!INTEGER_TYPES.contains(field.getType())) {
            throw typeMismatch(fieldName, field, "INTEGER");
        }
        return field;
    }

    private IllegalArgumentException typeMismatch(String fieldName, Field field, String expected) {
        return new IllegalArgumentException(String.format("Field '%s': type mismatch. Was %s, expected %s.",
                fieldName, field.getType().getSimpleName(), expected));
    }
}
