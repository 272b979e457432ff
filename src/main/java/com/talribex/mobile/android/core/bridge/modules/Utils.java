package com.talribex.mobile.android.core.bridge.modules;

import android.net.Uri;

/**
 * Url helpers of the bridge modules.
 */
public class Utils {

    public static Uri parseUrl(String url) {
        return url == null ? null : Uri.parse(url);
    }

    /**
     * The scheme://host[:port] origin of the url, e.g. "https://example.com:8443" for
     * "https://example.com:8443/app/index.html"; an empty string for anything that is not a url.
     */
    public static String getUrlWithProtocol(Uri uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }
}
