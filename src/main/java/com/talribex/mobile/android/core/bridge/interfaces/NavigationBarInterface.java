/*
 * Read-only view of a navigation bar entry: its id, title, icon and loading flag.
 */
package com.talribex.mobile.android.core.bridge.interfaces;

public interface NavigationBarInterface {

    int getId();
    String getTitle();
    String getIcon();
    boolean isLoading();

}
