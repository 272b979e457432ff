/*
 * Keeps one Tracker per TrackerName in a map behind an eagerly created singleton. getTracker
 * builds a missing tracker from the global_tracker resource with the application as context and
 * returns the cached one on later calls. It therefore needs RBCApplication's onCreate to have run
 * first.
 */
package com.talribex.mobile.android.core;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TrackerManager
{   // Возвращает Tracker для Google Analytics, создавая его
    // из global_tracker.xml при первом запросе.
    public enum TrackerName
    {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    private static TrackerManager instance = new TrackerManager();

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private TrackerManager()
    {
    }

    public static TrackerManager getInstance()
    {
        return instance;
    }

    /**
     * Synchronized so that two threads asking for the same name at once cannot both create a
     * tracker.
     */
    synchronized Tracker getTracker(TrackerName trackerId)
    {
        if (!mTrackers.containsKey(trackerId))
        {
            GoogleAnalytics analytics;
            Tracker t;

            analytics = GoogleAnalytics.getInstance(RBCApplication.getApplication());
            t = analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
