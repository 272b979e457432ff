/*
 * Checks that notifications calls reach the device. A toast gets its position, duration and text.
 * A beep plays one tone. An alert answers with the label of the button pressed. A vibration runs
 * for a fixed time. A toast without a position goes to the bottom, and an unparsable alert answers
 * code 4.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class NotificationsModuleTest extends AppTestCase {

    @Test
    public void toastBeepAlertAndVibrateReachTheDevice() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // Position top maps to TOP | CENTER_HORIZONTAL gravity, and a 4000 ms duration maps to
        // LENGTH_LONG.
        h.call("notifications", "showToast", "{\"message\":\"Saved\",\"position\":\"top\",\"duration\":4000}");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // The toast's view is a TextView that holds the message.
        assertEquals("Saved", ((TextView) toast.getView()).getText().toString());

        assertTrue(h.call("notifications", "beep", null).endsWith(",true,null);"));
        // One beep call plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // The alert's answer only comes after a button press, so it is sent through execute under
        // the call id alert and awaited afterwards.
        h.bridge.execute("notifications", "alert", "alert", "{\"title\":\"Delete?\",\"cancelButton\":\"No\",\"otherButtons\":[\"Later\",\"Yes\"]}");
        // The dialog is shown asynchronously, so the test waits until Robolectric has a latest
        // dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pressing BUTTON_POSITIVE answers Yes, the last of otherButtons, while No is the cancel
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(h.await("nativeCallComplete(\"alert\"").endsWith(",true,{\"button\":\"Yes\"});"));

        h.call("notifications", "vibrate", null);
        // vibrate with no arguments runs for 500 ms.
        assertEquals(500, shadowOf((Vibrator) h.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void toastWithoutPositionShowsAtTheBottomAndABadAlertAnswersError4() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // A duration of 1000 ms still shows the toast and answers success.
        assertTrue(h.call("notifications", "showToast", "{\"message\":\"Saved\",\"duration\":1000}").endsWith(",true,null);"));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());

        // The argument is cut off mid-JSON, so the alert answers Wrong parameters with code 4.
        assertTrue(h.call("notifications", "alert", "{\"title\":").endsWith(",false,{\"message\":\"Wrong parameters\",\"code\":4});"));
    }
}
