/*
 * Builds a fixed four-row keypad in code and forwards each key press to a single listener. Every
 * press calls onKeyboardClick with the key and then onRippleAnimationEnd straight away, in that
 * order. A press does nothing while no listener is set.
 */
package com.talribex.mobile.android.core.ui.secure.pin.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** A ten-digit keypad with a clear key; each press is handed to the listener. */
public class KeyboardView extends LinearLayout {
    /**
     * Layout of the keypad, top to bottom; the null slot becomes an empty view so that 0 sits
     * under 8 and clear sits under 9.
     */
    private static final KeyboardButtonEnum[][] ROWS = {
            {KeyboardButtonEnum.BUTTON_1, KeyboardButtonEnum.BUTTON_2, KeyboardButtonEnum.BUTTON_3},
            {KeyboardButtonEnum.BUTTON_4, KeyboardButtonEnum.BUTTON_5, KeyboardButtonEnum.BUTTON_6},
            {KeyboardButtonEnum.BUTTON_7, KeyboardButtonEnum.BUTTON_8, KeyboardButtonEnum.BUTTON_9},
            {null, KeyboardButtonEnum.BUTTON_0, KeyboardButtonEnum.BUTTON_CLEAR}};

    private KeyboardButtonClickedListener listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (KeyboardButtonEnum[] keys : ROWS) {
            LinearLayout row = new LinearLayout(context);
            for (final KeyboardButtonEnum key : keys) {
                View cell;
                if (key == null) {
                    cell = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key == KeyboardButtonEnum.BUTTON_CLEAR ? "Clear" : String.valueOf(key.getButtonValue()));
                    button.setTextColor(Color.WHITE);
                    button.setBackgroundColor(Color.DKGRAY);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at click time, so one set after construction
                            // still receives presses.
                            if (listener != null) {
                                listener.onKeyboardClick(key);
                                listener.onRippleAnimationEnd();
                            }
                        }
                    });
                    cell = button;
                }
                // Zero width with weight 1 gives each of the three cells in a row an equal share
                // of the row's width; the margins are in pixels.
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(4, 4, 4, 4);
                row.addView(cell, params);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        this.listener = listener;
    }
}
