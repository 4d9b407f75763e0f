/*
 * Holds the push-message permission name as a constant for code to reference.
 */
package io.cysator.androidwrapper;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive push notifications
         */
        public static final String C2D_MESSAGE = "com.solvimex.smdbdemo.permission.C2D_MESSAGE";
    }
}
