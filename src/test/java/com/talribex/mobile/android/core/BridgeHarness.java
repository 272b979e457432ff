package com.talribex.mobile.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.ui.RBCWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A web page's side of the bridge: an RBCWebView inside an activity, whose bridge is called as a
 * page calls it, and whose evaluated scripts (the answers and events handed to the page) are kept.
 */
public class BridgeHarness {
    public final WebActivity activity;
    public final RBCWebView webView;
    public final RBCAndroidBridgeInterface bridge;
    public final List<String> scripts = new ArrayList<String>();
    private int nextCallId;

    public BridgeHarness(WebActivity activity) {
        this.activity = activity;
        this.webView = new RBCWebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                synchronized (scripts) {
                    scripts.add(script);
                }
            }
        };
        this.bridge = new RBCAndroidBridgeInterface(webView);
        // View.post runs only once the view is attached to a window.
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(webView.getLayout());
    }

    /** Calls module.function with the JSON parameters and returns the nativeCallComplete script it answers with. */
    public String call(String module, String function, String json) {
        String callId = "call" + (++nextCallId);
        bridge.execute(module, function, callId, json);
        return await("nativeCallComplete(\"" + callId + "\"");
    }

    /** Waits up to ten seconds for a script that contains the text, running the main looper meanwhile. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                for (String script : scripts) {
                    if (script.contains(text)) {
                        scripts.remove(script);
                        return script;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no script with " + text + " in " + scripts);
    }
}
