package com.talribex.mobile.android.core.bridge.modules;

import com.talribex.mobile.android.core.bridge.ErrorCodes;

/**
 * Values shared by the modules: the code of a failed database write and the content type of a
 * value kept as binary data.
 */
public class ModulesList {
    public static final int SQL_ERROR = ErrorCodes.INTERNAL;
    public static final String BINARY_DATA = "application/octet-stream";
}
