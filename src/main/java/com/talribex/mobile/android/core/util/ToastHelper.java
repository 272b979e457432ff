/*
 * Shows a toast whose view is a plain TextView: black 18sp text on the rect_shape drawable, padded
 * on every side, placed with the caller's gravity and duration.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import com.talribex.mobile.android.core.R;

public class ToastHelper {

    public static void showToast(Context context, int gravity, String msg, int duration) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 5dp to pixels, truncating; e.g. density 2.0 gives 10 and density 1.5 gives 7.
        int padding = (int)(5.f * scale);

        Toast toast = new Toast(context);
        // The y offset of 20 is in raw pixels and is not scaled by density.
        toast.setGravity(gravity, 0, 20);

        TextView textView = new TextView(context);
        // setBackground needs API level 16, so older versions fall back to setBackgroundDrawable.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            textView.setBackground(context.getResources().getDrawable(R.drawable.rect_shape));
        else
            textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_shape));
        textView.setTextColor(Color.BLACK);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(18);
        textView.setText(msg);

        toast.setView(textView);

        toast.setDuration(duration);

        toast.show();
    }

}
