/*
 * Runs AppUpdateActivity against the test server after a user has picked a profile, advancing the
 * main looper's clock so that the screen's status polls run without real waiting. The tests cover
 * a successful update with intermediate progress, a pause and resume right after starting, a
 * failing build, and the bundle and missing-name paths.
 */
package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateTest extends AppTestCase {

    /** Signs the user in and picks the namespace in the app's profile list. */
    private static void selectNamespace(String user, String password, String namespace) throws Exception {
        TestServer.signIn(user, password);
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The row may not be there right after setup, so it is waited for before it is clicked.
        waitUntil(() -> row(web.findViewById(R.id.web_content), namespace) != null);
        row(web.findViewById(R.id.web_content), namespace).performClick();
    }

    private static AppUpdateActivity start(Intent extras) {
        // setClass points the caller's intent, with its extras, at AppUpdateActivity.
        return Robolectric.buildActivity(AppUpdateActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), AppUpdateActivity.class)).setup().get();
    }

    /** Runs the presenter's polls (3 s apart on the main looper's clock) until the condition holds. */
    private static void pollUntil(Condition condition) throws Exception {
        waitUntil(() -> {
            // Each round moves the looper clock 3 s ahead, so every poll that is due runs before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return condition.holds();
        });
    }

    @Test
    public void updateFollowsTheServerTaskOfTheSelectedProfileUntilDone() throws Exception {
        // bob's second profile: its id is not bob's user id
        selectNamespace("bob", "bob-secret", "globex");
        AppUpdateActivity update = start(new Intent().putExtra("globalName", "globex.inventory"));
        update.findViewById(R.id.button_update).performClick();

        List<Integer> progress = new ArrayList<Integer>();
        pollUntil(() -> {
            ProgressBar bar = (ProgressBar) update.findViewById(R.id.progress);
            if (bar != null && bar.getProgress() > 0) {
                // Only non-zero values are kept, so the list records progress the bar actually
                // showed between start and done.
                progress.add(bar.getProgress());
            }
            return update.findViewById(R.id.button_done) != null;
        });
        // A first recorded value below 100 shows that the bar passed through an intermediate state
        // rather than jumping straight to done.
        assertTrue(progress.toString(), !progress.isEmpty() && progress.get(0) < 100);
        update.findViewById(R.id.button_done).performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateScreenShownAgainWhileTheUpdateStartsFollowsTheNewTask() throws Exception {
        selectNamespace("bob", "bob-secret", "globex");
        ActivityController<AppUpdateActivity> controller = Robolectric.buildActivity(AppUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppUpdateActivity.class).putExtra("globalName", "globex.inventory")).setup();
        controller.get().findViewById(R.id.button_update).performClick();
        // Pausing and resuming right after the click makes the screen pick the update up again
        // while it is still starting.
        controller.pause().resume();
        TextView error = (TextView) controller.get().findViewById(R.id.error);
        // Stops at the first error or at done; the error text must still be empty either way.
        pollUntil(() -> error.length() > 0 || controller.get().findViewById(R.id.button_done) != null);
        assertEquals("", error.getText().toString());
    }

    @Test
    public void failingUpdateShowsItsError() throws Exception {
        selectNamespace("bob", "bob-secret", "acme");
        AppUpdateActivity update = start(new Intent().putExtra("globalName", "acme.notes"));
        update.findViewById(R.id.button_update).performClick();
        TextView error = (TextView) update.findViewById(R.id.error);
        // Waits for the server's failure message to reach the error view.
        pollUntil(() -> "Build of notes failed".contentEquals(error.getText()));
        assertTrue(error.isShown());
        // The update button stays present after the failure.
        assertNotNull(update.findViewById(R.id.button_update));
    }

    @Test
    public void bundleUpdateAnswersTheStoreUrlAndNoGlobalNameFinishes() {
        String apiUrl = TestServer.use();
        AppUpdateActivity bundle = start(new Intent().putExtra("globalName", "acme.crm").putExtra("isBundleUpdate", true));
        bundle.findViewById(R.id.button_update).performClick();
        // A bundle update does not poll: the click answers RESULT_OK with a url extra built from
        // the test server's API URL.
        assertEquals(Activity.RESULT_OK, shadowOf(bundle).getResultCode());
        assertEquals(apiUrl + "/#/my", shadowOf(bundle).getResultIntent().getStringExtra("url"));

        // Without a globalName extra, the screen finishes as soon as it is set up.
        assertTrue(start(new Intent()).isFinishing());
    }
}
