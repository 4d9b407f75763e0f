// Stand-in for Realm: hears each committed change.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
