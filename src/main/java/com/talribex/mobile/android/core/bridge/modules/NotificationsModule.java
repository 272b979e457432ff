/*
 * Serves the bridge's "notifications" functions (showToast, beep, alert and vibrate), choosing one
 * by a case-insensitive match on the function name. execute wraps the whole dispatch in one
 * operation and hands it to the bridge's thread pool. Replies therefore reach the listener from a
 * pool thread, the UI thread or a dialog callback, never from execute itself. Each branch parses
 * its own JSON parameters and stops at the first bad field with listener.error and
 * WRONG_PARAMETERS, or answers with listener.result. Patterned vibrations share one single-thread
 * executor field that stopTasks shuts down, and the lifecycle hooks do nothing.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.util.ToastHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsModule implements RBCModule {

    private final RBCAndroidBridgeInterface rbc;

    public NotificationsModule(RBCAndroidBridgeInterface rbc) {
        this.rbc = rbc;
    }

    public static String getModuleName() {
        return "notifications";
    }

    @Override
    public void onStartActivity(Context context) {

    }

    /**
     * Created on the first patterned vibration and reused until stopTasks. A single thread makes
     * later vibrate calls queue behind earlier ones instead of overlapping.
     */
    private ExecutorService vibratorExecutor;
    /**
     * Returns at once, since the work runs later on rbc's thread pool. A null listener is accepted
     * because every reply below is guarded; the call then runs with no answer sent back.
     */
    @Override
    public void execute(Context context, String moduleName, String function, String callId, String parameters, RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        ModuleOperation moduleOperation = new ModuleOperation(callId, null) {
            @Override
            public void run() {
                if ("showToast".equalsIgnoreCase(function)) {
                    // A null parameter string is rejected at once. showToast needs at least a
                    // message and a duration to show anything.
                    if (parameters != null) {
                        JSONObject jsonParams = null;
                        try {
                            jsonParams = new JSONObject(parameters);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                            }
                            return;
                        }
                        String message;
                        try {
                            // Checking has() and instanceof String keeps a number or object from
                            // being turned into text. A missing or non-string message ends the
                            // call with "Message not a string".
                            if (jsonParams.has("message")  && jsonParams.get("message") instanceof String) {
                                message = jsonParams.getString("message");
                            } else {
                                if (listener != null) {
                                    listener.error(callId, "Message not a string", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.error(callId, "Wrong message parameter", ErrorCodes.WRONG_PARAMETERS);
                            }
                            return;
                        }
                        // Bottom centre is the default when position is absent. The names top,
                        // center and bottom are matched without case, and any other name is an
                        // error.
                        int position = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        if (jsonParams.has("position")) {
                            try {
                                String positionName = jsonParams.getString("position");
                                if("top".equalsIgnoreCase(positionName)) position = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                else if("center".equalsIgnoreCase(positionName)) position = Gravity.CENTER;
                                else if("bottom".equalsIgnoreCase(positionName)) position = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                else {
                                    if (listener != null) {
                                        listener.error(callId, "Wrong position parameter", ErrorCodes.WRONG_PARAMETERS);
                                    }
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }
                        // This default is always overwritten below, because the branch that shows
                        // the toast is reached only when duration is present.
                        int duration = Toast.LENGTH_LONG;
                        if (jsonParams.has("duration")) {
                            try {
                                // Milliseconds collapse to Toast's two lengths, and only values
                                // above 3000 count as long. For example, 3500 gives LENGTH_LONG,
                                // while 3000 or 800 give LENGTH_SHORT.
                                int milliseconds = jsonParams.getInt("duration");
                                duration = milliseconds > 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong duration parameter", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                            // Copies into final locals so the Runnable can capture them, because
                            // position and duration are reassigned above.
                            int finalPosition = position;
                            final String finalMessage = message;
                            final int finalDuration = duration;
                            // The toast is posted to the UI thread because this code runs on a
                            // pool thread. The result below is sent without waiting for the toast
                            // to appear.
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(context, finalPosition, finalMessage, finalDuration);
                                    }
                                });
                            }
                            if (listener != null) {
                                listener.result(callId, true, null);
                            }
                        } else {
                            if (listener != null) {
                                listener.error(callId, "Not found duration parameter", ErrorCodes.WRONG_PARAMETERS);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                        }
                    }
                } else if ("beep".equalsIgnoreCase(function)) {
                    // A new generator is made for each beep, on the notification stream at volume
                    // 100, the top of ToneGenerator's 0-100 range.
                    final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    // The generator's audio resources are released a second later, once the short
                    // tone has played.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toneGenerator.release();
                        }
                    }, 1000);
                    // Success is reported right after the tone starts, not after it ends.
                    if (listener != null) {
                        listener.result(callId, true, null);
                    }
                } else if ("alert".equalsIgnoreCase(function)) {
                    // The whole dialog, parameter checks included, is built inside a UI-thread
                    // runnable. Errors found while parsing it are therefore also reported from the
                    // UI thread.
                    if (parameters != null) {
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonParams = new JSONObject(parameters);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        // title stays null when absent, so no title is set.
                                        // message defaults to an empty string.
                                        String title = null;
                                        String message = "";
                                        if (jsonParams.has("title")) {
                                            if (jsonParams.get("title") instanceof String) {
                                                title = jsonParams.getString("title");
                                            } else {
                                                if (listener != null) {
                                                    listener.error(callId, "Title not a string", ErrorCodes.WRONG_PARAMETERS);
                                                }
                                                return;
                                            }
                                        }
                                        if (jsonParams.has("message")) {
                                            if (jsonParams.get("message") instanceof String) {
                                                message = jsonParams.getString("message");
                                            } else {
                                                if (listener != null) {
                                                    listener.error(callId, "Message not a string", ErrorCodes.WRONG_PARAMETERS);
                                                }
                                                return;
                                            }
                                        }
                                        // One object is shared by all button listeners. Each click
                                        // overwrites its "button" key with the pressed label and
                                        // sends that as the result, e.g. {"button":"OK"}.
                                        final JSONObject pressed = new JSONObject();
                                        // cancelButton becomes the dialog's negative button and
                                        // must be a string if present.
                                        if (jsonParams.has("cancelButton")) {
                                            if (jsonParams.get("cancelButton") instanceof String) {
                                                final String value = jsonParams.getString("cancelButton");
                                                builder.setNegativeButton(value, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (listener != null) {
                                                            try {
                                                                pressed.put("button", value);
                                                                listener.result(callId, true, pressed.toString());
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                if (listener != null) {
                                                    listener.error(callId, "cancelButton not a string", ErrorCodes.WRONG_PARAMETERS);
                                                }
                                                return;
                                            }
                                        }
                                        // otherButtons must be a JSON array. Index 0 becomes the
                                        // neutral button and index 1 the positive one, and the
                                        // loop stops at the first string past index 1, so
                                        // ["Later","Yes","No"] shows Later and Yes. A non-string
                                        // at index 0, 1 or 2 fails the call before the dialog is
                                        // shown.
                                        if (jsonParams.has("otherButtons")) {
                                            Object otherButtonsObj = jsonParams.get("otherButtons");
                                            if (otherButtonsObj instanceof JSONArray) {
                                                JSONArray array = (JSONArray) otherButtonsObj;
                                                int buttonCount = array.length();
                                                for (int i = 0; i < buttonCount; i++) {
                                                    if (array.get(i) instanceof String) {
                                                        final String value = (String) array.get(i);
                                                        if (i == 0) {
                                                            builder.setNeutralButton(value, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (listener != null) {
                                                                        try {
                                                                            pressed.put("button", value);
                                                                            listener.result(callId, true, pressed.toString());
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        } else if (i == 1) {
                                                            builder.setPositiveButton(value, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (listener != null) {
                                                                        try {
                                                                            pressed.put("button", value);
                                                                            listener.result(callId, true, pressed.toString());
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            break;
                                                        }
                                                    } else {
                                                        if (listener != null) {
                                                            listener.error(callId, "Not a string", ErrorCodes.WRONG_PARAMETERS);
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                            else {
                                                if (listener != null) {
                                                    listener.error(callId, "Wrong other buttons", ErrorCodes.WRONG_PARAMETERS);
                                                }
                                                return;
                                            }

                                        }
                                        // Cancelling the dialog, for example with the back key,
                                        // reports success with no payload. The caller can tell
                                        // this apart from a button press, which always carries a
                                        // "button" value.
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                if (listener != null) {
                                                    listener.result(callId, true, null);
                                                }
                                            }
                                        });
                                        if (message != null) {
                                            builder.setMessage(message);
                                        }
                                        if (title != null) {
                                            builder.setTitle(title);
                                        }
                                        AlertDialog alertDialog = builder.create();
                                        // The cast holds because this runnable is only posted when
                                        // context is an Activity.
                                        alertDialog.setOwnerActivity((Activity) context);
                                        alertDialog.show();
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                        if (listener != null) {
                                            listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            listener.error(callId, "", ErrorCodes.WRONG_PARAMETERS);
                        }
                    }
                } else if ("vibrate".equalsIgnoreCase(function)) {
                    // Unlike the other functions, vibrate accepts null or empty parameters, which
                    // lead to the default single pulse.
                    JSONObject jsonParams = null;
                    if (!TextUtils.isEmpty(parameters)) {
                        try {
                            jsonParams = new JSONObject(parameters);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.error(callId, "Wrong vibrate parameter", ErrorCodes.WRONG_PARAMETERS);
                            }
                            return;
                        }
                    }
                    // options must be a JSON object. Its presence switches from the fixed 500 ms
                    // buzz to the patterned path.
                    JSONObject options = null;
                    if (jsonParams != null) {
                        if (jsonParams.has("options")) {
                            try {
                                options = jsonParams.getJSONObject("options");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong vibrate parameter", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }
                    }
                    final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (options == null) {
                        // Without options, one 500 ms vibration is requested directly, with no
                        // executor involved.
                        vibrator.vibrate(500);
                    } else {
                        // This is the pattern for Vibrator.vibrate: wait 0 ms, vibrate for element
                        // 1, then stay off for element 2. Both timings default to 500 ms and can
                        // be set by the vibrate and mute options.
                        final long[] vibratePattern = {0, 500, 500};
                        // One run of the pattern by default. A repeatCount of 0 is accepted:
                        // nothing vibrates, yet success is still reported.
                        int repeat = 1;
                        if (options.has("vibrate")) {
                            try {
                                vibratePattern[1] = options.getLong("vibrate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong vibrate parameter", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }
                        if (options.has("mute")) {
                            try {
                                vibratePattern[2] = options.getLong("mute");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong mute parameter", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }
                        if (options.has("repeatCount")) {
                            try {
                                repeat = options.getInt("repeatCount");
                                if (repeat < 0) {
                                    if (listener != null)
                                        listener.error(callId, "Wrong repeatCount parameter ( <0 )", ErrorCodes.WRONG_PARAMETERS);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.error(callId, "Wrong repeatCount parameter", ErrorCodes.WRONG_PARAMETERS);
                                }
                                return;
                            }
                        }
                        // Created on the first patterned request and kept in the field for later
                        // ones.
                        if (vibratorExecutor == null)
                            vibratorExecutor = Executors.newSingleThreadExecutor();
                        final int finalrepeat = repeat;
                        // Each pass plays the pattern once (-1 means no built-in repeat), then
                        // sleeps for on plus off time so the next pass does not cut it short. With
                        // vibrate 200, mute 300 and repeatCount 3, there are three 200 ms pulses
                        // about 500 ms apart, roughly 1.5 s in all. An interrupt only shortens the
                        // current wait, and the loop carries on.
                        vibratorExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < finalrepeat; i++) {
                                    vibrator.vibrate(vibratePattern, -1);
                                    try {
                                        Thread.sleep(vibratePattern[1] + vibratePattern[2]);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    // Success is sent as soon as the vibration is requested or queued, before any
                    // of it finishes.
                    if (listener != null) {
                        listener.result(callId, true, null);
                    }
                } else {
                    // Any other function name, matched without case, is answered with
                    // FUNCTION_NOT_SUPPORTED.
                    if (listener != null) {
                        listener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
                    }
                }
            }
        };
        rbc.getThreadPool().execute(moduleOperation);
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
    public void onNewIntent(Activity context, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {
        // Queued vibrations still play, then the thread ends. A later patterned vibration makes a
        // new executor.
        if (vibratorExecutor != null) {
            vibratorExecutor.shutdown();
            vibratorExecutor = null;
        }
    }
}
