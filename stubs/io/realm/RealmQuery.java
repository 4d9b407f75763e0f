// Stand-in for Realm: filters and sorts stored objects on a named long field.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> found;

    RealmQuery(List<E> found) {
        this.found = found;
    }

    static long value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return ((Number) field.get(object)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    private RealmQuery<E> between(String fieldName, long min, long max) {
        List<E> kept = new ArrayList<>();
        for (E object : found) {
            long value = value(object, fieldName);
            if (value >= min && value <= max) kept.add(object);
        }
        return new RealmQuery<>(kept);
    }

    /**
     * Each filter returns a new query over the objects it kept, whereas Realm's filter methods
     * narrow the same query and return it.
     */
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return between(fieldName, value, Long.MAX_VALUE);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return between(fieldName, Long.MIN_VALUE, value);
    }

    public RealmResults<E> findAllSorted(final String fieldName, final Sort sort) {
        RealmResults<E> results = new RealmResults<>(found);
        Collections.sort(results, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                int order = Long.compare(value(a, fieldName), value(b, fieldName));
                return sort == Sort.ASCENDING ? order : -order;
            }
        });
        return results;
    }
}
