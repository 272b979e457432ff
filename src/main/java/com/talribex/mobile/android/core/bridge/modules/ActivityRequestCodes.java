/*
 * Distinct integer request codes for activities the modules start, used to tell their results
 * apart.
 */
package com.talribex.mobile.android.core.bridge.modules;

public class ActivityRequestCodes {
    static final int GET_BAR_CODE = 1;
    static final int CAPTURE_IMAGE = 2;
    static final int GET_MEDIA = 3;
    public static final int CAPTURE_VIDEO = 4;
}
