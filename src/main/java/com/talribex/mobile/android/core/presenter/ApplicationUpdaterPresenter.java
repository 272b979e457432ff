/*
 * Runs a server-side app update for one shared presenter and reports its course to an attached
 * view. startUpdate posts a start request on a background executor and keeps the returned task id;
 * a Handler then posts updateRunnable, whose checkAppUpdateState posts a state request, again off
 * the Handler thread. While the server answers "processing", the check is posted again 3 seconds
 * later, until "failed" or any other status ends it. Both requests build their URL from the active
 * environment's API url and the selected profile's namespace, and send the current user's stored
 * cookies. currentState, updateTaskId and the executor live in the singleton, so they outlast
 * detach.
 */
package com.talribex.mobile.android.core.presenter;

import android.os.Handler;
import android.text.TextUtils;

import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUpdaterPresenter implements ApplicationUpdaterPresenterInterface {

    /**
     * State codes passed to view.onState: NONE is idle or ended in error, UPDATING is started or
     * polling, UPDATED is finished.
     */
    public static final int NONE = 0;
    public static final int UPDATING = 1;
    public static final int UPDATED = 2;

    /**
     * The single instance returned by getInstance; the private constructor allows no other.
     */
    private static final ApplicationUpdaterPresenter instance = new ApplicationUpdaterPresenter();
    /**
     * Created when the class loads, so it is bound to the looper of the thread that loads the
     * class, and updateRunnable runs on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Filled with the API url, the namespace and the app name, e.g. A, N, G gives
     * A/N/controllers/vertx/apps/start/update?appname=G.
     */
    private static final String RBC_START_UPDATE_APP = "%s/%s/controllers/vertx/apps/start/update?appname=%s";
    /**
     * Filled with the API url, the namespace and the task id returned by the start request.
     */
    private static final String RBC_CHECK_STATE = "%s/%s/controllers/vertx/apps/checkState?task=%s";

    private ApplicationUpdaterViewInterface view;
    private ExecutorService executor;
    /**
     * Holds one of the three state codes; a background task writes it and checkUiState replays it
     * to the view.
     */
    private int currentState = NONE;
    /**
     * Null until a start request returns a non-empty task; startUpdate clears it first, so attach
     * cannot resume polling for an earlier task.
     */
    private String updateTaskId;

    /**
     * One shared instance, so removeCallbacks can find and cancel any post of it that is still
     * queued.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            checkAppUpdateState();
        }

    };

    public static ApplicationUpdaterPresenterInterface getInstance() {
        return instance;
    }

    private ApplicationUpdaterPresenter() {
    }

    /**
     * State survives detach, so re-attaching during UPDATING resumes polling at once, once the
     * start request has given the task id.
     */
    public void attach(ApplicationUpdaterViewInterface view) {
        this.view = view;

        if (currentState == UPDATING && updateTaskId != null) {
            startUpdateTimer();
        }
    }

    /**
     * Only queued checks are removed; a check already handed to the executor still runs, but with
     * view set to null its results reach no view.
     */
    public void detach() {
        stopUpdateTimer();
        view = null;
    }

    /**
     * Does nothing when no view is attached.
     */
    @Override
    public void checkUiState() {
        if (view != null) {
            view.onState(currentState);
        }
    }

    /**
     * The view sees UPDATING and a cleared error at once, before any network work; the request
     * itself runs on the executor.
     */
    public void startUpdate(final String globalName) {

        currentState = UPDATING;
        updateTaskId = null;
        if (view != null) {
            view.onState(currentState);

            view.showError(null);
        }

        // Created lazily and shared with checkAppUpdateState; a cached pool starts threads as
        // tasks arrive.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {

                UserItem currentUser = UserItem.getCurrentUser(RBCApplication.getApplication(), DBHelper.getInstance(RBCApplication.getApplication()));
                // A missing user, namespace or environment ends the attempt with NONE and
                // view.finish, with no error message.
                if (currentUser == null) {
                    currentState = NONE;
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }

                ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(RBCApplication.getApplication()), currentUser.getId());
                String namespace = profileItem.getNameSpace();
                if (namespace == null) {
                    currentState = NONE;
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }
                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                if (envObject == null) {
                    currentState = NONE;
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }
                String strRequest = String.format(RBC_START_UPDATE_APP, envObject.getApiUrl(), namespace, globalName);
                try {
                    // Replaces the process-wide default cookie handler, which HttpURLConnection
                    // consults on every later connection, the state checks included.
                    CookieManager cookManager = new CookieManager();
                    CookieHandler.setDefault(cookManager);

                    // The body is always the empty object "{}", so the content-length header below
                    // is 2.
                    JSONObject requestObject = new JSONObject();
                    URL url = new URL(strRequest);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    // 20000 ms each for connect and read; a timeout throws and lands in the catch
                    // below.
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setAllowUserInteraction(true);
                    urlConnection.setRequestProperty("content-type", "application/json");

                    urlConnection.setRequestProperty("content-length", Integer
                            .toString(requestObject.toString().getBytes().length));

                    if (!TextUtils.isEmpty(currentUser.getCookies())) {
                        urlConnection.setRequestProperty("Cookie", currentUser.getCookies());
                    }

                    urlConnection.connect();

                    OutputStream outputPost = urlConnection.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(outputPost);
                    wr.writeBytes(requestObject.toString());
                    wr.flush();
                    wr.close();

                    // An error status makes getInputStream throw, which ends in the catch with the
                    // generic message.
                    urlConnection.getResponseCode();

                    InputStream in = urlConnection.getInputStream();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    StringBuffer response = new StringBuffer();
                    String line = "";

                    // Lines are joined with '\r', which the JSON parser skips as whitespace.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }

                    rd.close();

                    JSONObject object = new JSONObject(response.toString());

                    // optString gives "" for a missing key, so a reply without "task" counts as a
                    // failure, and a server "msg" is shown in place of the generic text.
                    String taskId = object.optString("task");
                    String msg = object.optString("msg");

                    if (TextUtils.isEmpty(taskId)) {
                        currentState = NONE;
                        if (view != null) {
                            if (TextUtils.isEmpty(msg)) {
                                view.showError("Internal Error. Please try later.");

                            } else {
                                view.showError(msg);
                            }
                        }
                    } else {

                        // The id must be set before startUpdateTimer, because the posted check
                        // reads updateTaskId when it builds its URL.
                        updateTaskId = taskId;
                        startUpdateTimer();
                    }

                    // On success this reports UPDATING again; on failure it reports the NONE set
                    // above.
                    if (view != null) {
                        view.onState(currentState);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    currentState = NONE;
                    if (view != null) {
                        view.showError("Internal Error. Please try later.");
                    }
                }
            }

        });

    }

    @Override
    public void reset() {
        currentState = NONE;
        checkUiState();
    }

    private void startUpdateTimer() {
        if (handler != null) {

            // Posts without delay, so the first check runs as soon as the handler's looper reaches
            // it.
            handler.post(updateRunnable);
        }
    }

    private void stopUpdateTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Called on the handler thread through updateRunnable; it only hands the request to the
     * executor, so that thread is never blocked on the network.
     */
    public void checkAppUpdateState() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {

                UserItem currentUser = UserItem.getCurrentUser(RBCApplication.getApplication(), DBHelper.getInstance(RBCApplication.getApplication()));
                // Unlike startUpdate, these early exits call finish but leave currentState
                // unchanged.
                if (currentUser == null) {
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }

                ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(RBCApplication.getApplication()), currentUser.getId());
                String namespace = profileItem.getNameSpace();
                if (namespace == null) {
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }
                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                if (envObject == null) {
                    if (view != null) {
                        view.finish();
                    }
                    return;
                }
                String strRequest = String.format(RBC_CHECK_STATE, envObject.getApiUrl(), namespace, updateTaskId);
                try {
                    JSONObject requestObject = new JSONObject();
                    URL url = new URL(strRequest);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("content-type", "application/json");

                    urlConnection.setRequestProperty("content-length", Integer
                            .toString(requestObject.toString().getBytes().length));

                    if (!TextUtils.isEmpty(currentUser.getCookies())) {
                        urlConnection.setRequestProperty("Cookie", currentUser.getCookies());
                    }

                    urlConnection.connect();

                    OutputStream outputPost = urlConnection.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(outputPost);
                    wr.writeBytes(requestObject.toString());
                    wr.flush();
                    wr.close();

                    urlConnection.getResponseCode();

                    InputStream in = urlConnection.getInputStream();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    StringBuffer response = new StringBuffer();
                    String line = "";

                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }

                    rd.close();

                    JSONObject object = new JSONObject(response.toString());

                    // A missing status reads as "", which falls to the last branch and counts as
                    // UPDATED.
                    String status = object.optString("status");

                    if ("processing".equals(status)) {
                        // optInt gives 0 when "progress" is absent; e.g.
                        // {"status":"processing","progress":40} sends progress(40) and checks
                        // again 3000 ms later.
                        int progress = object.optInt("progress");

                        // The next check is queued only while a view is attached; after a detach,
                        // attach restarts polling because the state is still UPDATING.
                        if (view != null) {
                            view.progress(progress);

                            if (handler != null) {
                                // schedule the next state check
                                handler.removeCallbacks(updateRunnable);
                                handler.postDelayed(updateRunnable, 3000);
                            }
                        }
                    } else if ("failed".equals(status)) {
                        currentState = NONE;

                        JSONObject result = object.optJSONObject("result");

                        String error = null;
                        if (result != null) {
                            // e.g. {"status":"failed","result":{}} gives an empty error, so the
                            // generic message is shown.
                            error = result.optString("error");
                        }
                        if (TextUtils.isEmpty(error)) {
                            error = "Internal Error. Please try later.";
                        }
                        if (view != null) {
                            view.onState(currentState);

                            view.showError(error);
                        }
                    } else {
                        currentState = UPDATED;
                        if (view != null) {
                            view.onState(currentState);
                        }
                    }

                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    currentState = NONE;
                    if (view != null) {
                        view.showError("Internal Error. Please try later.");
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    currentState = NONE;
                    if (view != null) {
                        view.showError("Internal Error. Please try later.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    currentState = NONE;
                    if (view != null) {
                        view.showError("Internal Error. Please try later.");
                    }
                }
            }

        });

    }
}
