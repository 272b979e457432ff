package com.talribex.mobile.android.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.TestServer;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Login and logout through the bridge's authentication module, against the stand-in server. */
public class AuthenticatorTest extends AppTestCase {
    private BridgeHarness harness;
    private String apiUrl;

    @Before
    public void openPage() {
        apiUrl = TestServer.use();
        harness = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
    }

    private String login(String userName, String password) {
        return harness.call("authentication", "login",
                "{\"options\":{\"username\":\"" + userName + "\",\"password\":\"" + password + "\"}}");
    }

    private static UserItem currentUser() {
        Context context = RuntimeEnvironment.getApplication();
        return UserItem.getCurrentUser(context, DBHelper.getInstance(context));
    }

    @Test
    public void rightCredentialsStoreTheUserAndItsCookieThatOpensMe() throws Exception {
        assertTrue(login("alice", "alice-secret").contains("\"call1\",true,{\"username\":\"alice\""));
        UserItem user = currentUser();
        assertEquals("alice", user.getUserName());
        assertTrue(user.isActive());
        assertTrue(user.getCookies().startsWith("RUSK"));
        assertEquals(user.getCookies(), CurrentSessionCookiesManager.getInstance().getSessionCookie());

        assertTrue(ProfileManagerTest.requestMe(user));
        assertArrayEquals(new String[]{"acme.crm", "acme.kiosk"}, currentUser().getProfiles());
    }

    @Test
    public void wrongPasswordIsError3() {
        assertTrue(login("alice", "wrong").contains("false,{\"message\":\"Invalid userName\\/password\",\"code\":3}"));
        assertTrue(currentUser().isDefaultUserItem());
    }

    @Test
    public void emptyPasswordIsNamedInTheMessage() {
        assertTrue(login("alice", "").contains("false,{\"message\":\"Unauthorized password require\",\"code\":3}"));
    }

    @Test
    public void logoutCallsTheServerAndSignsTheUserOut() {
        login("alice", "alice-secret");
        assertNotNull(CookieManager.getInstance().getCookie(apiUrl));
        String answer = "(window.__Bridge || window.RBCBridge).nativeCallComplete(\"call2\",true,null);";
        assertEquals(answer, harness.call("authentication", "logout", "{}"));
        // The module answers for itself and again when the server's logoutform answers 200.
        assertEquals(answer, harness.await("nativeCallComplete(\"call2\""));

        UserItem user = currentUser();
        assertEquals("alice", user.getUserName());
        assertFalse(user.isActive());
        assertNull(user.getCookies());
        assertNull(CurrentSessionCookiesManager.getInstance().getSessionCookie());
        assertNull(CookieManager.getInstance().getCookie(apiUrl));
    }
}
