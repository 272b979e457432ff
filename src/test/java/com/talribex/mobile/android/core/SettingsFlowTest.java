/*
 * Tests the settings screens reached from the menu. The Settings row swaps web_content for a
 * SettingsFragment, and each of its rows starts SettingsActivity with a url naming the screen.
 * Each test builds that SettingsActivity from the captured intent and acts on it. A profile chosen
 * there returns to WebActivity as an activity result, after which its menu lists the new profile's
 * apps.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talribex.mobile.android.core.fragments.MenuFragment;
import com.talribex.mobile.android.core.fragments.SettingsFragment;
import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.security.pin.PinActivity;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.RBCWebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The menu's Settings row, its SettingsFragment, and the SettingsActivity screens it starts. */
public class SettingsFlowTest extends AppTestCase {

    /** WebActivity of bob, signed in, with the apps of acme in its full-screen menu. */
    static WebActivity bobWithAcmeApps() throws Exception {
        TestServer.signIn("bob", "bob-secret");
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // This account has two profiles, so none is selected for it. The menu first lists profile
        // names, and the acme row has to be tapped before its apps appear.
        waitUntil(() -> row(activity.findViewById(R.id.web_content), "acme") != null);
        row(activity.findViewById(R.id.web_content), "acme").performClick();
        waitUntil(() -> row(activity.findViewById(R.id.web_content), "CRM") != null);
        return activity;
    }

    private static Intent openSetting(WebActivity activity, String title) {
        row(activity.findViewById(R.id.web_content), title).performClick();
        // Returns the intent the row's click started and takes it off the shadow's queue, so the
        // next call sees the next start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void profilesSettingSwitchesProfileAndStarsAFavourite() throws Exception {
        final WebActivity activity = bobWithAcmeApps();
        row(activity.findViewById(R.id.web_content), "Settings").performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.web_content) instanceof SettingsFragment);

        Intent general = openSetting(activity, "Profiles");
        assertEquals(SettingsActivity.class.getName(), general.getComponent().getClassName());
        assertEquals("$$general", general.getStringExtra("url"));
        // Only the low 16 bits of the request code are compared, because a request made through a
        // support-library fragment carries extra bits above them.
        assertEquals(SettingsActivity.NAMESPACES, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xffff);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, general).setup().get();
        ((CheckBox) row(settings.findViewById(R.id.container), "globex").findViewById(R.id.favorite)).performClick();
        // After the favourite checkbox stars globex, tapping the row itself selects it and closes
        // the screen with RESULT_OK.
        row(settings.findViewById(R.id.container), "globex").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        DBHelper db = DBHelper.getInstance(activity);
        ProfileItem selected = ProfileItem.getSelectedProfileForUser(db, UserItem.getCurrentUser(activity, db).getId());
        assertEquals("globex", selected.getNameSpace());
        // The favourite is stored as the profile's id under favorite, in the preferences file
        // named after the package plus .pref. The default of -1 makes a missing entry fail the
        // check.
        assertEquals(selected.getId(), activity.getSharedPreferences(activity.getPackageName() + ".pref", 0).getLong("favorite", -1));

        // The result is delivered to WebActivity by hand, with the same request intent, as the
        // system would do once SettingsActivity finishes.
        shadowOf(activity).receiveResult(general, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        waitUntil(() -> row(activity.findViewById(R.id.web_content), "Inventory") != null);
        // After the switch, web_content shows the menu again, now with globex's Inventory app.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.web_content) instanceof MenuFragment);
    }

    @Test
    public void lockOptionsAndHelpSettings() throws Exception {
        WebActivity activity = bobWithAcmeApps();
        row(activity.findViewById(R.id.web_content), "Settings").performClick();

        SettingsActivity authentication = Robolectric.buildActivity(SettingsActivity.class, openSetting(activity, "Authentication")).setup().get();
        assertNotNull(row(authentication.findViewById(R.id.container), "None"));
        assertNotNull(row(authentication.findViewById(R.id.container), "Pattern"));
        row(authentication.findViewById(R.id.container), "PIN code").performClick();
        // Choosing PIN code starts PinActivity for a result, with the set extra true.
        Intent pin = shadowOf(authentication).getNextStartedActivityForResult().intent;
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("set", false));

        final DBHelper db = DBHelper.getInstance(activity);
        final long acme = ProfileItem.getSelectedProfileForUser(db, UserItem.getCurrentUser(activity, db).getId()).getId();
        // Deleting acme's stored apps first means the count can only be back to two if Refresh
        // fetched the list from the server again.
        for (ApplicationItem app : ApplicationItem.getApplicationItemsForProfile(db, acme)) {
            app.delete();
        }
        SettingsActivity options = Robolectric.buildActivity(SettingsActivity.class, openSetting(activity, "Developer options")).setup().get();
        row(options.findViewById(R.id.container), "Refresh").performClick();
        waitUntil(() -> ApplicationItem.getApplicationItemsForProfile(db, acme).length == 2);

        Intent help = openSetting(activity, "Help");
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, help).setup().get();
        WebFragment webFragment = (WebFragment) page.getSupportFragmentManager().findFragmentById(R.id.container);
        // The Help screen's WebFragment starts at help.html under the server url, not under the
        // api url.
        assertEquals(TestServer.url() + "/help.html", webFragment.getInitialUrl());
        // A load error of the page shows the error page in the settings screen's own WebFragment.
        RBCWebView webView = BridgeHarnessViews.find(webFragment.getView(), RBCWebView.class);
        // An error reported for the initial url is expected to replace the page with the
        // service_unavailable text inside SettingsActivity.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", webFragment.getInitialUrl());
        // Idling runs the queued error handling before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.service_unavailable), ((TextView) page.findViewById(R.id.text)).getText().toString());
    }
}
