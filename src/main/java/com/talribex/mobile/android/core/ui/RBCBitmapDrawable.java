/*
 * Bitmap drawable that also carries the URL string passed at construction, returned by getIconUrl.
 */
package com.talribex.mobile.android.core.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RBCBitmapDrawable extends BitmapDrawable{
     /**
      * Final and set only in the constructor, with no null check.
      */
     private final String iconUrl;
     public String getIconUrl() {
          return iconUrl;
     }
     public RBCBitmapDrawable(Resources resources, Bitmap bitmap, String iconUrl) {
          super(resources, bitmap);
          this.iconUrl = iconUrl;
     }
}
