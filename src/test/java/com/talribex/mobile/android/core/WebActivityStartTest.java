package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talribex.mobile.android.core.ui.RBCWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebActivityStartTest extends AppTestCase {

    @Test
    public void launcherOpensLoginPageWithoutSignedInUser() {
        Robolectric.buildActivity(TalribexActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        ViewGroup loginFrame = (ViewGroup) activity.findViewById(R.id.login_frame);
        assertEquals(View.VISIBLE, loginFrame.getVisibility());
        RBCWebView loginView = BridgeHarnessViews.find(loginFrame, RBCWebView.class);
        assertEquals("http://localhost:8080/login.html", shadowOf(loginView).getLastLoadedUrl());
    }
}
