package com.talribex.mobile.android.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talribex.mobile.android.core.util.ThemeManager;

/**
 * The icon of a menu row: shown in the theme's selected colour when its row is active, else in
 * the normal colour, matching the row's text.
 */
public class ExtendedImageView extends ImageView {
    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActive(false);
    }

    public void setActive(boolean active) {
        ThemeManager themeManager = ThemeManager.getInstance(getContext());
        setColorFilter(active ? themeManager.getSelectedColor() : themeManager.getNormalColor());
    }
}
