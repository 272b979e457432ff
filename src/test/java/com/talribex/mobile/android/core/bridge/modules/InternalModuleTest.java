/*
 * Checks the internal module. getParameters gathers one section for each module asked for and
 * answers exactly once. addObservers and removeObservers switch connection and shake events on and
 * off. Each test opens a fresh WebActivity through a harness whose scripts field is read to see
 * what reached the page.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

public class InternalModuleTest extends AppTestCase {

    /**
     * Harness for the page that openPage builds before each test.
     */
    private BridgeHarness h;

    @Before
    public void openPage() {
        h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
    }

    @Test
    public void getParametersGathersTheAskedModules() throws Exception {
        String answer = h.call("internal", "getParameters", "{\"device\":[\"platform\"],\"connection\":[\"state\"],"
                + "\"authentication\":[\"supported\"],\"navigationBar\":[\"capabilities\"],\"pushNotifications\":[\"enabled\"],"
                + "\"shakeDetector\":[\"shake\"]}");
        // The payload starts right after true, (5 characters) and ends before the last closing
        // parenthesis, which drops the script call around it.
        JSONObject json = new JSONObject(answer.substring(answer.indexOf("true,") + 5, answer.lastIndexOf(')')));
        assertTrue(json.getJSONObject("device").has("platform"));
        assertTrue(json.getJSONObject("connection").has("state"));
        assertTrue(json.getJSONObject("authentication").getBoolean("supported"));
        assertTrue(json.getJSONObject("navigationBar").has("capabilities"));
        assertTrue(json.getJSONObject("pushNotifications").getBoolean("enabled"));
        // The shakeDetector section answers detectInternal rather than the shake key that was
        // asked for.
        assertTrue(json.getJSONObject("shakeDetector").getBoolean("detectInternal"));
        // The sleep and the looper idle give any second completion time to be queued; none for
        // call1 may appear.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("answered once", h.scripts.toString().contains("nativeCallComplete(\"call1\""));
    }

    @Test
    public void connectionStateEventsReachThePageOnlyWhileObserved() {
        // Both events are added in one call, and the success answer carries a null payload.
        assertTrue(h.call("internal", "addObservers", "{\"events\":[\"connection.state\",\"connection.type\"]}").contains(",true,null"));
        ConnectivityManager connectivity = (ConnectivityManager) h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the broadcast reads as offline with type none, and the two values
        // arrive as separate events.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        h.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(h.await("notifyEventListeners(\"connection.state\"").contains("{\"state\":\"offline\"}"));
        assertTrue(h.await("notifyEventListeners(\"connection.type\"").contains("{\"type\":\"none\"}"));

        assertTrue(h.call("internal", "removeObservers", "{\"events\":[\"connection.state\",\"connection.type\"]}").contains(",true,null"));
        // The same broadcast after removal must queue no script that mentions connection.
        h.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(h.scripts.toString().contains("connection."));
    }

    @Test
    public void shakeObserverIsRemovedFromTheModuleItWasAddedTo() {
        SensorManager sensors = (SensorManager) h.activity.getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer registered on the shadow SensorManager there would be no sensor
        // to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The bridge is started before observing. The test then expects exactly one accelerometer
        // listener after the add and none after the remove.
        h.bridge.onStartActivity(h.activity);
        h.call("internal", "addObservers", "{\"events\":[\"shakeDetector.shakeDetected\"]}");
        assertEquals(1, shadowOf(sensors).getListeners().size());
        h.call("internal", "removeObservers", "{\"events\":[\"shakeDetector.shakeDetected\"]}");
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
