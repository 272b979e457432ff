/*
 * A WebView that builds its own container layout, runs pages with JavaScript on, and reports page
 * loads, errors, login outcomes and action-bar gestures to a host WebActivity.
 * fixWebViewJSInterface installs RBCWebViewClient and R1WebChromeClient. The client keeps the
 * loadStarted, loadFinished and failingUrl state that the connectivity receiver registered in
 * onResume reads to retry a load. During a system login, reaching the login URL starts polling the
 * page's username field through TalribexCheckUsernameInterface, and reaching redirectUrl saves
 * that user's cookies and stops polling. On releases starting with 2.3, Java interfaces go through
 * a prompt()-based shim that generateJS writes and onJsPrompt decodes.
 */
package com.talribex.mobile.android.core.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talribex.mobile.android.core.ActivityOnScrollListener;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.Authenticator;
import com.talribex.mobile.android.core.util.CurrentSessionCookiesManager;
import android.net.MailTo;
import com.talribex.mobile.android.core.util.NetworkUtilities;
import com.talribex.mobile.android.core.util.ToastHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and switch-user outcomes arrive through result and error and are passed on to the host
 * context, which must be a WebActivity or the casts there throw ClassCastException.
 */
public class RBCWebView extends WebView implements Authenticator.ResultExecutionListener
{

    public static final String TALRIBEX_CHECK_USERNAME_INTERFACE = "TalribexCheckUsernameInterface";
    public static final String TALRIBEX_WRONG_APPLICATION_INTERFACE = "TalribexWrongApplicationInterface";
    public static final String RBC_DEFAULT_REDIRECT_URL = "http://rbc_login/%s";
    public static final String RBC_DEFAULT_LOGIN_URL = "%s/system/loginform?redirect=%s";
    /**
     * jQuery expression reading the value of the element with id inputUsername; it is spliced as
     * the argument of TalribexCheckUsernameInterface.result, so the page must define $ and that
     * element for the call to reach Java.
     */
    public static final String RBC_JS_CHECK_USERNAME = "$(\"#inputUsername\").val()";
    public static final String RBC_JS_RESET_USERNAME = "$(\"#inputUsername\").val(\"\")";
    /**
     * Sentinel value: when the username field holds exactly this text, the field is cleared and
     * the environment menu is opened instead of the text being kept as the username.
     */
    public static final String RBC_SELECT_ENV_USERNAME = "$select_env$";


    /**
     * 1x1 transparent child that loadUrl focuses for the duration of a load so focus leaves and
     * then returns to the WebView.
     */
    public EditText mFocusDistraction;

    private FrameLayout browserFrameLayout = null;
    private FrameLayout contentView = null;
    private FrameLayout customViewLayout = null;
    private FrameLayout mainLayout = null;
    /**
     * Non-null while a full-screen view from onShowCustomView is on screen; onHideCustomView
     * clears it and webChromeClientCallback together.
     */
    private View customView = null;
    private WebChromeClient.CustomViewCallback webChromeClientCallback = null;


    private boolean actionBarPersistent;
    private boolean isMenu;
    private boolean initialLoading;
    private boolean menuInited;
    /**
     * True when the release starts with "2.3"; it turns on the prompt shim in onPageFinished,
     * generateJS and onJsPrompt and survives saveState/restoreState.
     */
    private boolean javascriptInterfaceBroken;


    private boolean actionBarShow;

    private ActivityOnScrollListener onScrollChangeListener;
    /**
     * STOPED until a drag passes scrollEdgeForHideActionbar, then MOVING_DOWN or MOVING_UP until
     * the finger lifts, so the action bar is toggled at most once per gesture.
     */
    private int state = STOPED;
    /**
     * Y of the finger-down event; 0 means no gesture is being tracked.
     */
    private float lastPont;
    private static final int MOVING_DOWN = 1;
    private static final int MOVING_UP = 2;
    private static final int STOPED = 0;
    /**
     * Pixel distance a drag must exceed, 120 dp scaled by density and never below 120 px: density
     * 0.75 gives 90, raised to 120; density 2 gives 240.
     */
    private int scrollEdgeForHideActionbar;
    private boolean envShowing;

    /**
     * Every name passed to fixWebViewJSInterface; when the native bridge is off, onPageFinished
     * injects a shim for each name after every page load.
     */
    private HashSet<String> jsInterfaces = new HashSet<String>();
    private String storageId;

