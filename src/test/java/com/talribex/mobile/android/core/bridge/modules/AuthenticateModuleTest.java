/*
 * Tests the authentication bridge module. It checks what the module reports about the signed-in
 * user, how login and logout answer when no environment is active, and that showEnvironment
 * reaches the activity. Two WebActivity subclasses replace activity hooks so only the module's
 * answers are checked. One makes startLogout do nothing. The other counts down a latch when
 * showEnvironmentMenu is called.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.TestServer;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthenticateModuleTest extends AppTestCase {

    @Test
    public void credentialsInfoAndParametersNameTheSignedInUser() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // With nobody signed in, the credentials answer is an empty object. After signIn it names
        // the user with remember true, and getParameters answers only the keys it was asked for.
        assertTrue(h.call("authentication", "getCredentialsInfo", null).endsWith(",true,{});"));

        TestServer.signIn("alice", "alice-secret");
        assertTrue(h.call("authentication", "getCredentialsInfo", null).endsWith(",true,{\"username\":\"alice\",\"remember\":true});"));
        assertTrue(h.call("internal", "getParameters", "{\"authentication\":[\"supported\",\"username\"]}")
                .endsWith(",true,{\"authentication\":{\"supported\":true,\"username\":\"alice\"}});"));
    }

    @Test
    public void loginAndLogoutWithoutAnActiveEnvironmentAnswer() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(NoLogoutScreenActivity.class).setup().get());
        TestServer.signIn("alice", "alice-secret");
        // Clears the environment manager's private activeEnv field by reflection, so the module
        // runs with no active environment.
        ReflectionHelpers.setField(EnvironmentManager.getInstance(), "activeEnv", null);
        assertTrue(h.call("authentication", "login", "{\"options\":{\"username\":\"alice\",\"password\":\"alice-secret\"}}")
                .contains("\"code\":0}"));
        assertTrue(h.call("authentication", "logout", null).endsWith(",true,null);"));
        assertTrue(h.call("internal", "getParameters", "{\"authentication\":[\"username\"]}").endsWith(",true,{\"authentication\":{}});"));
    }

    @Test
    public void showEnvironmentOpensTheEnvironmentMenu() throws Exception {
        EnvironmentMenuActivity activity = Robolectric.buildActivity(EnvironmentMenuActivity.class).setup().get();
        // The call goes through execute, and the latch wait gives the module up to 10 seconds to
        // reach the activity.
        new BridgeHarness(activity).bridge.execute("authentication", "showEnvironment", "env", null);
        assertTrue(activity.shown.await(10, TimeUnit.SECONDS));
    }

    /** Logout's screen change is WebActivity's own and needs an environment; the module's answers are what is tested. */
    public static class NoLogoutScreenActivity extends WebActivity {
        @Override
        public void startLogout() {
        }
    }

    public static class EnvironmentMenuActivity extends WebActivity {
        /**
         * Counted down on the first call; await returns true once the count reaches zero.
         */
        final CountDownLatch shown = new CountDownLatch(1);

        @Override
        public void showEnvironmentMenu() {
            shown.countDown();
        }
    }
}
