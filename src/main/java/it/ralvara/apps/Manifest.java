/*
 * Holds the receive-message permission name as a compile-time constant.
 */
package it.ralvara.apps;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ralvara.opera.permission.C2D_MESSAGE";
    }
}
