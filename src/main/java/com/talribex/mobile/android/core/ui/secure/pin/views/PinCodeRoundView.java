/*
 * Draws four circles in a row, filling as many as refresh was last given and outlining the rest.
 */
package com.talribex.mobile.android.core.ui.secure.pin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows the four places of a PIN code, as many of them filled as digits were entered. */
public class PinCodeRoundView extends View {
    private static final int PLACES = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int filled;

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void refresh(int filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes a fixed 32 dp square per place, 128 by 32 dp in all, whatever size the parent
        // offers.
        setMeasuredDimension((int) (PLACES * 32 * density), (int) (32 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 8 * density;
        for (int i = 0; i < PLACES; i++) {
            paint.setColor(Color.WHITE);
            // With filled 2 the first two circles are solid; values above 4 fill all of them, and
            // 0 or less fill none.
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            // Centres sit 16 dp into each 32 dp square, e.g. place 2 at 80 dp.
            canvas.drawCircle((16 + 32 * i) * density, 16 * density, radius, paint);
        }
    }
}
