/*
 * Lets a caller give a module a second Authenticator listener that also receives login outcomes.
 */
package com.talribex.mobile.android.core.bridge.interfaces;

import com.talribex.mobile.android.core.util.Authenticator;

public interface LoginListenerSetter {
    void setExternalLoginListener(Authenticator.ResultExecutionListener externalLoginListener);
}
