/*
 * Reports the device's network state and connection type to a JavaScript bridge, and polls URLs to
 * report when they become reachable or unreachable. A registered BroadcastReceiver turns
 * connectivity broadcasts into "connection.state" and "connection.type" events, and getParameters
 * answers the same values on request. execute runs on the bridge's thread pool and handles
 * startMonitoring and stopMonitoring calls. startMonitoring checks a URL once and then schedules
 * repeated checks on a shared timer. Each check compares its result with the Monitor's stored
 * availability and sends a "connection.monitorAvailableChanged" event only when it changes. The
 * activity lifecycle drives the rest: onPauseActivity unregisters the receiver and cancels every
 * scheduled check, and onResumeActivity registers it again and reschedules each Monitor still
 * held.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCEventListenerSetter;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionModule implements RBCModule, RBCParametersModule, RBCObservable, RBCEventListenerSetter {

    /**
     * STATE and TYPE are used both as JSON keys and as event-name suffixes, so "connection." +
     * STATE gives the event "connection.state".
     */
    public final static String STATE = "state"; // online/offline
    public final static String TYPE = "type";
    public final static String ONLINE = "online";
    public final static String OFFLINE = "offline";
    public final static String WIFI = "wifi";
    public final static String CONNECTION = "connection";
    public final static String TYPE_2G = "2g";
    public final static String TYPE_3G = "3g";
    public final static String TYPE_4G = "4g";
    public final static String TYPE_UNKNOWN = "unknown";
    public final static String TYPE_ETHERNET = "ethernet";
    public final static String TYPE_WIFI = "wifi";
    public final static String TYPE_NONE = "none";

    /**
     * Last computed values, written by both the receiver and getParameters; they are not refreshed
     * between broadcasts or requests.
     */
    private String type;
    private String state;

    // mobile subtype names, grouped into 2g/3g/4g by getType
    public static final String CDMA = "cdma";
    public static final String UMTS = "umts";
    public static final String ONEXRTT = "1xrtt";
    public static final String EHRPD = "ehrpd";
    public static final String HSUPA = "hsupa";
    public static final String HSDPA = "hsdpa";
    public static final String HSPA = "hspa";
    public static final String HSPA_PLUS = "hspa+";
    public static final String UMB = "umb";
    public static final String LTE = "lte";
    public static final String GSM = "gsm";
    public static final String GPRS = "gprs";
    public static final String EDGE = "edge";
    public static final String MOBILE = "mobile";

    /**
     * One pool serves the checks of every active monitor; a check can block on network I/O, so
     * several monitors can run at the same time.
     */
    private ScheduledExecutorService timer = Executors.newScheduledThreadPool(16);

    private int timeout = -1;

    public static final String WIMAX = "wimax";

    private final RBCAndroidBridgeInterface rbc;
    private RBCAndroidBridgeInterface.ResultEventListener eventListener;
    /**
     * Set by addObserver and cleared by removeObserver; the receiver builds and sends only the
     * events whose flag is set.
     */
    private boolean updateType, updateState;

    /**
     * Tracks whether connectionChangeReceiver is registered, so addObserver registers it only once
     * and onPauseActivity unregisters it only when it is registered.
     */
    private boolean receiverInited;
    /**
     * Gates scheduled checks: while false they still fire on schedule but do no network check and
     * send no event.
     */
    private boolean monitoring;

    /**
     * Scheduled futures keyed by monitor id; puts and clears are done under this object's lock.
     */
    private HashMap<String, Future> monitors = new HashMap<String, Future>();
    /**
     * Monitor settings that outlive a pause, so onResumeActivity can reschedule each one after
     * onPauseActivity has cancelled its future.
     */
    private ConcurrentHashMap<String, Monitor> monitorsObjects = new ConcurrentHashMap<String, Monitor>();

    public ConnectionModule(RBCAndroidBridgeInterface rbc, RBCAndroidBridgeInterface.ResultEventListener eventListener) {
        this.rbc = rbc;
        this.eventListener = eventListener;
    }

    public static String getModuleName() {
        return CONNECTION;
    }

    /**
     * Runs on each connectivity broadcast while registered; with both update flags false it reads
     * the network info and does nothing else.
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (updateType || updateState) {
                if (updateState) {
                    if (networkInfo == null) {
                        state = OFFLINE;
                    } else {
                        // Counts as online only when the active network is both available and
                        // connected; a network that is still connecting reports offline.
                        if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                            // online
                            state = ONLINE;
                        } else {
                            state = OFFLINE;
                        }
                    }

                    JSONObject event = new JSONObject();
                    try {
                        event.put(STATE, state);
                        if (eventListener != null) {
                            // The payload is a one-key JSON object, such as {"state":"offline"}
                            // under the event "connection.state".
                            eventListener.result(CONNECTION + "." + STATE, event.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (updateType) {
                    // Gives "none" for a missing or disconnected network, otherwise the grouped
                    // type from getType.
                    type = getConnectionInfo(networkInfo);

                    JSONObject event = new JSONObject();
                    try {
                        event.put(TYPE, type);
                        if (eventListener != null) {
                            eventListener.result(CONNECTION + "." + TYPE, event.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A null context skips registration and leaves receiverInited false, so the next addObserver
     * or onResumeActivity tries again.
     */
    private void registerIntentFilter(Context context) {
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectionChangeReceiver, intentFilter);
            receiverInited = true;
        }
    }

    @Override
    public void onStartActivity(Context context) {

    }

    @Override
    public void execute(final Context context, final String moduleName, final String functionName, final String callId,
                        final String jsonParameters,
                        final RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        // All parsing, validation and network checks run on the bridge pool thread, so listener
        // callbacks arrive on that thread and not on the caller's.
        rbc.getThreadPool().submit(new Runnable() {

            @Override
            public void run() {
                JSONObject parameters = null;
                try {
                    // Unparseable parameters leave parameters null, and the call then goes ahead
                    // with the default URL and timeout.
                    parameters = new JSONObject(jsonParameters);
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }

                // The timeout in seconds between scheduled checks, defaulting to 30; this local
                // hides the field of the same name.
                int timeout = 30;
                EnvironmentManager em = EnvironmentManager.getInstance();
                EnvironmentManager.EnvObject envObject = em.getActiveEnv();
                // No active environment means there is no default URL, so the call ends with
                // NOT_FOUND before any function is dispatched.
                if (envObject == null) {
                    if (listener != null) {
                        listener.error(callId, "Internal Error", ErrorCodes.NOT_FOUND);
                    }
                    return;
                }
                String url = envObject.getApiUrl();
                // The URL is resolved in three steps: the environment's API URL, then the "apiUrl"
                // preference, then options.url, each later one replacing the earlier.
                SharedPreferences prefs = context.getSharedPreferences(
                        context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                if (prefs != null) {
                    url = prefs.getString("apiUrl", url);
                }
                String monitorId = null;
                if (parameters != null) {
                    try {
                        if (parameters.has("monitorId")) {
                            // monitorId must be a JSON string; a number such as 5 is rejected
                            // rather than converted.
                            if (!(parameters.get("monitorId") instanceof String)) {
                                if (listener != null) {
                                    listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                            monitorId = parameters.getString("monitorId");
                        }
                        if (parameters.has("options")) {
                            // If "options" is not a JSON object, getJSONObject throws and the
                            // catch below answers "Wrong parameters".
                            JSONObject options = parameters.getJSONObject("options");
                            if (options.has("url")) {
                                if (!(options.get("url") instanceof String)) {
                                    if (listener != null) {
                                        listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                    }
                                    return;
                                }

                                url = options.getString("url");
                                // Only a URL given in options is checked; the environment or
                                // preference URL is used as it is.
                                boolean correctUrl = Patterns.WEB_URL.matcher(url).matches();
                                if (!correctUrl) {
                                    if (listener != null) {
                                        listener.error(callId, "URL has wrong format", ErrorCodes.WRONG_PARAMETERS);
                                    }

                                    return;
                                }
                                URI uri = null;
                                try {
                                    uri = URI.create(url);
                                } catch (IllegalArgumentException e) {
                                }

                                // Patterns.WEB_URL allows a URL with no scheme, so a bare host
                                // name passes the pattern but is rejected here because URI.create
                                // gives it no scheme.
                                if (uri == null || TextUtils.isEmpty(uri
                                        .getScheme())) {
                                    if (listener != null) {
                                        listener.error(callId, "URL has wrong format", ErrorCodes.WRONG_PARAMETERS);
                                    }
                                    return;
                                }
                            }
                            if (options.has("timeout")) {
                                // Only a positive JSON integer is accepted. 0, -1, 30.5, "30" and
                                // values beyond int range (parsed as Long) all give error 4.
                                if (!(options.get("timeout") instanceof Integer) || options.getInt("timeout") <= 0) {
                                    if (listener != null) {
                                        listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                    }
                                    return;
                                }

                                timeout = options.getInt("timeout");
                            }
                        }
                    } catch (JSONException e3) {
                        // Any JSON type mismatch in the block above ends the call with
                        // WRONG_PARAMETERS.
                        e3.printStackTrace();
                        if (listener != null) {
                            listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                        }
                        return;
                    }
                }

                // A fresh UUID is made on each start; any monitorId sent by the caller is ignored
                // here, and the new id is returned in the result payload.
                if ("startMonitoring".equalsIgnoreCase(functionName)) {
                    String mId = UUID.randomUUID().toString();
                    Monitor monitor = new Monitor();
                    monitor.monitorId = mId;
                    monitor.timeout = timeout;
                    monitor.url = url;
                    monitor.available = true;
                    monitorsObjects.put(mId, monitor);
                    // The listener gets two results for the same callId: first available=true at
                    // once, then the outcome of the real check.
                    notifyAvailability(url, mId, true, listener, callId);
                    // Blocks this pool thread for the whole check, so the second result can arrive
                    // many seconds after the first.
                    boolean availability = checkAvailability(url, context);
                    notifyAvailability(url, mId, availability, listener, callId);
                    // A stopMonitoring that came during the check removed the monitor; it is not
                    // scheduled then.
                    if (monitorsObjects.containsKey(mId)) {
                        startMonitoring(context.getApplicationContext(), url, timeout, mId);
                    }
                } else if ("stopMonitoring".equalsIgnoreCase(functionName)) {
                    // With no monitorId nothing is cancelled or removed, yet the call still
                    // reports success.
                    stopMonitoring(monitorId);
                    if (monitorId != null) {
                        monitorsObjects.remove(monitorId);
                    }
                    if (listener != null) {
                        listener.result(callId, true, null);
                    }
                } else {
                    if (listener != null) {
                        listener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
                    }
                }
            }

        });
    }

    /**
     * Sends {"monitorId","url","available"} as a successful result for callId; a JSONException is
     * only printed, and then nothing is sent.
     */
    private void notifyAvailability(final String url, String mId, boolean availability, RBCAndroidBridgeInterface.ResultExecutionListener listener, String callId) {
        JSONObject object = new JSONObject();
        try {
            object.put("monitorId", mId);
            object.put("url", url);
            object.put("available", availability);
            if (listener != null) {
                listener.result(callId, true, object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a fixed delay, not a fixed rate: with timeout 30 the first check runs about 1 second
     * after scheduling, and each later one starts 30 seconds after the previous check ends.
     */
    private void startMonitoring(final Context context, final String url, final int timeout, final String monitorId) {

        Future future = timer.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                if (eventListener != null && monitoring) {
                    Monitor monitor = monitorsObjects.get(monitorId);
                    boolean available = checkAvailability(url, context);
                    // monitor.available is still true after the initial check in execute, so if
                    // that check found the URL down, the first scheduled check sends a change
                    // event.
                    if (monitor.available != available) {
                        monitor.available = available;
                        JSONObject object = new JSONObject();
                        try {
                            object.put("monitorId", monitorId);
                            object.put("url", url);
                            object.put("available", available);
                            eventListener.result("connection.monitorAvailableChanged", object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 1, timeout, TimeUnit.SECONDS);
        // The future is stored only after scheduling, so a stopMonitoring for this id that runs
        // before this put finds no future to cancel.
        synchronized (this) {
            monitors.put(monitorId, future);
        }
    }

    /**
     * Any HTTP status counts as available, including 404 or 500; only an exception (bad URL,
     * timeout, connection failure) gives false.
     */
    private boolean checkAvailability(String url, Context context) {
        boolean available = false;
        HttpURLConnection connection = null;
        try {
            URL actualUrl = new URL(url);
            connection = (HttpURLConnection) actualUrl.openConnection();
            // Connect and read each get 10 seconds, so one check can block for several tens of
            // seconds when both getResponseCode calls wait out their timeouts.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            // The stored user cookies are attached only when the target has the same origin as the
            // API URL, so they are not sent to other hosts.
            UserItem userItem = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
            if (userItem != null && userItem.getCookies() != null && isApiOrigin(actualUrl, context)) {
                connection.setRequestProperty("Cookie", userItem.getCookies());
            }
            connection.connect();
            try {
                connection.getResponseCode();
            } catch (IOException e) {
                // If the first getResponseCode throws, it is called once more; if that also
                // throws, the outer catch leaves available false.
                connection.getResponseCode();
            }
            available = true;
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return available;
    }

    /**
     * Resolves the API URL the same way execute does (environment, then the "apiUrl" preference)
     * and compares protocol, host and effective port, ignoring case.
     */
    private boolean isApiOrigin(URL target, Context context) {
        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
        String apiUrl = envObject != null ? envObject.getApiUrl() : null;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + ".pref", Context.MODE_PRIVATE);
        if (prefs != null) {
            apiUrl = prefs.getString("apiUrl", apiUrl);
        }
        if (TextUtils.isEmpty(apiUrl)) {
            return false;
        }
        try {
            URL api = new URL(apiUrl);
            // A missing port falls back to the protocol default, so with https an API URL without
            // a port and a target that names port 443 both resolve to 443 and match.
            int apiPort = api.getPort() == -1 ? api.getDefaultPort() : api.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            return api.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && api.getHost().equalsIgnoreCase(target.getHost())
                    && apiPort == targetPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * cancel(true) also interrupts a check that is running; the future is left in monitors, and
     * callers that need it gone clear the map themselves.
     */
    private void stopMonitoring(String key) {
        if (key != null) {
            Future future = monitors.get(key);
            if (future != null) {
                future.cancel(true);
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
        // Registers again only when some observer flag is still set, undoing the unregistration
        // done in onPauseActivity.
        if (updateType || updateState) {
            registerIntentFilter(context);
        }
        // Each held Monitor gets a new future under its old id, keeping its stored availability
        // for change detection.
        if (monitorsObjects != null && monitorsObjects.size() > 0) {
            for (String key : monitorsObjects.keySet()) {
                Monitor monitor = monitorsObjects.get(key);
                startMonitoring(context.getApplicationContext(), monitor.url, monitor.timeout, monitor.monitorId);
            }
        }
    }

    @Override
    public void onPauseActivity(Context context) {
        // Unregisters only when registered, since unregistering a receiver that is not registered
        // throws.
        if (receiverInited) {
            if (context != null) {
                context.unregisterReceiver(connectionChangeReceiver);
            }
            receiverInited = false;
        }
        // Futures are cancelled and dropped, but monitorsObjects is kept, so onResumeActivity can
        // restart the same monitors.
        synchronized (this) {
            if (monitors != null && monitors.size() > 0) {
                for (String key : monitors.keySet()) {
                    stopMonitoring(key);
                }
                monitors.clear();
            }
        }
    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {
        // Cancels the scheduled checks like onPauseActivity, but leaves the receiver registered.
        synchronized (this) {
            if (monitors != null && monitors.size() > 0) {
                for (String key : monitors.keySet()) {
                    stopMonitoring(key);
                }
                monitors.clear();
            }
        }
    }

    /**
     * Maps NetworkInfo names to the bridge's type strings by lower-cased comparison; null info
     * gives "none".
     */
    private String getType(NetworkInfo info) {
        String result;
        if (info != null) {
                String type = info.getTypeName();
                if (type.toLowerCase().equals(WIFI)) {
                    result = TYPE_WIFI;
                } else if (type.toLowerCase().equals(MOBILE)) {
                    // For mobile networks the subtype name decides the generation instead of the
                    // type name.
                    type = info.getSubtypeName();
                    if (type.toLowerCase().equals(GSM) ||
                            type.toLowerCase().equals(GPRS) ||
                            type.toLowerCase().equals(EDGE)) {
                        // GSM, GPRS and EDGE count as 2g.
                        result = TYPE_2G;
                    } else if (type.toLowerCase().startsWith(CDMA) ||
                            type.toLowerCase().equals(UMTS) ||
                            type.toLowerCase().equals(ONEXRTT) ||
                            type.toLowerCase().equals(EHRPD) ||
                            type.toLowerCase().equals(HSUPA) ||
                            type.toLowerCase().equals(HSDPA) ||
                            type.toLowerCase().equals(HSPA)) {
                        // CDMA is matched as a prefix, so any subtype name that begins with "cdma"
                        // also counts as 3g.
                        result = TYPE_3G;
                    } else if (type.toLowerCase().equals(LTE) ||
                            type.toLowerCase().equals(UMB) ||
                            type.toLowerCase().equals(HSPA_PLUS)) {
                        // HSPA+ is grouped with LTE as 4g, while plain HSPA stays 3g.
                        result = TYPE_4G;
                    } else {
                        result = TYPE_UNKNOWN;
                    }
                } else {
                    // Any type name other than wifi or mobile gives "unknown".
                    result = TYPE_UNKNOWN;
                }
        } else {
            result = TYPE_NONE;
        }

        return result;
    }

    /**
     * A disconnected network reports "none", the same as having no active network at all.
     */
    private String getConnectionInfo(NetworkInfo info) {
        String type = TYPE_NONE;
        if (info != null) {
            if (!info.isConnected()) {
                type = TYPE_NONE;
            } else {
                type = getType(info);
            }
        }
        return type;
    }

    @Override
    public void setEventListener(RBCAndroidBridgeInterface.ResultEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void addObserver(Context context, String eventName) {
        // Observing type or state registers the receiver if needed; observing
        // monitorAvailableChanged only lets scheduled checks run.
        if ((CONNECTION + "." + TYPE).equals(eventName)) {
            if (!receiverInited) {
                registerIntentFilter(context);
            }
            updateType = true;
        } else if ((CONNECTION + "." + STATE).equals(eventName)) {
            if (!receiverInited) {
                registerIntentFilter(context);
            }
            updateState = true;
        } else if ((CONNECTION + "." + "monitorAvailableChanged").equals(eventName)) {
            monitoring = true;
        }
    }

    @Override
    public void removeObserver(String eventName) {
        // Clears only the flag; the receiver stays registered until onPauseActivity.
        if ((CONNECTION + "." + TYPE).equals(eventName)) {
            updateType = false;
        } else if ((CONNECTION + "." + STATE).equals(eventName)) {
            updateState = false;
        } else if ((CONNECTION + "." + "monitorAvailableChanged").equals(eventName)) {
            monitoring = false;
        }
    }

    /**
     * Answers the requested keys for the "connection" array, so ["state","type"] gives
     * {"state":"online","type":"wifi"}; unknown or empty keys are skipped.
     */
    @Override
    public JSONObject getParameters(Context context, String jsonParameters) {
        JSONObject params;
        try {
            params = new JSONObject(jsonParameters);
            if (params.has(CONNECTION)) {
                JSONObject paramsResult = new JSONObject();
                Object moduleObject = params.get(CONNECTION);
                if (moduleObject instanceof JSONArray) {
                    JSONArray paramsArray = ((JSONArray) moduleObject);
                    int size = paramsArray.length();
                    // The network info is read once and shared by every key in the request.
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    for (int i = 0; i < size; i++) {
                        String key = paramsArray.getString(i);
                        if (!TextUtils.isEmpty(key)) {
                            // Also overwrites the state field, as the receiver does.
                            if (key.equals(STATE)) {
                                if (networkInfo == null) {
                                    state = OFFLINE;
                                } else {
                                    if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                                        state = ONLINE;
                                    } else {
                                        state = OFFLINE;
                                    }
                                }
                                paramsResult.put(key, state);
                            } else if (key.equals(TYPE)) {
                                paramsResult.put(key, getConnectionInfo(networkInfo));
                            }
                        }
                    }
                    // An empty array gives an empty object, not null.
                    return paramsResult;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null is returned when "connection" is missing or not an array, or when the JSON cannot
        // be parsed.
        return null;
    }

    /**
     * Per-monitor settings plus the last reported availability, used to detect changes.
     */
    private static class Monitor {

        String url;
        int timeout;
        String monitorId;
        public boolean available;
    }
}
