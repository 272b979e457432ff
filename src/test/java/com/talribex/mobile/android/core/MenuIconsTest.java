package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.CookieManager;

import com.squareup.picasso.Downloader;
import com.talribex.mobile.android.core.ui.ExtendedImageView;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.core.util.ImageDownloader;
import com.talribex.mobile.android.core.util.ThemeManager;

import org.junit.Test;

import java.io.InputStream;

/** Issue 3: the side menu's app icons, tinted and active, loaded with the session cookie. */
public class MenuIconsTest extends AppTestCase {

    @Test
    public void appRowsShowTintedIconsLoadedWithTheSessionCookie() throws Exception {
        final WebActivity activity = SettingsFlowTest.bobWithAcmeApps();
        SettingsFlowTest.row(activity.findViewById(R.id.web_content), "CRM").performClick();
        final ExtendedImageView crm = (ExtendedImageView) SettingsFlowTest.row(activity.findViewById(R.id.menu_frame), "CRM").findViewById(R.id.icon);
        ExtendedImageView notes = (ExtendedImageView) SettingsFlowTest.row(activity.findViewById(R.id.menu_frame), "Notes").findViewById(R.id.icon);
        // The tinted placeholder until Picasso has the icon, then Picasso's drawable of it.
        assertTrue(notes.getDrawable() instanceof BitmapDrawable);
        waitUntil(() -> crm.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        ThemeManager theme = ThemeManager.getInstance(activity);
        assertEquals(new PorterDuffColorFilter(theme.getSelectedColor(), PorterDuff.Mode.SRC_ATOP), crm.getColorFilter());
        assertEquals(new PorterDuffColorFilter(theme.getNormalColor(), PorterDuff.Mode.SRC_ATOP), notes.getColorFilter());

        String apiUrl = EnvironmentManager.getInstance().getActiveEnv().getApiUrl();
        Uri icon = Uri.parse(apiUrl + "/acme/apps/crm/icon.png");
        InputStream png = new ImageDownloader(CookieManager.getInstance().getCookie(apiUrl)).load(icon, 0).getInputStream();
        assertEquals(0x89, png.read());
        assertEquals('P', png.read());
        try {
            new ImageDownloader(null).load(icon, 0);
            fail();
        } catch (Downloader.ResponseException e) {
            assertTrue(e.getMessage().startsWith("401"));
        }
    }
}
