package com.talribex.mobile.android.core;

import com.talribex.mobile.android.core.storage.ApplicationItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Helper for push notifications
 */
public class PushHelper {

  public interface OnUrlUpdateListener {

    public void updateUrl();
  }

  public interface OnTokenUpdateListener {

    public void updateToken(String newToken);
  }

  /**
   * Process-wide singleton shared by the receiver and activities.
   */
  private static PushHelper instance = new PushHelper();

  private String token;
  private String lastPushUrl;
  private String lastPushAppScheme;
  private String lastPushAppPath;
  /**
   * Held weakly so registered listeners can still be collected. WeakReference keeps Object
   * equality, so adding the same listener twice makes two entries and two calls.
   */
  private HashSet<WeakReference<OnUrlUpdateListener>> pushListeners = new HashSet<WeakReference<OnUrlUpdateListener>>();

  private OnTokenUpdateListener tokenListener;

  private ApplicationItem currentApplication;

  private PushHelper() {
  }

  public static PushHelper getInstance() {
    return instance;
  }

  /**
   * Set the last pushed url, split it into scheme and path and notify the url listeners
   *
   * @param lastPushUrl the pushed url
   */
  public void setLastPushUrl(String lastPushUrl) {

    if (lastPushUrl != null) {

      int index = lastPushUrl.indexOf("://");
      if (index != -1) {

        this.lastPushUrl = lastPushUrl;

        lastPushAppScheme = lastPushUrl.substring(0, index);
        lastPushAppPath = lastPushUrl.substring(index + 3);

        if (pushListeners != null) {

          // Listeners run synchronously on the caller's thread; cleared references are skipped
          // here but only pruned in removePushListener.
          for (WeakReference<OnUrlUpdateListener> listener : pushListeners) {

            OnUrlUpdateListener l = listener.get();
            if (l != null) {
              l.updateUrl();
            }
          }
        }
      }
    }

  }

  /**
   * Get application scheme for the last push url
   *
   * @return the application scheme for the last push url or null
   */
  public String getLastPushAppScheme() {

    return lastPushAppScheme;
  }

  /**
   * Get application path for the last push url
   *
   * @return the application path for the last push url or null
   */
  public String getLastPushAppPath() {

    return lastPushAppPath;
  }

  /**
   * Add push listener
   *
   * @param pushListener the new push listener
   */
  public void addPushListener(OnUrlUpdateListener pushListener) {

    if (pushListener != null) {

      pushListeners.add(new WeakReference<OnUrlUpdateListener>(pushListener));
    }
  }

  /**
   * Remove push listener
   *
   * @param pushListener the push listener to remove
   */
  public void removePushListener(OnUrlUpdateListener pushListener) {

    if (pushListener != null) {

      ArrayList<WeakReference<OnUrlUpdateListener>> readyForDelete = new ArrayList<WeakReference<OnUrlUpdateListener>>();
      // Also prunes cleared references; removal happens after the loop to avoid modifying the set
      // while iterating.
      for (WeakReference<OnUrlUpdateListener> listener : pushListeners) {

        OnUrlUpdateListener l = listener.get();

        if (l == null || l == pushListener) {
          readyForDelete.add(listener);
        }
      }

      for (WeakReference<OnUrlUpdateListener> l : readyForDelete) {

        pushListeners.remove(l);
      }
    }
  }

  /**
   * Set token listener
   *
   * @param listener listener to be informed
   */
  public void setTokenListener(OnTokenUpdateListener listener) {

    // Only one token listener; a new one replaces the old.
    this.tokenListener = listener;
  }

  /**
   * Set new token
   *
   * @param token the new token
   */
  public void setToken(String token) {

    this.token = token;

    // Notified on every call, even when the token is null or unchanged.
    if (tokenListener != null) {

      tokenListener.updateToken(token);
    }
  }

  /**
   * Get the last pushed url
   *
   * @return the last pushed url or null if no push occurred
   */
  public String getLastPushUrl() {

    return lastPushUrl;
  }

  public String getToken() {

    return token;
  }

  /**
   * Set the current application
   *
   * @param currentApplication the current application
   */
  public void setCurrentApplication(ApplicationItem currentApplication) {

    this.currentApplication = currentApplication;
  }

  public void reset() {

    // Only scheme and path are cleared; getLastPushUrl still returns the last url.
    lastPushAppScheme = lastPushAppPath = null;
  }
}
