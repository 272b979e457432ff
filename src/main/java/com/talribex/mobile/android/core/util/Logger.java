package com.talribex.mobile.android.core.util;

/**
 * Logging hooks for the framework; both methods currently do nothing.
 */
public class Logger {

	/**
	 * Arguments are ignored; nothing is recorded or thrown.
	 */
	public static void info(Object who, String what) {
	}

	public static void error(Object who, String what) {
	}

}
