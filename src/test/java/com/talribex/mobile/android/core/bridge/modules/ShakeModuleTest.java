/*
 * Feeds accelerometer readings to the observed shake detector and checks that only the third
 * strong reading, each one spaced by a real-time pause, sends shakeDetector.shakeDetected to the
 * page with an empty payload.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class ShakeModuleTest extends AppTestCase {

    @Test
    public void threeStrongShakesRaiseShakeDetected() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        ShadowSensorManager sensors = shadowOf((SensorManager) h.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added to the shadow SensorManager so that the detector has a sensor
        // to register on.
        sensors.addSensor(accelerometer);
        // The bridge is started before the event is observed, as in the InternalModule shake test.
        h.bridge.onStartActivity(h.activity);
        assertTrue(h.call("internal", "addObservers", "{\"events\":[\"shakeDetector.shakeDetected\"]}").endsWith(",true,null);"));
        // Each reading is x 0, y 8, z 11, with a magnitude of sqrt(64 + 121) ≈ 13.6.
        for (int shake = 1; shake <= 3; shake++) {
            if (shake > 1) {
                // Readings after the first are spaced just over a second apart in real time.
                Thread.sleep(1100);
            }
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 8, 11}).build());
            shadowOf(Looper.getMainLooper()).idle();
            // scripts stays empty after the first and second readings and holds a script only
            // after the third.
            assertEquals(shake == 3, !h.scripts.isEmpty());
        }
        // The event's payload is an empty object.
        assertTrue(h.await("notifyEventListeners(\"shakeDetector.shakeDetected\"").endsWith(",{});"));
    }
}
