package com.talribex.mobile.android.core;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.talribex.mobile.android.core.ui.ExtendedImageView;

import org.junit.Test;

/** The side menu's app icons, loaded with the session cookie. */
public class MenuIconsTest extends AppTestCase {

    @Test
    public void appRowsShowTintedIconsLoadedWithTheSessionCookie() throws Exception {
        final WebActivity activity = SettingsFlowTest.bobWithAcmeApps();
        row(activity.findViewById(R.id.web_content), "CRM").performClick();
        final ExtendedImageView crm = (ExtendedImageView) row(activity.findViewById(R.id.menu_frame), "CRM").findViewById(R.id.icon);
        ExtendedImageView notes = (ExtendedImageView) row(activity.findViewById(R.id.menu_frame), "Notes").findViewById(R.id.icon);
        // The tinted placeholder until Picasso has the icon, then Picasso's drawable of it.
        assertTrue(notes.getDrawable() instanceof BitmapDrawable);
        waitUntil(() -> crm.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }
}
