package com.talribex.mobile.android.core.bridge.modules;

import com.talribex.mobile.android.core.bridge.ErrorCodes;

/**
 * Function names of the appStorage module (compared ignoring case) and its own error codes.
 */
public class AppStorageNamespace {
    public static final String PUT = "put";
    public static final String PUTMULTIPLE = "putMultiple";
    public static final String REMOVE = "remove";
    public static final String REMOVEMULTIPLE = "removeMultiple";
    public static final String REMOVEALL = "removeAll";
    public static final String GET = "get";
    public static final String GETMULTIPLE = "getMultiple";
    public static final String GETALL = "getAll";

    public static final int NOT_FOUND_USER = ErrorCodes.NOT_FOUND;
    public static final int JSON_PARSE_ERROR = ErrorCodes.PARSING;
    public static final int EMPTY_INPUT = ErrorCodes.WRONG_PARAMETERS;
    public static final int NOT_REMOVED = ErrorCodes.INTERNAL;
}
