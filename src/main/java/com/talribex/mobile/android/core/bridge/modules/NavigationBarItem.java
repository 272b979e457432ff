/*
 * Holds the id, title, icon and loading flag of one navigation bar button; the constructor sets
 * them once and the NavigationBarInterface getters read them, and no method here changes them.
 */
package com.talribex.mobile.android.core.bridge.modules;

import com.talribex.mobile.android.core.bridge.interfaces.NavigationBarInterface;

public class NavigationBarItem implements NavigationBarInterface {

    private int id;

    /**
     * Item title
     */
    private final String title;

    private String icon;

    /**
     * Loading state
     */
    private final boolean loading;

    /**
     * Constructor
     * @param id
     * @param text
     * @param icon
     * @param loading
     */
    public NavigationBarItem(int id, String text,String icon, boolean loading){
       this.id = id;
        // The text argument becomes the title that getTitle returns.
        this.title = text;
        this.icon = icon;
        this.loading = loading;
    }



@Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getIcon() {
        return icon;
    }

}
