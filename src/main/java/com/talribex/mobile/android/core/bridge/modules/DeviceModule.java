/*
 * Answers bridge requests for device and app details, and relays activity start and stop as resume
 * and pause events. getParameters parses a JSON request whose "device" member is an array of key
 * names. It looks each key up in build info, resources, package info, the active environment or
 * user storage, and returns the answers as one JSON object with an extra "apiURL" entry.
 * addObserver and removeObserver toggle two flags. onStartActivity and onStopActivity send an
 * event only when the matching flag and the listener from setEventListener are both set.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCEventListenerSetter;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.device.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModule implements RBCModule, RBCParametersModule, RBCObservable, RBCEventListenerSetter {

    /**
     * These strings are both the key names a caller lists in the "device" array and the keys the
     * answers are returned under, so renaming one changes what callers must send and read. DEVICE
     * is also the name of the request member that holds the array.
     */
    public static final String NAMESPACE = "namespace";
    public static final String APP_NAME = "appName";
    public static final String APP_VERSION = "appVersion";
    public static final String APP_BUILD = "appBuild";
    public static final String PLATFORM = "platform";
    public static final String VERSION = "version";

    /**
     * Answered with SINGLE when the active environment reports no menu, and MULTIPLE otherwise.
     */
    public static final String CONTAINER_TYPE = "containerType";
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    public static final String UUID = "uuid";
    public static final String MODEL = "model";
    public static final String NAME = "name";
    public static final String DEVICE = "device";
    public static final String TYPE = "type";
    public static final String TABLET = "tablet";
    public static final String PHONE = "phone";

    /**
     * Fixed answer for the "platform" key.
     */
    public static final String ANDROID = "Android";

    private final RBCAndroidBridgeInterface rbc;
    /**
     * Set by addObserver and cleared by removeObserver; these flags are booleans, so observing
     * twice and removing once leaves the event off.
     */
    private boolean deviceResumeListen;
    private boolean devicePauseListen;
    /**
     * Null until setEventListener is called; while null, no events are sent even for observed
     * names.
     */
    private RBCAndroidBridgeInterface.ResultEventListener eventListener;

    public DeviceModule(RBCAndroidBridgeInterface rbc) {

        this.rbc = rbc;
    }

    public static String getModuleName() {
        return "device";
    }

    @Override
    public void onStartActivity(Context context) {
        // Activity start, not onResumeActivity, produces DEVICE_RESUME, and the event carries a
        // null payload.
        if(eventListener != null) {
            if(deviceResumeListen) {
                eventListener.result(Events.DeviceModule.DEVICE_RESUME, null);
            }
        }
    }

    @Override
    public void execute(Context context, String moduleName, String functionName, String callId, String jsonParameters, RBCAndroidBridgeInterface.ResultExecutionListener listener) {

    }

    @Override
    public void onResumeActivity(Context context) {

    }

    @Override
    public void onStopActivity(Context context) {
        // Activity stop, not onPauseActivity, produces DEVICE_PAUSE, again with a null payload.
        if(eventListener != null) {
            if(devicePauseListen) {
                eventListener.result(Events.DeviceModule.DEVICE_PAUSE, null);
            }
        }
    }

    @Override
    public void onPauseActivity(Context context) {

    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {

    }

    @Override
    public JSONObject getParameters(Context context, String jsonParameters) {
        // Any JSONException, for example from a malformed jsonParameters string, abandons the
        // whole answer and null is returned, not a partial object.
        try {
            JSONObject params = new JSONObject(jsonParameters);
            // An answer is built only when "device" is present and is an array; {} or
            // {"device":"model"} both fall through to return null.
            if (params.has(DEVICE)) {
                JSONObject paramsResult = new JSONObject();
                Object deviceObject = params.get(DEVICE);
                if (deviceObject instanceof JSONArray) {
                    JSONArray paramsArray = (JSONArray) deviceObject;
                    int size = paramsArray.length();
                    for (int i = 0; i < size; i++) {
                        String key = paramsArray.getString(i);
                        // Empty and unrecognised keys are skipped without error, so the result
                        // holds only known keys; a key listed twice is simply written twice with
                        // the same value.
                        if (!TextUtils.isEmpty(key)) {
                            if (key.equals(PLATFORM)) {
                                paramsResult.put(key, ANDROID);

                            } else if (key.equals(APP_NAME)) {
                                // The app name comes from the string resource, not from package
                                // info.
                                String appName = context.getResources().getString(R.string.app_name);
                                paramsResult.put(key, appName);

                            } else if (key.equals(UUID)) {
                                paramsResult.put(key, Build.SERIAL);

                            } else if (key.equals(VERSION)) {
                                paramsResult.put(key, Build.VERSION.RELEASE);

                            } else if (key.equals(DEVICE)) {
                                paramsResult.put(key, Build.DEVICE);

                            } else if (key.equals(MODEL)) {
                                paramsResult.put(key, Build.MODEL);

                            } else if (key.equals(NAME)) {
                                // "name" is answered with the product name, while the "device" key
                                // gets the device code name above.
                                paramsResult.put(key, Build.PRODUCT);

                            } else if (key.equals(CONTAINER_TYPE)) {
                                // With no active environment the containerType key is left out of
                                // the result entirely.
                                if (EnvironmentManager.getInstance().getActiveEnv() != null) {
                                    boolean single = EnvironmentManager.getInstance().getActiveEnv().isNoMenu();
                                    if (single) {
                                        paramsResult.put(key, DeviceModule.SINGLE);

                                    } else {
                                        paramsResult.put(key, DeviceModule.MULTIPLE);

                                    }

                                }

                            } else if (key.equals(APP_VERSION)) {
                                PackageManager packageManager = context.getPackageManager();
                                try {
                                    // Package info is read for this app's own package; if the
                                    // lookup throws, the key is omitted and the loop goes on with
                                    // the next key.
                                    String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                                    paramsResult.put(key, versionName);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();

                                }

                            } else if (key.equals(APP_BUILD)) {
                                PackageManager packageManager = context.getPackageManager();
                                try {
                                    // The build number is returned as an integer, unlike
                                    // appVersion, which is the version name string.
                                    int versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
                                    paramsResult.put(key, versionCode);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();

                                }
                            } else if(key.equals(NAMESPACE)){
                                // The namespace comes from the selected profile of the current
                                // user; it is omitted if there is no current user, no selected
                                // profile, or the profile's namespace is null.
                                UserItem userItem = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
                                if(userItem != null) {
                                    ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(context), userItem.getId());
                                    if(profileItem != null) {
                                        if(profileItem.getNameSpace() != null) {
                                            paramsResult.put(key, profileItem.getNameSpace());

                                        }
                                    }
                                }

                            } else if (key.equals(TYPE)) {
                               Resources res = context.getResources();
                               // Masking with SCREENLAYOUT_SIZE_MASK isolates the screen size
                               // class from the other layout bits. Large or xlarge gives "tablet";
                               // small, normal or undefined gives "phone". A normal-size handset
                               // screen, for example, is answered as "phone".
                               boolean xlarge = ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
                               boolean large = ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

                                if (large || xlarge) {
                                    paramsResult.put(key, TABLET);

                                } else {
                                    paramsResult.put(key, PHONE);

                                }
                            }
                        }
                    }

                    //send API URL parameter
                    EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                    // apiURL is added whenever an environment is active, whether or not it was
                    // requested. A string stored under "apiUrl" in the "<package>.pref"
                    // preferences overrides the environment's own URL. The output key is spelled
                    // "apiURL", not the preference key's "apiUrl".
                    if(envObject != null) {
                        String apiUrl = envObject.getApiUrl();
                        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                        if(prefs != null) {
                            apiUrl = prefs.getString("apiUrl", apiUrl);
                        }
                        paramsResult.put("apiURL", apiUrl);
                    }

                    // An empty key array still returns an object, holding just apiURL or nothing.
                    return paramsResult;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on a JSONException, or when the request has no "device" array.
        return null;
    }

    @Override
    public void setEventListener(RBCAndroidBridgeInterface.ResultEventListener eventListener) {
        // Replaces any earlier listener; passing null stops all events from being sent.
        this.eventListener=eventListener;
    }

    @Override
    public void addObserver(Context context, String eventName) {
        // Matching uses equals on the exact strings from Events.DeviceModule; any other event name
        // is ignored.
        if(Events.DeviceModule.DEVICE_RESUME.equals(eventName)) {
            deviceResumeListen = true;
        } else if(Events.DeviceModule.DEVICE_PAUSE.equals(eventName)) {
            devicePauseListen = true;
        }
    }

    @Override
    public void removeObserver(String eventName) {
        if(Events.DeviceModule.DEVICE_RESUME.equals(eventName)) {
            deviceResumeListen = false;
        } else if(Events.DeviceModule.DEVICE_PAUSE.equals(eventName)) {
            devicePauseListen = false;
        }
    }
}
