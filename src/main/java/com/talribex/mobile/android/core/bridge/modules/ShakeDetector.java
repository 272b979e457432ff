/*
 * Detects a shake from accelerometer readings. init supplies the SensorManager, start registers
 * this listener for the default accelerometer at game rate, and stop clears the callback and
 * unregisters. Each reading becomes a total force in units of gravity, and three spikes above 1.3
 * g, each at least a second after the previous counted one, fire OnShakeListener.onShake. init
 * must run before start or stop, because both use the stored manager.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

public class ShakeDetector implements SensorEventListener {

    /**
     * A device at rest measures about 1 g, so a spike needs roughly 0.3 g of extra movement to
     * count.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 1.3f;
    private static final int SHAKE_SLOP_TIME_MS = 1000;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mShakeListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float[] mGravity = {0,0,0};
    private float[] mLinearAcceleration = {0,0,0};
    long startTime = 0;
    int moveCount = 0;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeDetector(OnShakeListener shakeListener) {
        mShakeListener = shakeListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(mShakeListener != null) {
            float ax = event.values[0];
            float ay = event.values[1];
            float az = event.values[2];

            // Dividing by GRAVITY_EARTH expresses each axis in g. For example, (0, 0, 9.81) gives
            // a magnitude of 1.0, which is below the threshold.
            float gX = ax /SensorManager.GRAVITY_EARTH;
            float gY = ay / SensorManager.GRAVITY_EARTH;
            float gZ = az / SensorManager.GRAVITY_EARTH;

            float gForce = FloatMath.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();
                // Spikes within 1000 ms of the last counted one are dropped without moving the
                // timestamp, so one jerk that yields several readings counts once.
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // More than 3000 ms since the last counted spike restarts the count. The first
                // spike after construction always does, because the timestamp starts at 0.
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                }

                mShakeTimestamp = now;
                mShakeCount++;

                // The third counted spike fires the callback and clears the count. Spikes at 0,
                // 1200 and 2500 ms trigger it, while a gap over 3000 ms between them starts over.
                if(mShakeCount > 2) {
                    mShakeListener.onShake();
                    mShakeCount = 0;
                }
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private void setCurrentAcceleration(SensorEvent event) {
        final float alpha = (float) 0.1;
        // Isolate the force of gravity with the low-pass filter.
        mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
        mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
        mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

        // Remove the gravity contribution with the high-pass filter.
        mLinearAcceleration[0] = event.values[0] - mGravity[0];
        mLinearAcceleration[1] = event.values[1] - mGravity[1];
        mLinearAcceleration[2] = event.values[2] - mGravity[2];

    }
    private float getMaxCurrentLinearAcceleration() {
        // Start by setting the value to the x value
        float maxLinearAcceleration = mLinearAcceleration[X];

        if (mLinearAcceleration[Y] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Y];
        }

        if (mLinearAcceleration[Z] > maxLinearAcceleration) {
            maxLinearAcceleration = mLinearAcceleration[Z];
        }

        return maxLinearAcceleration;
    }
    private void resetShakeDetection() {
        startTime = 0;
        moveCount = 0;

    }

    public void stop() {
        // The listener is cleared first, so readings delivered before unregistering are ignored by
        // the null check in onSensorChanged.
        mShakeListener = null;
        sensorManager.unregisterListener(this);
    }

    public void start(OnShakeListener shakeListener) {
        // Replaces the listener given to the constructor.
        mShakeListener = shakeListener;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

    }

    public void init(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }
}
