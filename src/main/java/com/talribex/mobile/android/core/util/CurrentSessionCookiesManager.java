/*
 * Holds the session cookie string in one process-wide instance; login stores it here for any
 * caller to read back, and it is null until then.
 */
package com.talribex.mobile.android.core.util;

public class CurrentSessionCookiesManager {

    private String sessionCookie;

    private static CurrentSessionCookiesManager instance = new CurrentSessionCookiesManager();

    public static CurrentSessionCookiesManager getInstance() {
        return instance;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }
}
