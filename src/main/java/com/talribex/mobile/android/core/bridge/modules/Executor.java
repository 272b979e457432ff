package com.talribex.mobile.android.core.bridge.modules;

import com.talribex.mobile.android.core.bridge.ErrorCodes;

/**
 * Result codes of a module call.
 */
public class Executor {
    public static final int PARAMETERS_ERROR = ErrorCodes.WRONG_PARAMETERS;
    public static final int SUCCESS_RESULT_RESULT_ERROR_CODE = 0;
    public static final int SUCCESS_BUT_NO_VALUES_ERROR_CODE = ErrorCodes.NOT_FOUND;
    public static final int INVALID_ARRAY = ErrorCodes.PARSING;
}
