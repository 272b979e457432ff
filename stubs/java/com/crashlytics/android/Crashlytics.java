package com.crashlytics.android;

import android.content.Context;

/** Stand-in for Crashlytics crash reporting, which is not served here: start() reports nothing. */
public class Crashlytics {
    public static void start(Context context) {
    }
}
