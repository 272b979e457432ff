/*
 * Integer error codes sent with failed bridge calls. The bridge uses MODULE_NOT_SUPPORTED for
 * unknown modules and NOT_FOUND for missing stored items.
 */
package com.talribex.mobile.android.core.bridge;

public class ErrorCodes {
    public final static int UNKNOWN = 0;
    public final static int MODULE_NOT_SUPPORTED = 1;
    public final static int FUNCTION_NOT_SUPPORTED = 2;
    public final static int PERMISSION_DENIED = 3;
    public final static int WRONG_PARAMETERS = 4;
    public final static int TIMEOUT = 5;
    public final static int FORMATTING = 6;
    public final static int PARSING = 7;
    public final static int CANCELLED_BY_USER = 8;
    public final static int NOT_FOUND = 9;

    /**
     * INTERNAL stands well apart from the small sequential codes 0 to 9.
     */
    public static final int INTERNAL = 1000;
}
