/*
 * Exercises PinActivity by clicking its keypad buttons. In set mode a code is entered twice; only
 * a matching repeat stores its sha1 under authenticate.pin_hash and makes PIN the current
 * authentication type. In lock mode a four-digit entry is checked against the seeded hash: a match
 * finishes with RESULT_OK, and the third wrong code finishes with result 1 and logs out. The miss
 * count carries over a recreated screen and into a newly started one.
 */
package com.talribex.mobile.android.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.security.pin.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PinActivityTest extends AppTestCase {

    /** sha1 of "1234" as lower-case hex. */
    private static final String HASH_1234 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    /**
     * Opens <package>.pref, where the tests read and seed the PIN hash.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE);
    }

    /**
     * The set extra selects set mode; without it the activity checks entries against the stored
     * hash.
     */
    private static PinActivity start(boolean set) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class);
        if (set) intent.putExtra("set", true);
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search for a Button whose text is exactly the given label. It returns the first
     * one in child order, or null if there is none.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks one key for each digit, then idles the looper once so that the completed entry is
     * handled before the caller asserts.
     */
    private static void type(Activity activity, String code) {
        View keyboard = activity.findViewById(R.id.pin_code_keyboard_view);
        for (char digit : code.toCharArray()) {
            button(keyboard, String.valueOf(digit)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setPinTakesTheCodeTwiceAndStoresItsHash() {
        PinActivity activity = start(true);
        type(activity, "1234");
        // 9999 does not match 1234, so nothing is stored and the activity stays open.
        type(activity, "9999");
        assertFalse(activity.isFinishing());
        assertNull(prefs().getString("authenticate.pin_hash", null));

        // After the mismatch the next entry counts as a new first code, and the one after it as
        // its repeat.
        type(activity, "1234");
        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(HASH_1234, prefs().getString("authenticate.pin_hash", null));
        assertEquals(AuthenticationManager.PIN, AuthenticationManager.getInstance(activity).getCurrentType());
    }

    @Test
    public void lockScreenRejectsAWrongPinAndAcceptsTheStoredOne() {
        prefs().edit().putString("authenticate.pin_hash", HASH_1234).commit();
        PinActivity activity = start(false);
        // Four digits are enough for the check; no confirm button is pressed.
        type(activity, "4321");
        assertFalse(activity.isFinishing());

        type(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(RBCApplication.OK, RBCApplication.getApplication().getAuthState());
    }

    @Test
    public void thirdWrongPinLogsOut() {
        prefs().edit().putString("authenticate.pin_hash", HASH_1234).commit();
        PinActivity activity = start(false);
        type(activity, "0000");
        type(activity, "0000");
        assertFalse(activity.isFinishing());

        type(activity, "0000");
        assertTrue(activity.isFinishing());
        // Logout finishes with result code 1, which is neither RESULT_OK (-1) nor RESULT_CANCELED
        // (0).
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(RBCApplication.LOGOUT, RBCApplication.getApplication().getAuthState());
    }

    @Test
    public void wrongPinsCountOnAcrossARotatedAndAReopenedScreen() {
        prefs().edit().putString("authenticate.pin_hash", HASH_1234).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class);
        ActivityController<PinActivity> screen = Robolectric.buildActivity(PinActivity.class, intent).setup();
        type(screen.get(), "0000");
        // recreate returns the same controller, so get() then gives the rebuilt activity for the
        // second miss.
        type(screen.recreate().get(), "0000");
        screen.get().onBackPressed();

        // The first miss on this new screen is the third overall, so it logs out at once.
        PinActivity reopened = start(false);
        type(reopened, "0000");
        assertTrue(reopened.isFinishing());
        assertEquals(RBCApplication.LOGOUT, RBCApplication.getApplication().getAuthState());
    }
}
