/*
 * Registers the device for GCM push and reports the token to the backend, on the IntentService
 * worker thread. The static starters queue an action, and onHandleIntent sends it to its handler.
 * Registering gets a token, stores it in PushHelper, then loads the current user and that user's
 * selected profile from the database. It posts a JSON device record, sent with the user's cookies,
 * to the active environment. Failures are only printed, so callers get no result or error.
 */
package com.talribex.mobile.android.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GCMRegistrationIntentService extends IntentService {

  /**
   * startActionRegister and startActionUnregister set these actions on their intents, and
   * onHandleIntent compares against them.
   */
  private static final String ACTION_REGISTER = "com.talribex.mobile.android.action.REGISTER";
  private static final String ACTION_UNREGISTER = "com.talribex.mobile.android.action.UNREGISTER";

  public GCMRegistrationIntentService() {
    super("GCMRegistrationIntentService");
  }

  /**
   * startService only queues the intent. The IntentService handles intents one at a time on its
   * worker thread.
   */
  public static void startActionRegister(Context context) {
    Intent intent = new Intent(context, GCMRegistrationIntentService.class);
    intent.setAction(ACTION_REGISTER);
    context.startService(intent);
  }

  public static void startActionUnregister(Context context) {
    Intent intent = new Intent(context, GCMRegistrationIntentService.class);
    intent.setAction(ACTION_UNREGISTER);
    context.startService(intent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents with any other action are ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_REGISTER.equals(action)) {
        handleActionRegister();
      } else if (ACTION_UNREGISTER.equals(action)) {
        handleActionUnregister();
      }
    }
  }

  /**
   * Registers at GCM and posts the device data of the current user to the backend.
   */
  private void handleActionRegister() {

    try {

      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      // register() does network work and blocks, which is why it runs here. Its IOException
      // reaches the outer catch.
      String regid = gcm.register(getString(R.string.gcm_defaultSenderId));

      if (!TextUtils.isEmpty(regid)) {

        // The token is stored before the user check, so PushHelper and its token listener get it
        // even when no user is logged in.
        PushHelper.getInstance().setToken(regid);
        UserItem userItem = UserItem.getCurrentUser(getApplicationContext(), DBHelper.getInstance(getApplicationContext()));
        ProfileItem profile = userItem != null ? ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(this), userItem.getId()) : null;
        if (userItem != null && profile != null) {

          String cookies = userItem.getCookies();
          // Null cookies skip the post. Empty cookies still post, just without a Cookie header.
          if (cookies != null) {

            HttpURLConnection urlConnection = null;
            DataOutputStream dos = null;
            final EnvironmentManager.EnvObject activeEvn = EnvironmentManager.getInstance().getActiveEnv();
            // Without an active environment there is no api url, so nothing is sent.
            if (activeEvn != null) {

              // Endpoint is apiUrl + "/" + namespace + "/resources/TalribexDevice".
              String devUrl = activeEvn.getApiUrl() + "/" + profile.getNameSpace() + "/resources/TalribexDevice";

              try {

                JSONObject deviceData = new JSONObject();
                deviceData.put("namespace", profile.getNameSpace());
                deviceData.put("username", userItem.getUserName());
                deviceData.put("registration_token", regid);
                deviceData.put("os_type", "Android");
                deviceData.put("os_version", Build.VERSION.RELEASE);
                deviceData.put("application_id", getPackageName());
                deviceData.put("device_id", Build.SERIAL);

                String strJsonBody = deviceData.toString();

                URL url = new URL(devUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setConnectTimeout(20 * 1000);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setReadTimeout(20 * 1000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
                // The length counts UTF-8 bytes, not characters, so "é" counts as 2. It matches
                // the bytes written below.
                urlConnection.setRequestProperty("content-length", Integer.toString(strJsonBody.getBytes("UTF-8").length));

                if (!TextUtils.isEmpty(cookies)) {
                  urlConnection.setRequestProperty("Cookie", cookies);
                }

                OutputStream os = urlConnection.getOutputStream();
                dos = new DataOutputStream(os);
                dos.write(strJsonBody.getBytes("UTF-8"));
                dos.flush();

                // getResponseCode sends the request and waits for the reply. getInputStream throws
                // on an HTTP error status, and that lands in the catch below.
                urlConnection.getResponseCode();
                InputStream in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuffer resultTmp = new StringBuffer();
                String lineTmp;
                while ((lineTmp = rd.readLine()) != null) {
                  resultTmp.append(lineTmp);
                  resultTmp.append('\r');
                }

                rd.close();

              }
              catch (Throwable tr) {

                // Any failure during the post is printed and swallowed. The token stays set in
                // PushHelper either way.
                tr.printStackTrace();
              }
              finally {

                if (dos != null) {

                  // close can throw; that is only logged, so disconnect still runs.
                  try {
                    dos.close();
                  }
                  catch (IOException e) {
                    e.printStackTrace();
                  }
                }

                // disconnect runs even when the request failed, so the connection is released.
                if (urlConnection != null) {

                  urlConnection.disconnect();
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) {

      // Register and database errors are printed only. Nothing is retried.
      e.printStackTrace();
    }
  }

  /**
   * Handle action Unregister; currently does nothing.
   */
  private void handleActionUnregister() {
  }

}
