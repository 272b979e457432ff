/*
 * Checks lookAt.map and lookAt.browser. While no app handles geo or https, both answer code 9.
 * Once the shadow package manager holds such apps, both answer success and start an intent whose
 * data string is checked.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class LookAtModuleTest extends AppTestCase {

    @Test
    public void mapAndBrowserOpenTheAppsOrAnswer9WithoutOne() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        String address = "{\"options\":{\"address\":\"1 Main St, Springfield\"}}";
        String url = "{\"options\":{\"url\":\"https://example.org/a\"}}";
        // Before any register call nothing resolves a geo intent, so map fails with No Map
        // application.
        assertTrue(h.call("lookAt", "map", address).endsWith(",false,{\"message\":\"No Map application\",\"code\":9});"));
        assertTrue(h.call("lookAt", "browser", url)
                .endsWith(",false,{\"message\":\"URL has wrong format. Scheme https is not supported\",\"code\":9});"));

        ShadowPackageManager packageManager = shadowOf(h.activity.getPackageManager());
        register(packageManager, "maps", "geo");
        register(packageManager, "browser", "https");
        assertTrue(h.call("lookAt", "map", address).endsWith(",true,null);"));
        // The address goes into q URL-encoded, with %20 for each space and %2C for the comma, and
        // 0,0 comes before the question mark.
        assertEquals("geo:0,0?q=1%20Main%20St%2C%20Springfield", shadowOf(h.activity).getNextStartedActivity().getDataString());
        h.call("lookAt", "map", "{\"options\":{\"coordinates\":{\"latitude\":48.85,\"longitude\":2.35}}}");
        // Coordinates are written as latitude,longitude both before the question mark and in q,
        // here 48.85,2.35 twice.
        assertEquals("geo:48.85,2.35?q=48.85,2.35", shadowOf(h.activity).getNextStartedActivity().getDataString());
        assertTrue(h.call("lookAt", "browser", url).endsWith(",true,null);"));
        assertEquals("https://example.org/a", shadowOf(h.activity).getNextStartedActivity().getDataString());
    }

    /**
     * Adds an activity under org.example.<app> with a VIEW filter for one scheme. CATEGORY_DEFAULT
     * is needed because implicit intents passed to startActivity only resolve to filters that
     * carry it.
     */
    private static void register(ShadowPackageManager packageManager, String app, String scheme) {
        ComponentName component = new ComponentName("org.example." + app, "org.example." + app + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
