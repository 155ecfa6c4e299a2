/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.selmerex.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission Definitions
         */

        public static final String C2D_MESSAGE = "com.selmerex.android.permission.C2D_MESSAGE";
    }
}
