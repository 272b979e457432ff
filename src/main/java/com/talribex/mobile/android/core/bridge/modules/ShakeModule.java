/*
 * Exposes device shake detection to the bridge as an observable event rather than as callable
 * functions, so execute answers every call with FUNCTION_NOT_SUPPORTED. The detector is built
 * once, from the sensor service, when the activity starts. addObserver and removeObserver start
 * and stop it and record in a flag whether watching is wanted. onResumeActivity reads that flag to
 * restart detection after onPauseActivity stopped it. Each shake the detector reports is forwarded
 * to the event listener as "shakeDetector.shakeDetected" with the payload "{}".
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeModule implements RBCModule, RBCObservable, RBCParametersModule, ShakeDetector.OnShakeListener {
    private static final int FORCE_THRESHOLD = 500;
    private static final int SHAKE_COUNT = 5;
    private static final int SHAKE_DURATION = 2500;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int TIME_THRESHOLD = 100;
    public static final float G = (float)9.8;
    private final RBCAndroidBridgeInterface rbc;
    private ShakeDetector sd;
    /**
     * True between addObserver and removeObserver; it decides whether a resume restarts the
     * detector after a pause stopped it.
     */
    private boolean watch;
    private SensorManager sensorManager;
    private RBCAndroidBridgeInterface.ResultExecutionListener resultListener;
    private final RBCAndroidBridgeInterface.ResultEventListener eventListener;

    public static String getModuleName() {
        return "shakeDetector";
    }
    public ShakeModule(RBCAndroidBridgeInterface rbc, RBCAndroidBridgeInterface.ResultEventListener eventListener) {
        this.rbc = rbc;
        this.eventListener = eventListener;
    }

    @Override
    public void execute(Context context, String moduleName, String functionName, String callId, String param, RBCAndroidBridgeInterface.ResultExecutionListener execCallback) {
        if (execCallback != null) {
            execCallback.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
        }
    }

    @Override
    public void onStartActivity(Context context) {
        // The null check limits creation to the first start, so later activity starts reuse the
        // same detector and sensor manager.
        if (sd == null) {
            sd = new ShakeDetector(this);
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sd.init(this.sensorManager);
        }
    }

    @Override
    public void onStopActivity(Context context) {

    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResumeActivity(Context context) {
        // Relies on onStartActivity having created the detector before the first resume with an
        // active observer.
        if (this.watch) {
            sd.start(this);
        }
    }

    @Override
    public void onPauseActivity(Context context) {
        if (sd != null)
            sd.stop();
    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {

    }

    @Override
    public JSONObject getParameters(Context context, String message) {
        JSONObject settings = null;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(message);
            // get throws JSONException when the message has no "shakeDetector" key, which the
            // catch turns into a null result; a value that is present but not an array also
            // returns null.
            Object moduleObject = jsonObject.get(getModuleName());
            if (moduleObject instanceof JSONArray) {
                JSONArray parms = (JSONArray) moduleObject;
                int length = parms.length();
                settings = new JSONObject();
                // Any non-empty string element sets the same flag, so ["a"] and ["a","b"] both
                // give {"detectInternal":true}, while [] or [""] give an empty object.
                for (int i = 0; i < length; i++) {
                    String parameter = parms.getString(i);
                    if (!TextUtils.isEmpty(parameter)) {
                        settings.put("detectInternal", true);
                    }
                }
                return settings;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void addObserver(Context context, String eventName) {
        if (sd != null) {
            sd.start(this);
        }

        // The event name is ignored, so every observer toggles the same detector. The flag is set
        // even when no detector exists yet, so a later onResumeActivity starts watching once
        // onStartActivity has built one.
        watch = true;

    }

    @Override
    public void removeObserver(String eventName) {
        if (sd != null) {
            sd.stop();
        }
        watch = false;
    }


    @Override
    public void onShake() {
        if (eventListener != null) {
            eventListener.result(getModuleName() + "." + "shakeDetected", "{}");
        }
    }
}
