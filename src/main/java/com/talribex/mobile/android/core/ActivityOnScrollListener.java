package com.talribex.mobile.android.core;

/**
 * Implemented by the hosting activity so scrolling content can toggle the action bar and close
 * menus.
 */
public interface ActivityOnScrollListener {

    /**
     * Closes or open the action bar
     * @param open True to open, false to close
     */
    public void showActionBar(boolean open);

    /**
     * Closes an open menu.
     */
    public void closeMenu();

}
