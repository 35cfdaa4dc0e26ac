/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.zalnovio.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalnovio.app.permission.C2D_MESSAGE";
    }
}
