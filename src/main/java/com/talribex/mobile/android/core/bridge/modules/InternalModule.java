/*
 * Serves the bridge module "internal", which answers three functions from inside a task on the
 * bridge's thread pool. getParameters builds a feature module by reflection for each key in the
 * request JSON, asks it for a parameters object and replies with one combined JSON object.
 * addObservers and removeObservers read an "events" array and send each name to the feature module
 * that emits that event. Device, battery and NFC modules made for observers are kept in fields and
 * receive the shared event listener. Device and battery also get start and stop calls, while other
 * events go to modules the bridge already holds. When a listener is given, each call replies with
 * a result or an error.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface.ResultEventListener;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface.ResultExecutionListener;
import com.talribex.mobile.android.core.bridge.interfaces.RBCEventListenerSetter;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the lifecycle callbacks, only start and stop do anything here, and both act on the device and
 * battery modules held in fields.
 */
public class InternalModule implements RBCModule {

    /**
     * These are keys of a getParameters request, and the same key names that module's entry in the
     * reply object.
     */
    public static final String DEVICE = "device";
    public static final String CONNECTION = "connection";
    public static final String BATTERY = "battery";
    private static final String NFC = "nfc";
    public static final String PUSH = "pushNotifications";
    public static final String SHAKE_DETECTOR = "shakeDetector";
    public static final String BT_PERIPHERIAL = "btPeripheral";
    public static final String SCREENSHOT = "screenshot";

    /**
     * These are more request and reply keys for getParameters, matched only by their presence in
     * the request.
     */
    private static final String IBEACON = "iBeacon";
    private static final String GOOGLE_CAST = "googleCast";
    private static final String AUTHENTICATION = "authentication";
    private static final String GEOFENCING = "geofencing";
    private static final String TEXT_TO_SPEECH = "speech";
    private static final String VOICE_RECOGNIZE = "voice";
    private static final String NAVIGATION_BAR = "navigationBar";
    /**
     * EVENTS is the key of the string array that addObservers and removeObservers read.
     */
    public static final String EVENTS = "events";
    public static final String EVENT_NAME = "eventName";

    /**
     * This listener goes to the device, battery and NFC modules built here for observers, and it
     * is set again on device and battery at every start. Modules built by getParameters get a null
     * listener instead.
     */
    private ResultEventListener eventListener;
    private final RBCAndroidBridgeInterface rbc;

    /**
     * These are created lazily by the first matching addObservers event and kept for the life of
     * this object. removeObservers only detaches observers and never clears them, so start and
     * stop keep reaching device and battery.
     */
    private RBCModule deviceModule;
    private RBCModule batteryModule;
    private RBCModule nfcModule;

    /**
     * Both references are stored as given; rbc supplies the thread pool and the registered modules
     * used for most observer events.
     */
    public InternalModule(RBCAndroidBridgeInterface rbc, ResultEventListener eventListener) {
        this.eventListener = eventListener;
        this.rbc = rbc;
    }

    /**
     * Returns the fixed name "internal", exposed statically so it can be read without an instance.
     */
    public static String getModuleName() {
        return "internal";
    }

    /**
     * Activity results are not passed on to any held module.
     */
    @Override
    public void onActivityResult(Context activity, int requestCode, int resultCode, Intent intent) {

    }


    /**
     * The shared listener is set again before the module starts, so a module started later still
     * has it. The NFC module and modules built by getParameters receive no lifecycle calls from
     * here.
     */
    @Override
    public void onStartActivity(Context activity) {
        if (deviceModule != null) {
            if(eventListener != null && deviceModule instanceof RBCEventListenerSetter) {
                ((RBCEventListenerSetter)deviceModule).setEventListener(eventListener);
            }
            deviceModule.onStartActivity(activity);
        }
        if (batteryModule != null) {
            if(eventListener != null && batteryModule instanceof RBCEventListenerSetter) {
                ((RBCEventListenerSetter)batteryModule).setEventListener(eventListener);
            }
            batteryModule.onStartActivity(activity);
        }
    }

    /**
     * Stop is passed to the same two modules, without touching their listener.
     */
    @Override
    public void onStopActivity(Context activity) {
        if (deviceModule != null) {
            deviceModule.onStopActivity(activity);
        }
        if (batteryModule != null) {
            batteryModule.onStopActivity(activity);
        }
    }


