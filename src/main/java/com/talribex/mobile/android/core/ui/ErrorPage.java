/*
 * Sizes and places up to three descendant views, found by the ids refresh, image and text, using
 * the smaller side of this view's measure specs. onMeasure measures each view that exists, then
 * lets the inherited measure step set this view's own size from the specs. onLayout reads those
 * measured sizes back: it centres the image and the text over each other, and centres the refresh
 * view along the bottom edge. A missing view is skipped in both passes.
 */
package com.talribex.mobile.android.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talribex.mobile.android.core.R;

public class ErrorPage extends ViewGroup {

    public ErrorPage(Context context) {
        super(context);
        init(null, 0);
    }

    public ErrorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ErrorPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Spec sizes are read whatever their mode, so an UNSPECIFIED spec of 0 gives a minSize of
        // 0, and the image and text are measured at zero width.
        int minSize = Math.min(width, height);
        View refresh = findViewById(R.id.refresh);
        View image = findViewById(R.id.image);
        View text = findViewById(R.id.text);
        if (refresh != null) refresh.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (image != null) {
            // For a 400 x 800 spec, minSize is 400 and the image is measured as a 300 x 300
            // square.
            int imageSize = (int) (minSize * 0.75f);
            image.measure(MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY));
        }
        if (text != null) {
            int textViewSize = (int) (minSize * 0.6f);
            // The first pass fixes the width at 60% of minSize and lets the text choose its
            // height. In the 400 x 800 case, a 100-pixel-high result is measured again as 240 x
            // 240.
            text.measure(MeasureSpec.makeMeasureSpec(textViewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textViewSize, MeasureSpec.UNSPECIFIED));
            int textMeasuredHeight = text.getMeasuredHeight();
            // Text shorter than its width is stretched to a square
            if (textMeasuredHeight < textViewSize) text.measure(MeasureSpec.makeMeasureSpec(textViewSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(textViewSize, MeasureSpec.EXACTLY));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View refresh = findViewById(R.id.refresh);
        View image = findViewById(R.id.image);
        View text = findViewById(R.id.text);
        int w = r - l;
        int h = b - t;
        if (refresh != null) {
            int refreshWidth = refresh.getMeasuredWidth();
            int refreshHeight = refresh.getMeasuredHeight();
            // Left and right edges are the middle minus and plus half the measured width, and the
            // bottom rests on the bottom padding. Top and side padding are not used.
            refresh.layout(w / 2 - refreshWidth / 2,
                    h - getPaddingBottom() - refreshHeight,
                    w / 2 + refreshWidth / 2,
                    h - getPaddingBottom());
        }
        if (image != null) {
            int imageWidth = image.getMeasuredWidth();
            int imageHeight = image.getMeasuredHeight();
            // With w 400 and h 800, the 300-pixel image spans 50..350 across and 250..550 down.
            // The text is centred on the same point.
            image.layout(w / 2 - imageWidth / 2,
                    h / 2 - imageHeight / 2,
                    w / 2 + imageWidth / 2,
                    h / 2 + imageHeight / 2);
        }
        if (text != null) {
            int textWidth = text.getMeasuredWidth();
            int textHeight = text.getMeasuredHeight();
            text.layout(w / 2 - textWidth / 2, h / 2 - textHeight / 2, w / 2 + textWidth / 2, h / 2 + textHeight / 2);
        }
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ErrorPage, defStyle, 0);
        a.recycle();
    }
}
