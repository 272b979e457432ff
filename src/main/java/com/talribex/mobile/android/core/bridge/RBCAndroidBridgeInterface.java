/*
 * Routes calls from page JavaScript to native modules, and sends their results and events back
 * into the same web view as script. A call enters through execute, which finds a module or creates
 * it on demand by reflection from a fixed name-to-class table, then runs it on a cached thread
 * pool. The module reports through resultExecutionListener, which posts a nativeCallComplete
 * script to the web view's thread, while events flow through resultEventListener as
 * notifyEventListeners calls. Activity lifecycle callbacks fan out to every loaded module, and
 * isStarted lets a module created after start still receive onStartActivity.
 */
package com.talribex.mobile.android.core.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.interfaces.LoginListenerSetter;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.modules.Utils;
import com.talribex.mobile.android.core.storage.KeyValueItem;
import com.talribex.mobile.android.core.ui.RBCWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RBCAndroidBridgeInterface {
    /**
     * Loaded modules, keyed by the lower-cased name each module returns from getModuleName rather
     * than the name the page asked for. The map is concurrent because execute arrives on the
     * JavaScript bridge thread while lifecycle calls come on the UI thread.
     */
    private ConcurrentHashMap<String, RBCModule> jsHandlers = new ConcurrentHashMap<String, RBCModule>();
    /**
     * execute hands every module call to this cached pool, so a call that finds no idle thread
     * gets a new one instead of blocking the bridge thread.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private RBCWebView webView;
    /**
     * True between onStartActivity and onStopActivity; findAndInitModule reads it so that modules
     * created later still get their start call.
     */
    private boolean isStarted;
    private String initialUrl;
    /**
     * The last value accepted by setOrientation; it stays 0 until the first accepted call.
     */
    private int orientation;

    /**
     * Shared by all modules to finish a call. callId is quoted as a JSON string, but status and
     * result are inserted as raw text, so result must already be script text such as JSON. For
     * example, callId 7, status true and result {"a":1} give (window.__Bridge ||
     * window.RBCBridge).nativeCallComplete("7",true,{"a":1});
     */
    private ResultExecutionListener resultExecutionListener = new ResultExecutionListener() {
        @Override
        public void result(final String callId, Object status, String result) {
            try {
                // The page may expose the bridge under either global; the first one defined is
                // used.
                final StringBuilder jsStringBuilder = new StringBuilder("(window.__Bridge || window.RBCBridge).nativeCallComplete(");
                // String.valueOf turns a null callId into the text null, which is then quoted, so
                // the page receives "null".
                jsStringBuilder.append(JSONObject.quote(String.valueOf(callId))).append(",").append(status).append(",").append(result).append(");");
                // The script must run on the web view's thread, so it is posted rather than run
                // from the module's pool thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(jsStringBuilder.toString());
                    }
                });
            } catch (Throwable e) {
                // Any failure while building or posting, including running out of memory, is
                // dropped after requesting a collection, and the page then gets no completion for
                // this callId.
                System.gc();
            }
        }

        @Override
        public void error(final String callId, String message, int code) {
            try {
                final StringBuilder jsStringBuilder = new StringBuilder("(window.__Bridge || window.RBCBridge).nativeCallComplete(");
                JSONObject messageJson = new JSONObject();
                try {
                    messageJson.put("message", message == null ? "" : message);
                    messageJson.put("code", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For example, error("7", "Module not supported", 1) produces
                // nativeCallComplete("7",false,{"message":"Module not supported","code":1});
                jsStringBuilder.append(JSONObject.quote(String.valueOf(callId))).append(",").append(false).append(",").append(messageJson.toString()).append(");");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(jsStringBuilder.toString());
                    }
                });
            } catch (Throwable e) {
                System.gc();
            }

        }
    };

    /**
     * Pushes named events to the page through notifyEventListeners. result is appended as raw
     * text, so a null result becomes the literal null, as it does for the navigation bar button
     * events below.
     */
    private ResultEventListener resultEventListener = new ResultEventListener() {
        @Override
        public void result(final String eventName, final String result) {
            try {
                final StringBuilder jsStringBuilder = new StringBuilder("(window.__Bridge || window.RBCBridge).notifyEventListeners(");
                jsStringBuilder.append(JSONObject.quote(String.valueOf(eventName))).append(",").append(result).append(");");
                // An event is dropped silently when there is no web view.
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript(jsStringBuilder.toString());
                        }
                    });
                }
            } catch (Throwable e) {
                System.gc();
            }
        }
    };


    public interface ResultEventListener {
        void result(String eventName, String result);
    }

    /**
     * Passed into each module's execute call. status is appended using its string form, so a
     * Boolean becomes true or false in the script.
     */
    public interface ResultExecutionListener {
        void result(String callId, Object status, String result);

        void error(String callId, String message, int code);
    }

    /**
     * The map starts empty because modules are created only when first asked for; the web view
     * supplies both the target for scripts and the context for modules.
     */
    public RBCAndroidBridgeInterface(RBCWebView webView) {
        this.webView = webView;
    }

    /**
     * Starts the modules already loaded, then sets isStarted so that modules created afterwards
     * are started in findAndInitModule.
     */
    public void onStartActivity(Context context) {
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            // A key could lose its entry between keySet and get, so null is skipped.
            if (rbcBaseJs != null) {
                rbcBaseJs.onStartActivity(context);
            }
        }
        isStarted = true;
    }

    /**
     * Resumes the web view first, then every loaded module.
     */
    public void onResumeActivity(Context context) {
        if (webView != null) {
            webView.onResume();
        }
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.onResumeActivity(context);
            }
        }
    }

    /**
     * Pauses the web view before the modules.
     */
    public void onPauseActivity(Context context) {
        if (webView != null) {
            webView.onPause();
        }
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.onPauseActivity(context);
            }
        }
    }

    /**
     * Clears isStarted after stopping the modules, so modules created while stopped are not
     * started.
     */
    public void onStopActivity(Context context) {
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.onStopActivity(context);
            }
        }
        isStarted = false;
    }

    /**
     * Every loaded module receives every activity result, so each module has to pick out the
     * request codes it started itself.
     */
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.onActivityResult(context, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Called by page script on the JavaScript bridge thread, so it only resolves the module and
     * returns at once, leaving the work to the pool. A null moduleName is ignored with no reply,
     * and an unknown one is answered with MODULE_NOT_SUPPORTED.
     */
    @JavascriptInterface
    public void execute(final String moduleName, final String functionName, final String callId, final String jsonParameters) {
        if (moduleName != null) {
            final RBCModule rbcBaseJs =
                    findAndInitModule(moduleName.toLowerCase());
            if (rbcBaseJs != null) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Navigation bar calls are skipped when this web view is the menu, and
                        // calls of any kind are skipped once the view is null; in both cases no
                        // reply is sent for that callId.
                        if (!"navigationbar".equalsIgnoreCase(moduleName) || webView == null || !webView.isMenu()) {
                            if(webView != null) {
                                rbcBaseJs.execute(webView.getContext(), moduleName, functionName, callId, jsonParameters, resultExecutionListener);
                            }
                        }
                    }
                });
            } else {
                // Sent from the bridge thread; the listener posts the script to the web view
                // itself.
                resultExecutionListener.error(callId, "Module not supported", ErrorCodes.MODULE_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Returns the cached module or builds one through init, and starts a newly built one at once
     * when the activity is already started. Returns null when the name is unknown or creation
     * fails.
     */
    private RBCModule findAndInitModule(String moduleName) {
        RBCModule rbcBaseJs = jsHandlers.get(moduleName);
        if (rbcBaseJs == null && moduleName != null) {
            rbcBaseJs = init(moduleName);
            if (isStarted && rbcBaseJs != null) {
                rbcBaseJs.onStartActivity(webView.getContext());
            }
        }
        return rbcBaseJs;
    }

    /**
     * Maps a page-facing name, compared case-insensitively, to a class name and constructor
     * arguments. Modules that emit events also get resultEventListener, and some get the web
     * view's context. A few names load only on newer Android versions; on older ones they count as
     * unknown. Calling init directly for a loaded name builds a new instance that replaces the map
     * entry.
     */
    public RBCModule init(String moduleName) {
        if (moduleName.equalsIgnoreCase("internal")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.InternalModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("globalization")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.GlobalizationModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("contacts")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ContactsModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("notifications")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.NotificationsModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("device")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.DeviceModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        // barcode loads only above API 14.
        if (moduleName.equalsIgnoreCase("barcode") && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.BarcodeScannerModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("camera")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.CameraModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("geolocation")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.LocationModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("testing")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.TestingModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("messaging")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.MessagingModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("crypto")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.CryptoModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("appstorage")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.AppStorageModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("accelerometer")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.AccelerationModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("localnotifications")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.LocalNotificationModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("archiving")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ArchiveModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("lookat")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.LookAtModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("webview")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.WebModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        // nfc loads only above API 15.
        if (moduleName.equalsIgnoreCase("nfc") && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.NfcModule"
                    , new Object[]{this, webView.getContext(), resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, Context.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("pushNotifications")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.PushModule"
                    , new Object[]{this, webView.getContext(), resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, Context.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("shakedetector")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ShakeModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("audio")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.AudioRecordModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("compass")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.CompassModule"
                    , new Object[]{this, webView.getContext()}, new Class[]{RBCAndroidBridgeInterface.class, Context.class});
        }
        if (moduleName.equalsIgnoreCase("calendar")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.CalendarModule"
                    , new Object[]{this, webView.getContext()}, new Class[]{RBCAndroidBridgeInterface.class, Context.class});
        }
        // ibeacon and bt_perepherial load only above API 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (moduleName.equalsIgnoreCase("ibeacon")) {
                findAndAddModule("com.talribex.mobile.android.core.bridge.modules.IBeaconModule"
                        , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
            }

            if (moduleName.equalsIgnoreCase("bt_perepherial")) {
                findAndAddModule("com.talribex.mobile.android.core.bridge.modules.BtPeripherialModule"
                        , new Object[]{this, webView.getContext()}, new Class[]{RBCAndroidBridgeInterface.class, Context.class});
            }
        }
        if (moduleName.equalsIgnoreCase("mainmenu")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.MenuModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("mainmenuhandler")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.MenuHandlerModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("navigationbar")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.NavigationBarModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if(moduleName.equalsIgnoreCase("authentication")) {
            RBCModule module = findAndAddModule("com.talribex.mobile.android.core.bridge.modules.AuthenticateModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
            // Runs only when the module is built. If the module implements LoginListenerSetter,
            // the web view is registered as its external login listener.
            if(webView != null && module != null && module instanceof LoginListenerSetter) {
                ((LoginListenerSetter)module).setExternalLoginListener(webView);
            }
        }
        if (moduleName.equalsIgnoreCase("googlecast")){
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ChromeCastModule",
                    new Object[]{this, webView.getContext(), resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class,Context.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("connection")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ConnectionModule"
                    , new Object[]{this, resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("orientation")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.OrientationModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("geofencing")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.GeofenceModule"
                    , new Object[]{this, webView.getContext(), resultEventListener}, new Class[]{RBCAndroidBridgeInterface.class, Context.class, ResultEventListener.class});
        }
        if (moduleName.equalsIgnoreCase("screenshot")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.ScreenshotModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("speech")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.SpeechModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        if (moduleName.equalsIgnoreCase("voice")) {
            findAndAddModule("com.talribex.mobile.android.core.bridge.modules.VoiceModule"
                    , new Object[]{this}, new Class[]{RBCAndroidBridgeInterface.class});
        }
        // The module is looked up again under the lower-cased requested name. It is returned only
        // when its getModuleName equals that name ignoring case; otherwise this returns null even
        // though the module was stored under its own name.
        return jsHandlers.get(moduleName.toLowerCase());
    }

    // Instantiates the module class by reflection and registers it under its own module name
    private RBCModule findAndAddModule(String name, Object[] params, Class[] types) {
        // A class absent from the build gives null here, so the name is answered as not supported
        // instead of failing.
        Class<?> moduleClass = getModuleByName(name);
        // Only classes that declare RBCModule themselves pass; getInterfaces lists only directly
        // declared interfaces, so one inherited through a superclass or subinterface is rejected.
        if (moduleClass != null && isRBCModule(moduleClass)) {
            Class[] paramTypes = null;
            try {
                // types must hold at least as many entries as params. With no params, paramTypes
                // stays null, which getConstructor treats as the no-argument constructor.
                if (params != null && params.length > 0) {
                    paramTypes = new Class[params.length];
                    for (int i = 0; i < params.length; i++) {
                        paramTypes[i] = types[i];
                    }
                }
                // Needs a public constructor whose declared parameter types exactly match these
                // classes; a constructor declaring a subclass or superclass of them is not found.
                Constructor<?> ctor = moduleClass.getConstructor(paramTypes);
                Object module = ctor.newInstance(params);
                // The map key comes from the module itself, so it can differ from the name init
                // matched.
                Method method = moduleClass.getMethod("getModuleName");
                String moduleName = (String) method.invoke(module);
                jsHandlers.put(moduleName.toLowerCase(), (RBCModule) module);
                return (RBCModule) module;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private boolean isRBCModule(Class module) {
        boolean result = false;
        Class[] classes = module.getInterfaces();
        for (Class cInterface : classes) {
            // Matches by class name string rather than by comparing Class objects.
            if (cInterface.getName().equals("com.talribex.mobile.android.core.bridge.interfaces.RBCModule")) {
                result = true;
                break;
            }
        }
        return result;
    }

    private Class getModuleByName(String moduleName) {
        Class classForModule = null;
        try {
            // Class.forName also runs the class's static initialisers on first load.
            classForModule = Class.forName(moduleName);
        } catch (ClassNotFoundException e) {

        }
        return classForModule;
    }

    /**
     * From API 19 up, evaluateJavascript runs the script without navigating and ignores its value;
     * older versions load it as a javascript: URL. An empty string or a missing view is skipped,
     * and any failure is swallowed.
     */
    private void executeJavascript(final String jsString) {
        try {
            if (webView != null && !TextUtils.isEmpty(jsString)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.evaluateJavascript(jsString, null);
                } else {
                    webView.loadUrl("javascript: " + jsString);
                }
            }
        } catch (Throwable e) {
            System.gc();
        }

    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public void setInitialUrl(String initialUrl) {
        this.initialUrl = initialUrl;
    }

    /**
     * The same pool execute uses, so work submitted here shares its threads.
     */
    public ExecutorService getThreadPool() {
        return threadPool;
    }


    /**
     * moduleName must not be null. Like a page call, this may create and start the module.
     */
    public RBCModule getModule(String moduleName) {
        return findAndInitModule(moduleName.toLowerCase());
    }

    /**
     * The scheme://host[:port] origin of the page this bridge serves, taken from its storage id (the
     * page url), so it can be read off the UI thread.
     */
    public String getOriginUrl() {
        return Utils.getUrlWithProtocol(Utils.parseUrl(getStorageId()));
    }

    /**
     * Whether the call was cancelled; nothing cancels calls yet.
     */
    public boolean isCallDisabled(String callId) {
        return false;
    }

    /**
     * Answers a get with {key, value, contentType} of the item, or with NOT_FOUND when it is not
     * stored.
     */
    public void returnFound(Context context, String callId, KeyValueItem item, ResultExecutionListener listener) {
        // An _id of -1 or lower means the item was not loaded. A found item goes through
        // KeyValueItem.fillJsonArrayFrom as a one-element list, and the first object of the
        // returned array is sent.
        if (item._id > -1) {
            listener.result(callId, true, KeyValueItem.fillJsonArrayFrom(Collections.singletonList(item), context, true).optJSONObject(0).toString());
        } else {
            listener.error(callId, "Found nothing", ErrorCodes.NOT_FOUND);
        }
    }

    /**
     * Unlike the other fan-outs, this goes through findAndInitModule, which returns the cached
     * module for each key already in the map.
     */
    public void onNewIntent(FragmentActivity activity, Intent intent) {
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = findAndInitModule(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.onNewIntent(activity, intent);
            }
        }
    }

    /**
     * Does nothing unless the web view's context is a WebActivity.
     */
    public void showMenu() {
        Context context = webView.getContext();
        if(context instanceof WebActivity) {
            ((WebActivity)context).showMenu();
        }
    }

    /**
     * Sends the event without a payload, so the page receives null.
     */
    public void onRightButtonPressed() {
        if(resultEventListener != null) {
            resultEventListener.result("navigationBar.rightButtonPressed", null);
        }
    }

    /**
     * Same as the right button: the event carries a null payload.
     */
    public void onLeftButtonPressed() {
        if(resultEventListener != null) {
            resultEventListener.result("navigationBar.leftButtonPressed", null);
        }
    }

    public void closeKeyboard() {
        // The keyboard is hidden from the web view's window; flags 0 add no conditions to the
        // hide.
        if(webView.getContext() != null) {
            InputMethodManager imm = (InputMethodManager)webView.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    /**
     * Ignored when this web view is the menu; the context is cast to WebActivity unchecked, so it
     * must be one. With system rotation off, any value other than landscape is forced to portrait;
     * with it on, the value passes through. The web view and the field both get the unmodified
     * value. For example, with rotation off, SCREEN_ORIENTATION_SENSOR sets the activity to
     * portrait but is still stored as SENSOR.
     */
    public void setOrientation(int orientation) {
        if(!webView.isMenu()) {
            boolean systemRotationOn = ((WebActivity)webView.getContext()).getSystemRotation();
            if(!systemRotationOn) {
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    ((WebActivity)webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    ((WebActivity)webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                ((WebActivity)webView.getContext()).setRequestedOrientation(orientation);
            }
            webView.setOrientationState(orientation);
            this.orientation = orientation;
        }
    }

    /**
     * Returns the last value setOrientation accepted, not the activity's actual orientation.
     */
    public int getOrientation() {
        return orientation;
    }

    public String getStorageId() {
        // Read straight from the web view; getOriginUrl is derived from it.
        return webView.getStorageId();
    }

    /**
     * Asks each loaded module to stop its work; nothing is removed from the map, so the modules
     * stay loaded.
     */
    public void stopTasks(Context context) {
        for (String key : jsHandlers.keySet()) {
            RBCModule rbcBaseJs = jsHandlers.get(key);
            if (rbcBaseJs != null) {
                rbcBaseJs.stopTasks(context);
            }
        }
    }
}
