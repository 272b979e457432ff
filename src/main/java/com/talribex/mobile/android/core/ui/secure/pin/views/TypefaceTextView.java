package com.talribex.mobile.android.core.ui.secure.pin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The step text of the lock screens. */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
