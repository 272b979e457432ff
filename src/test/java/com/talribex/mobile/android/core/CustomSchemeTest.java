package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.ui.RBCWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomSchemeTest extends AppTestCase {

    @Test
    public void schemeLinkOpensItsHttpsUrlInTheApp() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        RBCActivity link = Robolectric.buildActivity(RBCActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("talribex://localhost/news/12"))).setup().get();
        // Finishing during setup shows that RBCActivity handed the link on rather than staying in
        // front.
        assertTrue(link.isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://localhost/news/12", started.getStringExtra("url"));

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_content);
        RBCWebView page = BridgeHarnessViews.find(web.getView(), RBCWebView.class);
        // The page loads after setup returns, so the shadow's last loaded url is polled instead of
        // checked once.
        waitUntil(() -> "https://localhost/news/12".equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void bareSchemeLinkOpensTheSavedAddress() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        // The bare link names no page, so the started WebActivity is expected to get the server's
        // own url.
        Robolectric.buildActivity(RBCActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("talribex://"))).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TestServer.url(), started.getStringExtra("url"));
    }
}
