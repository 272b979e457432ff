package com.talribex.mobile.android.core.bridge.interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * Can return parameters in JSon of the module
 */
public interface RBCParametersModule {

    /**
     * In AuthenticateModule, params is a JSON string and the result may be null.
     */
    JSONObject getParameters(Context context, String params);

}
