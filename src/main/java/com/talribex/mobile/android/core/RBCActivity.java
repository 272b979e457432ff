/*
 * Routes launches from a push notification or a custom-scheme link to WebActivity, then finishes
 * itself. onStart reads the current intent. An "appUrl" extra is handed to PushHelper; otherwise
 * startWebActivity turns a matching link into a "url" extra. The alreadyStarted flag stops one
 * intent from being routed twice, and onNewIntent clears it when a new intent arrives.
 * RBCApplication's activity count decides whether a push launch needs a new WebActivity.
 */
package com.talribex.mobile.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.talribex.mobile.android.core.util.EnvironmentManager;

/**
 * Entry activity for push notifications and custom scheme links.
 * It finishes if other activities are already open.
 */
public class RBCActivity extends ActionBarActivity {
    public static final int RETRY_DIALOG = 1;

    private boolean started;
    private boolean visible;
    private boolean alreadyStarted;

    private final static int REQ_ACTIVATE_DEVICE_ADMIN = 1235;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rbc);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onStart read the new extras and data instead
        // of the original launch intent.
        setIntent(intent);
        alreadyStarted = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        Intent intent = getIntent();
        if(!checkUrl(intent)){
            startWebActivity();
        } else {
            // Activities that call incActivityNum in onStart are counted here, so a nonzero count
            // means one is still open and only this entry activity closes.
            if (RBCApplication.getApplication().getActivityNum() > 0) {
                finish();
            } else {
                Intent webIntent = new Intent(this, WebActivity.class);
                startActivity(webIntent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An accepted result continues routing, and any other result closes the activity.
        if(requestCode == REQ_ACTIVATE_DEVICE_ADMIN){
            if(resultCode == RESULT_OK){
                startWebActivity();
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    // Проверяет наличие Extras с url
    private boolean checkUrl(Intent intent){
        // Returns true only when the "appUrl" extra is present, and that URL is stored as the last
        // push URL before returning.
        if(intent != null){
            String url = intent.getStringExtra("appUrl");
            if(url != null){
                PushHelper.getInstance().setLastPushUrl(url);
                return true;
            }
        }
        return false;
    }

    private void startWebActivity(){
        // Once the flag is set, the custom-scheme branch is skipped and the plain WebActivity
        // launch at the end runs instead.
        if(!alreadyStarted && getIntent() != null){
            alreadyStarted = true;
            Uri data = getIntent().getData();
            if(data != null){
                String scheme = data.getScheme();
                String custom = getResources().getString(R.string.custom_scheme);
                if(scheme != null && scheme.startsWith(custom)){
                    EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                    String url;
                    if(TextUtils.isEmpty(data.getHost())){ // a bare link opens the saved address
                        url = envObject.getUrl();
                        SharedPreferences preferences = getSharedPreferences(getPackageName() + ".pref", Activity.MODE_PRIVATE);
                        // A saved "url" preference wins, and the environment URL is the fallback
                        // when that key is absent.
                        if(preferences != null) url = preferences.getString("url", envObject.getUrl());
                    } else url = data.toString().replaceFirst(custom, "https");
                    // An empty URL starts no WebActivity, yet the activity still finishes.
                    if(!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    finish();
                    return;
                }
            }
        }
        // This is the fallback for intents without a matching link: WebActivity starts with no
        // "url" extra.
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }
}
