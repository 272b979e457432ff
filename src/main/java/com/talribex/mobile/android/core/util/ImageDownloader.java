/*
 * Fetches each image URL over HttpURLConnection, adding the stored cookie header when one was
 * given, and hands Picasso the response stream.
 */
package com.talribex.mobile.android.core.util;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the images of Picasso with the session cookie, so that the server gives app icons
 * to a signed-in user.
 */
public class ImageDownloader implements Downloader {
    private final String cookie;

    public ImageDownloader(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        int code = connection.getResponseCode();
        // Any status of 300 or above closes the connection and becomes a ResponseException
        // carrying the code.
        if (code >= 300) {
            connection.disconnect();
            throw new ResponseException(code + " " + connection.getResponseMessage(), networkPolicy, code);
        }
        // Marked as not cached; the length is -1 when the server sends none.
        return new Response(connection.getInputStream(), false, connection.getContentLength());
    }

    @Override
    public void shutdown() {
    }
}
