/*
 * Keeps the list of server environments read from a bundled JSON asset and tracks which one is
 * active. init must run first, because it stores the application context that setActiveEnv and
 * saveNewApiUrl later use. init builds the EnvObject entries, restores the active one by the name
 * saved under "active" in the app's preferences or falls back to the first, and reloads the custom
 * entry's fields from preferences. setActiveEnv writes the chosen entry back to those preferences,
 * and saveNewApiUrl, called after a login redirect, replaces the active entry's API URL in memory
 * and in preferences.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentManager {

    /**
     * Name read from the "active" preference during init; setActiveEnv updates activeEnv but not
     * this field.
     */
    private String active;
    private EnvObject activeEnv;
    private List<EnvObject> envList = new ArrayList<EnvObject>();
    private EnvObject customEnv;
    private static EnvironmentManager instance = new EnvironmentManager();
    private Context appContext;

    public static EnvironmentManager getInstance() {
        return instance;
    }

    private EnvironmentManager() {

    }

    public void init(Context context) {
        appContext = context.getApplicationContext();

        InputStream inputStream = null;
        JSONArray array = null;
        try {
            // The asset must hold a JSON array; its lines are joined without separators before
            // parsing. On a read or parse error the list stays empty and activeEnv stays null.
            inputStream = context.getAssets().open("environment/environment");
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            array = new JSONArray(builder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects are skipped, and missing keys become empty strings
                // through optString.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String name = object.optString("name");
                    String url = object.optString("url");
                    String apiUrl = object.optString("apiUrl");
                    String loginUrl = object.optString("loginPageUrl");
                    String appUrl = object.optString("appUrl");
                    String globalName = object.optString("global_name");
                    EnvObject envObject = new EnvObject(name, url, apiUrl, loginUrl, appUrl, globalName);
                    envList.add(envObject);
                    // The custom entry is renamed "Custom", so the name saved under "active" and
                    // compared below is "Custom", not the name in the asset. If several entries
                    // carry this name, the last one becomes customEnv.
                    if ("customEnvironment".equals(name)) {
                        envObject.setCustom(true);
                        envObject.setName("Custom");
                        customEnv = envObject;
                    }
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
        if (prefs != null) {
            active = prefs.getString("active", null);
            if (TextUtils.isEmpty(active)) {
                // An empty or missing saved name, or one matching no entry, ends with the first
                // entry as active, through the fallback below.
                if (envList.size() > 0) {
                    activeEnv = envList.get(0);
                }
            } else if(envList != null){
                for(EnvObject envObject : envList){
                    if(active.equals(envObject.name)){
                        activeEnv = envObject;
                        break;
                    }
                }
            }
        }
        if(activeEnv == null && envList != null){
            if(envList.size() > 0){
                activeEnv = envList.get(0);
            }
        }

        if (activeEnv != null && prefs != null) {
            String lastApiUrl = prefs.getString("lastApiUrl", null);
            String lastName = prefs.getString("lastName", null);

            // Only the custom entry is refilled from preferences, using the values setActiveEnv
            // stored; its apiUrl there may since have been replaced by saveNewApiUrl. Entries
            // defined in the asset keep their asset values.
            if (activeEnv == customEnv) {

                customEnv.setApiUrl(prefs.getString("apiUrl", null));
                customEnv.setLoginPageUrl(prefs.getString("loginUrl", null));
                customEnv.setNoMenu(prefs.getBoolean("noMenu", false));
                customEnv.setUrl(prefs.getString("url", null));
                customEnv.setGlobalAppName(prefs.getString("globalAppName", null));
            }
            // Preferences are rewritten only when the last-used name is unset or equals the active
            // name and the stored last API URL differs. For example, a matching lastName with a
            // different lastApiUrl updates apiUrl, lastApiUrl and lastName, while a different
            // lastName leaves everything unchanged.
            if ((TextUtils.isEmpty(lastName) || lastName.equals(activeEnv.getName())) && (lastApiUrl == null || !lastApiUrl.equals(activeEnv.getApiUrl()))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("apiUrl", activeEnv.apiUrl);
                editor.putString("lastApiUrl", activeEnv.apiUrl);
                editor.putString("lastApiUrl", activeEnv.apiUrl);
                editor.putString("lastName", activeEnv.name);
                if(activeEnv.globalAppName != null) {
                    editor.putString("lastGlobalName", activeEnv.globalAppName);
                }
                editor.commit();
            }
        }
    }

    public EnvObject getActiveEnv() {
        return activeEnv;
    }

    /**
     * Returns the live list, so any change the caller makes affects this manager.
     */
    public List<EnvObject> getEnvList() {
        return envList;
    }

    /**
     * Persists every field needed to rebuild the entry on the next init, including its name under
     * "active"; appContext must already have been set by init.
     */
    public void setActiveEnv(EnvObject activeEnv) {
        this.activeEnv = activeEnv;
        SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= prefs.edit();
        editor.putString("url", activeEnv.getUrl());
        editor.putBoolean("noMenu", activeEnv.isNoMenu());
        editor.putString("apiUrl", activeEnv.getApiUrl());
        editor.putString("lastApiUrl", activeEnv.getApiUrl());
        editor.putString("lastName", activeEnv.name);
        editor.putString("loginUrl", activeEnv.getLoginPageUrl());
        editor.putString("active", activeEnv.getName());
        editor.putString("globalAppName", activeEnv.getGlobalAppName());
        editor.commit();
    }

    public EnvObject getCustomEnv() {
        return customEnv;
    }

    /**
     * Changes only the in-memory active entry and the "apiUrl" preference, leaving "lastApiUrl" as
     * it was; does nothing when no entry is active.
     */
    public void saveNewApiUrl(String apiUrl){
        EnvObject envObject = getActiveEnv();
        if(envObject != null) {
            envObject.apiUrl = apiUrl;
            SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("apiUrl", envObject.apiUrl);
            editor.commit();
        }
    }

    public static class EnvObject{

        private String name;
        private String namespace;
        private String url;
        private String apiUrl;
        private String loginPageUrl;
        private String globalAppName;

        private boolean custom;
        private boolean noMenu;

        public String getGlobalAppName() {
            return globalAppName;
        }

        /**
         * An empty url is replaced by appUrl and the entry is marked noMenu; appUrl is not kept
         * anywhere else.
         */
        public EnvObject(String name, String url, String apiUrl, String loginPageUrl ,String appUrl, String globalName) {
            this.name = name;
            this.url = url;
            this.apiUrl = apiUrl;
            this.loginPageUrl = loginPageUrl;
            this.globalAppName = globalName;
            if(TextUtils.isEmpty(url)){
                this.url = appUrl;
                noMenu = true;
            }
        }

        public void setGlobalAppName(String globalAppName) {
            this.globalAppName = globalAppName;
        }

        public void setCustom(boolean custom) {
            this.custom = custom;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getUrl() {
            return url;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        /**
         * Replaces every occurrence of "api" in the API URL, not just the first, so a value such
         * as "x/api/api2" becomes "x/tools/tools2"; a null API URL is returned as is.
         */
        public String getToolsUrl() {
            if(apiUrl != null) {
                try {
                    return apiUrl.replace("api", "tools");
                } catch (Throwable t) {
                }
            }
            return apiUrl;
        }

        public String getLoginPageUrl() {
            return loginPageUrl;
        }

        public String getName() {
            return name;
        }

        public boolean isCustom() {
            return custom;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        public void setLoginPageUrl(String loginPageUrl) {
            this.loginPageUrl = loginPageUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isNoMenu() {
            return noMenu;
        }

        public void setNoMenu(boolean noMenu) {
            this.noMenu = noMenu;
        }
    }

}
