// Stand-in for Realm (the served versions lack findAllSorted and need Android-only native parts):
// a small working in-memory store, one per process.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm {
    private static final Realm defaultInstance = new Realm();

    private final List<RealmObject> objects = new CopyOnWriteArrayList<>();
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private int openCount;

    public static void init(Context context) {}

    /**
     * Each call takes one more hold on the one store, which close() gives back.
     */
    public static Realm getDefaultInstance() {
        synchronized (defaultInstance) {
            defaultInstance.openCount++;
        }
        return defaultInstance;
    }

    public synchronized void close() {
        if (openCount > 0) openCount--;
    }

    public synchronized boolean isClosed() {
        return openCount == 0;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : objects)
            if (clazz.isInstance(object)) found.add(clazz.cast(object));
        return new RealmQuery<>(found);
    }

    public void beginTransaction() {}

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getConstructor().newInstance();
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Listeners hear of the change here; one may remove itself while it is called.
     */
    public void commitTransaction() {
        for (RealmChangeListener<Realm> listener : listeners) listener.onChange(this);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }
}
