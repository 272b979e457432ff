/*
 * Signs a user in and out against a server over HttpURLConnection and turns the outcome into a
 * boolean or a call to a ResultExecutionListener. login posts the credentials through authorize
 * and follows at most one 3xx redirect by hand, when isAcceptedRedirect allows it. On success it
 * takes the first Set-Cookie value starting with "RUSK" as the session: it moves the active flags
 * from the current UserItem to the one logging in, then stores the cookie in
 * CurrentSessionCookiesManager and the WebView CookieManager. A followed redirect also records the
 * new API base in EnvironmentManager. Error statuses map to ErrorCodes values, and 400 bodies are
 * parsed by getResponse; logout is a plain GET judged only by a 200 status.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Authenticator {

    /**
     * Callback for login and logout outcomes; callId is handed back unchanged so the caller can
     * match the reply to its request. In the code here login only ever calls error, and logout
     * only ever calls result.
     */
    public interface ResultExecutionListener {
        void result(String callId, Object status, String result);
        void error(String callId, String message, int errorCode);
    }

    /**
     * Eager singleton; every method shown is static, so this instance carries no state.
     */
    private final static Authenticator instance = new Authenticator();

    public static Authenticator getInstance() {
        return instance;
    }

    private Authenticator() {
    }

    /**
     * Returns true only when a session cookie was found and stored; every other outcome returns
     * false, usually after listener.error. A response without Set-Cookie headers, or one whose
     * cookies all lack the "RUSK" prefix, returns false with no callback. With a null context no
     * preferences are read, and a successful response is then reported as "Cant save cookie".
     */
    public static boolean login(Context context, String userName, String password, boolean remember, String strUrl, ResultExecutionListener listener, String callId) {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(strUrl);
            // Automatic redirects are switched off so that a 3xx status reaches the code below;
            // this static setting applies to every HttpURLConnection in the process, which is why
            // the finally block turns it back on.
            HttpURLConnection.setFollowRedirects(false);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);

            // Sends the POST with the credentials now; the response code is read only after the
            // body has been written.
            authorize(userName, password, connection);

            SharedPreferences prefs = null;
            if(context != null) {
                prefs = context.getSharedPreferences(context.getPackageName() + ".pref", Context.MODE_PRIVATE);
            }

            // Reuses the stored user row for this name or builds a new unsaved one; it is written
            // to the database only on success, at the insertOrUpdate below.
            UserItem item = UserItem.getUserItemByName(DBHelper.getInstance(context), userName);
            if(item == null) {
                item = new UserItem(DBHelper.getInstance(context));
                item.setUserName(userName);
            }
            item.setRemember(remember);
            int responseCode = 0;
            try {
                responseCode = connection.getResponseCode();
            }catch (IOException e){
                responseCode = connection.getResponseCode();
            }
            boolean found = false;
            String newUrl = null;
            String apiUrl = null;

            // Only 302, 301 and 303 are handled here; any other 3xx status falls through to the
            // "Unknown" error.
            if(responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {

                // Follow the redirect manually and remember the new API base URL
                newUrl = connection.getHeaderField("Location");
                // A missing Location, or one refused by isAcceptedRedirect, leaves found false, so
                // the redirect status falls through to the "Unknown" error branch.
                if(!TextUtils.isEmpty(newUrl) && isAcceptedRedirect(url, newUrl)) {
                    found = true;
                    String path = URI.create(newUrl).getRawPath();
                    // Keeps the scheme and authority of the Location and drops its path. For a
                    // Location whose raw path is "/a/login", the search for "/a/login" starts
                    // after the "//", and everything before it becomes apiUrl; with an empty path
                    // the whole Location is used.
                    apiUrl = TextUtils.isEmpty(path) ? newUrl : newUrl.substring(0, newUrl.indexOf(path, newUrl.indexOf("//") + 2));
                    EnvironmentManager.getInstance().saveNewApiUrl(apiUrl);
                    connection.disconnect();
                    // A second request with the same credentials goes to the redirect target; only
                    // this one hop is followed, and this new connection is the one whose headers
                    // are read below and closed in finally.
                    connection = (HttpURLConnection)(new URL(newUrl)).openConnection();
                    connection.setDoOutput(true);
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(30000);
                    authorize(userName, password, connection);
                }
            }
            // After a followed redirect the new response's status is not checked; reading its
            // headers is what completes that request.
            if(responseCode == HttpURLConnection.HTTP_OK || found) {
                Map<String, List<String>> headers = connection.getHeaderFields();
                if(headers != null) {
                    if(prefs != null) {
                        List<String> cookies =  headers.get("Set-Cookie");
                        if(cookies != null && cookies.size() > 0) {
                            for(String cookie : cookies) {
                                // Only the first cookie with this prefix is taken as the session,
                                // because the loop returns on it; if none match, control drops
                                // through to return false.
                                if(cookie != null && cookie.startsWith("RUSK")) {
                                    // Clears the active flags and cookie of the previously current
                                    // user before the new user is marked, and saves that change
                                    // unless it is the default placeholder item.
                                    UserItem currentUser = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
                                    currentUser.setLastActive(false);
                                    currentUser.setActive(false);
                                    currentUser.setCookies(null);
                                    if (!currentUser.isDefaultUserItem()) {
                                        currentUser.insertOrUpdate();
                                    }
                                    item.setCookies(cookie);
                                    item.setActive(true);
                                    item.setLastActive(true);
                                    item.setRemember(remember);
                                    item.insertOrUpdate();
                                    CurrentSessionCookiesManager.getInstance().setSessionCookie(cookie);
                                    UserItem.setCurrentUser(item);

                                    // CookieSyncManager.createInstance must run before
                                    // CookieSyncManager.getInstance is used for the sync call
                                    // below.
                                    CookieSyncManager.createInstance(context);
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.setAcceptCookie(true);
                                    // The cookie is set for the original host and, after a
                                    // redirect, also for the new API base, so WebViews on either
                                    // origin send it.
                                    cookieManager.setCookie(url.getHost(), cookie);
                                    if(newUrl != null) {
                                        cookieManager.setCookie(apiUrl, cookie);
                                    }
                                    CookieSyncManager.getInstance().sync();

                                    if(prefs != null) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("request_apps", true);
                                        editor.commit();
                                    }
                                    return true;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        if (listener != null) {
                            listener.error(callId, "Cant save cookie", ErrorCodes.INTERNAL);
                        }
                    }
                }  else {
                    if (listener != null) {
                        listener.error(callId, "Set-Cookie header not found", ErrorCodes.NOT_FOUND);
                    }
                }
            } else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 is reported as bad credentials only when preferences are available; with a
                // null context it is reported as an internal error instead.
                if(prefs != null) {
                    if (listener != null) {
                        listener.error(callId, "Invalid userName/password", ErrorCodes.PERMISSION_DENIED);
                    }
                } else {
                    if (listener != null) {
                        listener.error(callId, "Cant save cookie", ErrorCodes.INTERNAL);
                    }
                }
            } else if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // getResponse gives an empty object for an empty or unparsable body, so the
                // message is at least "Unauthorized".
                JSONObject response = getResponse(connection);
                // The message names the fields the JSON body mentions. With both "username" and
                // "password" keys it becomes "Unauthorized username / password require", with only
                // username it is "Unauthorized username require", and with only password it is
                // "Unauthorized password require".
                StringBuilder messageBuilder = new StringBuilder("Unauthorized");
                if (response != null) {
                    boolean appendSlash = false;
                    boolean usernameExists = false;
                    boolean passwordExists = false;
                    if (response.has("username")) {
                        usernameExists = true;
                        messageBuilder.append(" username ");
                    }
                    if (response.has("password")) {
                        appendSlash = true;
                        passwordExists = true;
                    }

                    if(usernameExists){
                        if(appendSlash){
                            messageBuilder.append("/");
                        } else {
                            messageBuilder.append("require");
                        }
                    }
                    if(passwordExists){
                        messageBuilder.append(" password require");
                    }
                }
                if (listener != null) {
                    listener.error(callId, messageBuilder.toString(), ErrorCodes.PERMISSION_DENIED);
                }
            } else {
                if (listener != null) {
                    listener.error(callId, "Unknown", ErrorCodes.UNKNOWN);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (listener != null) {
                // Reached for a malformed request URL and also for a malformed redirect Location
                // thrown from isAcceptedRedirect.
                listener.error(callId, "Maiformed url", ErrorCodes.PARSING);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.error(callId, "Login error", ErrorCodes.INTERNAL);
            }
        } finally {
            // Restores the process-wide redirect default on every exit path, including the early
            // return true.
            HttpURLConnection.setFollowRedirects(true);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Allows an https target from any origin, but an http target only when the original request
     * was also http; any other scheme is refused. Example: an https origin with an http Location
     * returns false, so no redirect is followed.
     */
    private static boolean isAcceptedRedirect(URL origin, String location) throws MalformedURLException {
        String scheme = new URL(location).getProtocol();
        if ("https".equalsIgnoreCase(scheme)) {
            return true;
        }
        return "http".equalsIgnoreCase(scheme) && "http".equalsIgnoreCase(origin.getProtocol());
    }

    /**
     * Sends Basic credentials in the header, only when both values are non-empty, and always
     * repeats them as a form-encoded body. A null name or password is written into the body as the
     * text "null" through String.valueOf. It needs a connection that has not yet connected, since
     * the method and headers cannot change after connect.
     */
    private static void authorize(String userName, String password, HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            String userpass = userName + ":" + password;
            // NO_WRAP keeps line breaks out of the header value; getBytes uses the platform
            // default charset.
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", basicAuth);
        }

        connection.connect();
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = null;
        try {
            // Closing the writer also closes the connection's output stream, which completes the
            // request body before the response is read.
            writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write("username=" + URLEncoder.encode(String.valueOf(userName), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8"));
            writer.flush();
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
    }

    /**
     * For status 400 and above the error stream is read, because getInputStream throws for error
     * codes. Read failures are only logged, and the result then falls back to an empty JSONObject.
     */
    private static JSONObject getResponse(HttpURLConnection connection) throws IOException {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream is = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            if(e!=null) {
                Log.e(Authenticator.class.getSimpleName(), "" + e.getMessage());
            } }
        JSONObject result = null;
        if(builder.length() > 0) {
            try {
                result =  new JSONObject(builder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                result = new JSONObject();
            }
        } else {
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Sends a GET to strUrl and reports success through listener.result only for a 200 response.
     * Any other status or an I/O error returns false without calling the listener, and a malformed
     * URL returns false before any connection is opened.
     */
    public static boolean logout(Context context, String strUrl, ResultExecutionListener listener, String callId) {
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (listener != null) {
                    listener.result(callId, true, null);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

}
