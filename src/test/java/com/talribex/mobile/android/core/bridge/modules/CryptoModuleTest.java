/*
 * Checks the crypto bridge module's hash function through a fresh page. A known algorithm name
 * answers a success callback holding the digest as lower-case hex, and an unknown name answers
 * failure code 1000 with the message No such algorithm.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CryptoModuleTest extends AppTestCase {

    /**
     * Builds a new WebActivity on every call, so nothing carries between tests. The hashed data is
     * always the string abc; only the algorithm name changes.
     */
    private String hash(String algorithm) {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        return h.call("crypto", "hash", "{\"options\":{\"hash\":\"" + algorithm + "\",\"data\":\"abc\"}}");
    }

    @Test
    public void hashAnswersTheHexDigestOfEachAlgorithm() {
        assertTrue(hash("sha-256").contains("true,{\"hash\":\"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\"}"));
    }

    @Test
    public void unknownAlgorithmIsError1000() {
        assertTrue(hash("sha-0").contains("false,{\"message\":\"No such algorithm\",\"code\":1000}"));
    }
}
