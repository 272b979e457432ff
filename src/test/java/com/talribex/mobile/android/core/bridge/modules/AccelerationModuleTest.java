/*
 * Checks the accelerometer bridge module's watch. Readings arrive as progress answers in units of
 * g, a reading within the update interval is dropped, and clearWatch ends the watch with a final
 * answer and removes the sensor listener. Sensor events are pushed through Robolectric's shadow
 * sensor manager, and the answer scripts are read back through BridgeHarness.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class AccelerationModuleTest extends AppTestCase {

    /**
     * Dividing a reading by standard gravity gives the g values the module reports. For example, G
     * on z gives 1, and -G/2 on x gives -0.5.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;

    @Test
    public void watchReportsReadingsInGAtTheIntervalUntilCleared() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        ShadowSensorManager sensors = shadowOf((SensorManager) h.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        h.bridge.execute("accelerometer", "addWatch", "watch", "{\"options\":{\"updateInterval\":1000}}");
        // The listener is not yet registered when execute returns, so events are sent only after
        // waiting for it.
        waitUntil(() -> !sensors.getListeners().isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1).setValues(new float[]{0, 0, G}).build());
        // Within the interval: dropped.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(2).setValues(new float[]{0, 0, 2 * G}).build());
        assertTrue(h.await("nativeCallComplete(\"watch\"").endsWith(",'progress',{\"x\":0,\"y\":0,\"z\":1,\"timestamp\":1});"));
        // Sleeping past the 1000 ms interval lets the next reading through. Its event timestamp,
        // 3, is passed into the answer unchanged.
        Thread.sleep(1100);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(3).setValues(new float[]{-G / 2, 0, 0}).build());
        assertTrue(h.await("nativeCallComplete(\"watch\"").endsWith(",'progress',{\"x\":-0.5,\"y\":0,\"z\":0,\"timestamp\":3});"));

        // h.call returns the answer to clearWatch itself. The watch's own call id then gets a
        // final answer with true in place of 'progress', carrying the last reading.
        assertTrue(h.call("accelerometer", "clearWatch", null).endsWith(",true,null);"));
        assertTrue(h.await("nativeCallComplete(\"watch\"").endsWith(",true,{\"x\":-0.5,\"y\":0,\"z\":0,\"timestamp\":3});"));
        assertTrue(sensors.getListeners().isEmpty());
    }
}
