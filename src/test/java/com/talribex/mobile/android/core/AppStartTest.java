package com.talribex.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

    @Test
    public void applicationStartsAndMakesFirstEnvironmentActive() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RBCApplication);
        EnvironmentManager.EnvObject active = EnvironmentManager.getInstance().getActiveEnv();
        assertEquals("Local", active.getName());
        assertEquals(3, EnvironmentManager.getInstance().getEnvList().size());
    }
}
