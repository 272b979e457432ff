/*
 * Holds process-wide state: a static reference to the Application instance set in onCreate, a
 * count of open activities, and an authentication state that activities read to decide whether to
 * close. Environments are initialized at startup. WebView content debugging is turned on only for
 * debuggable builds on KitKat or later.
 */
package com.talribex.mobile.android.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import com.talribex.mobile.android.core.util.EnvironmentManager;

public class RBCApplication extends Application
{
    public static final int OK = 0;
    public static final int CLOSE = 1;
    public static final int LOGOUT = 2;
    private static RBCApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Инициализируем Environment
        EnvironmentManager.getInstance().init(this);

        // Включаем дебаг websql (chrome://inspect)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public static RBCApplication getApplication(){
        // Null until onCreate has run, so callers during earlier startup get nothing.
        return application;
    }

    public String getAppName(){
        return getResources().getString(R.string.app_name);
    }

    public int getAppIcon(){
        return R.drawable.ic_launcher;
    }

    private int activityNum;
    private int authState;

    public void incActivityNum(){
        activityNum++;
    }

    public void decActivityNum(){
        activityNum--;
        // When the last counted activity stops, a CLOSE or LOGOUT state is reset to OK, so it only
        // affects activities open at that moment.
        if(activityNum == 0) authState = OK;
    }

    public int getActivityNum(){
        return activityNum;
    }

    public void setAuthState(int state){
        authState = state;
    }

    public int getAuthState(){
        return authState;
    }
}
