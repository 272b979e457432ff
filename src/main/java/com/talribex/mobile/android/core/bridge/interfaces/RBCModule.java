/*
 * Contract every bridge module implements. execute receives one call, addressed by module and
 * function name, with a call id, a JSON parameter string and the listener for replies. The other
 * methods pass on the host activity's lifecycle, activity results, new intents and requests to
 * stop tasks.
 */
package com.talribex.mobile.android.core.bridge.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;

public interface RBCModule {

    void onStartActivity(Context context);

    void execute(Context context, String moduleName, String functionName, String callId, String jsonParameters, RBCAndroidBridgeInterface.ResultExecutionListener resultListener);

    void onStopActivity(Context context);

    void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    void onResumeActivity(Context context);

    void onPauseActivity(Context context);

    void onDestroy(Context context);

    void onNewIntent(Activity activity, Intent intent);

    void stopTasks(Context context);

}
