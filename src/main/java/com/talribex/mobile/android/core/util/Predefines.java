/*
 * Fixed strings: two form paths and a preferences-name suffix.
 */
package com.talribex.mobile.android.core.util;

public class Predefines {

	public static final String LOGIN_URL = "/loginform";
	public static final String LOGOUT_URL = "/logoutform";
	public static final String PREFS = ".rbcpref";
}
