/*
 * Streams accelerometer readings to a bridge call. addWatch stores the call id and listener and
 * registers this object with the SensorManager; onSensorChanged then sends throttled readings as
 * progress results; clearWatch unregisters and closes the watch. Readings are divided by standard
 * gravity, so they come out in units of g. The watch flag, call id, listener and last reading are
 * shared fields, so one watch is live at a time and a new addWatch replaces the previous call id
 * and listener. Pause and resume unregister and re-register only while a watch is on.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelerationModule implements RBCModule, SensorEventListener {

    public static final float G = 9.8F;

    public static String getModuleName() {
        return "accelerometer";
    }

    private final RBCAndroidBridgeInterface rbc;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean watch;
    /**
     * Call id of the current watch; both progress results and the final reading sent on clearWatch
     * use it.
     */
    private String progreessCallId;
    private RBCAndroidBridgeInterface.ResultExecutionListener resultListener;
    /**
     * Minimum number of milliseconds between two reported readings.
     */
    private int updateTimeout;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Wall-clock time of the last reported reading, used for throttling; timestamp holds that
     * reading's sensor event time.
     */
    private long lastTime;
    private long timestamp;

    public AccelerationModule(RBCAndroidBridgeInterface rbc) {
        this.rbc = rbc;
    }

    @Override
    public void onStartActivity(Context context) {
        //unused
    }

    @Override
    public void execute(Context context, String moduleName, String functionName, final String callId, String jsonParameters, RBCAndroidBridgeInterface.ResultExecutionListener resultListener) {
        if ("addWatch".equalsIgnoreCase(functionName))  {
            if (!TextUtils.isEmpty(jsonParameters)) {
                try {
                    JSONObject paramsObj = new JSONObject(jsonParameters);
                    if (paramsObj.has("options")) {
                        JSONObject optionalParameters = paramsObj.getJSONObject("options");
                        if (optionalParameters.has("updateInterval")) {
                            // For example, options with updateInterval 200 give at most one report
                            // every 200 ms; a missing options object or updateInterval gives 500.
                            this.updateTimeout = optionalParameters.getInt("updateInterval");
                        } else {
                            this.updateTimeout = 500;
                        }
                    } else {
                        this.updateTimeout = 500;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Without a listener a parse error does not stop the call: the watch starts
                    // with the previous interval, and the 0 of a first use becomes 500 below.
                    if (resultListener != null) {
                        resultListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                        return;
                    }
                }
            } else {
                this.updateTimeout = 500;
            }
            // Zero means the default; a negative interval is kept, and then every event passes the
            // throttle test.
            if (this.updateTimeout == 0) {
                this.updateTimeout = 500;
            }
            this.watch = true;
            this.progreessCallId = callId;
            this.resultListener = resultListener;
            // The SensorManager and default accelerometer are looked up on the first addWatch and
            // reused; a later addWatch registers this listener again and replaces the call id and
            // listener.
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if ("clearWatch".equalsIgnoreCase(functionName)) {
            this.watch = false;
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            if (resultListener != null) {
                if (progreessCallId != null) {
                    if (resultListener != null) {
                        resultListener.result(this.progreessCallId, true, getLastPositionJson());
                    }
                }
                resultListener.result(callId, true, null);
            }
            // Cleared even when no listener was passed, so onSensorChanged sends no more progress.
            this.resultListener = null;
        } else {
            if (resultListener != null) {
                resultListener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Serializes the last reading with its sensor timestamp; returns null if building the JSON
     * fails.
     */
    private String getLastPositionJson() {
        JSONObject obj = new JSONObject();
        String result = null;
        try {
            obj.put("x", lastX);
            obj.put("y", lastY);
            obj.put("z", lastZ);
            obj.put("timestamp", timestamp);
            result = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onStopActivity(Context context) {
        //unused yet
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data)  {
        //unused yet
    }

    @Override
    public void onResumeActivity(Context context) {
        // watch is set only in addWatch, just before sensorManager is obtained, so it is non-null
        // here. Resume registers at the normal rate, not the UI rate that addWatch used.
        if (watch) {
            sensorManager.registerListener(this,
                    accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPauseActivity(Context context) {
        if (watch) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy(Context context) {
        //unused yet
    }

    @Override
    public void onNewIntent(Activity act, Intent intent) {
        //Unused yet
    }

    @Override
    public void stopTasks(Context context) {
        //unused yet
    }


    // Implements SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    /**
     * Throttled by wall clock. With a 500 ms interval and a report at 1000 ms, an event at 1400 ms
     * is dropped and one at 1501 ms is reported. Dividing by GRAVITY_EARTH turns 9.80665 m/s² into
     * 1.0.
     */
    public void onSensorChanged(final SensorEvent event) {
        if ((System.currentTimeMillis() - lastTime) > this.updateTimeout) {
            lastTime = System.currentTimeMillis();
            timestamp = event.timestamp;
            lastX = event.values[0] / SensorManager.GRAVITY_EARTH;
            lastY = event.values[1] / SensorManager.GRAVITY_EARTH;
            lastZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            if (resultListener != null) {
                // Progress replies carry the status as the quoted text 'progress', unlike the
                // boolean true of the final replies.
                resultListener.result(progreessCallId, "'progress'", getLastPositionJson());
            }
        }
    }
}
