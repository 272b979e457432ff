/*
 * Single-method contract for giving an object the bridge listener that receives named events.
 */
package com.talribex.mobile.android.core.bridge.interfaces;

import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;

public interface RBCEventListenerSetter {
    void setEventListener(RBCAndroidBridgeInterface.ResultEventListener resultEventListener);
}
