/*
 * Tests push messaging across registration, notification and tap. The selected profile of a
 * signed-in user starts GCMRegistrationIntentService, and running it stores the device token on
 * the test server with the user name and namespace. GCMBroadcastReceiver turns each received
 * message into a notification whose tap intent carries the message's app url. RBCActivity built
 * from such an intent opens that app of the profile, or sends an event to a page of the app that
 * observes notifications. PushHelper's singleton holds the token and the last push url, both of
 * which the bridge reports.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.RBCWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class PushTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebActivity activity;

    /** Alice signs in; her one profile (acme) is selected by itself and its apps are listed. */
    private void startSignedIn() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The CRM row appearing shows that the single profile was selected and its apps loaded, by
        // which point the registration service has been started.
        waitUntil(() -> row(activity.findViewById(R.id.menu_layout), "CRM") != null);
    }

    /** The messaging service's broadcast; a receiver in the manifest is a new object for each one. */
    private void push(String message, String url) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("url", url);
        // onReceive is called directly on a fresh receiver, as the system does for each broadcast
        // to a manifest receiver.
        new GCMBroadcastReceiver().onReceive(app, intent);
    }

    /** The posted notification with the message, titled with the app's name. */
    private static Notification notification(List<Notification> posted, String message) {
        for (Notification notification : posted) {
            // Finding a notification by its content text lets both be found whatever order they
            // were posted in, and the title is checked on the match.
            if (message.equals(shadowOf(notification).getContentText())) {
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(notification).getContentTitle());
                return notification;
            }
        }
        throw new AssertionError("no notification with " + message);
    }

    @Test
    public void selectedProfileRegistersTheDeviceAndTheModuleGivesItsToken() throws Exception {
        startSignedIn();
        Intent register = shadowOf(app).getNextStartedService();
        // The captured service intent is run by hand, with onHandleIntent on the test thread
        // instead of the service's worker thread.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, register).create().get().onHandleIntent(register);

        String token = PushHelper.getInstance().getToken();
        // The server's devices map is read by reflection. Its keys are the token in double quotes,
        // and the username entry is an object whose text field holds the name in quotes.
        Map<String, Map<String, Object>> devices = ReflectionHelpers.getField(TestServer.server, "devices");
        Map<String, Object> stored = devices.get("\"" + token + "\"");
        assertEquals("\"alice\"", ReflectionHelpers.getField(stored.get("username"), "text"));
        assertEquals("acme", stored.get("namespace"));

        // The getParameters answer for token and enabled must give the same token PushHelper
        // holds, with enabled true.
        String answer = new BridgeHarness(activity).call("internal", "getParameters", "{\"pushNotifications\":[\"token\",\"enabled\"]}");
        assertTrue(answer, answer.contains("{\"pushNotifications\":{\"token\":\"" + token + "\",\"enabled\":true}}"));
    }

    @Test
    public void registrationSendsANameWithAccentsWhole() throws Exception {
        startSignedIn();
        UserItem user = UserItem.getCurrentUser(app, DBHelper.getInstance(app));
        // The stored user name is changed to an accented one before registration runs, so the
        // registration request must carry it unaltered.
        user.setUserName("Zo\u00eb");
        user.insertOrUpdate();
        Intent register = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, register).create().get().onHandleIntent(register);

        Map<String, Map<String, Object>> devices = ReflectionHelpers.getField(TestServer.server, "devices");
        Map<String, Object> stored = devices.get("\"" + PushHelper.getInstance().getToken() + "\"");
        assertEquals("\"Zo\u00eb\"", ReflectionHelpers.getField(stored.get("username"), "text"));
    }

    @Test
    public void pushNotificationsOpenTheNamedAppWithTheirOwnUrls() throws Exception {
        startSignedIn();
        // A push for an app "cr", which the profile lacks, opens nothing, though "crm" begins with it.
        PushHelper.getInstance().setLastPushUrl("cr://x");
        // Idling the main looper lets any work queued by setting the url run before checking that
        // no app was opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.web_content) instanceof WebFragment);
        push("New customer", "crm://customers/7");
        Thread.sleep(10); // a notification's id is the time in milliseconds
        push("Call back", "crm://calls/3");
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Because the two pushes fall in different milliseconds, they give two notifications
        // instead of the second replacing the first.
        assertEquals(2, posted.size());
        Notification first = notification(posted, "New customer");
        Notification second = notification(posted, "Call back");
        // Each notification needs its own PendingIntent, since a shared one would give both taps
        // the same saved intent and url.
        assertNotSame(first.contentIntent, second.contentIntent);
        Intent firstTap = shadowOf(first.contentIntent).getSavedIntent();
        Intent secondTap = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals("crm://customers/7", firstTap.getStringExtra("appUrl"));
        assertEquals("crm://calls/3", secondTap.getStringExtra("appUrl"));

        // The first tap opens the crm app of alice's profile.
        assertTrue(Robolectric.buildActivity(RBCActivity.class, firstTap).setup().get().isFinishing());
        // use() returns the api url, so this is the api url followed by /acme/apps/crm/index.html,
        // which the front page is expected to load.
        String crm = TestServer.use() + "/acme/apps/crm/index.html";
        WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_content);
        RBCWebView page = BridgeHarnessViews.find(web.getView(), RBCWebView.class);
        waitUntil(() -> crm.equals(shadowOf(page).getLastLoadedUrl()));

        // A page of the crm app observes notifications: the second tap hands it its own path, and the last url.
        BridgeHarness crmPage = new BridgeHarness(activity);
        // Setting the crm app's page as the harness bridge's initial url ties the observing page
        // to the crm app.
        crmPage.bridge.setInitialUrl(crm);
        crmPage.call("internal", "addObservers", "{\"events\":[\"pushNotifications.notification\"]}");
        // Opening RBCActivity with the second tap's intent must send the observing page a
        // pushNotifications.notification event.
        Robolectric.buildActivity(RBCActivity.class, secondTap).setup();
        assertTrue(crmPage.await("pushNotifications.notification").replace("\\/", "/").contains("{\"url\":\"calls/3\"}"));
        String answer = crmPage.call("internal", "getParameters", "{\"pushNotifications\":[\"lastNotificationUrl\"]}");
        // Unlike the event, lastNotificationUrl keeps the full url with its scheme.
        assertTrue(answer, answer.replace("\\/", "/").contains("{\"lastNotificationUrl\":\"crm://calls/3\"}"));
    }
}