    private int orientationState = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    /**
     * loadStarted true and loadFinished false mean a page is mid-load; the connectivity receiver
     * reloads in that state.
     */
    private boolean loadStarted;
    private boolean loadFinished;
    private boolean isLogin;

    private String apiUrl;
    private String loginUrl;
    private String redirectUrl;
    private boolean systemLogin;
    private String username;
    private boolean canBack;
    /**
     * URL of the last failed load, set in onReceivedError and consumed by the connectivity
     * receiver.
     */
    private String failingUrl;
    private ApplicationItem applicationItem;
    private CookieManager cookieManager;
    private Handler handler = new Handler();

    /**
     * Set once the login URL has been reached, so onResume restarts username polling after a
     * pause.
     */
    private boolean needUserName;
    /**
     * Reads the username field, then reposts itself every 1000 ms; the chain runs until
     * stopCheckUsername calls removeCallbacks, which drops every pending post of this runnable.
     */
    private Runnable checkNameRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            checkUsernameScript();
            if (handler != null)
            {
                handler.postDelayed(checkNameRunnable, 1000);
            }
        }
    };

    /**
     * On any connectivity change with an active, connected network, retries the failed URL if one
     * is recorded, otherwise reloads a page whose load was interrupted.
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
            {
                // && binds tighter than ||, so this reads (loadStarted && !loadFinished) ||
                // failingUrl != null.
                if (loadStarted && !loadFinished || failingUrl != null)
                {
                    if (failingUrl != null)
                    {

                        // Steps back off the about:blank page that onReceivedError loaded before
                        // retrying.
                        if (canGoBack())
                        {
                            goBack();
                        }
                        String url = failingUrl;
                        // Cleared before loading so a new failure can record its own URL and a
                        // later connectivity event does not retry this one again.
                        failingUrl = null;
                        loadUrl(url);
                    }
                    else
                    {
                        reload();
                    }

                }
            }
        }
    };

    /**
     * Constructor
     */
    public RBCWebView(Context context)
    {
        super(context);
        initView(context);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context)
    {
        // Builds mainLayout > browserFrameLayout > (contentView holding this WebView, then
        // customViewLayout); the custom view layer is added second so it draws above the page.
        mainLayout = new FrameLayout(context);
        browserFrameLayout = new FrameLayout(context);
        contentView = new FrameLayout(context);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        browserFrameLayout.addView(contentView, frameLayoutParams);
        customViewLayout = new FrameLayout(context);
        customViewLayout.setVisibility(View.GONE);
        frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        browserFrameLayout.addView(customViewLayout, frameLayoutParams);
        frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.addView(browserFrameLayout, frameLayoutParams);
        WebSettings contentSettings = getSettings();
        contentSettings.setUseWideViewPort(true);
        contentSettings.setLoadWithOverviewMode(true);
        contentSettings.setSaveFormData(true);
        contentSettings.setJavaScriptEnabled(true);
        // Render priority, plugin state and an explicit database path under the package's data
        // directory are set only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {

            contentSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            contentSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            contentSettings.setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");

        }
        contentSettings.setAppCacheEnabled(true);
        contentSettings.setDomStorageEnabled(true);
        contentSettings.setDatabaseEnabled(true);

        // The app cache goes to external cache storage when getExternalCacheDir returns a
        // directory and to internal cache when it returns null.
        if (getContext().getExternalCacheDir() != null)
        {
            contentSettings.setAppCachePath(getContext().getExternalCacheDir().toString());
        }
        else
        {
            contentSettings.setAppCachePath(getContext().getCacheDir().toString());
        }
        contentSettings.setAllowFileAccess(true);

        contentSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The WebView is given a parent here, so callers must place getLayout() in their
        // hierarchy, not the WebView itself.
        contentView.addView(this);

        // Plain clients until fixWebViewJSInterface swaps in the bridge-aware ones.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scrollEdgeForHideActionbar = (int) (120 * metrics.density);
        if (scrollEdgeForHideActionbar < 120)
            scrollEdgeForHideActionbar = 120;
        // Added as a child of the WebView and shrunk to 1x1 so it can take focus without being
        // seen.
        mFocusDistraction = new EditText(context);
        mFocusDistraction.setBackgroundResource(android.R.color.transparent);
        addView(mFocusDistraction);
        mFocusDistraction.getLayoutParams().width = 1;
        mFocusDistraction.getLayoutParams().height = 1;
        // Both interfaces are registered natively on every release and are not put in
        // jsInterfaces, so no prompt shim is generated for them.
        addJavascriptInterface(new TalribexWrongApplicationInterface(), TALRIBEX_WRONG_APPLICATION_INTERFACE);
        addJavascriptInterface(new TalribexCheckUsernameInterface(), TALRIBEX_CHECK_USERNAME_INTERFACE);

    }

    @Override
    public WebBackForwardList saveState(Bundle outState)
    {
        // Keys written here must match those read in restoreState.
        outState.putBoolean("menu_inited", menuInited);
        outState.putBoolean("initial_loading", initialLoading);
        outState.putBoolean("action_bar_persistent", actionBarPersistent);
        outState.putBoolean("action_bar_show", actionBarShow);
        outState.putBoolean("js_broken", javascriptInterfaceBroken);
        outState.putInt("edge", scrollEdgeForHideActionbar);
        outState.putInt("orientation", orientationState);

        return super.saveState(outState);
    }

    @Override
    public WebBackForwardList restoreState(Bundle inState)
    {
        menuInited = inState.getBoolean("menu_inited", false);
        initialLoading = inState.getBoolean("initial_loading", false);
        actionBarPersistent = inState.getBoolean("action_bar_persistent", false);
        actionBarShow = inState.getBoolean("action_bar_show", false);
        javascriptInterfaceBroken = inState.getBoolean("js_broken", false);
        // getInt without a default returns 0 for a missing key, so edge becomes 0 and orientation
        // becomes landscape as getOrientationState reports it.
        scrollEdgeForHideActionbar = inState.getInt("edge");
        orientationState = inState.getInt("orientation");
        return super.restoreState(inState);
    }


    public FrameLayout getLayout()
    {
        return mainLayout;
    }

    /**
     * Each call replaces both clients, so the signature and the interface object used by the
     * prompt shim come from the latest call, while jsInterfaces keeps every name ever added.
     */
    public void fixWebViewJSInterface(RBCAndroidBridgeInterface jsInterface, String jsInterfaceName, String jsSignature)
    {
        // Adds JavaInterface only if Android OS != 2.3.*
        if (Build.VERSION.RELEASE.startsWith("2.3"))
        {
            // Do not use JavaInterface on 2.3 OS
            javascriptInterfaceBroken = true;
        }
        else
        {
            // Enable JavaInterface
            addJavascriptInterface(jsInterface, jsInterfaceName);
        }
        // Recorded even when registered natively; the set is only read when
        // javascriptInterfaceBroken is true.
        jsInterfaces.add(jsInterfaceName);
        // Sets up our custom WebViewClient and WebChromeClient
        setWebViewClient(new RBCWebViewClient(jsInterface, jsSignature));
        setWebChromeClient(new R1WebChromeClient(jsInterface, jsSignature));
    }

    /**
     * <p/>
     * Flag for initial loading
     *
     * @param initialLoading true if progress was showed on load for first time
     */
    public void setInitialLoading(boolean initialLoading)
    {
        this.initialLoading = initialLoading;
    }

    /**
     * @return true if first load
     */
    public boolean isInitialLoading()
    {
        return initialLoading;
    }

    /**
     * On-screen menu initialized
     */
    public void setMenuInited(boolean menuInited)
    {
        this.menuInited = menuInited;
    }

    public void setOnScrollChangeListener(ActivityOnScrollListener onScrollChangeListener)
    {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    /**
     * WebView.onPause is only called above API 10, where it is public; the receiver is
     * unregistered inside a try because unregistering one that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onPause()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            super.onPause();
        }
        try
        {
            getContext().unregisterReceiver(connectionChangeReceiver);
        } catch (Exception e)
        {

        }
        stopCheckUsername();

    }

    @Override
    public void onResume()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            super.onResume();
        }
        // Registered on every resume to pair with the unregister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContext().registerReceiver(connectionChangeReceiver, filter);
        // Polling resumes only if the login page was reached before the pause.
        if (needUserName && handler != null)
        {
            handler.postDelayed(checkNameRunnable, 500);
        }

    }

    /**
     * Tracks vertical drags: with an edge of 240, a finger down at y 500 moving to y 760 differs
     * by 260, so the action bar is shown and state becomes MOVING_DOWN; later moves do nothing
     * until the finger lifts. The event always goes on to super so scrolling still works.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        try
        {
            int pointerIndex = event.getActionIndex();
            final int action = event.getActionMasked();
            int currentPointerId = event.getPointerId(pointerIndex);
            if (action == MotionEvent.ACTION_DOWN)
            {
                lastPont = event.getY();
                state = STOPED;
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {

                // A gesture whose finger-down was at exactly y 0 looks the same as no gesture and
                // never toggles the action bar.
                if (lastPont != 0)
                {
                    try
                    {
                        float py = event.getY(pointerIndex);
                        if (state == STOPED)
                        {
                            if (py - lastPont > scrollEdgeForHideActionbar)
                            {
                                // A persistent action bar is never hidden or shown by gestures,
                                // but state still advances so the gesture counts as used.
                                if (onScrollChangeListener != null && !actionBarPersistent)
                                {
                                    onScrollChangeListener.showActionBar(true);
                                }
                                state = MOVING_DOWN;
                            }
                            else if (py - lastPont < -scrollEdgeForHideActionbar)
                            {
                                if (onScrollChangeListener != null && !actionBarPersistent)
                                {
                                    onScrollChangeListener.showActionBar(false);
                                }
                                state = MOVING_UP;
                            }

                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                // Resetting here lets the next finger-down start a fresh toggle.
                lastPont = 0;
                state = STOPED;
            }
        } catch (Throwable e)
        {
            e.printStackTrace();

        }

        return super.onTouchEvent(event);
    }


    /**
     * @return the onScrollChangeListener
     */
    public ActivityOnScrollListener getOnScrollChangeListener()
    {
        return onScrollChangeListener;
    }

    /**
     * @param actionBarPersistent set if the action bar is visible on scroll
     */
    public void setActionBarPersistent(boolean actionBarPersistent)
    {
        this.actionBarPersistent = actionBarPersistent;
    }

    /**
     * @return the actionBarPersistent
     */
    public boolean isActionBarPersistent()
    {
        return actionBarPersistent;
    }


    /**
     * @param actionBarShow the actionBarShow to set
     */
    public void setActionBarShow(boolean actionBarShow)
    {
        this.actionBarShow = actionBarShow;
    }

    /**
     * @return the orientationState; 1 and 0 are kept, anything else becomes 10
     */
    public int getOrientationState()
    {
        // Collapses stored values to three: portrait (1), landscape (0), or full sensor (10) for
        // anything else, including sensor variants.
        switch (orientationState)
        {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }
    }

    /**
     * @param orientationState the orientationState to set
     */
    public void setOrientationState(int orientationState)
    {
        this.orientationState = orientationState;
    }

    /**
     * @return the actionBarShow
     */
    public boolean isActionBarShow()
    {
        return actionBarShow;
    }

    /**
     * @return the isMenu
     */
    public boolean isMenu()
    {
        return isMenu;
    }

    /**
     * @param isMenu true if option buttons is not activated
     */
    public void setIsMenu(boolean isMenu)
    {
        this.isMenu = isMenu;
    }

    public void setStorageId(String storageId)
    {
        this.storageId = storageId;
    }

    public String getStorageId()
    {
        return storageId;
    }


    /**
     * Runed after end call login or switch user
     */
    @Override
    public void result(String callIs, Object status, String result)
    {
        // Forwarded only when a context exists; the host must be a WebActivity.
        if (getContext() != null)
        {
            ((WebActivity) getContext()).loginDone(callIs, status, result);
        }
    }

    /**
     * Calls when error ocure in login or switch user
     */
    @Override
    public void error(String callIs, String message, int code)
    {
        if (getContext() != null)
        {
            ((WebActivity) getContext()).loginError(callIs, message, code);
        }
    }

    /**
     * Return true is back point is WebView
     */

    public boolean canBackOnLogin()
    {
        // Set during a system login: false on the login or redirect URL, true on any other page
        // loaded while logging in.
        return canBack;
    }

    public boolean isLoadFinished()
    {
        return loadFinished;
    }

    public void setApplicationItem(ApplicationItem applicationItem)
    {
        this.applicationItem = applicationItem;
    }

    public void setIsLogin(boolean login)
    {
        isLogin = login;
    }

    public void setApiUrl(String apiUrl)
    {
        this.apiUrl = apiUrl;
    }

    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    public void setLoginUrl(String loginUrl)
    {
        this.loginUrl = loginUrl;
    }

    public void setSystemLogin(boolean systemLogin)
    {
        this.systemLogin = systemLogin;
    }

    private void startCheckUsername()
    {
        if (handler != null)
        {
            handler.postDelayed(checkNameRunnable, 500);
        }

    }

    private void stopCheckUsername()
    {

        if (handler != null)
        {
            handler.removeCallbacks(checkNameRunnable);
        }

    }

    /**
     * Marks the current user inactive with no cookies and saves it unless it is the default
     * placeholder, then finds or creates the user by name, stores the cookies CookieManager holds
     * for url, makes that user active and remembered, publishes the session cookie and current
     * user, and sets request_apps in private preferences.
     */
    private void webLoginWithUserName(String url, String userName)
    {
        UserItem oldUser = UserItem.getCurrentUser(getContext(), DBHelper.getInstance(getContext()));
        oldUser.setLastActive(false);
        oldUser.setActive(false);
        oldUser.setCookies(null);
        if (!oldUser.isDefaultUserItem())
        {
            oldUser.insertOrUpdate();
        }

        UserItem userItem = UserItem.getUserItemByName(DBHelper.getInstance(getContext()), userName);
        if (userItem == null)
        {
            userItem = new UserItem(DBHelper.getInstance(getContext()));
            userItem.setUserName(userName);

        }
        // createInstance must run before getInstance, which otherwise throws
        // IllegalStateException.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager syncManager = CookieSyncManager.getInstance();
        syncManager.sync();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String cookies = cookieManager.getCookie(url);
        userItem.setCookies(cookies);
        userItem.setActive(true);
        userItem.setLastActive(true);
        userItem.setRemember(true);
        userItem.insertOrUpdate();
        CurrentSessionCookiesManager.getInstance().setSessionCookie(cookies);
        UserItem.setCurrentUser(userItem);
        // Preferences file is named after the package with a ".pref" suffix.
        SharedPreferences pref = getContext().getSharedPreferences(getContext().getPackageName() + ".pref", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("request_apps", true);
            editor.commit();
        }


    }

    /**
     * Parses the text of the page's first pre element as a JSON array and sends element 0's code
     * to TalribexWrongApplicationInterface; evaluateJavascript exists from API 19, so older
     * releases use a javascript: URL. With no pre element or non-JSON text the script throws in
     * the page and Java is never called.
     */
    private void checkApplicationIsAvailable(ApplicationItem appItem)
    {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String script = "TalribexWrongApplicationInterface.result(JSON.parse(document.getElementsByTagName('pre')[0].textContent)[0].code);";
            this.evaluateJavascript(script, null);
        }
        else
        {
            String script = "javascript:TalribexWrongApplicationInterface.result(JSON.parse(document.getElementsByTagName('pre')[0].textContent)[0].code);";
            this.loadUrl(script);
        }
    }

    public void selectEnvClosed()
    {
        envShowing = false;
    }

    /**
     * Calls initializationComplete('android') on window.__Bridge if set, otherwise
     * window.RBCBridge; with neither the script fails in the page and nothing reaches Java.
     */
    private void callInitialisationCompleteScript()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String script = "(window.__Bridge || window.RBCBridge).initializationComplete('android');";
            this.evaluateJavascript(script, null);
        }
        else
        {
            String script = "javascript: (window.__Bridge || window.RBCBridge).initializationComplete('android');";
            loadUrl(script);
        }

    }

    /**
     * Sends the current username field value to TalribexCheckUsernameInterface.result, which runs
     * on each poll tick.
     */
    private void checkUsernameScript()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String script = "TalribexCheckUsernameInterface.result(" + RBC_JS_CHECK_USERNAME + ");";
            this.evaluateJavascript(script, null);
        }
        else
        {
            String script = "javascript:TalribexCheckUsernameInterface.result(" + RBC_JS_CHECK_USERNAME + ");";
            this.loadUrl(script);
        }
    }

    /**
     * Clears the username field through the same interface so the next poll no longer sees the
     * sentinel.
     */
    private void resetUsernameScript()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String script = "TalribexCheckUsernameInterface.result(" + RBC_JS_RESET_USERNAME + ");";
            this.evaluateJavascript(script, null);
        }
        else
        {
            String script = "javascript:TalribexCheckUsernameInterface.result(" + RBC_JS_RESET_USERNAME + ");";
            this.loadUrl(script);
        }
    }

    /**
     * When focused inside an Activity, focus moves to the 1x1 EditText, the load starts, and focus
     * comes back, all on the UI thread; runOnUiThread runs at once when already on it. javascript:
     * URLs take this path too.
     */
    @Override
    public void loadUrl(final String url)
    {
        if (getContext() instanceof Activity && isFocused())
        {
            ((Activity) getContext()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mFocusDistraction.requestFocus();
                    RBCWebView.super.loadUrl(url);
                    RBCWebView.this.requestFocus();
                }
            });
        }
        else
        {
            super.loadUrl(url);
        }

    }

    @Override
    public void destroy()
    {
        Log.d("TAG", "Destroy");
        super.destroy();
    }

    /**
     * Java script interface for checking another username
     */
    private class TalribexCheckUsernameInterface
    {
        /**
         * Bridge methods are called off the UI thread, so both branches post their work to the
         * view. envShowing stops repeated polls that still see the sentinel from opening the menu
         * again until selectEnvClosed clears it.
         */
        @JavascriptInterface
        public void result(final String result)
        {
            if (result != null && result.equals(RBC_SELECT_ENV_USERNAME))
            {
                RBCWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!envShowing)
                        {
                            envShowing = true;
                            username = null;
                            resetUsernameScript();
                            ((WebActivity) getContext()).showEnvironmentMenu();
                        }

                    }
                });

            }
            else
            {
                RBCWebView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        username = result;
                    }
                });

            }


        }
    }

    /**
     * Java script interface for checking availability of application
     */
    private class TalribexWrongApplicationInterface
    {
        @JavascriptInterface
        public void result(final String result)
        {
            // Only a WebActivity host is told, and only when the code text contains "not.found",
            // which shows a 404 error page.
            Activity activity = ((Activity) getContext());
            if (activity instanceof WebActivity && result != null && result.contains("not.found"))
            {
                ((WebActivity) activity).showErrorPage(HttpURLConnection.HTTP_NOT_FOUND);
            }
        }
    }


    /**
     * Sets up a custom WebViewClient that allows for Java to JS Bridge:
     * - Sets up Java to JS bridge
     * Always sets up bridge for Android 2.3 devices
     */
    private class RBCWebViewClient extends WebViewClient
    {
        /**
         * Bridge object and prompt prefix used to generate the shim; the same pair is given to
         * R1WebChromeClient, which decodes the shim's calls.
         */
        private Object jsInterface;
        private String jsSignature;

        public RBCWebViewClient(Object jsInterface, String jsSignature)
        {
            this.jsInterface = jsInterface;
            this.jsSignature = jsSignature;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error)
        {
        }


        @Override
        public void onPageFinished(WebView view, String url)
        {

            super.onPageFinished(view, url);
            // These flags tell the connectivity receiver that no load is in progress.
            RBCWebView.this.loadFinished = true;
            RBCWebView.this.loadStarted = false;
            // Apply JS Bridge customizations here since the onPageFinished
            // event will override everything on the page
            if (javascriptInterfaceBroken)
            {
                for (String interfaceName : jsInterfaces)
                {
                    // Page loads discard earlier JS globals, so each interface's shim is injected
                    // again after every load.
                    view.loadUrl("javascript: " + generateJS(interfaceName));
                }

            }


            callInitialisationCompleteScript();
            Context context = getContext();
            if (context instanceof WebActivity && !isMenu())
            {
                ((WebActivity) context).hideProgress();

            }
            // Menu pages drop history so back navigation cannot return to pages behind the menu.
            if (isMenu)
            {
                clearHistory();
            }
            CookieSyncManager.createInstance(getContext());
            CookieSyncManager.getInstance().sync();
            // Runs after every load; pages without the expected pre element leave the script to
            // fail in the page.
            checkApplicationIsAvailable(applicationItem);
            // A page whose app has the SUPPORT_OFFLINE_ON bit in its compatibility mask is marked
            // offline and saved; about:blank, loaded by the error path, is excluded.
            if (applicationItem != null
                    && !"about:blank".equals(url)
                    && (applicationItem.getCompatibility() & ApplicationItem.SUPPORT_OFFLINE_ON) > 0)
            {
                applicationItem.setOffline(true);
                applicationItem.insertOrUpdate();
            }
            // Polling starts only for system logins once a page has finished loading.
            if (isLogin && systemLogin)
            {
                startCheckUsername();
            }
        }

        /**
         * Generates javascript that replacing {@link WebView#addJavascriptInterface(Object, String)} functionality.
         *
         * @param jsInterfaceName name of JS Interface as passed to addJavascriptInterface
         * @return JS minimal implementation that supports the replaced functionality
         */
        public String generateJS(String jsInterfaceName)
        {
            StringBuilder gbjs = new StringBuilder();
            // Sets up Java to JS interface bridge fix if exists
            if (javascriptInterfaceBroken)
            {
                gbjs.append("var ")
                        .append(jsInterfaceName)
                        .append(" = {" +
                                "   _gbFix: function(fxname, xargs) {" +
                                "    var args = new Array();" +
                                "    for (var i = 0; i < xargs.length; i++) {" +
                                "      args.push(xargs[i].toString());" +
                                "    };" +
                                "    var data = { name: fxname, len: args.length, args: args };" +
                                "    var json = JSON.stringify(data);" +
                                "    var res = prompt('")
                        .append(jsSignature)
                        .append("' + json);" +
                                "    return JSON.parse(res)['result'];" +
                                "  }" +
                                "};");

                // Add all methods to JS bridge
                for (Method m : jsInterface.getClass().getMethods())
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(jsInterfaceName)
                            .append(".")
                            .append(m.getName())
                            .append(" = function() { return this._gbFix('")
                            .append(m.getName())
                            .append("', arguments); };");
                    gbjs.append(sb);

                }
            }
            return gbjs.toString();
        }

        /**
         * mailto: and tel: links become email and dial intents; every other URL is stored as the
         * storage id and loaded by this view, with login routing when isLogin is set. Returning
         * true keeps the WebView from navigating on its own.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean override;
            if (url.startsWith("mailto"))
            {
                // Send email
                MailTo mailto;
                try
                {
                    mailto = MailTo.parse(url);

                } catch (Exception e)
                {
                    e.printStackTrace();
                    // An unparsable mailto link is handed back to the WebView.
                    return false;
                }

                String body = mailto.getBody();
                String cc = mailto.getCc();
                String subject = mailto.getSubject();
                Map<String, String> headers = mailto.getHeaders();
                Intent email = new Intent(Intent.ACTION_SEND);
                // Only a bcc header is read from the extra headers; other headers are not passed
                // to the intent.
                if (headers != null)
                {
                    String bcc = headers.get("bcc");

                    if (bcc != null)
                    {
                        email.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
                    }
                }

                email.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (cc != null)
                {
                    email.putExtra(Intent.EXTRA_CC, new String[]{cc});
                }
                email.putExtra(Intent.EXTRA_TEXT, body);
                email.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
                try
                {
                    // With no app to handle the intent the exception is logged and the link still
                    // counts as handled.
                    view.getContext().startActivity(email);
                } catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                override = true;
            }
            else if (url.startsWith("tel:"))
            {
                Intent dialTelefone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try
                {
                    view.getContext().startActivity(dialTelefone);
                } catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                override = true;
            }
            else
            {
                ((RBCWebView) view).setStorageId(url);
                if (isLogin)
                {
                    if (NetworkUtilities.isOnline(getContext()))
                    {
                        if (!systemLogin)
                        {
                            loadUrl(url);
                        }
                        else
                        {
                            // Reaching the redirect URL exactly ends the login: cookies are saved
                            // for apiUrl under the last polled username, polling stops and the
                            // host is told it is done.
                            if (url.equals(redirectUrl))
                            {
                                webLoginWithUserName(apiUrl, username);
                                stopCheckUsername();
                                canBack = false;
                                ((WebActivity) getContext()).loginDone("", 0, "");
                            }
                            else if (url.contains(loginUrl))
                            {
                                needUserName = true;
                                checkUsernameScript();
                                // Checks once now, then the polling chain starts 500 ms later.
                                handler.postDelayed(checkNameRunnable, 500);
                                canBack = false;
                                loadUrl(url);

                            }
                            else
                            {
                                loadUrl(url);
                                canBack = true;
                            }
                        }

                    }
                    else
                    {
                        // Offline during login, the link is not loaded but still returns true, so
                        // the page stays where it is.
                        ToastHelper.showToast(getContext(), Gravity.CENTER, "Please check your internet connection", Toast.LENGTH_SHORT);
                    }
                }
                else
                {

                    // Outside login, every other URL is loaded straight into the view.
                    view.loadUrl(url);
                }
                override = true;
            }

            return override;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {

            // With a WebActivity host the failed load is stopped, replaced by about:blank and
            // remembered for the connectivity receiver; a 500 error page shows if a network is up,
            // otherwise the no-connection view. Other hosts get the default handling.
            Context context = getContext();
            if (context instanceof WebActivity)
            {
                RBCWebView.this.stopLoading();
                if (canGoBack())
                {
                    goBack();
                }
                RBCWebView.this.failingUrl = failingUrl;
                RBCWebView.this.loadUrl("about:blank");
                if (NetworkUtilities.isOnline(getContext()))
                {
                    ((WebActivity) context).showErrorPage(HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
                else
                {
                    ((WebActivity) context).showNoConnectionView(true);
                }


                return;
            }


            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Flags mark a load in progress for the connectivity receiver, and the host shows its
            // progress indicator.
            super.onPageStarted(view, url, favicon);
            RBCWebView.this.loadFinished = false;
            RBCWebView.this.loadStarted = true;
            Context context = getContext();
            if (context instanceof WebActivity)
            {
                ((WebActivity) context).showProgress();
            }


        }


    }

    /**
     * Sets up a custom WebChromeClient that allows for Java to JS Bridge:
     * - Sets up Java to JS bridge
     * Always sets up bridge for Android 2.3 devices
     */
    private class R1WebChromeClient extends WebChromeClient
    {
        private Object jsInterface;
        private String jsSignature;

        public R1WebChromeClient(Object jsInterface, String jsSignature)
        {
            this.jsInterface = jsInterface;
            this.jsSignature = jsSignature;
        }

        /**
         * Decodes a shim call: strips the signature, parses the JSON, runs the first public method
         * named name with the string args, and confirms {"result": value}. Prompts without the
         * signature, or with the native bridge on, return false and get the default dialog.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result)
        {

            // Sets up Java to JS interface bridge fix if exists
            if (javascriptInterfaceBroken && !TextUtils.isEmpty(message) && message.startsWith(jsSignature))
            {

                try
                {
                    // unsign message
                    String encodedData = message.substring(jsSignature.length());
                    // parse JSON
                    JSONObject jsonData = new JSONObject(encodedData);

                    // get function name
                    String functionName = jsonData.getString("name");

                    // then match it to any known methods
                    for (Method m : jsInterface.getClass().getMethods())
                    {
                        if (m.getName().equals(functionName))
                        {
                            // and extract passed arguments
                            JSONArray jsonArgs = jsonData.getJSONArray("args");
                            Object[] args = new Object[jsonArgs.length()];
                            for (int i = 0; i < jsonArgs.length(); i++)
                            {
                                args[i] = jsonArgs.get(i);
                            }

                            // invoke matched interface
                            Object ret = m.invoke(jsInterface, args);

                            JSONObject res = new JSONObject();
                            // org.json's put with a null value removes the key, so a void or null
                            // return sends {} and the shim's ['result'] gives undefined.
                            res.put("result", ret);

                            // send result back
                            result.confirm(res.toString());

                            return true;
                        }
                    }

                    // No method matched the name sent by the shim.
                    throw new RuntimeException(
                            "shouldOverrideUrlLoading: Could not find method '" + functionName + "()'.");

                } catch (IllegalArgumentException e)
                {
                    Log.e("R1WebViewClient", "shouldOverrideUrlLoading: "
                            + "Please ensure your JSInterface methods only have String as parameters.");

                    throw new RuntimeException(e);
                } catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e)
                {
                    throw new RuntimeException(e);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

            return false;
        }

        /**
         * Grants twice the space asked for: needing 5 MB raises the quota to 10 MB.
         */
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded,
                                             long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }

        /**
         * Hides the page; a second request while one custom view is showing is refused at once
         * through its callback, otherwise the view goes into customViewLayout, which sits above
         * the page.
         */
        @Override
        public void onShowCustomView(View view,
                                     WebChromeClient.CustomViewCallback callback)
        {
            // Replace main web view with empty view
            RBCWebView.this.setVisibility(View.GONE);

            if (customView != null)
            {
                callback.onCustomViewHidden();
            }
            else
            {
                // Add new view to the screen
                customViewLayout.addView(view);
                customView = view;
                webChromeClientCallback = callback;
                customViewLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Undoes onShowCustomView in reverse, telling the saved callback only after the view is
         * removed, then shows the page again; it does nothing when no custom view is up.
         */
        @Override
        public void onHideCustomView()
        {
            if (customView == null)
                return;

            // Hide customview and return back main web view
            customView.setVisibility(View.GONE);
            // Remove custom view from the current layout
            customViewLayout.removeView(customView);
            customView = null;

            customViewLayout.setVisibility(View.GONE);
            webChromeClientCallback.onCustomViewHidden();
            RBCWebView.this.setVisibility(View.VISIBLE);
        }

    }

}
