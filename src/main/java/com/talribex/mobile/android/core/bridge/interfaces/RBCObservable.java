/*
 * Lets the bridge switch a module's sending of a named event on or off.
 */
package com.talribex.mobile.android.core.bridge.interfaces;

import android.content.Context;

public interface RBCObservable {

    void addObserver(Context context,String eventName);

    void removeObserver(String eventName);

}
