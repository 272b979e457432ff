/*
 * Checks the menu's app rows after an app is opened. Icons start as a tinted bitmap placeholder
 * and become Picasso's drawable once loaded. Showing the app list again after the cookie is
 * removed must not leave extra image-loader threads running.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;

import com.talribex.mobile.android.core.ui.ExtendedImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The side menu's app icons, loaded with the session cookie. */
public class MenuIconsTest extends AppTestCase {

    @Test
    public void appRowsShowTintedIconsLoadedWithTheSessionCookie() throws Exception {
        final WebActivity activity = SettingsFlowTest.bobWithAcmeApps();
        // Tapping CRM in the full-screen menu opens the app, after which the rows are looked up in
        // menu_frame rather than web_content.
        row(activity.findViewById(R.id.web_content), "CRM").performClick();
        final ExtendedImageView crm = (ExtendedImageView) row(activity.findViewById(R.id.menu_frame), "CRM").findViewById(R.id.icon);
        ExtendedImageView notes = (ExtendedImageView) row(activity.findViewById(R.id.menu_frame), "Notes").findViewById(R.id.icon);
        // The tinted placeholder until Picasso has the icon, then Picasso's drawable of it.
        assertTrue(notes.getDrawable() instanceof BitmapDrawable);
        waitUntil(() -> crm.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    private static long imageLoaders() {
        // Counts live threads named Picasso-Dispatcher, the dispatcher thread Picasso starts for
        // each instance it builds.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void appListShownAgainWithoutACookieKeepsOneImageLoader() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        waitUntil(() -> row(controller.get().findViewById(R.id.web_content), "CRM") != null);
        long before = imageLoaders();
        CookieManager.getInstance().removeAllCookie();
        // Each pause and resume shows the app list again with no cookie, which must not add a
        // loader each time.
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        // A loader's thread can end after its instance is dropped, so the count is polled until it
        // is back to the starting number or below.
        waitUntil(() -> imageLoaders() <= before);
    }
}
