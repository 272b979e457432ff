/*
 * Holds five theme colors (normal and selected text, normal and selected background, and
 * delimeterColor) read from the app's color resources into one shared instance that callers reach
 * through getInstance(Context).
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.talribex.mobile.android.core.R;

public class ThemeManager {
   private static ThemeManager instance = new ThemeManager();

    /**
     * Calls init with the given context whenever inited is false, so the colors come from that
     * context's resources; the same instance is returned every time.
     */
    public static ThemeManager getInstance(Context context) {
        if(!instance.inited)
            instance.init(context);

        return instance;
    }

    private int normalTextColor;
    private int normalBackgroundColor;
    private int selectedTextColor;
    private int selectedBackgroundColor;
    private int delimeterColor;
    private boolean inited;

    /**
     * Resources.getColor throws Resources.NotFoundException if one of these color ids is missing.
     */
    private void init(Context context) {
        Resources resources = context.getResources();
        this.normalTextColor = resources.getColor(R.color.textColorNormal);
        this.normalBackgroundColor = resources.getColor(R.color.backgroundNormal);
        this.selectedTextColor = resources.getColor(R.color.textColorSelected);
        this.selectedBackgroundColor = resources.getColor(R.color.backgroundSelected);
        this.delimeterColor = resources.getColor(R.color.delimeterColor);
    }

    public int getNormalBackgroundColor() {
        return normalBackgroundColor;
    }

    public int getNormalColor() {
        return normalTextColor;
    }

    public int getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public int getSelectedColor() {
        return selectedTextColor;
    }

    public int getDelimeterColor() {
        return delimeterColor;
    }

}
