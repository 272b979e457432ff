package com.talribex.mobile.android.core;

import com.talribex.mobile.android.core.security.AuthenticationManager;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.CacheManager;
import com.talribex.mobile.android.core.util.CurrentSessionCookiesManager;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.core.util.FileStorageHelper;
import com.talribex.mobile.android.core.util.ProfileManager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's Robolectric tests. Robolectric keeps the app's own static fields from one
 * test to the next (a real process starts once), so each test begins with the app's singletons
 * as a new process has them, set up again by the Application that Robolectric made for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetAppState() throws Exception {
        for (Class<?> type : new Class<?>[]{EnvironmentManager.class, ProfileManager.class, FileStorageHelper.class,
                CurrentSessionCookiesManager.class, PushHelper.class, AuthenticationManager.class, AppRuntimeValues.class,
                CacheManager.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(type, "instance", constructor.newInstance());
        }
        setStatic(CacheManager.class, "isInited", false);
        setStatic(DBHelper.class, "dbHelper", null);
        setStatic(UserItem.class, "currentUser", null);
        EnvironmentManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * A sync that a test started runs on ProfileManager's one executor thread and reads the
     * database through the activity it was started from; it ends before the next test, so that it
     * cannot open the next test's DBHelper on this test's database.
     */
    @After
    public void finishProfileSync() throws Exception {
        ExecutorService executor = ReflectionHelpers.getStaticField(ProfileManager.class, "executor");
        if (executor != null) {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    /** A state that a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The clickable row that shows the text, or null. */
    public static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (view != null && !view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
