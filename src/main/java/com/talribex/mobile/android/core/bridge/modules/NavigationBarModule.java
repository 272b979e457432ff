/*
 * Handles calls that change the host screen's action bar: showing or hiding it, its title and
 * loading state, its left and right buttons, and its colours and logo. execute parses the
 * "options" object once and reads the shared "fixed" flag, then picks the function by name without
 * regard to case. show, hide and setTitle post their work through runOnUiThread, while the button
 * and theme calls go straight to the context cast to WebActivity. Every handled function reports
 * success without waiting for the posted UI work. getParameters separately answers a capabilities
 * query that lists which button features exist.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.bridge.interfaces.RBCParametersModule;
import com.talribex.mobile.android.navigationbar.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This module is used to work with the Navigation Bar:
 * its visibility, title, left and right buttons and theme.
 */
public class NavigationBarModule implements RBCModule, RBCParametersModule {


    /**
     * The same string is both the entry looked for in the navigationBar array and the key of the
     * reply that getParameters builds.
     */
    public final static String CAPABILITIES = "capabilities";

    /**
     * Bridge Interface
     */
    private final RBCAndroidBridgeInterface rbc;

    /**
     * Used to send events to the client
     */
    private final RBCAndroidBridgeInterface.ResultEventListener eventListener;

    /**
     * Id given to every button item created here. Nothing changes it.
     */
    private static int lastId = 1345;

    public static String getModuleName() {
        return "navigationbar";
    }

    public NavigationBarModule(RBCAndroidBridgeInterface rbc, RBCAndroidBridgeInterface.ResultEventListener eventListener){
        this.rbc = rbc;
        this.eventListener = eventListener;
    }

    @Override
    public void onStartActivity(Context context) {

    }

