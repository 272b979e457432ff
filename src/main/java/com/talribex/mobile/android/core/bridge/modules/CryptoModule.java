/*
 * Computes a hash of a caller-supplied string for the JavaScript bridge through its single
 * function, "hash". execute rejects any other function name at once on the calling thread and
 * submits the hashing work to the bridge's thread pool. That work reads options.data and
 * options.hash, passes both to HashUtil.hash, and replies with {"hash": value}. Every other
 * outcome answers through the same listener with an error code.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.util.HashUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoModule implements RBCModule {

    private static final String SHA_1 = "sha1";
    private static final String MD5 = "md5";
    private static final String SHA_256 = "sha-256";
    private static final String SHA_384 = "sha-384";
    private static final String SHA_512 = "sha-512";

    private final RBCAndroidBridgeInterface rbc;

    public CryptoModule(RBCAndroidBridgeInterface rbc) {
        this.rbc = rbc;
    }

    public static String getModuleName() {
        return "crypto";
    }

    @Override
    public void onStartActivity(Context context) {

    }

    @Override
    public void execute(final Context context, String moduleName,
                        String functionName, final String callId, final String jsonParameters,
                        final RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        // Only "hash" is supported, matched without regard to case; other names are answered
        // synchronously, without using the pool.
        if ("hash".equalsIgnoreCase(functionName)) {
            rbc.getThreadPool().submit(new ModuleOperation(callId, null) {

                @Override
                public void run() {
                    // Empty or unparseable parameters fall through to the "Wrong parameters" error
                    // at the end of run.
                    if (!TextUtils.isEmpty(jsonParameters)) {
                        try {
                            JSONObject parameters = new JSONObject(jsonParameters);

                            if (parameters != null && parameters.has("options")) {
                                JSONObject options = parameters.getJSONObject("options");
                                // Both fields must be JSON strings; a numeric data value, for
                                // example, is rejected rather than converted.
                                if (options != null
                                        && options.has("hash") && options.get("hash") instanceof String
                                        && options.has("data") && options.get("data") instanceof String) {
                                    String data = options.optString("data");
                                    String type = options.getString("hash");
                                    try {
                                        // The algorithm name is passed through as it is; an
                                        // unknown name that makes HashUtil throw
                                        // NoSuchAlgorithmException is reported as INTERNAL.
                                        String hashed = HashUtil.hash(data, type);
                                        // A null hash does not return here, so the call ends with
                                        // "Wrong parameters".
                                        if (hashed != null) {
                                            if (listener != null) {
                                                JSONObject object = new JSONObject();
                                                object.put("hash", hashed);
                                                listener.result(callId, true,
                                                        object.toString());
                                            }
                                            return;
                                        }
                                    } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.error(callId, "No such algorithm", ErrorCodes.INTERNAL);
                                        }
                                        return;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached for every failure other than an unknown algorithm, so exactly one
                    // callback is made per call.
                    if (listener != null) {
                        listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                    }

                }

            });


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
    public void onActivityResult(Context context, int requestCode,
                                 int resultCode, Intent data) {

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
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {

    }

}
