/*
 * Handles the authentication functions of the bridge: login, logout, getCredentialsInfo and
 * showEnvironment, each run on rbc's thread pool. Login reads credentials from options and calls
 * Authenticator.login against the API URL plus /loginform, forwarding its outcome to the bridge
 * listener and to an optional external listener. Logout calls Authenticator.logout, then locally
 * deactivates the current user, clears the cookies, the session cookie and the environment
 * namespace, and asks a WebActivity to remove its menu and start logout. While
 * authentication.usernameChanged is observed, login and logout also emit that event through
 * resultEventListener. getParameters reports support and the active username.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.LoginListenerSetter;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCObservable;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.Authenticator;
import com.talribex.mobile.android.core.util.CurrentSessionCookiesManager;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateModule implements RBCModule, RBCParametersModule, RBCObservable, LoginListenerSetter {

    public static String getModuleName() {
        return "authentication";
    }

    /**
     * Supplies the worker pool and closes the keyboard before login.
     */
    private final RBCAndroidBridgeInterface rbc;
    /**
     * Receives authentication.usernameChanged events, which are sent only while
     * observeUserNameChanges is on.
     */
    private final RBCAndroidBridgeInterface.ResultEventListener resultEventListener;
    /**
     * Optional second receiver of login outcomes, set through setExternalLoginListener; it hears
     * login results but not logout or the other functions.
     */
    private Authenticator.ResultExecutionListener externalLoginListener;

    /**
     * Set and cleared by addObserver and removeObserver for authentication.usernameChanged; off
     * until an observer is added.
     */
    private boolean observeUserNameChanges;

    public AuthenticateModule(RBCAndroidBridgeInterface rbc, RBCAndroidBridgeInterface.ResultEventListener resultEventListener) {
        this.rbc = rbc;
        this.resultEventListener = resultEventListener;
    }

    @Override
    public void setExternalLoginListener(Authenticator.ResultExecutionListener externalLoginListener) {
        this.externalLoginListener = externalLoginListener;
    }

    @Override
    public void onStartActivity(Context context) {
        //unused yet
    }

    @Override

    public void execute(final Context context, String moduleName, final String functionName, final String callId, final String jsonParameters, final RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        rbc.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                if ("login".equalsIgnoreCase(functionName)) {
                    rbc.closeKeyboard();
                    JSONObject parameters = null;
                    try {
                        // Credentials sit inside the options object; unparseable parameters or a
                        // missing options member leave parameters null and are answered as wrong
                        // parameters.
                        parameters = new JSONObject(jsonParameters).optJSONObject("options");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (parameters != null) {
                        String userName = parameters.optString("username");
                        String password = parameters.optString("password");
                        // remember defaults to true; a value that getBoolean cannot read, such as
                        // the string yes, answers wrong parameters.
                        boolean remember = true;

                        if (parameters.has("remember")) {
                            try {
                                remember = parameters.getBoolean("remember");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }

                        // Only the username is required; a missing password is sent as an empty
                        // string.
                        if (!TextUtils.isEmpty(userName)) {
                            EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                            if (envObject != null) {
                                // Getting preference related to the current environment
                                String apiUrl = envObject.getApiUrl();
                                // An apiUrl preference in the app's private preferences file
                                // overrides the active environment's API URL. Without an active
                                // environment the call fails with UNKNOWN before the preference is
                                // read, and an empty URL fails the same way.
                                SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                                if (pref != null) {
                                    apiUrl = pref.getString("apiUrl", apiUrl);
                                }
                                if (!TextUtils.isEmpty(apiUrl)) {
                                    // The callback forwards whatever Authenticator reports, under
                                    // the call id it passes back, to both the bridge listener and
                                    // the external listener. A true return then sends each of them
                                    // an immediate success with username and remember; false
                                    // answers UNKNOWN to the bridge listener only.
                                    if (Authenticator.login(context, userName, password, remember, apiUrl + "/loginform", new Authenticator.ResultExecutionListener() {
                                        @Override
                                        public void result(String callIs, Object status, String result) {
                                            if (listener != null) {
                                                listener.result(callIs, status, result);
                                            }
                                            if (externalLoginListener != null) {
                                                externalLoginListener.result(callIs, status, result);
                                            }
                                        }

                                        @Override
                                        public void error(String callIs, String description, int errorCode) {
                                            if (listener != null) {
                                                listener.error(callIs, description, errorCode);
                                            }
                                            if (externalLoginListener != null) {
                                                externalLoginListener.error(callIs, description, errorCode);
                                            }
                                        }
                                    }, callId)) {
                                        if (listener != null) {
                                            JSONObject usernameObj = new JSONObject();
                                            try {
                                                usernameObj.put("username", userName);
                                                usernameObj.put("remember", remember);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            listener.result(callId, true, usernameObj.toString());
                                            // The usernameChanged event carries the same JSON and
                                            // is sent only when a bridge listener is present.
                                            if (observeUserNameChanges && resultEventListener != null) {
                                                resultEventListener.result("authentication.usernameChanged", usernameObj.toString());
                                            }
                                        }
                                        if (externalLoginListener != null) {
                                            JSONObject usernameObj = new JSONObject();
                                            try {
                                                usernameObj.put("username", userName);
                                                usernameObj.put("remember", remember);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            externalLoginListener.result(callId, true, usernameObj.toString());
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.error(callId, "Unknown error", ErrorCodes.UNKNOWN);
                                        }
                                    }
                                } else if (listener != null) {
                                    listener.error(callId, "Unknown error", ErrorCodes.UNKNOWN);
                                }
                            } else if (listener != null) {
                                listener.error(callId, "Unknown error", ErrorCodes.UNKNOWN);
                            }

                        } else {
                            if (listener != null) {
                                listener.error(callId, "Empty username", ErrorCodes.WRONG_PARAMETERS);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                        }
                    }
                } else if ("logout".equalsIgnoreCase(functionName)) {
                    String apiUrl;
                    EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                    // Unlike login, logout goes ahead without an active environment; the
                    // preference can still supply the URL.
                    apiUrl = envObject != null ? envObject.getApiUrl() : null;
                    SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                    if (pref != null) {
                        apiUrl = pref.getString("apiUrl", apiUrl);
                    }

                    // The local sign-out below runs after this call returns, whatever it reports;
                    // the listener can receive Authenticator's reply in addition to the true sent
                    // below.
                    Authenticator.logout(context, apiUrl + "/logoutform", new Authenticator.ResultExecutionListener() {
                        @Override
                        public void result(String callIs, Object status, String result) {
                            if (listener != null) {
                                listener.result(callIs, status, result);
                            }
                        }

                        @Override
                        public void error(String callIs, String description, int errorCode) {
                            if (listener != null) {
                                listener.error(callIs, description, errorCode);
                            }
                        }
                    }, callId);
                    // The user row is kept but marked inactive, last active and not remembered,
                    // with its cookies cleared, and the current user is reset to null.
                    UserItem user = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
                    if (user != null) {
                        user.setCookies(null);
                        user.setActive(false);
                        user.setLastActive(true);
                        user.setRemember(false);
                        user.insertOrUpdate();
                        UserItem.setCurrentUser(null);
                    }
                    // CookieSyncManager is created before CookieManager is used; the second
                    // createInstance returns the instance used to sync the cleared cookies.
                    CookieSyncManager.createInstance(context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                    cookieSyncMngr.sync();
                    // The in-memory session cookie and the environment namespace are cleared too.
                    CurrentSessionCookiesManager.getInstance().setSessionCookie(null);
                    if (envObject != null) {
                        envObject.setNamespace(null);
                    }

                    if (listener != null) {
                        listener.result(callId, true, null);
                    }

                    // Observers get an empty object as the new username.
                    if (observeUserNameChanges && resultEventListener != null) {
                        resultEventListener.result("authentication.usernameChanged", "{}");
                    }

                    // Menu removal and startLogout are posted to the UI thread, since this code
                    // runs on a pool thread.
                    if (context instanceof WebActivity) {
                        ((WebActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((WebActivity)context).removeMenu();
                                ((WebActivity)context).startLogout();
                            }
                        });

                    }
                } else if ("getCredentialsInfo".equalsIgnoreCase(functionName)) {
                    // A default user item yields an empty object, a non-default one gives username
                    // and remember, and no current user answers NOT_FOUND.
                    UserItem user = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
                    if (user != null) {
                        JSONObject info = new JSONObject();
                        try {
                            if (!user.isDefaultUserItem()) {
                                info.put("username", user.getUserName());
                                info.put("remember", user.isRemember());
                            }
                            if (listener != null) {
                                listener.result(callId, true, info.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (listener != null) {
                            listener.error(callId, "Not found user", ErrorCodes.NOT_FOUND);
                        }
                    }
                } else if ("showEnvironment".equalsIgnoreCase(functionName)) {
                    // showEnvironment sends no reply, and nothing happens outside a WebActivity.
                    if (context instanceof WebActivity) {
                        ((WebActivity)context).showEnvironmentMenu();
                    }
                } else {
                    // Unknown function names answer FUNCTION_NOT_SUPPORTED.
                    if (listener != null) {
                        listener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
                    }
                }
            }
        });
    }

    @Override
    public void onStopActivity(Context context) {
        //unused yet
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        //unused yet
    }

    @Override
    public void onResumeActivity(Context context) {
        //unused yet
    }

    @Override
    public void onPauseActivity(Context context) {
        //unused yet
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

    @Override
    public JSONObject getParameters(Context context, String params) {
        JSONObject properties = null;
        try {
            JSONObject parameters = new JSONObject(params);
            // params must hold an authentication member; get throws when it is missing, and the
            // method then returns null. For an array such as [supported, username] the result
            // holds supported true plus the name of an active, non-default user with a non-empty
            // name. A value that is not an array also returns null.
            Object moduleObject = parameters.get(getModuleName());
            if (moduleObject != null) {
                if (moduleObject instanceof JSONArray) {
                    JSONArray array = (JSONArray) moduleObject;
                    int size = array.length();
                    properties = new JSONObject();
                    String item = null;
                    for (int i = 0; i < size; i++) {
                        item = array.getString(i);
                        if (!TextUtils.isEmpty(item)) {
                            if (item.equals("supported")) {
                                properties.put("supported", true);
                            } else if (item.equals("username")) {
                                 UserItem user = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
                                 if (user != null && !user.isDefaultUserItem() && user.isActive()) {
                                     if (!TextUtils.isEmpty(user.getUserName())) {
                                         properties.put("username", user.getUserName());
                                     }
                                 }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    @Override
    public void addObserver(Context context, String eventName) {
        // Only authentication.usernameChanged, in any letter case, can be observed; other names
        // and the context are ignored.
        if (eventName != null) {
            if ("authentication.usernameChanged".equalsIgnoreCase(eventName)) {
                observeUserNameChanges = true;
            }
        }
    }

    @Override
    public void removeObserver(String eventName) {
        // Clearing uses the same name match, so afterwards login and logout send no event.
        if (eventName != null) {
            if ("authentication.usernameChanged".equalsIgnoreCase(eventName)) {
                observeUserNameChanges = false;
            }
        }
    }
}
