package com.talribex.mobile.android.core.bridge.modules;

import com.talribex.mobile.android.core.bridge.ErrorCodes;

/**
 * Result code of a call that was cancelled before it ran.
 */
public class JSExecutor {
    public static final int EXECUTION_CANCELLED = ErrorCodes.CANCELLED_BY_USER;
}