    @Override
    public void execute(final Context context, String module, String function, String callId, String jsonParameter, RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

        // options stays null when the parameter is not valid JSON or has no "options" object; the
        // branches below treat null as "no options" rather than as an error.
        JSONObject options = null;
        try {
            JSONObject json = new JSONObject(jsonParameter);
            options = json.optJSONObject("options");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean fixed = false;
        // Only a "fixed" value that getBoolean can't read fails the call, and an absent one means
        // false; every function reads it, but only show and hide use it.
        if(options != null && options.has("fixed")){
            try {
                fixed = options.getBoolean("fixed");
            } catch (JSONException e) {
                e.printStackTrace();
                if(executionListener != null){
                    executionListener.error(callId,"Wrong parameters",ErrorCodes.WRONG_PARAMETERS);
                }
                return;
            }
        }

        // The Runnables below can capture only final locals, so fixed is copied into a final
        // variable after its last assignment.
        final boolean fixedCopy = fixed;

        // runOnUiThread runs the action at once on the UI thread and posts it otherwise, so the
        // success below can be sent before the bar changes.
        if("show".equalsIgnoreCase(function)){
            ((WebActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Must run on UI thread
                    ((WebActivity) context).showActionBar(true, fixedCopy);
                }
            });

            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else if("hide".equalsIgnoreCase(function)){

            // On a context that is not a WebActivity nothing changes, but success is still
            // reported.
            if(context instanceof WebActivity){
                ((WebActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Must run on UI thread
                        ((WebActivity) context).showActionBar(false, fixedCopy);
                    }
                });
            }

            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else if("setTitle".equalsIgnoreCase(function)){
            final String title;
            // With no options the title falls back to the application name; with options but no
            // title, optString gives an empty string, which clears the title.
            if(options == null){
                // Title default value
                title = RBCApplication.getApplication().getAppName();
            }else if (options.optString("title") == null) {
                title = "";
            } else{
                title = options.optString("title");
            }
            ((WebActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Must run on UI thread
                    ((WebActivity) context).setActionBarTitle(title);
                }
            });

            final boolean loading;
            // optBoolean gives false for a missing or unreadable "loading"; title and loading are
            // posted as two tasks that run in the order posted.
            if(options!= null && options.optBoolean("loading")){
                loading = true;
            }else{
                loading = false;
            }

            ((WebActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Must run on UI thread
                    ((WebActivity) context).setLoading(loading);
                }
            });
            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else if("setRightButton".equalsIgnoreCase(function)){

            // Without options the button is cleared by passing null; with options, a missing title
            // or icon becomes an empty string and a missing loading becomes false.
            if(options != null){
                String title = options.optString("title");
                String icon = options.optString("icon");
                boolean loading = options.optBoolean("loading");
                NavigationBarItem item = new NavigationBarItem(lastId, title, icon, loading);
                ((WebActivity) context).setNavigationBarItemRight(item);
            }else{
                ((WebActivity) context).setNavigationBarItemRight(null);
            }

            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else if("setLeftButton".equalsIgnoreCase(function)){
            if(options != null){
                String title = options.optString("title");
                String icon = options.optString("icon");
                boolean loading = options.optBoolean("loading");
                NavigationBarItem item = new NavigationBarItem(lastId, title, icon, loading);
                ((WebActivity) context).setNavigationBarItemLeft(item);
            }else{
                ((WebActivity) context).setNavigationBarItemLeft(null);
            }

            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else if("setTheme".equalsIgnoreCase(function)){

            JSONObject colorJson = null;
            JSONObject tintColorJson = null;
            if(options != null){
                colorJson = options.optJSONObject("color");
                tintColorJson = options.optJSONObject("tintColor");
            }

            // The defaults come from the app's color resources and are replaced only when a color
            // object is given.
            int color = context.getResources().getColor(R.color.color);
            if(colorJson != null){
                // Builds an opaque ARGB int with alpha 0xFF in the top byte and r, g and b shifted
                // into the bytes below it; r 255, g 128, b 0 gives 0xFFFF8000. Each component must
                // be 0 to 255 to stay in its own byte, and a missing one counts as 0.
                color = 0xFF000000;
                color |= colorJson.optInt("r") << 16;
                color |= colorJson.optInt("g") << 8;
                color |= colorJson.optInt("b");
            }

            int textColor = context.getResources().getColor(R.color.textColor);
            if(tintColorJson != null){
                // tintColor is built the same way and is passed on as the text colour.
                textColor = 0xFF000000;
                textColor |= tintColorJson.optInt("r") << 16;
                textColor |= tintColorJson.optInt("g") << 8;
                textColor |= tintColorJson.optInt("b");
            }

            // Without options the logo URL is null; with options but no logoUrl, optString gives
            // an empty string.
            String logoUrl = options==null? null:options.optString("logoUrl");

            ((WebActivity)context).setNavigationBarTheme(color, textColor, logoUrl);

            if(executionListener != null){
                executionListener.result(callId,true,null);
            }
        } else {
            if(executionListener != null){
                executionListener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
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
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {

    }

    /**
     * Return the module parameters
     * @param context
     * @param jsonParameter
     * @return
     */
    @Override
    public JSONObject getParameters(Context context, String jsonParameter) {

        // Returns {"capabilities":{"buttons":{"left":["icon"],"right":["icon","text","loading"]}}}
        // when the navigationBar array contains the string "capabilities", and null otherwise,
        // including when the parameter is not JSON, navigationBar is missing (json.get throws), is
        // not an array, or is empty.
        try {
            JSONObject json = new JSONObject(jsonParameter);

            JSONObject module = new JSONObject();

            Object navigationBar = json.get("navigationBar");
            if (navigationBar instanceof JSONArray) {

                JSONArray navigationBarArray = (JSONArray) navigationBar;
                if (navigationBarArray.length() > 0) {

                    for (int position = 0; position < navigationBarArray.length(); position++) {

                        // The loop returns at the first match, so a repeated "capabilities" entry
                        // changes nothing.
                        if (NavigationBarModule.CAPABILITIES.equals(navigationBarArray.get(position))) {

                            JSONObject buttons = new JSONObject();
                            JSONArray leftButtons = new JSONArray();

                            JSONArray rightButtons = new JSONArray();

                            leftButtons.put("icon");

                            rightButtons.put("icon");
                            rightButtons.put("text");
                            rightButtons.put("loading");

                            buttons.put("left", leftButtons);
                            buttons.put("right", rightButtons);

                            JSONObject capabilities = new JSONObject();
                            capabilities.put("buttons", buttons);

                            module.put(CAPABILITIES, capabilities);

                            return module;
                        }
                    }

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
