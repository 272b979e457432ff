package com.talribex.mobile.android.project;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talribex.mobile.android.reveal";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "reveal";
    public static final int VERSION_CODE = 730;
    public static final String VERSION_NAME = "1.38";
}