    /**
     * Resume, pause, destroy and new intents are not passed to the held device, battery or NFC
     * modules; only start and stop are.
     */
    @Override
    public void onResumeActivity(Context activity) {

    }

    @Override
    public void onPauseActivity(Context activity) {

    }

    @Override
    public void onDestroy(Context activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void execute(final Context activity, final String moduleName, final String functionName, final String requestId, final String parameters, final ResultExecutionListener listener) {
        // The whole dispatch runs inside the task given to the bridge's thread pool. Each branch
        // either returns after replying or falls through to the closing INTERNAL error.
        rbc.getThreadPool().execute(new ModuleOperation(requestId, null) {
            @Override
            public void run() {

                // For getParameters only the presence of each key matters and its value is
                // ignored. The whole raw parameters string, not the key's own sub-object, is
                // passed to every module.
                if ("getParameters".equals(functionName)) {
                    JSONObject jsonParameters = null;
                    try {
                        // Null or empty parameters leave jsonParameters null and give
                        // WRONG_PARAMETERS. Malformed JSON throws instead, is caught below and
                        // ends as an INTERNAL error.
                        if (!TextUtils.isEmpty(parameters)) {
                            jsonParameters = new JSONObject(parameters);
                        }
                        if (jsonParameters == null) {
                            if (listener != null) {
                                listener.error(requestId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                return;
                            }
                        } else {
                            // A key appears in the reply only when its class loads, implements
                            // RBCParametersModule and returns non-null. For example, the request
                            // {"device":1,"foo":1} on a build without DeviceModule replies {} with
                            // success true.
                            JSONObject json = new JSONObject();
                            if (jsonParameters.has(DEVICE)) {
                                // A fresh DeviceModule is built for this request only. This local
                                // shadows the deviceModule field, which stays untouched, so the
                                // observer instance is not reused.
                                final RBCModule deviceModule = getModule("com.talribex.mobile.android.core.bridge.modules.DeviceModule", new Object[]{rbc}, new Class[]{RBCAndroidBridgeInterface.class});
                                if (deviceModule instanceof RBCParametersModule) {
                                    final JSONObject deviceJson = ((RBCParametersModule) deviceModule).getParameters(activity,parameters);
                                    if (deviceJson != null) {
                                        json.put(DEVICE, deviceJson);
                                    }
                                }
                            }

                            if (jsonParameters.has(CONNECTION)) {
                                // Modules whose constructor takes a listener get null here, so a
                                // parameters query never wires up event delivery.
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.ConnectionModule", new Object[]{rbc,null}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(CONNECTION, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(BATTERY)) {
                                // An empty params array selects the public no-argument
                                // constructor.
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.BatteryModule", new Object[]{}, new Class[]{});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(BATTERY, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(AUTHENTICATION)) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.AuthenticateModule", new Object[]{rbc,null}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(AUTHENTICATION, jsonData);
                                    }
                                }
                            }

                            // NFC is queried only when SDK_INT is above ICE_CREAM_SANDWICH_MR1
                            // (15), so from API 16 up; on older devices the key is simply left out
                            // of the reply.
                            if (jsonParameters.has(NFC) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.NfcModule", new Object[]{rbc, activity,null}, new Class[]{RBCAndroidBridgeInterface.class,Context.class,ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(NFC, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(GOOGLE_CAST)) {
                                // The Cast module gets the caller's Context and a null listener,
                                // and it has no version check.
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.ChromeCastModule", new Object[]{rbc, activity,null}, new Class[]{RBCAndroidBridgeInterface.class,Context.class,ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(GOOGLE_CAST, jsonData);
                                    }
                                }
                            }

                            // iBeacon, and btPeripheral below, need SDK_INT above JELLY_BEAN_MR1
                            // (17), so API 18 or later.
                            if (jsonParameters.has(IBEACON) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.IBeaconModule", new Object[]{rbc, activity}, new Class[]{RBCAndroidBridgeInterface.class,Context.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(IBEACON, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(BT_PERIPHERIAL) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.BtPeripherialModule", new Object[]{rbc, activity}, new Class[]{RBCAndroidBridgeInterface.class,Context.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(BT_PERIPHERIAL, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(SHAKE_DETECTOR)) {
                                // The shake module is built with a null listener, like the other
                                // listener-taking modules in this branch.
                                final RBCModule shakeModule = getModule("com.talribex.mobile.android.core.bridge.modules.ShakeModule", new Object[]{rbc,null}, new Class[]{RBCAndroidBridgeInterface.class, ResultEventListener.class});
                                if (shakeModule instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) shakeModule).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(SHAKE_DETECTOR, jsonData);
                                    }
                                }
                            }
                            if (jsonParameters.has(GEOFENCING)) {
                                // Geofence, and push below, receive null for their Context. Giving
                                // the types explicitly still selects the (bridge, Context,
                                // listener) constructor, because a null argument carries no type.
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.GeofenceModule", new Object[]{rbc,null,null}, new Class[]{RBCAndroidBridgeInterface.class,Context.class, ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(GEOFENCING, jsonData);
                                    }
                                }
                            }
                            if (jsonParameters.has(TEXT_TO_SPEECH)) {
                                // Speech, voice and screenshot modules take only the bridge
                                // reference.
                                final RBCModule speechModule = getModule("com.talribex.mobile.android.core.bridge.modules.SpeechModule", new Object[]{rbc}, new Class[]{RBCAndroidBridgeInterface.class});
                                if (speechModule instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) speechModule).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(TEXT_TO_SPEECH, jsonData);
                                    }
                                }
                            }
                            if (jsonParameters.has(VOICE_RECOGNIZE)) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.VoiceModule", new Object[]{rbc}, new Class[]{RBCAndroidBridgeInterface.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(VOICE_RECOGNIZE, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(NAVIGATION_BAR)) {
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.NavigationBarModule", new Object[]{rbc,null}, new Class[]{RBCAndroidBridgeInterface.class,ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(NAVIGATION_BAR, jsonData);
                                    }
                                }
                            }

                            if (jsonParameters.has(SCREENSHOT)) {
                                final RBCModule screenshotModule = getModule("com.talribex.mobile.android.core.bridge.modules.ScreenshotModule", new Object[]{rbc}, new Class[]{RBCAndroidBridgeInterface.class});
                                if (screenshotModule instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) screenshotModule).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(SCREENSHOT, jsonData);
                                    }
                                }
                            }
                            if (jsonParameters.has(PUSH)) {
                                // Push is built the same way as geofencing, with a null Context
                                // and a null listener.
                                final RBCModule module = getModule("com.talribex.mobile.android.core.bridge.modules.PushModule", new Object[]{rbc, null, null}, new Class[]{RBCAndroidBridgeInterface.class,Context.class,ResultEventListener.class});
                                if (module instanceof RBCParametersModule) {
                                    final JSONObject jsonData = ((RBCParametersModule) module).getParameters(activity,parameters);
                                    if (jsonData != null) {
                                        json.put(PUSH, jsonData);
                                    }
                                }
                            }

                            // Success is reported even when no key matched, with "{}" as the
                            // payload.
                            if (listener != null) {
                                listener.result(requestId, true, json.toString());
                                return;
                            }

                        }
                    } catch (Exception e) {
                        // Any exception lands here, including runtime exceptions from module code
                        // or reflection that getModule does not catch. It then falls through to
                        // the final INTERNAL error.
                        e.printStackTrace();
                    }
                } else if ("addObservers".equals(functionName)) {
                    JSONObject jsonParameters = null;
                    if (!TextUtils.isEmpty(parameters)) {
                        try {
                            jsonParameters = new JSONObject(parameters);
                            if (jsonParameters != null && jsonParameters.has(EVENTS)) {
                                Object eventsObject = jsonParameters.get(EVENTS);
                                if (eventsObject instanceof JSONArray) {
                                    JSONArray eventsArray = (JSONArray) eventsObject;
                                    final int count = eventsArray.length();
                                    int countInitialized = 0;
                                    for(int i = 0 ; i < count ; i++) {
                                        String jsonEventName = eventsArray.getString(i);
                                        // eventData is always null from here. Any non-empty name
                                        // is counted, whether or not a branch recognises it.
                                        boolean res = addEventObserver(activity, jsonEventName, null);
                                        if(res) {
                                            countInitialized++;
                                        }
                                    }
                                    // Names are processed in array order, and earlier observers
                                    // are not undone when a later name fails.
                                    if(countInitialized == count) {
                                        if(listener != null) {
                                            listener.result(requestId, true, null);
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // This is reached when parameters are empty or not JSON, lack an events array,
                    // or not every name was counted. With a listener it replies and returns here.
                    if(listener != null) {
                        listener.error(requestId, "", ErrorCodes.INTERNAL);
                        return;
                    }
                } else if ("removeObservers".equals(functionName)) {
                    JSONObject jsonParameters = null;
                    if (!TextUtils.isEmpty(parameters)) {
                        try {
                            jsonParameters = new JSONObject(parameters);
                            if (jsonParameters != null && jsonParameters.has(EVENTS)) {
                                Object eventsObject = jsonParameters.get(EVENTS);
                                if (eventsObject instanceof JSONArray) {
                                    JSONArray eventsArray = (JSONArray) eventsObject;
                                    final int count = eventsArray.length();
                                    int countDeinitialized = 0;
                                    for(int i = 0 ; i < count ; i++) {
                                        String jsonEventName = eventsArray.getString(i);
                                        // Removal failures inside modules are not seen here; only
                                        // an empty name stops the count.
                                        boolean res = removeEventObserver(jsonEventName);
                                        if(res) {
                                            countDeinitialized++;
                                        }
                                    }
                                    if(countDeinitialized == count) {
                                        if(listener != null) {
                                            listener.result(requestId, true, null);
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    // Any function name other than the three above gets FUNCTION_NOT_SUPPORTED.
                    if (listener != null) {
                        listener.error(requestId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
                        return;
                    }
                }
                // This shared fallback catches getParameters failures and removeObservers
                // shortfalls. addObservers has already replied and returned when a listener
                // exists.
                if(listener != null) {
                    listener.error(requestId, "", ErrorCodes.INTERNAL);
                }
            }
        });
    }

    /**
     * Sends one event name, matched case-insensitively, to the module that emits it. Device,
     * battery and NFC events go to modules this class creates and holds. Other events go to
     * modules the bridge registered under a fixed name, and the name is quietly ignored if that
     * module is missing or not RBCObservable. Any non-empty name returns true, even one with no
     * branch; only null or empty returns false.
     */
    private boolean addEventObserver(Context activity, final String eventValue, Object eventData) throws JSONException {
        if(!TextUtils.isEmpty(eventValue)) {
            final RBCModule module;
            final RBCObservable observableModule;
            if("connection.type".equalsIgnoreCase(eventValue)) {
                // The three connection events share the bridge's "connection" module, and each
                // passes its own full name to addObserver.
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("connection.state".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("connection.monitorAvailableChanged".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("device.pause".equalsIgnoreCase(eventValue)) {
                // Device and battery events create their module on first use and keep it in a
                // field, so a later removal can find it.
                createDeviceModuleAndAddObserver(activity, eventValue);
            } else if("device.resume".equalsIgnoreCase(eventValue)) {
                createDeviceModuleAndAddObserver(activity, eventValue);
            } else if("battery.state".equalsIgnoreCase(eventValue)) {
                createBatteryModuleAndAddObserver(activity, eventValue);
            } else if("nfc.ndef".equalsIgnoreCase(eventValue)) {
                // The three NFC events share one NFC module, found or built once by the helper.
                createNfcModuleAndAddObserver(activity, eventValue, eventData);
            } else if("nfc.ndefformatable".equalsIgnoreCase(eventValue)) {
                createNfcModuleAndAddObserver(activity, eventValue, eventData);
            } else if("nfc.tagdiscovered".equalsIgnoreCase(eventValue)) {
                createNfcModuleAndAddObserver(activity, eventValue, eventData);
            } else if("localnotifications.received".equalsIgnoreCase(eventValue)) {
                // This looks up a module the bridge registered; nothing is created here when it is
                // absent.
                module = rbc.getModule("localnotifications");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("mainMenuHandler.customItemsUpdated".equalsIgnoreCase(eventValue)||
                    "mainMenu.customItemSelected".equalsIgnoreCase(eventValue)) {
                // Both menu event names go to the module the bridge holds as "mainmenuhandler".
                module = rbc.getModule("mainmenuhandler");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("authentication.usernameChanged".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("authentication");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("audio.state".equalsIgnoreCase(eventValue)) {
                // Both audio events share the bridge's "audio" module.
                module = rbc.getModule("audio");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("audio.progress".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("audio");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("shakeDetector.shakeDetected".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("shakeDetector");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            } else if("pushNotifications.notification".equalsIgnoreCase(eventValue) || "pushNotifications.enabled".equalsIgnoreCase(eventValue) ||
                "pushNotifications.token".equalsIgnoreCase(eventValue)) {
                // The three push event names all go to the bridge's "pushNotifications" module.
                module = rbc.getModule("pushNotifications");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.addObserver(activity, eventValue);
                    }
                }
            }
            // True is returned whether or not a module was found or a branch matched.
            return true;
        }
        return false;
    }

    /**
     * Mirrors addEventObserver but calls removeObserver, and the true/false rule is the same.
     * Device, battery and NFC names are looked up only in this object's fields, so removing one
     * never added here does nothing.
     */
    private boolean removeEventObserver(final String eventValue) throws JSONException {
        if(!TextUtils.isEmpty(eventValue)) {
            final RBCModule module;
            final RBCObservable observableModule;
            // Names are matched case-insensitively, as in addEventObserver.
            if("connection.type".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("connection.state".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("connection.monitorAvailableChanged".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("connection");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("device.resume".equalsIgnoreCase(eventValue)) {
                // deviceModule is null until a device event has been added here, and removal never
                // builds a module.
                if(deviceModule != null) {
                    if(deviceModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)deviceModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            }  else if("device.pause".equalsIgnoreCase(eventValue)) {
                if(deviceModule != null) {
                    if(deviceModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)deviceModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("battery.state".equalsIgnoreCase(eventValue)) {
                // batteryModule is likewise set only by a prior battery.state add.
                if(batteryModule != null) {
                    if(batteryModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)batteryModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("nfc.ndef".equalsIgnoreCase(eventValue)) {
                // After an add, nfcModule may hold the bridge's registered NFC module rather than
                // one built here.
                if(nfcModule != null) {
                    if(nfcModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)nfcModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("nfc.ndefformatable".equalsIgnoreCase(eventValue)) {
                if(nfcModule != null) {
                    if(nfcModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)nfcModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("nfc.tagdiscovered".equalsIgnoreCase(eventValue)) {
                if(nfcModule != null) {
                    if(nfcModule instanceof RBCObservable) {
                        observableModule = (RBCObservable)nfcModule;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("authentication.usernameChanged".equalsIgnoreCase(eventValue)) {
                // For the remaining names, the module is looked up from the bridge again at
                // removal time.
                module = rbc.getModule("authentication");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("mainMenuHandler.customItemsUpdated".equalsIgnoreCase(eventValue)||
                    "mainMenu.customItemSelected".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("mainmenuhandler");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("audio.state".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("audio");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("audio.progress".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("audio");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("shakeDetector.shakeDetected".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("shakeDetector");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            } else if("pushNotifications.notification".equalsIgnoreCase(eventValue) || "pushNotifications.enabled".equalsIgnoreCase(eventValue) ||
                    "pushNotifications.token".equalsIgnoreCase(eventValue)) {
                module = rbc.getModule("pushNotifications");
                if(module != null) {
                    if(module instanceof RBCObservable) {
                        observableModule = (RBCObservable)module;
                        observableModule.removeObserver(eventValue);
                    }
                }
            }
            // As with adding, any non-empty name counts as removed, even when nothing was
            // detached.
            return true;
        }
        return false;
    }

    /**
     * Does nothing, so held modules are not stopped through this call.
     */
    @Override
    public void stopTasks(Context context) {

    }

    /**
     * Builds the DeviceModule once and sets the shared listener before the first observer is
     * added. If the class is missing the field stays null, and the next call tries to build it
     * again.
     */
    private void createDeviceModuleAndAddObserver(Context activity, String event) {
        if(deviceModule == null) {
            deviceModule  = getModule("com.talribex.mobile.android.core.bridge.modules.DeviceModule", new Object[]{rbc}, new Class[]{RBCAndroidBridgeInterface.class});
            if(deviceModule instanceof RBCEventListenerSetter) {
                ((RBCEventListenerSetter)deviceModule).setEventListener(eventListener);
            }
        }
        if(deviceModule instanceof RBCObservable) {
            ((RBCObservable)deviceModule).addObserver(activity, event);
        }
    }

    /**
     * Same pattern for battery, which uses a public no-argument constructor.
     */
    private void createBatteryModuleAndAddObserver(Context activity, String event) {
        if(batteryModule == null) {
            batteryModule  = getModule("com.talribex.mobile.android.core.bridge.modules.BatteryModule", new Object[]{}, new Class[]{});
            if(batteryModule instanceof RBCEventListenerSetter) {
                ((RBCEventListenerSetter)batteryModule).setEventListener(eventListener);
            }
        }
        if(batteryModule instanceof RBCObservable) {
            ((RBCObservable)batteryModule).addObserver(activity, event);
        }
    }

    /**
     * When the bridge has no "nfc" module, the first call builds one and later calls reuse it, so
     * every observer stays reachable for removal.
     */
    private void createNfcModuleAndAddObserver(Context activity, String event, Object eventData) {
        // Prefer the NFC module already registered with the bridge; otherwise build one once
        if(rbc.getModule("nfc") != null) {
            // When the bridge has a module, it replaces whatever the field held, so observers go
            // to the bridge's instance.
            nfcModule = rbc.getModule("nfc");
        }
        if(nfcModule == null) {
            // This copy gets the real activity and the shared listener, unlike the one built by
            // getParameters.
            nfcModule = getModule("com.talribex.mobile.android.core.bridge.modules.NfcModule", new Object[]{rbc, activity, eventListener}, new Class[]{RBCAndroidBridgeInterface.class, Context.class, ResultEventListener.class});
        }
        if(nfcModule instanceof RBCObservable) {
            ((RBCObservable)nfcModule).addObserver(activity, event);
        }
    }

    // Instantiates a module class by name via reflection; returns null if it is absent or not an RBCModule
    private RBCModule getModule(String moduleName, Object[] params, Class[] types) {
        // A null class or a failed interface check makes this return null, which every caller
        // treats as an absent module.
        Class module = getModuleByName(moduleName);
        if(module != null) {
            if(isRBCModule(module)) {
                try {
                    Constructor constructor = null;
                    Class[] paramTypes = null;
                    // The constructor is chosen by the declared types, not by the argument values,
                    // because several arguments are null. types needs at least params.length
                    // entries, and extra ones are ignored. With no params, paramTypes stays null,
                    // which getConstructor treats as an empty list.
                    if (params != null && params.length > 0) {
                        paramTypes = new Class[params.length];
                        for (int i = 0; i < params.length; i++) {
                            paramTypes[i] = types[i];
                        }
                    }
                    // getConstructor finds only public constructors, so a module without a
                    // matching public one ends in NoSuchMethodException and null.
                    constructor = module.getConstructor(paramTypes);
                    return (RBCModule) constructor.newInstance(params);
                } catch (NoSuchMethodException e) {
                    // Each caught reflection failure is printed and the method falls through to
                    // return null.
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
        }
        return null;
    }

    /**
     * Checks only the interfaces the class itself declares, comparing by name. A class that gets
     * RBCModule through a superclass or another interface is rejected, and getModule returns null
     * for it.
     */
    private boolean isRBCModule(Class module) {
        boolean isModule = false;
        final Class[] interfaces = module.getInterfaces();
        if(interfaces != null) {
            for(Class c:interfaces) {
                if(c.getName().equals(RBCModule.class.getName())) {
                    isModule = true;
                    break;
                }
            }
        }
        return isModule;
    }
    private Class getModuleByName(String moduleName) {
        Class moduleClass = null;
        try {
            // Class.forName loads and initialises the class with the caller's loader, and a
            // missing class leaves the result null.
            moduleClass = Class.forName(moduleName);
        } catch (ClassNotFoundException e) {
            // Optional module not bundled in this build
        }
        return moduleClass;
    }

}
