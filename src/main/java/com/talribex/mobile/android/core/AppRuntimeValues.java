package com.talribex.mobile.android.core;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton, so the splash timer runs once per process rather than once per activity.
 */
public class AppRuntimeValues {

  private static AppRuntimeValues instance = new AppRuntimeValues();

  private AppRuntimeValues() {
  }

  public static AppRuntimeValues getInstance() {
    return instance;
  }

  public interface SplashFinishListener {

    void finished();
  }

  private long lastSplashOpenTime;

  private ScheduledExecutorService splashScheduler = Executors.newScheduledThreadPool(1);
  private ScheduledFuture<?> splashCloseFuture;
  private SplashFinishListener splashListener;
  private WeakReference<SplashFinishListener> finishListenerRef;
  private AtomicBoolean startSplash = new AtomicBoolean(true);

  /**
   * Set the listener for finish splash activity
   *
   * @param splashListener the listener for finish splash activity
   */
  public void setSplashFinishLister(SplashFinishListener splashListener) {

    this.splashListener = splashListener;
  }

  /**
   * Load splash; the first call schedules the splash end after 5 seconds. Returns false once the splash has finished.
   *
   * @param finishListener the listener for finish splash activity
   */
  public boolean startSplash(SplashFinishListener finishListener) {

    // Replaced on every call, so only the latest listener (besides the one from the setter) is
    // told when the timer fires; held weakly so a finished activity can still be collected.
    finishListenerRef = new WeakReference<SplashFinishListener>(finishListener);

    boolean startSplash = true;
    // Only the first call schedules the timer; later calls just report whether it is still
    // pending.
    if (splashCloseFuture == null) {

      Log.i("TAG", "Splash Started");

      splashCloseFuture = splashScheduler.schedule(new Runnable() {

        @Override
        public void run() {

          Log.i("TAG", "Splash Done");

          if (finishListenerRef != null) {

            // Cleared before notifying, so startSplash returns false from now on even if the
            // listener has already been collected.
            AppRuntimeValues.this.startSplash.set(false);

            SplashFinishListener listener = finishListenerRef.get();
            if (listener != null) {

              listener.finished();
            }

            // the listener given through setSplashFinishLister is told as well
            if (splashListener != null) {

              splashListener.finished();
            }
          }
        }
      }, 5, TimeUnit.SECONDS);
    }
    else {

      startSplash = this.startSplash.get();
    }

    return startSplash;
  }
}
