package com.talribex.mobile.android.core.ui.secure.pin.views;

/** Receives the key presses of a {@link KeyboardView}. */
public interface KeyboardButtonClickedListener {

    void onKeyboardClick(KeyboardButtonEnum keyboardButtonEnum);

    void onRippleAnimationEnd();
}
