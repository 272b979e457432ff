/*
 * Robolectric tests of logging in. Most tests drive the authentication module through a
 * BridgeHarness on a WebActivity that is built before each test, then check the reply text and the
 * user stored as current. One test calls Authenticator.login directly with a url under /api/moved
 * that redirects. After a good login, the stored user and its cookie are used for a requestMe
 * call, and a latch turns that call's callback into a result the test can assert.
 */
package com.talribex.mobile.android.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.TestServer;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Login through the bridge's authentication module, against the stand-in server. */
public class AuthenticatorTest extends AppTestCase {
    private BridgeHarness harness;

    @Before
    public void openPage() {
        // This is called before the activity is built, so it is already in place when the page
        // starts.
        TestServer.use();
        harness = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
    }

    private String login(String userName, String password) {
        // The name and password are pasted into the JSON unescaped, so test values must not
        // contain quotes or backslashes.
        return harness.call("authentication", "login",
                "{\"options\":{\"username\":\"" + userName + "\",\"password\":\"" + password + "\"}}");
    }

    private static UserItem currentUser() {
        Context context = RuntimeEnvironment.getApplication();
        return UserItem.getCurrentUser(context, DBHelper.getInstance(context));
    }

    /** requestMe as the menu calls it; true when it reports done. */
    private static boolean requestMe(UserItem user) throws InterruptedException {
        // A one-element array lets the anonymous listener set the result. The latch counts down on
        // either callback, done or error.
        final boolean[] done = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ProfileManager.getInstance().requestMe(user, user.getCookies(), EnvironmentManager.getInstance().getActiveEnv(),
                new ProfileManager.RequestMeListener() {
                    @Override
                    public void done(ProfileItem profile) {
                        done[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void error(ProfileItem profile) {
                        latch.countDown();
                    }
                });
        // The test fails if neither callback arrives within 10 seconds. After the wait, done[0] is
        // true only if done ran.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return done[0];
    }

    @Test
    public void rightCredentialsStoreTheUserAndItsCookieThatOpensMe() throws Exception {
        // The expected text shows the reply's shape: the call id, true for success, then an object
        // that starts with the user name.
        assertTrue(login("alice", "alice-secret").contains("\"call1\",true,{\"username\":\"alice\""));
        UserItem user = currentUser();
        assertEquals("alice", user.getUserName());
        assertTrue(user.isActive());
        assertTrue(user.getCookies().startsWith("RUSK"));
        // The cookie stored on the user must equal the one the session manager holds as current.
        assertEquals(user.getCookies(), CurrentSessionCookiesManager.getInstance().getSessionCookie());

        assertTrue(requestMe(user));
        // The profiles are read from a fresh currentUser(), so they check what requestMe stored,
        // not the object that was passed in.
        assertArrayEquals(new String[]{"acme.crm", "acme.kiosk"}, currentUser().getProfiles());
    }

    /** Login at A/moved?to=path, which the server answers with a redirect to that path of its own. */
    private static boolean loginMovedTo(String path) {
        return Authenticator.login(RuntimeEnvironment.getApplication(), "alice", "alice-secret", true,
                TestServer.url() + "/api/moved?to=" + path, null, "");
    }

    @Test
    public void redirectedLoginSavesTheWholeServerAddressAndSignsIn() {
        // This first call, redirected to the server root, is not asserted as a login. It only has
        // to leave the active environment's API url as the bare server address, without /api.
        loginMovedTo("/");
        assertEquals(TestServer.url(), EnvironmentManager.getInstance().getActiveEnv().getApiUrl());
        assertTrue(loginMovedTo("/api/loginform"));
        assertEquals("alice", currentUser().getUserName());
    }

    @Test
    public void emptyPasswordIsNamedInTheMessage() {
        // The false after the call id marks the failure, which must carry this message and code 3.
        assertTrue(login("alice", "").contains("false,{\"message\":\"Unauthorized password require\",\"code\":3}"));
    }
}
