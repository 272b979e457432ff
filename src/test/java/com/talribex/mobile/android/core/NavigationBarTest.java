/*
 * Drives the navigationbar and orientation bridge modules as a page would, through the
 * RBCAndroidBridgeInterface of WebActivity's front WebFragment. The test then checks their effects
 * on the action bar title, progress view, options menu, custom view and requested orientation.
 * Each call waits for its nativeCallComplete answer before asserting. Button taps are checked by
 * the notifyEventListeners script they send back to the page.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.MenuItem;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.ui.RBCWebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationBarTest extends AppTestCase {
    /**
     * Both fields are set by the test before call or awaitScript runs, and both helpers read them.
     */
    private RBCWebView webView;
    private RBCAndroidBridgeInterface bridge;

    /** Calls the bridge of the page in front and waits for the script it hands back. */
    private void call(String module, String function, String json) throws Exception {
        // The call id is the function name plus the JSON length. For example, hide with the
        // 26-character body {"options":{"fixed":true}} gives hide26. Successive calls need
        // different ids so that a wait cannot match the previous call's answer.
        String callId = function + json.length();
        bridge.execute(module, function, callId, json);
        // Matching up to ,true requires the completion to carry true as its second argument, not
        // merely any answer for the id.
        awaitScript("nativeCallComplete(\"" + callId + "\",true");
    }

    private void awaitScript(final String expected) throws Exception {
        waitUntil(() -> {
            // Only the most recently evaluated script is checked, so the expected script has to be
            // the last one the page received when the poll runs.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            return script != null && script.contains(expected);
        });
    }

    @Test
    public void navigationBarAndOrientationModulesActOnTheActivity() throws Exception {
        TestServer.signIn("alice", "alice-secret");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // createMenu puts a WebFragment for the given url into web_content, and its first bridge
        // and its web view are what the calls below use.
        activity.createMenu("http://localhost:1/app/index.html", null);
        WebFragment webFragment = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_content);
        bridge = webFragment.getBridgeInterfaces().get(0);
        webView = BridgeHarnessViews.find(webFragment.getView(), RBCWebView.class);

        call("navigationbar", "setTitle", "{\"options\":{\"title\":\"Inbox\",\"loading\":true}}");
        assertEquals("Inbox", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        call("navigationbar", "setTheme", "{\"options\":{\"color\":{\"b\":255},\"tintColor\":{\"r\":255}}}");
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        // tintColor {r:255} is expected as 0xFFFF0000, opaque red, on the title's first
        // ForegroundColorSpan. The absent green and blue channels therefore come out as 0 and
        // alpha as 255.
        assertEquals(0xFFFF0000, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        call("navigationbar", "setRightButton", "{\"options\":{\"title\":\"Save\"}}");
        // setRightButton's button becomes the first options menu item. Selecting it must send the
        // rightButtonPressed event to the page.
        MenuItem save = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("Save", save.getTitle().toString());
        activity.onOptionsItemSelected(save);
        awaitScript("notifyEventListeners(\"navigationBar.rightButtonPressed\"");

        call("navigationbar", "setLeftButton", "{\"options\":{\"title\":\"Back\"}}");
        // setLeftButton makes the action bar's custom view a Button with the given title, and
        // clicking it sends leftButtonPressed.
        Button back = (Button) activity.getSupportActionBar().getCustomView();
        assertEquals("Back", back.getText().toString());
        back.performClick();
        awaitScript("notifyEventListeners(\"navigationBar.leftButtonPressed\"");

        call("navigationbar", "hide", "{\"options\":{\"fixed\":true}}");
        assertFalse(activity.getSupportActionBar().isShowing());
        // With fixed true, hide both hides the action bar and marks it persistent on the web view.
        assertTrue(webView.isActionBarPersistent());

        call("orientation", "setOrientation", "{\"orientation\":\"landscape\"}");
        // The orientation module reads its value at the top level of the JSON, not under options.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
