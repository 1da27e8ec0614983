/*
 * Holds the constant string for the app's C2D_MESSAGE permission.
 */
package com.lorvorio.xmini;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorvorio.xmini.permission.C2D_MESSAGE";
    }
}
