/*
 * Starts crash reporting and gets the global tracker before RBCActivity's own onCreate runs.
 */
package com.talribex.mobile.android.core;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class TalribexActivity extends RBCActivity {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Crashlytics.start(this);
    TrackerManager.getInstance().getTracker(TrackerManager.TrackerName.GLOBAL_TRACKER);

    super.onCreate(savedInstanceState);
  }
}
