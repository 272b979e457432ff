package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndMakesFirstEnvironmentActive() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RBCApplication);
        EnvironmentManager.EnvObject active = EnvironmentManager.getInstance().getActiveEnv();
        assertEquals("Local", active.getName());
    }
}
