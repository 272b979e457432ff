/*
 * Connects the bridge's "pushNotifications" name to the PushHelper singleton. getParameters
 * answers reads of the token, the enabled state and the last notification URL. addObserver and
 * removeObserver subscribe this module as PushHelper's push and token listener, and updateUrl
 * turns a received push into a "pushNotifications.notification" event. The listenPush flag records
 * a notification subscription, so onResumeActivity can re-register the listener that onPause,
 * onStop, stopTasks and both onDestroy variants remove.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talribex.mobile.android.core.PushHelper;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushModule implements RBCModule, RBCParametersModule, RBCObservable, PushHelper.OnUrlUpdateListener, PushHelper.OnTokenUpdateListener {

    private RBCAndroidBridgeInterface rbc;
    private Context context;
    private RBCAndroidBridgeInterface.ResultEventListener resultEventListener;
    private boolean listenPush;
    private String callId;
    private String id;
    private boolean started;
    private boolean listenNotifications;

    public PushModule(RBCAndroidBridgeInterface rbc, Context context, RBCAndroidBridgeInterface.ResultEventListener resultEventListener) {
        this.rbc = rbc;
        this.context = context;
        this.resultEventListener = resultEventListener;
    }

    public static String getModuleName() {
        return "pushNotifications";
    }

    @Override
    public void onStartActivity(Context context) {

    }

    @Override
    public void execute(Context context, String moduleName, String function, String callId, String parameters, RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        if (rbc != null) {
            rbc.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    @Override
    public void onStopActivity(Context context) {
        PushHelper.getInstance().removePushListener(this);
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResumeActivity(Context context) {
        // Re-registers only when a page observed notifications, restoring the subscription that
        // onPauseActivity dropped.
        if (listenPush) {
            PushHelper.getInstance().addPushListener(this);
        }
    }

    @Override
    public void onPauseActivity(Context context) {
        PushHelper.getInstance().removePushListener(this);
    }

    @Override
    public void onDestroy(Context context) {
        PushHelper.getInstance().removePushListener(this);
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {
        PushHelper.getInstance().removePushListener(this);
    }

    public void onDestroy() {
        PushHelper.getInstance().removePushListener(this);
    }

    public void onReset() {
        PushHelper.getInstance().removePushListener(this);
    }


    @Override
    public JSONObject getParameters(Context context, String parameters) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(parameters);
            Object list = jsonObject.get("pushNotifications");
            if (list instanceof JSONArray) {
                JSONArray array = (JSONArray) list;
                int count = array.length();
                JSONObject params = new JSONObject();
                for (int i = 0; i < count; i++) {
                    String paramName = array.getString(i);
                    if (!TextUtils.isEmpty(paramName)) {
                        if (paramName.equals("token")) {
                            // The token key is left out entirely while the helper has no token.
                            if (PushHelper.getInstance().getToken() != null) {
                                params.put("token", PushHelper.getInstance().getToken());
                            }
                        } else if (paramName.equals("enabled")) {
                            // enabled is reported as true whenever it is asked for.
                            params.put("enabled", true);
                        } else if (paramName.equals("lastNotificationUrl")) {
                            // The URL is copied first and PushHelper.reset() is called right
                            // after, so the value is read before the reset.
                            params.put("lastNotificationUrl", PushHelper.getInstance().getLastPushUrl());
                            PushHelper.getInstance().reset();
                        }
                    }
                }
                return params;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void addObserver(Context context, String observer) {
        // Observer names are compared exactly, with case. "pushNotifications.enabled" is accepted
        // but changes nothing.
        if ("pushNotifications.notification".equals(observer)) {
            listenPush = true;
            PushHelper.getInstance().addPushListener(this);
        } else if ("pushNotifications.token".equals(observer)) {
            // The token listener is set rather than added. removeObserver clears it by setting
            // null.
            PushHelper.getInstance().setTokenListener(this);
        } else if ("pushNotifications.enabled".equals(observer)) {
        }

    }

    @Override
    public void removeObserver(String observer) {
        if ("pushNotifications.notification".equals(observer)) {
            PushHelper.getInstance().removePushListener(this);
            listenPush = false;
        } else if ("pushNotifications.token".equals(observer)) {
            PushHelper.getInstance().setTokenListener(null);
        } else if ("pushNotifications.enabled".equals(observer)) {
        }
    }

    @Override
    public void updateUrl() {
        // Fires only when the helper holds an app path and its scheme names the app loaded in this
        // bridge. The event payload is {"url": path}, and the helper is reset after the event is
        // sent.
        String url = PushHelper.getInstance().getLastPushAppPath();
        String scheme = PushHelper.getInstance().getLastPushAppScheme();
        if (url != null && isApp(scheme)) {
            JSONObject params = new JSONObject();
            try {
                params.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (resultEventListener != null) {
                resultEventListener.result("pushNotifications.notification", params.toString());
            }
            PushHelper.getInstance().reset();
        }
    }

    @Override
    public void updateToken(String token) {

    }

    /**
     * For scheme "shop", this is true when the bridge's initial URL contains "apps/shop". A null
     * scheme, null rbc or null initial URL gives false.
     */
    private boolean isApp(String scheme) {
        if (scheme != null && rbc != null) {
            String url = rbc.getInitialUrl();
            if (url != null && url.contains("apps/" + scheme)) {
                return true;
            }
        }
        return false;
    }
}
