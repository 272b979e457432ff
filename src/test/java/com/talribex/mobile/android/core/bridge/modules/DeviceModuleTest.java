/*
 * Checks that internal.getParameters fills the device section from the build, the app settings and
 * the stored profile. It also checks that device.pause and device.resume reach the page once they
 * are observed. A last-active user and that user's selected profile are stored first, because the
 * expected namespace is the one set on that profile.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceModuleTest extends AppTestCase {

    @Test
    public void parametersThroughInternalAndPauseResumeEvents() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // The user row is written first, so that the id the profile links to through setUserId is
        // read after the insert.
        UserItem user = new UserItem(DBHelper.getInstance(h.activity));
        user.setUserName("ann");
        user.setLastActive(true);
        user.insertOrUpdate();
        ProfileItem profile = new ProfileItem(DBHelper.getInstance(h.activity));
        profile.setUserId(user.getId());
        profile.setNameSpace("sales");
        profile.setSelected(true);
        profile.insertOrUpdate();

        String answer = h.call("internal", "getParameters",
                "{\"device\":[\"platform\",\"appName\",\"appVersion\",\"model\",\"containerType\",\"namespace\"]}");
        // The answer wraps the JSON in a script call, so the text is cut from the first brace up
        // to the last closing parenthesis before it is parsed.
        JSONObject device = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf(')'))).getJSONObject("device");
        // apiURL comes back although it was not asked for, and its slashes appear as \/ in the
        // toString output. The model is read from Build.MODEL, so the expectation holds whatever
        // device Robolectric emulates.
        assertEquals("{\"platform\":\"Android\",\"appName\":\"App Container\",\"appVersion\":\"1.38\",\"model\":\"" + Build.MODEL
                + "\",\"containerType\":2,\"namespace\":\"sales\",\"apiURL\":\"http:\\/\\/localhost:8080\\/api\"}", device.toString());

        h.call("internal", "addObservers", "{\"events\":[\"device.pause\",\"device.resume\"]}");
        // Stopping the activity through the bridge raises device.pause, and the event carries a
        // null payload, so the script ends with ,null);.
        h.bridge.onStopActivity(h.activity);
        assertTrue(h.await("notifyEventListeners(\"device.pause\"").endsWith(",null);"));
        // Starting the activity again raises device.resume; only that its script arrives is
        // checked.
        h.bridge.onStartActivity(h.activity);
        h.await("notifyEventListeners(\"device.resume\"");
    }
}
