/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.talribex.mobile.android.project;

public final class Manifest {
    public static final class permission {
        /**
         * Prefixed with the application ID shown in BuildConfig.
         */
        public static final String C2D_MESSAGE = "com.talribex.mobile.android.reveal.permission.C2D_MESSAGE";
    }
}
