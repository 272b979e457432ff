/*
 * Handles the bridge's single "orientation" function, setOrientation. It maps a JSON orientation
 * name to an ActivityInfo screen-orientation constant and passes that constant to the bridge's
 * setOrientation. Unlike the notifications module, the work runs synchronously on the thread that
 * calls execute. Every other function name gets FUNCTION_NOT_SUPPORTED, and the lifecycle hooks
 * are empty.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationModule implements RBCModule {

    private RBCAndroidBridgeInterface rbc;

    public OrientationModule(RBCAndroidBridgeInterface rbc) {
        this.rbc = rbc;
    }

    public static String getModuleName() {
        return "orientation";
    }

    @Override
    public void onStartActivity(Context context) {

    }

    @Override
    public void execute(Context context, String moduleName, String function, String callId, String parameters, RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        // The function name is compared without case, so "SetOrientation" also matches.
        if ("setOrientation".equalsIgnoreCase(function)) {
            JSONObject params = null;
            try {
                // Unparseable parameters end the call with "Wrong Parameters" before any lookup is
                // done.
                params = new JSONObject(parameters);
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.error(callId, "Wrong Parameters", ErrorCodes.WRONG_PARAMETERS);
                }
                return;
            }
            if (params.has("orientation")) {
                try {
                    String orientation = params.getString("orientation");
                    // portrait and landscape fix the screen direction. auto maps to FULL_SENSOR,
                    // which lets the sensor choose among all four rotations. Names are compared
                    // without case, so "Landscape" works.
                    if ("portrait".equalsIgnoreCase(orientation)) {
                        rbc.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if ("landscape".equalsIgnoreCase(orientation)) {
                        rbc.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if ("auto".equalsIgnoreCase(orientation)) {
                        rbc.setOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else {
                        if (listener != null) {
                            listener.error(callId, "Wrong Parameters", ErrorCodes.WRONG_PARAMETERS);
                        }
                        return;
                    }
                    // Success is reported only after one of the three constants has been passed
                    // on. An unknown name returns above with an error instead.
                    if (listener != null) {
                        listener.result(callId, true, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.error(callId, "Wrong Parameters", ErrorCodes.WRONG_PARAMETERS);
                    }
                    return;
                }
            } else {
                // A missing orientation key is also answered with "Wrong Parameters".
                if (listener != null) {
                    listener.error(callId, "Wrong Parameters", ErrorCodes.WRONG_PARAMETERS);
                }
            }
        } else {
            if (listener != null) {
                listener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
            }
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

    }

    @Override
    public void onPauseActivity(Context context) {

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
}
