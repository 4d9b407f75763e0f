// Stand-in for Realm: the order of sorted results.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
