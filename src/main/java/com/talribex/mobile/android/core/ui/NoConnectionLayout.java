/*
 * Arranges up to four children by index into one centred group. Child 0 is a large square, child 1
 * a smaller square centred on child 0's lower edge, child 2 a square centred slightly above child
 * 0's middle, and child 3 a square on the same centre as child 1. Every size comes from a single
 * minSize worked out in onMeasure, and this view measures minSize wide by minSize plus half of
 * child 1 tall. onLayout relies only on the children's measured sizes and on density, which is
 * read once at construction.
 */
package com.talribex.mobile.android.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class NoConnectionLayout extends ViewGroup {

    private float density;

    public NoConnectionLayout(Context context) {
        super(context);
        init(context);
    }

    public NoConnectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NoConnectionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        // A fifth child makes measuring throw. Any smaller count works, since each child step
        // below is guarded by the count.
        if (childCount > 4) throw new RuntimeException("Wrong child number");
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height, which UNSPECIFIED specs commonly carry, is replaced by the screen height
        // minus 70 dp.
        if (h == 0) {
            h = getResources().getDisplayMetrics().heightPixels - (int) (70 * density);
        }
        // With density 3 and a 1080 x 1920 spec, minSize is 1080 - 180 = 900 pixels.
        int minSize = (int) (Math.min(w, h) - 60 * density);
        if (childCount > 0) {
            View v = getChildAt(0);
            int msc = MeasureSpec.makeMeasureSpec(minSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            v.measure(msc, msc);
        }
        int buttonSize = 0;
        if (childCount > 1) {
            View v = getChildAt(1);
            buttonSize = minSize / 2;
            // There half of minSize is 450 pixels, which is above 120 dp (360 pixels), so the size
            // becomes 360.
            if (buttonSize > 120 * density) buttonSize = (int) (120 * density);
            int msc = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
            v.measure(msc, msc);
        }
        if (childCount > 2) {
            View v = getChildAt(2);
            int msc = MeasureSpec.makeMeasureSpec((int) (minSize / 1.2f), MeasureSpec.EXACTLY);
            v.measure(msc, msc);
        }
        if (childCount > 3) {
            View v = getChildAt(3);
            // This gives 900 / 2.44 = 368 after truncation, while child 2 above got 900 / 1.2 =
            // 750.
            int msc = MeasureSpec.makeMeasureSpec((int) (minSize / 2.44f), MeasureSpec.EXACTLY);
            v.measure(msc, msc);
        }
        h = minSize + buttonSize / 2;
        // The wanted size, 900 x 1080 in the example, is taken as is under UNSPECIFIED, capped by
        // the spec under AT_MOST, and replaced by the spec under EXACTLY.
        setMeasuredDimension(resolveSize(minSize, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int w = r - l;
        int h = b - t;
        int size = 0;
        int dy = 0;
        if (childCount > 0) {
            View v = getChildAt(0);
            size = v.getMeasuredWidth();
            int contentHeight = v.getMeasuredHeight();
            if (childCount > 1) {
                View button = getChildAt(1);
                contentHeight += button.getMeasuredHeight() / 2;
            }
            // The group centred vertically is child 0 plus the half of child 1 below it. With h
            // 1080 and no padding, 900 + 180 fills it and dy is 0, and a 1080 width gives dx 90.
            dy = (h - getPaddingTop() - getPaddingBottom() - contentHeight) / 2;
            int dx = (w - getPaddingLeft() - getPaddingRight() - size) / 2;
            v.layout(getPaddingLeft() + dx, getPaddingTop() + dy, getPaddingLeft() + dx + size, getPaddingTop() + dy + size);
        }
        if (childCount > 1) {
            View v = getChildAt(1);
            float x = w / 2;
            // This is centred on child 0's lower edge. With the numbers above it covers 720..1080
            // vertically.
            float y = getPaddingTop() + size + dy;
            int smallSize = v.getMeasuredWidth() / 2;
            v.layout((int)(x - smallSize), (int)(y - smallSize), (int)(x + smallSize), (int)(y + smallSize));
        }
        if (childCount > 2) {
            View v = getChildAt(2);
            float x = w / 2;
            // The centre of child 0, raised 20 dp, gives 450 - 60 = 390 in the example.
            float y = getPaddingTop() + size / 2 + dy - 20 * density;
            int sizeX = v.getMeasuredWidth() / 2;
            int sizeY = v.getMeasuredHeight() / 2;
            v.layout((int)(x - sizeX), (int)(y - sizeY), (int)(x + sizeX), (int)(y + sizeY));
        }
        if (childCount > 3) {
            View v = getChildAt(3);
            float x = w / 2;
            float y = getPaddingTop() + size + dy;
            int smallSize = v.getMeasuredWidth() / 2;
            v.layout((int)(x - smallSize), (int)(y - smallSize), (int)(x + smallSize), (int)(y + smallSize));
        }
    }
}
