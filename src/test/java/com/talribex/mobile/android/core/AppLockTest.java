/*
 * Drives WebActivity and SettingsActivity through Robolectric lifecycles against the test server
 * to check when the lock screen is started and how each screen reacts in onResume. Each test signs
 * a user in and sets the lock type before the first activity is built. Several tests then switch
 * the type to PIN while activities are stopped, so that the restart must start PinActivity with
 * LOCK_REQUEST.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talribex.mobile.android.core.security.AuthenticationManager;
import com.talribex.mobile.android.core.security.pin.PinActivity;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app lock when the app comes to the front, and the lock screens' answer in onResume. */
public class AppLockTest extends AppTestCase {

    private static ActivityController<WebActivity> signedIn(String lockType) {
        TestServer.signIn("alice", "alice-secret");
        Context app = RuntimeEnvironment.getApplication();
        // Set before setup so that the first onResume already sees the chosen lock type.
        AuthenticationManager.getInstance(app).setCurrentType(app, lockType);
        return Robolectric.buildActivity(WebActivity.class).setup();
    }

    @Test
    public void lockScreenStartsWhenTheAppComesToTheFront() {
        ActivityController<WebActivity> controller = signedIn(AuthenticationManager.NONE);
        // With no lock set, coming up for the first time starts no lock screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        controller.pause().stop();
        // Changed while the activity is stopped, so only the restart can notice the new lock.
        AuthenticationManager.getInstance(controller.get()).setCurrentType(controller.get(), AuthenticationManager.PIN);
        controller.restart();
        ShadowActivity.IntentForResult lock = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(WebActivity.LOCK_REQUEST, lock.requestCode);
        assertEquals(PinActivity.class.getName(), lock.intent.getComponent().getClassName());
    }

    @Test
    public void lockScreenStartsWhenTheAppComesBackOnTheSettingsScreen() {
        ActivityController<WebActivity> web = signedIn(AuthenticationManager.NONE);
        Intent general = new Intent(web.get(), SettingsActivity.class).putExtra("url", "$$general");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, general).setup();
        web.pause().stop();
        // Both screens are stopped, as when the whole app goes to the background; settings is the
        // one brought back.
        settings.pause().stop();
        AuthenticationManager.getInstance(web.get()).setCurrentType(web.get(), AuthenticationManager.PIN);
        settings.restart();
        ShadowActivity.IntentForResult lock = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(WebActivity.LOCK_REQUEST, lock.requestCode);
        assertEquals(PinActivity.class.getName(), lock.intent.getComponent().getClassName());
        // Backing out of the lock screen must make settings finish on its next resume.
        Robolectric.buildActivity(PinActivity.class, lock.intent).setup().get().onBackPressed();
        settings.resume();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void backFromPinSetupKeepsTheAppButBackFromTheLockScreenClosesIt() {
        ActivityController<WebActivity> controller = signedIn(AuthenticationManager.PIN);
        // With PIN set at sign-in, the lock screen is started right away; its intent is kept to be
        // replayed below.
        Intent lock = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        Intent setup = AuthenticationManager.getInstance(controller.get()).getLockSettingsIntent(controller.get(), AuthenticationManager.PIN);
        PinActivity pinSetup = Robolectric.buildActivity(PinActivity.class, setup).setup().get();
        pinSetup.onBackPressed();
        // Leaving PIN setup cancels only that screen: the auth state stays OK and the web screen
        // keeps running after a resume.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pinSetup).getResultCode());
        assertEquals(RBCApplication.OK, RBCApplication.getApplication().getAuthState());
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());

        // Backing out of the real lock screen, by contrast, makes the web screen finish on its
        // next resume.
        Robolectric.buildActivity(PinActivity.class, lock).setup().get().onBackPressed();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void logoutStateLogsOut() {
        ActivityController<WebActivity> controller = signedIn(AuthenticationManager.NONE);
        // A LOGOUT state is acted on at the next resume: the login frame shows, alice is no longer
        // active, and the state returns to OK.
        RBCApplication.getApplication().setAuthState(RBCApplication.LOGOUT);
        controller.pause().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.login_frame).getVisibility());
        assertFalse(UserItem.getUserItemByName(DBHelper.getInstance(controller.get()), "alice").isActive());
        assertEquals(RBCApplication.OK, RBCApplication.getApplication().getAuthState());
    }
}
