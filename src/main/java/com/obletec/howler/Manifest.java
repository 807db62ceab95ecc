package com.obletec.howler;

/**
 * Copies of the android manifest file
 */
public final class Manifest {
    /**
     * Permission name for C2DM push messages, matching the manifest.
     */
    public static final class permission {
        // C2DM
        public static final String C2D_MESSAGE = "com.obletec.jjapp.permission.C2D_MESSAGE";
    }
}
