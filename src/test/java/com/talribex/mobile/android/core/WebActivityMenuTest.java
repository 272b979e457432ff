/*
 * Tests WebActivity against the test server with several accounts. It covers which rows
 * menu_layout lists: the apps of a single profile, which is selected by itself, or the profile
 * names when there are several. It also covers the error page for a user with no profiles, logout
 * through the dialog, a failing request and the bridge, and how an opened app handles back presses
 * and load errors. Each test signs in, builds the activity, then polls the view tree, since the
 * menu is filled after setup returns.
 */
package com.talribex.mobile.android.core;

import static com.talribex.mobile.android.core.WebActivityStartTest.loginView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.fragments.MenuFragment;
import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.RBCWebView;
import com.talribex.mobile.android.core.util.CurrentSessionCookiesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** WebActivity's profiles, apps, an opened app, and logout. */
public class WebActivityMenuTest extends AppTestCase {

    private static WebActivity start(String user, String password) {
        TestServer.signIn(user, password);
        return Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    /** The titles of the rows the menu shows, in order. */
    private static List<String> rows(WebActivity activity) {
        // Each child of menu_layout is a row whose title TextView is read. A missing menu_layout
        // gives an empty list, so waitUntil keeps polling instead of failing.
        List<String> titles = new ArrayList<String>();
        View menuLayout = activity.findViewById(R.id.menu_layout);
        if (menuLayout != null) {
            for (int i = 0; i < ((ViewGroup) menuLayout).getChildCount(); i++) {
                titles.add(((TextView) ((ViewGroup) menuLayout).getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    private static void tap(WebActivity activity, String title) {
        row(activity.findViewById(R.id.menu_layout), title).performClick();
    }

    /** Lets the drawer's slide run on (nothing draws it here) and tells whether it is open. */
    private static boolean slid(DrawerLayout drawer, boolean open) {
        // Advancing the clock 50 ms and calling computeScroll moves the drawer's slide one step.
        // The drawer counts as slid only when isDrawerOpen and isDrawerVisible both match the
        // wanted state, so a half-open drawer does not pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
    }

    private static WebFragment front(WebActivity activity) {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.web_content);
        // Returns null while web_content holds another kind of fragment or none.
        return fragment instanceof WebFragment ? (WebFragment) fragment : null;
    }

    private static TextView errorText(WebActivity activity) {
        return (TextView) front(activity).getNotFoundView().findViewById(R.id.text);
    }

    @Test
    public void oneProfileIsSelectedByItselfAndSeveralAreListed() throws Exception {
        final WebActivity alice = start("alice", "alice-secret");
        waitUntil(() -> rows(alice).contains("CRM"));
        // The selected profile's app comes first, then a row with an empty title, then Settings
        // and Logout.
        assertEquals(java.util.Arrays.asList("CRM", "", "Settings", "Logout"), rows(alice));

        final WebActivity bob = start("bob", "bob-secret");
        waitUntil(() -> rows(bob).contains("globex"));
        // With two profiles none is selected, and only the profile names are listed.
        assertEquals(java.util.Arrays.asList("acme", "globex"), rows(bob));
        // bob is admin in acme (acme.admin), not in globex
        DBHelper db = DBHelper.getInstance(bob);
        long bobId = UserItem.getCurrentUser(bob, db).getId();
        assertTrue(ProfileItem.getProfileItemForUserWithName(db, bobId, "acme").isAdmin());
        assertFalse(ProfileItem.getProfileItemForUserWithName(db, bobId, "globex").isAdmin());
        // Tapping a profile selects it and replaces the list with that profile's apps followed by
        // the same fixed rows.
        tap(bob, "globex");
        waitUntil(() -> rows(bob).contains("Inventory"));
        assertEquals(java.util.Arrays.asList("Inventory", "", "Settings", "Logout"), rows(bob));
    }

    @Test
    public void revokedUserGetsErrorPage10000WhoseLogoutShowsTheLoginPage() throws Exception {
        final WebActivity activity = start("carol", "carol-secret");
        // A user with no profiles ends on a WebFragment showing its not-found view, whose text
        // begins with wrong_profile1.
        waitUntil(() -> front(activity) != null && front(activity).getNotFoundView() != null);
        assertTrue(errorText(activity).getText().toString().startsWith(activity.getString(R.string.wrong_profile1)));
        DBHelper db = DBHelper.getInstance(activity);
        assertEquals(0, ProfileItem.getProfileItemsForUser(db, UserItem.getCurrentUser(activity, db).getId()).length);
        // On this error page the refresh button logs out: the login frame is shown and the stored
        // user is no longer active.
        front(activity).getNotFoundView().findViewById(R.id.refresh).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_frame).getVisibility());
        assertFalse(UserItem.getCurrentUser(activity, DBHelper.getInstance(activity)).isActive());
    }

    @Test
    public void failingProfileRequestLogsOut() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        UserItem user = UserItem.getCurrentUser(RBCApplication.getApplication(), DBHelper.getInstance(RBCApplication.getApplication()));
        // An unknown session cookie makes the profile request fail, and that failure is expected
        // to bring up the login view with the user inactive.
        user.setCookies("RUSKSESSION=expired");
        user.insertOrUpdate();
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        waitUntil(() -> loginView(activity) != null);
        assertFalse(UserItem.getCurrentUser(activity, DBHelper.getInstance(activity)).isActive());
    }

    @Test
    public void anotherUserSigningInGetsItsOwnApps() throws Exception {
        final WebActivity activity = start("alice", "alice-secret");
        waitUntil(() -> rows(activity).contains("CRM"));
        tap(activity, "Logout");
        // Logout first asks for confirmation, and the dialog's positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> loginView(activity) != null);
        assertFalse(UserItem.getCurrentUser(activity, DBHelper.getInstance(activity)).isActive());
        // The login page's bridge is the JavaScript interface registered on it, and its
        // authentication.login call signs in another user as the page would.
        RBCAndroidBridgeInterface bridge = (RBCAndroidBridgeInterface) shadowOf(loginView(activity)).getJavascriptInterface("RBCAndroidBridgeInterface");
        bridge.execute("authentication", "login", "1", "{\"options\":{\"username\":\"bob\",\"password\":\"bob-secret\"}}");
        waitUntil(() -> rows(activity).contains("acme"));
        tap(activity, "acme");
        waitUntil(() -> rows(activity).contains("Notes"));
        // The new user's acme profile lists CRM and Notes, so nothing of the previous session is
        // shown.
        assertEquals(java.util.Arrays.asList("CRM", "Notes", "", "Settings", "Logout"), rows(activity));
    }

    @Test
    public void tappedAppOpensWithTheMenuBesideItAndBackGoesThroughHistoryMenuThenOut() throws Exception {
        final WebActivity activity = start("alice", "alice-secret");
        waitUntil(() -> rows(activity).contains("CRM"));
        tap(activity, "CRM");
        final RBCWebView webView = BridgeHarnessViews.find(front(activity).getView(), RBCWebView.class);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // An app's url is the api url, then the namespace, then apps, the app name and index.html,
        // which here is acme's crm.
        assertEquals(TestServer.url() + "/api/acme/apps/crm/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(((MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).isMenu());
        // A cookie containing RUSK, as the session cookie does, must be in the WebView cookie
        // store for the server so the app page loads signed in.
        assertTrue(CookieManager.getInstance().getCookie(TestServer.url()).contains("RUSK"));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Back presses act in order. With the drawer open and page history present, back goes back
        // in the page. Without history it closes the drawer. With the drawer closed it finishes
        // the activity.
        activity.showMenu();
        waitUntil(() -> slid(drawer, true));
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        waitUntil(() -> slid(drawer, false));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsShowErrorPagesOrTheNoConnectionView() throws Exception {
        final WebActivity activity = start("alice", "alice-secret");
        waitUntil(() -> rows(activity).contains("CRM"));
        tap(activity, "CRM");
        RBCWebView webView = BridgeHarnessViews.find(front(activity).getView(), RBCWebView.class);

        // The wrong-application checker is a JavaScript interface on the web view. Its result
        // method is invoked by reflection as the page's script would, and app.not.found must
        // produce the page_not_found text.
        Object checker = shadowOf(webView).getJavascriptInterface(RBCWebView.TALRIBEX_WRONG_APPLICATION_INTERFACE);
        Method result = checker.getClass().getMethod("result", String.class);
        result.setAccessible(true);
        result.invoke(checker, "app.not.found");
        waitUntil(() -> front(activity).getNotFoundView() != null);
        assertEquals(activity.getString(R.string.page_not_found), errorText(activity).getText().toString());

        // Tapping CRM again clears the error page before the next error is simulated.
        tap(activity, "CRM");
        waitUntil(() -> front(activity).getNotFoundView() == null);
        // A load error while a network is available shows service_unavailable.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "http://localhost:1/");
        waitUntil(() -> front(activity).getNotFoundView() != null);
        assertEquals(activity.getString(R.string.service_unavailable), errorText(activity).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same error shows the no-connection view instead of an error
        // page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "http://localhost:1/");
        waitUntil(() -> activity.findViewById(R.id.no_connection_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pageLogsOutThroughTheBridge() throws Exception {
        final WebActivity activity = start("alice", "alice-secret");
        waitUntil(() -> rows(activity).contains("CRM"));
        tap(activity, "CRM");
        RBCWebView webView = BridgeHarnessViews.find(front(activity).getView(), RBCWebView.class);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // authentication.logout through the page's bridge removes the menu fragment and keeps the
        // user's name. It clears the active flag, stored cookies, the current session cookie and
        // the WebView cookies for the api url.
        front(activity).getBridgeInterfaces().get(0).execute("authentication", "logout", "1", "{}");
        waitUntil(() -> loginView(activity) != null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame));
        UserItem user = UserItem.getCurrentUser(activity, DBHelper.getInstance(activity));
        assertEquals("alice", user.getUserName());
        assertFalse(user.isActive());
        assertNull(user.getCookies());
        assertNull(CurrentSessionCookiesManager.getInstance().getSessionCookie());
        assertNull(CookieManager.getInstance().getCookie(TestServer.url() + "/api"));
    }
}
