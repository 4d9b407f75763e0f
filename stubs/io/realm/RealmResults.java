// Stand-in for Realm: the results of a query.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain copied list, not live like Realm's results.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults(List<E> found) {
        super(found);
    }

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }

    public Number sum(String fieldName) {
        long sum = 0;
        for (E object : this) sum += RealmQuery.value(object, fieldName);
        return sum;
    }
}
