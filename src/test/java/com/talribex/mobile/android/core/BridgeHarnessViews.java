/*
 * Searches a view tree depth-first, parent before children and children in index order, and
 * returns the first view that is an instance of the class, or null when none is.
 */
package com.talribex.mobile.android.core;

import android.view.View;
import android.view.ViewGroup;

/** Finds views in a tree by class. */
public class BridgeHarnessViews {
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
