package com.talribex.mobile.android.core.bridge.modules;

/**
 * Module Operation class
 * 
 */
public class ModuleOperation implements Runnable {


	/**
	 * Operation callback ID
	 */
	String callIdLocal;

	/**
	 * Source URL
	 */
	private String url;

	/**
	 * Operation constructor
	 * @param callId
	 * @param url
	 */
	public ModuleOperation(String callId, String url) {
		// Holds a call id and a source URL. run() does no work.
		callIdLocal = callId;
		this.url = url;
	}

	@Override
	public void run() {

	}
}
