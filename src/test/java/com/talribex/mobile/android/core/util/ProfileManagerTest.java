package com.talribex.mobile.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.TestServer;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Profiles (/me) and apps (/{namespace}/apps) of users of the stand-in server's data file. */
public class ProfileManagerTest extends AppTestCase {

    private static DBHelper db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static UserItem logIn(String userName, String password) {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Authenticator.login(context, userName, password, true, TestServer.use() + "/loginform", null, "login"));
        return UserItem.getCurrentUser(context, db());
    }

    /** requestMe as the menu calls it; true when it reports done. */
    static boolean requestMe(UserItem user) throws InterruptedException {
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
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return done[0];
    }

    /** requestApps as the menu calls it; the names of the apps then stored for the profile. */
    private static List<String> requestApps(UserItem user, ProfileItem profile) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        ProfileManager.getInstance().requestApps(user, profile.getId(), user.getCookies(), EnvironmentManager.getInstance().getActiveEnv(),
                new ProfileManager.RequestAppsListener() {
                    @Override
                    public void done(EnvironmentManager.EnvObject env) {
                        latch.countDown();
                    }

                    @Override
                    public void error(EnvironmentManager.EnvObject env) {
                        latch.countDown();
                    }
                });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        List<String> names = new ArrayList<String>();
        for (ApplicationItem app : ApplicationItem.getApplicationItemsForProfile(db(), profile.getId())) {
            names.add(app.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void userOfOneNamespaceGetsOnlyTheMobileAppsItsProfilesName() throws Exception {
        UserItem alice = logIn("alice", "alice-secret");
        assertTrue(requestMe(alice));
        ProfileItem[] profiles = ProfileItem.getProfileItemsForUser(db(), alice.getId());
        assertEquals(1, profiles.length);
        assertEquals("acme", profiles[0].getNameSpace());
        assertFalse(profiles[0].isAdmin());
        // kiosk is hers too, but a single-app container; notes is not hers
        assertEquals(Arrays.asList("crm"), requestApps(alice, profiles[0]));
    }

    @Test
    public void adminOfOneOfTwoNamespacesSeesEveryMobileAppThere() throws Exception {
        UserItem bob = logIn("bob", "bob-secret");
        assertTrue(requestMe(bob));
        assertEquals(2, ProfileItem.getProfileItemsForUser(db(), bob.getId()).length);
        ProfileItem acme = ProfileItem.getProfileItemForUserWithName(db(), bob.getId(), "acme");
        ProfileItem globex = ProfileItem.getProfileItemForUserWithName(db(), bob.getId(), "globex");
        assertTrue(acme.isAdmin());
        assertFalse(globex.isAdmin());
        // not reports (a web app) nor kiosk (a single-app container)
        assertEquals(Arrays.asList("crm", "notes"), requestApps(bob, acme));
        assertEquals(Arrays.asList("inventory"), requestApps(bob, globex));
    }

    @Test
    public void revokedUserIsReportedRevoked() throws Exception {
        UserItem carol = logIn("carol", "carol-secret");
        assertTrue(requestMe(carol));
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE)
                .getBoolean("is_revoke_profile", false));
        assertEquals(0, ProfileItem.getProfileItemsForUser(db(), carol.getId()).length);
    }
}
