/*
 * Holds one permission name built on the application ID.
 */
package com.valrenex.blast;

public final class Manifest {

    public static final class permission {
        static public final String C2D_MESSAGE = "com.valrenex.blast.nep.permission.C2D_MESSAGE";
    }
}
