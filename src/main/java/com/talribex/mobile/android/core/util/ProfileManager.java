/*
 * Fetches the signed-in user's account data and per-profile app lists from the environment's REST
 * API and mirrors them into the local database. requestMe reads "/me", stores the user's profile
 * names and keeps one ProfileItem per authorization namespace. requestApps then takes a stored
 * profile id, reads "<namespace>/apps", saves the apps the user may use and deletes stale ones.
 * Both queue their work on one lazily created single-thread executor, so requests run one after
 * another in submission order and every callback fires on that background thread. Results also go
 * to the "<package name>.pref" preferences file and to registered AppsUpdateListeners.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileManager {
    /**
     * Created when the class loads, so getInstance needs no locking and the listener set below is
     * shared by every caller.
     */
    private static ProfileManager instance = new ProfileManager();
    /**
     * Shared by both request methods and created on first use; with a single thread, a /me fetch
     * queued before an apps fetch always completes first.
     */
    private static ExecutorService executor;
    /**
     * Value of an app's settings.container_type that makes requestApps skip the app; a missing
     * container_type reads as 0 through optInt and does not match.
     */
    public static final int SINGLE_APP_CONTAINER = 1;

    /**
     * Callbacks for requestMe, invoked on the executor thread; the shown code passes null to both
     * done and error.
     */
    public interface RequestMeListener {
        public void done(ProfileItem profile);
        public void error(ProfileItem profile);
    }

    /**
     * Callbacks for requestApps, invoked on the executor thread with the same EnvObject that was
     * passed in.
     */
    public interface RequestAppsListener {
        public void done(EnvironmentManager.EnvObject env);
        public void error(EnvironmentManager.EnvObject env);
    }

    /**
     * Receives the id of the profile whose apps requestApps just refreshed or failed to refresh.
     */
    public interface AppsUpdateListener {
        public void done(long profileId);
    }

    /**
     * Notified after every requestApps run that gets past the profile lookup, whether it succeeds
     * or fails. Being a set, a listener registered twice is called once. Screens add and remove
     * listeners on the UI thread while the executor thread iterates over a snapshot of the set.
     */
    private CopyOnWriteArraySet<AppsUpdateListener> listeners = new CopyOnWriteArraySet<AppsUpdateListener>();

    /**
     * Returns the same instance on every call.
     */
    public static ProfileManager getInstance() {
        return instance;
    }

    /**
     * Queues a GET of the environment's API url with "/me" appended, sending the session cookie. A
     * null envObject, an offline device, a thrown exception or a response without an
     * "authorizations" array all end in error(null). done(null) comes only after the profile
     * names, the authorization ProfileItems and the revoke flag are saved.
     */
    public void requestMe(final UserItem user, final String cookie, final EnvironmentManager.EnvObject envObject,
                          final RequestMeListener listener) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (envObject != null) {
                    if (NetworkUtilities.isOnline(RBCApplication.getApplication())) {
                        String urlString = envObject.getApiUrl();
                        try {
                            URL url = new URL(urlString + "/me");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            // Connect and read timeouts are both 20000 ms, i.e. 20 seconds; a
                            // timeout surfaces as an IOException and ends in error(null).
                            conn.setConnectTimeout(20000);
                            conn.setInstanceFollowRedirects(true);
                            conn.setReadTimeout(20000);
                            conn.setDoInput(true);
                            conn.addRequestProperty("Cookie", cookie);
                            conn.connect();
                            // getResponseCode sends the request and waits for the status, so the
                            // connect and read timeouts apply here first.
                            int responseCode = conn.getResponseCode();
                            boolean redirect = false;
                            // Only 302, 301 and 303 count as redirects; any other non-200 code is
                            // left to getInputStream, which throws for 4xx and 5xx codes and so
                            // leads to error(null).
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                                    redirect = true;
                            }
                            // The redirect is followed by hand exactly once: a fresh connection to
                            // the Location url carries the same cookie, and getInputStream below
                            // opens it with the default GET method. Without a Location header the
                            // first response is read as it is.
                            if (redirect) {
                                String redirectUrl = conn.getHeaderField("Location");
                                if (!TextUtils.isEmpty(redirectUrl)) {
                                    url = new URL(redirectUrl);
                                    conn.disconnect();
                                    conn = (HttpURLConnection) url.openConnection();
                                    conn.setConnectTimeout(20000);
                                    conn.setReadTimeout(20000);
                                    conn.addRequestProperty("Cookie", cookie);
                                }
                            }
                            // Declared outside the try so the finally block can close it on every
                            // path.
                            BufferedReader br = null;
                            try {
                                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                // Lines are joined without separators; JSON treats newlines as
                                // whitespace, so the parse result is unchanged.
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                JSONObject jsonObject = new JSONObject(sb.toString());
                                // Recorded only when the profile list contains
                                // "talribex-social.revoke". It is saved to preferences only on the
                                // success path below.
                                boolean isRevokeProfile = false;
                                // When "profiles" is absent, the user keeps the profile names
                                // stored earlier, and the admin check below uses those.
                                JSONArray array = jsonObject.optJSONArray("profiles");
                                if (array != null) {
                                    int c = array.length();
                                    // Sized from the response, so the stored list replaces the old
                                    // names instead of merging with them.
                                    String[] profiles = new String[c];
                                    for (int i = 0; i < c; i++) {
                                        String val = array.optString(i);
                                        if (val != null) {
                                            profiles[i] = val;
                                            if (val.equals("talribex-social.revoke"))
                                                isRevokeProfile = true;
                                        }
                                    }
                                    user.setProfiles(profiles);
                                    // Persisted here even if the request fails afterwards, for
                                    // example when "authorizations" is missing.
                                    user.insertOrUpdate();
                                }

                                array = jsonObject.optJSONArray("authorizations");
                                if (array != null) {
                                    for (int i = 0, c = array.length(); i < c; i++) {
                                        JSONObject item = array.optJSONObject(i);
                                        if (item != null) {
                                            String namespace = item.optString("namespace");
                                            // The "talribex-social" namespace is matched
                                            // case-insensitively and never gets a ProfileItem.
                                            if (!TextUtils.isEmpty(namespace) && !"talribex-social".equalsIgnoreCase(namespace)) {
                                                // Looking up by user id and namespace means repeated
                                                // calls update the same row instead of adding a
                                                // duplicate.
                                                ProfileItem profile = ProfileItem.getProfileItemForUserWithName(DBHelper.getInstance(RBCApplication.getApplication()), user.getId(), namespace);
                                                if (profile == null) {
                                                    profile = new ProfileItem(DBHelper.getInstance(RBCApplication.getApplication()));
                                                }
                                                // A profile is admin when the user holds
                                                // "<namespace>.admin"; e.g. namespace "sales" needs
                                                // the exact, case-sensitive name "sales.admin".
                                                boolean isAdmin = false;
                                                String adminProfile = namespace + ".admin";
                                                if (user.getProfiles() != null) {
                                                    for (String s : user.getProfiles()) {
                                                        if (s.equals(adminProfile))
                                                            isAdmin = true;
                                                    }
                                                }
                                                profile.setNameSpace(namespace);
                                                profile.setUserId(user.getId());
                                                profile.setIsAdmin(isAdmin);
                                                profile.insertOrUpdate();
                                            }
                                        }
                                    }

                                    // Shares the "<package name>.pref" file with the
                                    // "request_apps" flag written by requestApps; commit writes
                                    // synchronously on this background thread.
                                    Context context = RBCApplication.getApplication();
                                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("is_revoke_profile", isRevokeProfile);
                                    editor.commit();

                                    // Reached only when "authorizations" is an array; without it,
                                    // control falls past this block to error(null).
                                    listener.done(null);
                                    if (br != null)
                                        br.close();
                                    return;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                if (br != null) {
                                    br.close();
                                }
                                // Runs on every path, including the early return after done.
                                conn.disconnect();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached on every failure path: a null environment, an offline device, a thrown
                // exception, or a response without "authorizations".
                listener.error(null);
            }
        });

    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addOnChangeListener(AppsUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeOnChangeListener(AppsUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Queues a GET of "<apiUrl>/<namespace>/apps" for the stored profile with id profileId, then
     * syncs that profile's ApplicationItems with the JSON array returned. The listener may be
     * null. When envObject is null, only the final notifications run: AppsUpdateListeners still
     * get the id, and the listener gets error.
     */
    public void requestApps(final UserItem user, final long profileId, final String cookie,
                            final EnvironmentManager.EnvObject envObject, final RequestAppsListener listener) {
        // The lock makes executor creation and task submission atomic among callers of this
        // method; the task itself runs later, without the lock.
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (envObject != null) {
                        // Looked up before the network check, so an unknown or negative id fails
                        // without any request being made.
                        final ProfileItem profile = ProfileItem.getProfileItem(DBHelper.getInstance(RBCApplication.getApplication()), profileId);
                        // On this path the listener gets error, but AppsUpdateListeners are not
                        // told, because the method returns before the final loop.
                        if (profile == null || profileId < 0) {
                            if(listener != null)
                                listener.error(envObject);
                            return;
                        }

                        if (NetworkUtilities.isOnline(RBCApplication.getApplication())) {
                            String urlString = envObject.getApiUrl();
                            try {
                                // E.g. namespace "sales" gives the API url followed by
                                // "/sales/apps".
                                URL url = new URL(urlString + "/" + profile.getNameSpace() + "/apps");
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(20000);
                                conn.setInstanceFollowRedirects(true);
                                conn.setReadTimeout(20000);
                                conn.addRequestProperty("Cookie", cookie);
                                conn.connect();
                                int responseCode = conn.getResponseCode();
                                boolean redirect = false;

                                // Same redirect handling as requestMe: only 301, 302 and 303 are
                                // followed, once, with the cookie sent again.
                                if (responseCode != HttpURLConnection.HTTP_OK) {
                                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                                        redirect = true;
                                }
                                if (redirect) {
                                    String redirectUrl = conn.getHeaderField("Location");
                                    if (!TextUtils.isEmpty(redirectUrl)) {
                                        url = new URL(redirectUrl);
                                        conn.disconnect();
                                        conn = (HttpURLConnection) url.openConnection();
                                        conn.setConnectTimeout(20000);
                                        conn.setReadTimeout(20000);
                                        conn.addRequestProperty("Cookie", cookie);
                                    }
                                }
                                BufferedReader br = null;
                                try {
                                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    StringBuilder sb = new StringBuilder();
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    // The body must be a JSON array; an object or malformed JSON
                                    // throws, is logged below, and ends in error.
                                    JSONArray array = new JSONArray(sb.toString());
                                    if (array != null && profile != null) {
                                        int c = array.length();

                                        // Snapshot of the sys ids stored for this profile before
                                        // the sync; each app saved below removes its id, and
                                        // whatever remains marks stale rows.
                                        ApplicationItem[] apps = ApplicationItem.getApplicationItemsForProfile(DBHelper.getInstance(RBCApplication.getApplication()), profileId);
                                        ArrayList<String> sysIds = new ArrayList<String>();
                                        if (apps != null) {
                                            for (ApplicationItem app : apps) {
                                                sysIds.add(app.getSysId());
                                            }
                                        }

                                        for (int i = 0; i < c; i++) {
                                            JSONObject appJson = array.optJSONObject(i);
                                            if (appJson != null) {
                                                String sysId = appJson.optString("sys_id");
                                                if (sysId != null) {
                                                    // Stays 0 unless settings.offline is true; apps with
                                                    // no settings object at all are kept, with
                                                    // compatibility 0.
                                                    int compatibility = 0;
                                                    JSONObject settings = appJson.optJSONObject("settings");
                                                    if (settings != null) {
                                                        if (settings.optBoolean("offline"))
                                                            compatibility = ApplicationItem.SUPPORT_OFFLINE_ON;
                                                        String type = settings.optString("type");
                                                        // Only apps whose settings.type is exactly "mobile"
                                                        // are kept; a settings object without a type is
                                                        // skipped too.
                                                        if (TextUtils.isEmpty(type) || !"mobile".equals(type)) {
                                                            continue;
                                                        }
                                                        int container_type = settings.optInt("container_type");
                                                        // Skipped apps are not removed from sysIds, so any
                                                        // stored copy of them is deleted after the loop.
                                                        if (container_type == ProfileManager.SINGLE_APP_CONTAINER) {
                                                            continue;
                                                        }
                                                    }
                                                    // Reuses the stored row for this profile and sys id,
                                                    // so the save updates it instead of adding a
                                                    // duplicate.
                                                    ApplicationItem app = ApplicationItem.getApplicationItemForProfileAndSysId(DBHelper.getInstance(RBCApplication.getApplication()), profileId, sysId);
                                                    if (app == null) {
                                                        app = new ApplicationItem(DBHelper.getInstance(RBCApplication.getApplication()));
                                                    }
                                                    // The whole app object is kept as JSON in addition
                                                    // to the separate fields set below.
                                                    app.setJsonVal(appJson.toString());
                                                    app.setNameSpace(profile.getNameSpace());
                                                    app.setName(appJson.optString("name"));
                                                    app.setTitle(appJson.optString("title"));
                                                    app.setDescription(appJson.optString("description"));
                                                    app.setUserId(user.getId());
                                                    app.setIcon(appJson.optString("icon"));
                                                    app.setUrl(appJson.optString("url"));
                                                    app.setVersion(appJson.optString("version"));
                                                    app.setProfileId(profileId);
                                                    app.setSysId(sysId);
                                                    app.setCompatibility(compatibility);
                                                    app.setGlobalName(appJson.optString("global_name"));

                                                    // Non-admin profiles need the user to hold
                                                    // "<namespace>.<app name>"; e.g. namespace "sales"
                                                    // with app "stock" needs "sales.stock". If the user
                                                    // has no stored profile list, the check is skipped
                                                    // and the app is saved.
                                                    if (!profile.isAdmin()) {
                                                        String appName = app.getName();
                                                        String appProfile = profile.getNameSpace() + "." + appName;
                                                        String[] profiles = user.getProfiles();
                                                        if (profiles != null) {
                                                            boolean hasProfile = false;
                                                            for (String userProfile : profiles) {
                                                                if (userProfile.equals(appProfile))
                                                                    hasProfile = true;
                                                            }
                                                            // A refused app has already been filled in memory
                                                            // but is not saved, and its sys id stays in sysIds,
                                                            // so a stored copy is deleted.
                                                            if (!hasProfile)
                                                                continue;
                                                        }
                                                    }
                                                    app.insertOrUpdate();
                                                    sysIds.remove(app.getSysId());
                                                }
                                            }
                                        }
                                        // Only this profile's stored apps whose sys ids are left over are deleted.
                                        if (apps != null) {
                                            // E.g. stored apps A, B and C and a response that
                                            // saves only A and C leave B in sysIds, so only B's
                                            // row is deleted; an empty response array deletes all
                                            // of them.
                                            for (ApplicationItem app : apps) {
                                                if (sysIds.contains(app.getSysId()))
                                                    app.delete();
                                            }
                                        }
                                        Context context = RBCApplication.getApplication();
                                        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // Set to false only after a full successful sync; failures
                                        // leave the stored value as it was.
                                        editor.putBoolean("request_apps", false);
                                        editor.commit();
                                        // This loop variable hides the method's
                                        // RequestAppsListener until the loop ends.
                                        for (AppsUpdateListener listener : listeners) {
                                            // On success, AppsUpdateListeners are told before the
                                            // RequestAppsListener, the same order as on the
                                            // failure path.
                                            listener.done(profileId);
                                        }
                                        if (listener != null)
                                            listener.done(envObject);
                                        if (br != null) {
                                            br.close();
                                        }
                                        return;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (br != null) {
                                        br.close();
                                    }
                                    conn.disconnect();
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Also reached when envObject is null, the device is offline or the sync
                    // throws, so listeners hear about failed runs too.
                    for (AppsUpdateListener listener : listeners) {
                        listener.done(profileId);
                    }
                    if (listener != null)
                        listener.error(envObject);
                }
            });
        }
    }
}
