/*
 * Opens a map or a web page in another app for the "map" and "browser" functions, and answers each
 * call once through the listener using its callId. execute matches the function name without
 * regard to case. Both branches first take the "options" object from the JSON parameter through
 * getOptions. A map call builds a geo URI from an address or a coordinates object, and address
 * wins when both are present; a browser call parses the given url. Each branch starts an
 * ACTION_VIEW intent only when resolveActivity finds an app for it, and reports an error code
 * otherwise.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;

import org.json.JSONException;
import org.json.JSONObject;

public class LookAtModule implements RBCModule {

	private final RBCAndroidBridgeInterface rbc;

	public LookAtModule(RBCAndroidBridgeInterface rbc) {
		this.rbc = rbc;
	}

	public static String getModuleName() {
		return "lookAt";
	}

	@Override
	public void onStartActivity(Context context) {

	}

	@Override
	public void execute(Context context, String module, String function, String callId, String jsonParameter, RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		if ("map".equalsIgnoreCase(function)) {

			// If the options can't be found, the call ends with WRONG_PARAMETERS before any URI is
			// built.
			JSONObject options = getOptions(jsonParameter);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}

			Uri geoLocation;

			if (options.has("address")) {
				String address;
				try {
					address = options.getString("address");
					// Uri.encode escapes the free-text address so spaces and reserved characters
					// stay inside the q value; "10 Main St" becomes geo:0,0?q=10%20Main%20St,
					// which asks the maps app to search for the address.
					geoLocation = Uri.parse("geo:0,0?q=" + Uri.encode(address));
				} catch (JSONException e) {
					e.printStackTrace();
					if (executionListener != null) {
						executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
					}
					return;
				}
			} else if (options.has("coordinates")) {

				JSONObject coordinates;
				try {
					// getJSONObject throws when "coordinates" is not an object, and that ends the
					// call with WRONG_PARAMETERS.
					coordinates = options.getJSONObject("coordinates");
				} catch (JSONException e) {
					e.printStackTrace();
					if (executionListener != null) {
						executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
					}
					return;
				}

				// A missing latitude or longitude keeps its 0 default instead of failing, so an
				// object with only latitude 10 gives geo:10.0,0.0?q=10.0,0.0; a value that
				// getDouble can't read fails the call.
				double latitude = 0;
				double longitude = 0;
				try {
					if (coordinates.has("latitude")) {
						latitude = coordinates.getDouble("latitude");
					}
					if (coordinates.has("longitude")) {
						longitude = coordinates.getDouble("longitude");
					}
					// The pair is written as both the position and the query, so latitude 48.85
					// and longitude 2.35 give geo:48.85,2.35?q=48.85,2.35.
					geoLocation = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
				} catch (JSONException e) {
					e.printStackTrace();
					if (executionListener != null) {
						executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
					}
					return;
				}
			} else {
				if (executionListener != null) {
					executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}

			if (geoLocation == null) {
				if (executionListener != null) {
					executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
				}
			} else {
				Intent mapIntent = new Intent(Intent.ACTION_VIEW);
				mapIntent.setData(geoLocation);
				// resolveActivity returns null when no installed app handles the intent; checking
				// it first avoids the ActivityNotFoundException that startActivity would throw,
				// and turns that case into NOT_FOUND.
				if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(mapIntent);
					if (executionListener != null) {
						executionListener.result(callId, true, null);
					}
				} else {
					if (executionListener != null) {
						executionListener.error(callId, "No Map application", ErrorCodes.NOT_FOUND);
					}
				}
			}
		} else if ("browser".equalsIgnoreCase(function)) {

			JSONObject options = getOptions(jsonParameter);
			if (options == null) {
				if (executionListener != null) {
					executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
				}
				return;
			}

			if (options.has("url")) {
				Uri uri;
				try {
					// The catch below takes any exception, from reading url through starting the
					// activity, and reports it as WRONG_PARAMETERS.
					String url = options.getString("url");
					uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					if (intent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(intent);
						if (executionListener != null) {
							executionListener.result(callId, true, null);
						}
					} else {
						if (executionListener != null) {
							if (uri.getScheme() == null) {
								executionListener.error(callId, "URL has wrong format. Scheme is missing", ErrorCodes.NOT_FOUND);
							} else {
								executionListener.error(callId, "URL has wrong format. Scheme " + uri.getScheme() + " is not supported", ErrorCodes.NOT_FOUND);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (executionListener != null) {
						executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
					}
				}
			} else {
				if (executionListener != null) {
					executionListener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
				}
			}
		} else {
			if (executionListener != null) {
				executionListener.error(callId, "Function not supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
			}
		}
	}

	/**
	 * Returns the "options" object of the parameter, or null when the parameter is empty, is not
	 * valid JSON, has no "options" key, or holds a non-object under it; parse errors are only
	 * printed.
	 */
	private JSONObject getOptions(String jsonParameter) {

		JSONObject json = null;
		if (!TextUtils.isEmpty(jsonParameter)) {

			try {
				json = new JSONObject(jsonParameter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (json != null && json.has("options")) {
			try {
				return json.getJSONObject("options");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void onStopActivity(Context context) {

	}

	@Override
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onResumeActivity(Context context) {

	}

	@Override
	public void onPauseActivity(Context context) {

	}

	@Override
	public void onDestroy(Context context) {

	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	@Override
	public void stopTasks(Context context) {


	}
}
