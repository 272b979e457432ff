/*
 * Drives WebActivity under Robolectric through its start paths. These are: launching from
 * TalribexActivity; showing the login web view or the apps menu depending on whether a user is
 * signed in; logging in through the JavaScript bridge or a server login form; recovering from a
 * login page that fails to load; and picking an environment from the login page. Each test builds
 * the activity, then reaches the login RBCWebView through its shadow to read the last loaded url
 * or to call its WebViewClient and JavaScript interfaces. It then lets the UI settle with
 * waitUntil or by idling the main looper. TestServer.use() is called before the activity is built,
 * so the login url the activity loads is the test server's.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.fragments.MenuFragment;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.RBCWebView;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/** WebActivity's start, its login page and the environment chooser. */
public class WebActivityStartTest extends AppTestCase {

    /**
     * Looks up the RBCWebView inside the login frame's view tree. Tests call it again for each
     * activity they build, since each activity has its own login frame.
     */
    static RBCWebView loginView(WebActivity activity) {
        return BridgeHarnessViews.find(activity.findViewById(R.id.login_frame), RBCWebView.class);
    }

    /**
     * The apps screen counts as shown when the fragment in the web_content container is a
     * MenuFragment. Tests poll this to know that a login has completed.
     */
    static boolean showsApps(WebActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.web_content) instanceof MenuFragment;
    }

    /** What the login page's script reports as the typed user name. */
    private static void typeUserName(RBCWebView loginView, String name) throws Exception {
        // Acts as the page's script would, by calling result(String) reflectively on the object
        // registered under the user-name check interface. setAccessible lets the call through even
        // when that object's class is not public. Idling the main looper afterwards lets work the
        // callback posts, such as opening the environment dialog, run before the caller checks.
        Object checker = shadowOf(loginView).getJavascriptInterface(RBCWebView.TALRIBEX_CHECK_USERNAME_INTERFACE);
        Method result = checker.getClass().getMethod("result", String.class);
        result.setAccessible(true);
        result.invoke(checker, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensLoginPageWithoutSignedInUserAndTheAppsWithOne() {
        // Setting up the launcher only starts another activity. The started intent is taken from
        // the application's shadow and reused for both WebActivity builds below, so both see the
        // same launch intent.
        Robolectric.buildActivity(TalribexActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_frame).getVisibility());
        assertEquals("http://localhost:8080/login.html", shadowOf(loginView(activity)).getLastLoadedUrl());

        // Signing in before building a second activity from the same intent makes that activity
        // hide the login frame and show the apps menu instead.
        TestServer.signIn("alice", "alice-secret");
        activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.login_frame).getVisibility());
        assertTrue(showsApps(activity));
    }

    @Test
    public void loginPageLogsInThroughTheBridgeAndStaysOnAWrongPassword() throws Exception {
        // use() returns the api url whose cookies are checked at the end, while the login page is
        // expected under TestServer.url().
        String apiUrl = TestServer.use();
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        RBCWebView loginView = loginView(activity);
        assertEquals(TestServer.url() + "/login.html", shadowOf(loginView).getLastLoadedUrl());
        // The bridge is fetched from the web view's shadow by the name the page's script uses, so
        // execute() below goes the same way as a call from JavaScript.
        RBCAndroidBridgeInterface bridge = (RBCAndroidBridgeInterface) shadowOf(loginView).getJavascriptInterface("RBCAndroidBridgeInterface");

        // execute takes the module, the action, a call id and the JSON parameters. A wrong
        // password is answered with a toast and no screen change, so the test waits for the toast.
        bridge.execute("authentication", "login", "1", "{\"options\":{\"username\":\"alice\",\"password\":\"wrong\"}}");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid userName/password", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_frame).getVisibility());
        // After the failed login, the current user is still the default user item, meaning nobody
        // is signed in.
        assertTrue(UserItem.getCurrentUser(activity, DBHelper.getInstance(activity)).isDefaultUserItem());

        bridge.execute("authentication", "login", "2", "{\"options\":{\"username\":\"alice\",\"password\":\"alice-secret\"}}");
        waitUntil(() -> showsApps(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.login_frame).getVisibility());
        // After a successful login the web views' cookie store holds a RUSK cookie for the api
        // url.
        assertTrue(CookieManager.getInstance().getCookie(apiUrl).contains("RUSK"));
    }

    @Test
    public void loginPageThatFailsToLoadShowsTheErrorPageAndALaterStartTheLoginPage() {
        TestServer.use();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        RBCWebView loginView = loginView(activity);
        // Reports a load error for the login url straight to the web view's client, as the web
        // view would. The looper is then idled so the error screen is posted and laid out.
        shadowOf(loginView).getWebViewClient().onReceivedError(loginView, -2, "failed", TestServer.url() + "/login.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.login_frame).getVisibility());
        // The device is still online here, so the error screen shows the service-unavailable text
        // rather than the no-connection view used in the next test.
        assertEquals(activity.getString(R.string.service_unavailable), ((TextView) activity.findViewById(R.id.text)).getText().toString());
        View image = activity.findViewById(R.id.image);
        View text = activity.findViewById(R.id.text);
        // A width above zero shows a layout pass ran. The sums left+right and top+bottom are twice
        // each view's centre, so equal sums within 1 pixel mean image and text share a centre. For
        // example, text at 100..300 gives 400, and image at 150..250 also gives 400.
        assertTrue(image.getWidth() > 0);
        assertEquals(text.getLeft() + text.getRight(), image.getLeft() + image.getRight(), 1);
        assertEquals(text.getTop() + text.getBottom(), image.getTop() + image.getBottom(), 1);

        // A fresh activity is not affected by the earlier failure and loads the login page again.
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_frame).getVisibility());
        assertEquals(TestServer.url() + "/login.html", shadowOf(loginView(activity)).getLastLoadedUrl());
    }

    @Test
    public void loginPageThatFailsToLoadOfflineComesBackOnRetryOnceOnline() {
        TestServer.use();
        // The active network is saved so it can be restored later. Setting it to null makes the
        // activity see no connection when the load error arrives.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        RBCWebView loginView = loginView(activity);
        shadowOf(loginView).getWebViewClient().onReceivedError(loginView, -2, "failed", TestServer.url() + "/login.html");
        View noConnection = activity.findViewById(R.id.no_connection_view);
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        // The first retry runs while still offline, so the no-connection view stays. After the
        // network is restored, the second retry hides the view and reloads the login url.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, noConnection.getVisibility());

        connectivity.setActiveNetworkInfo(online);
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, noConnection.getVisibility());
        assertEquals(TestServer.url() + "/login.html", shadowOf(loginView(activity)).getLastLoadedUrl());
    }

    @Test
    public void systemLoginPageCompletesWhenThePageGoesToTheRedirectUrl() throws Exception {
        // An empty login page url in the active environment makes the activity load the server's
        // /system/loginform, passing a redirect url as a query parameter.
        String apiUrl = TestServer.use();
        EnvironmentManager.EnvObject env = EnvironmentManager.getInstance().getActiveEnv();
        env.setLoginPageUrl("");
        EnvironmentManager.getInstance().setActiveEnv(env);
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        RBCWebView loginView = loginView(activity);
        String redirect = "http://rbc_login/" + activity.getPackageName();
        assertEquals(apiUrl + "/system/loginform?redirect=" + redirect, shadowOf(loginView).getLastLoadedUrl());

        // The page: the user types a name, and the form is posted; the server sets the session
        // cookie, which the web view keeps, and sends the page on to the redirect url.
        typeUserName(loginView, "bob");
        // The form is posted by hand with redirects turned off. This keeps the Location header
        // readable, and lets its Set-Cookie header be copied into the CookieManager for the api
        // url.
        HttpURLConnection post = (HttpURLConnection) new URL(apiUrl + "/system/loginform").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("username=bob&password=bob-secret&redirect=" + redirect).getBytes("UTF-8"));
        }
        assertEquals(redirect, post.getHeaderField("Location"));
        CookieManager.getInstance().setCookie(apiUrl, post.getHeaderField("Set-Cookie"));
        // A true answer from shouldOverrideUrlLoading means the client takes over the redirect url
        // instead of letting the web view load it, and that finishes the login.
        assertTrue(shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView, redirect));

        waitUntil(() -> showsApps(activity));
        // The stored current user then carries the name given on the page, is active, and has the
        // session cookie among its cookies.
        UserItem user = UserItem.getCurrentUser(activity, DBHelper.getInstance(activity));
        assertEquals("bob", user.getUserName());
        assertTrue(user.isActive() && user.getCookies().contains("RUSK"));
    }

    @Test
    public void environmentChooserOpensFromTheLoginPageAgainAndAgainAndKeepsTheChoice() throws Exception {
        TestServer.use();
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Typing the reserved RBC_SELECT_ENV_USERNAME on the login page opens the environment
        // dialog, which is found by its fragment tag.
        typeUserName(loginView(activity), RBCWebView.RBC_SELECT_ENV_USERNAME);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("environment") != null);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("environment").getView();
        // Cancel closes the dialog. The loop below reopens it each pass, which shows it can be
        // opened again after a close.
        dialog.findViewById(R.id.cancel).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("environment") == null);

        // A custom environment without a menu url is a single app; with one it has a menu again.
        for (String menuUrl : new String[]{"", "http://localhost:9/menu"}) {
            // The first pass uses an empty menu url and the second a 23-character one. Each login
            // url ends in that length, so the passes expect different loaded urls, login0 and then
            // login23.
            typeUserName(loginView(activity), RBCWebView.RBC_SELECT_ENV_USERNAME);
            waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("environment") != null);
            dialog = activity.getSupportFragmentManager().findFragmentByTag("environment").getView();
            ((EditText) dialog.findViewById(R.id.new_url)).setText(menuUrl);
            ((EditText) dialog.findViewById(R.id.app_url)).setText("http://localhost:9/app");
            ((EditText) dialog.findViewById(R.id.new_api_url)).setText("http://localhost:9/api");
            ((EditText) dialog.findViewById(R.id.login_url)).setText("http://localhost:9/login" + menuUrl.length());
            ((Button) dialog.findViewById(R.id.set_url)).performClick();
            // Set closes the dialog and makes the typed values the active environment. Its no-menu
            // flag follows whether the menu url was empty, and the login web view loads the new
            // login url.
            waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("environment") == null);
            EnvironmentManager.EnvObject env = EnvironmentManager.getInstance().getActiveEnv();
            assertEquals(menuUrl.isEmpty(), env.isNoMenu());
            assertEquals("http://localhost:9/login" + menuUrl.length(), shadowOf(loginView(activity)).getLastLoadedUrl());
        }

        // An active environment that the list no longer has: no entry is checked, and Set leaves
        // the dialog open.
        EnvironmentManager.getInstance().setActiveEnv(new EnvironmentManager.EnvObject("Retired", "", "", "", "", ""));
        typeUserName(loginView(activity), RBCWebView.RBC_SELECT_ENV_USERNAME);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("environment") != null);
        dialog = activity.getSupportFragmentManager().findFragmentByTag("environment").getView();
        // Pressing Set with no entry checked keeps the dialog fragment present even after the
        // looper is idled.
        dialog.findViewById(R.id.set_url).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("environment") != null);
        ((RadioGroup) dialog.findViewById(R.id.environment)).check(0);
        // After the radio button with id 0 is checked, Set stores its name under "active" in the
        // package's ".pref" shared preferences and loads its login page. The assertions show that
        // entry is named Local, uses the localhost:8080 login page and has a menu.
        dialog.findViewById(R.id.set_url).performClick();
        assertEquals("Local", activity.getSharedPreferences(activity.getPackageName() + ".pref", 0).getString("active", null));
        assertEquals("http://localhost:8080/login.html", shadowOf(loginView(activity)).getLastLoadedUrl());
        assertFalse(EnvironmentManager.getInstance().getActiveEnv().isNoMenu());
    }
}
