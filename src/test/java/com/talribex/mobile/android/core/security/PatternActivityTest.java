/*
 * Exercises PatternActivity by sending synthetic touches to its 3×3 grid. In set mode a pattern is
 * drawn and confirmed twice; only a matching repeat stores its sha1 under authenticate.patch_hash
 * and makes pattern the current authentication type. In lock mode each drawing is checked against
 * the seeded hash with no confirm: a match finishes with RESULT_OK, and the third miss finishes
 * with result 1 and logs out. The miss count carries over a recreated screen and into a newly
 * started one.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.security.pattern.PatternActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PatternActivityTest extends AppTestCase {

    /** The top row, then down the right column: cells {row, column}. */
    private static final int[][] L_SHAPE = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
    /** sha1 of the cells of L_SHAPE written column then row: "00102021". */
    private static final String L_SHAPE_HASH = "9146d864a934cc2ee0c3f6309b35e7bb76d7bd1a";

    /**
     * Opens <package>.pref, the preferences file that the tests read the stored hash from and seed
     * it into.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE);
    }

    /**
     * The set extra selects set mode; without it the activity checks against the stored hash. The
     * looper is idled so that work posted during setup runs before any drawing.
     */
    private static PatternActivity start(boolean set) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatternActivity.class);
        if (set) intent.putExtra("set", true);
        PatternActivity activity = Robolectric.buildActivity(PatternActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws the cells on the grid with one finger, as a user would. */
    private static void draw(Activity activity, int[][] cells) {
        View grid = activity.findViewById(R.id.view_lock_pattern);
        // The grid is split into thirds, so each cell is a third of the view's width and height.
        float cellWidth = grid.getWidth() / 3f, cellHeight = grid.getHeight() / 3f;
        long downTime = SystemClock.uptimeMillis();
        // Sends cells.length + 1 events: DOWN on the first cell, MOVE on each later cell, and UP
        // on the last cell again, because Math.min clamps the index. For L_SHAPE that is DOWN,
        // three MOVEs and UP.
        for (int i = 0; i <= cells.length; i++) {
            int[] cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart and land on cell centres. x comes from the column and y from
            // the row, so cell {1, 2} sits at 2.5 cell widths across and 1.5 cell heights down.
            MotionEvent event = MotionEvent.obtain(downTime, downTime + 10 * i, action,
                    (cell[1] + 0.5f) * cellWidth, (cell[0] + 0.5f) * cellHeight, 0);
            grid.dispatchTouchEvent(event);
            // MotionEvent.obtain takes events from a shared pool, so each one is recycled once it
            // has been dispatched.
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the confirm button, then idles the looper so its handling runs before the next
     * assertion.
     */
    private static void confirm(Activity activity) {
        activity.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setPatternTakesItTwiceAndStoresItsHash() {
        PatternActivity activity = start(true);
        draw(activity, L_SHAPE);
        confirm(activity);
        // The repeat has four cells like the first drawing but different ones, so it is a
        // mismatch: the activity stays open and no hash is stored.
        draw(activity, new int[][]{{0, 0}, {1, 1}, {2, 2}, {2, 1}});
        confirm(activity);
        assertFalse(activity.isFinishing());
        assertNull(prefs().getString(AuthenticationManager.PATTERN_HASH, null));

        // After the mismatch the next drawing counts as a new first pattern, and the one after it
        // as its repeat.
        draw(activity, L_SHAPE);
        confirm(activity);
        draw(activity, L_SHAPE);
        confirm(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored hash is the one for L_SHAPE, read under the literal key
        // authenticate.patch_hash.
        assertEquals(L_SHAPE_HASH, prefs().getString("authenticate.patch_hash", null));
        assertEquals(AuthenticationManager.PATTERN, AuthenticationManager.getInstance(activity).getCurrentType());
    }

    @Test
    public void repeatOfOtherLengthStartsAgainWithoutConfirm() {
        PatternActivity activity = start(true);
        draw(activity, L_SHAPE);
        confirm(activity);
        // A two-cell repeat against a four-cell first drawing resets to the opening prompt and
        // hides the confirm button.
        draw(activity, new int[][]{{0, 0}, {1, 1}});
        confirm(activity);
        assertEquals("Please enter pattern", ((TextView) activity.findViewById(R.id.pin_code_step_textview)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_confirm).getVisibility());
    }

    @Test
    public void lockScreenRejectsAWrongPatternAndAcceptsTheStoredOne() {
        prefs().edit().putString("authenticate.patch_hash", L_SHAPE_HASH).commit();
        PatternActivity activity = start(false);
        // Same row and cell count as L_SHAPE but mirrored; in lock mode the check runs when the
        // finger lifts, with no confirm.
        draw(activity, new int[][]{{0, 2}, {0, 1}, {0, 0}, {1, 0}});
        assertFalse(activity.isFinishing());

        draw(activity, L_SHAPE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(RBCApplication.OK, RBCApplication.getApplication().getAuthState());
    }

    @Test
    public void thirdWrongPatternLogsOut() {
        prefs().edit().putString("authenticate.patch_hash", L_SHAPE_HASH).commit();
        PatternActivity activity = start(false);
        int[][] wrong = {{2, 0}, {2, 1}, {2, 2}};
        draw(activity, wrong);
        draw(activity, wrong);
        assertFalse(activity.isFinishing());

        draw(activity, wrong);
        assertTrue(activity.isFinishing());
        // Logout finishes with result code 1, which is neither RESULT_OK (-1) nor RESULT_CANCELED
        // (0).
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(RBCApplication.LOGOUT, RBCApplication.getApplication().getAuthState());
    }

    @Test
    public void backFromPatternSetupKeepsTheAppOpen() {
        PatternActivity activity = start(true);
        draw(activity, L_SHAPE);
        // Back during setup cancels without logging out, even with a drawing in progress.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(RBCApplication.OK, RBCApplication.getApplication().getAuthState());
    }

    /**
     * One miss before recreate and one after, then back; the newly started screen's first miss is
     * the third overall and logs out.
     */
    @Test
    public void wrongPatternsCountOnAcrossARotatedAndAReopenedScreen() {
        prefs().edit().putString("authenticate.patch_hash", L_SHAPE_HASH).commit();
        int[][] wrong = {{2, 0}, {2, 1}, {2, 2}};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatternActivity.class);
        ActivityController<PatternActivity> screen = Robolectric.buildActivity(PatternActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        draw(screen.get(), wrong);
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        draw(screen.get(), wrong);
        screen.get().onBackPressed();

        PatternActivity reopened = start(false);
        draw(reopened, wrong);
        assertTrue(reopened.isFinishing());
        assertEquals(RBCApplication.LOGOUT, RBCApplication.getApplication().getAuthState());
    }
}
