package com.google.android.gms.analytics;

/** Stand-in for Google Analytics' Tracker: it keeps the id of its configuration and sends nothing. */
public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
