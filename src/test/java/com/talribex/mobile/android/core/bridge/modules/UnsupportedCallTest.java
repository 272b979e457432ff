/*
 * Checks the bridge's two lookup failures: a module name with no module answers code 1, and a
 * known module with an unknown function answers code 2.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UnsupportedCallTest extends AppTestCase {

    @Test
    public void unknownModuleAnswersCode1AndUnknownFunctionCode2() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // contacts is not a module here, so the module check fails before any function is looked
        // up.
        assertTrue(h.call("contacts", "find", "{}").endsWith(",false,{\"message\":\"Module not supported\",\"code\":1});"));
        // lookAt is a module, but it has no phone function.
        assertTrue(h.call("lookAt", "phone", "{}").endsWith(",false,{\"message\":\"Function not supported\",\"code\":2});"));
    }
}
