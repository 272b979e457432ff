package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class ImageUtil {

    /**
     * The bitmap recoloured to color, keeping its alpha.
     */
    public static BitmapDrawable updateDrawableColor(Resources resources, int color, Bitmap bitmap) {
        return new BitmapDrawable(resources, fillAlpha(bitmap, color));
    }

    /**
     * The alpha mask of the bitmap filled with the theme's selected colour (selected true) or
     * its normal colour.
     */
    public static Bitmap extractAlphaAndSetColor(Context context, boolean selected, Bitmap bitmap) {
        ThemeManager themeManager = ThemeManager.getInstance(context);
        return fillAlpha(bitmap, selected ? themeManager.getSelectedColor() : themeManager.getNormalColor());
    }

    private static Bitmap fillAlpha(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
