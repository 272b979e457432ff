package com.google.android.gms.analytics;

/** Stand-in for Google Analytics' Tracker: it sends nothing. */
public class Tracker {
}
