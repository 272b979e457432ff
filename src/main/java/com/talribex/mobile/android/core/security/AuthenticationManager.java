/*
 * Keeps a single shared record of which lock screen protects the app, cached in memory and stored
 * under the TYPE key in the private preferences file named after the package plus ".pref".
 * getInstance loads the stored type through init, and setCurrentType writes a new one and updates
 * the cache. The two intent builders turn a type into an intent for PinActivity or
 * PatternActivity, either to unlock or, with the "set" extra, to record a new code.
 */
package com.talribex.mobile.android.core.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.security.pattern.PatternActivity;
import com.talribex.mobile.android.core.security.pin.PinActivity;

/**
 * Class which holds and manages current method used
 * for autentication in application.
 */
public class AuthenticationManager {

	/**
	 * No autentication method.
	 */
	public static final String NONE = "$$none";

	/**
	 * Selects PIN code protection.
	 */
	public static final String PIN = "$$pin";

	/**
	 * Selects PATTERN code protection.
	 */
	public static final String PATTERN = "$$pattern";

	/**
	 * Preference key under which the selected type string is stored; init reads it with NONE as
	 * the default.
	 */
	public static final String TYPE = "autentication.type";

	/**
	 * Says if autentication enabled.
	 */
	public static final String AUTH_ENABLED = "authenticate.auth_enabled";
	/**
	 * Preference keys in the same ".pref" file as TYPE for the stored code hashes; PatternActivity
	 * writes and checks PATTERN_HASH.
	 */
	public static final String PIN_HASH = "authenticate.pin_hash";
	public static final String PATTERN_HASH = "authenticate.patch_hash";

	private Context applicationContext;

	/**
	 * Instance to hold singletone logic.
	 */
	private static AuthenticationManager instance = new AuthenticationManager();

	/**
	 * List of authentications methods available;
	 */
	private String[] types;

	/**
	 * Currently selected.
	 */
	private String selected;

	private boolean inited;

	/**
	 * Creates and returns singletone instance.
	 */
	public static AuthenticationManager getInstance(Context context) {

		if (!instance.inited) {
			instance.init(context);
		}

		// Only the first caller's context is kept, and only its application context, so the field
		// does not hold on to an activity.
		if (instance.applicationContext == null) {
			instance.applicationContext = context.getApplicationContext();
		}

		return instance;
	}

	/**
	 * Inits instance.
	 */
	public void init(Context context) {

		this.types = context.getResources().getStringArray(
				R.array.authenticationType);

		SharedPreferences prefs = context.getSharedPreferences(context
				.getPackageName() + ".pref", Context.MODE_PRIVATE);

		// With nothing stored, selected becomes NONE, for which getLockIntent returns null.
		this.selected = prefs.getString(TYPE, NONE);
	}

	public String getCurrentType() {
		return this.selected;
	}

	public Intent getLockIntent(Activity activity) {

		// NONE and any unknown value fall through to the final null, just as a null selection
		// does.
		if (this.selected == null) {
			return null;
		} else if (this.selected.equals(PIN)) {
			return new Intent(activity, PinActivity.class);
		} else if (this.selected.equals(PATTERN)) {
			return new Intent(activity, PatternActivity.class);
		}
		return null;
	}

	public Intent getLockSettingsIntent(Activity activity, String type) {

		if (type == null || type.equals(NONE)) {
			return null;
		} else if (type.equals(PIN)) {
			Intent pinIntent = new Intent(activity, PinActivity.class);
			// The "set" extra asks the target screen to record a new code instead of checking one;
			// PatternActivity reads it to start its two-step setup.
			pinIntent.putExtra("set", true);
			return pinIntent;
		} else if (type.equals(PATTERN)) {
			Intent patternIntent = new Intent(activity, PatternActivity.class);
			patternIntent.putExtra("set", true);
			return patternIntent;
		}
		return null;
	}

	public void setCurrentType(Context c, String type) {

		SharedPreferences prefs = c.getSharedPreferences(c.getPackageName()
				+ ".pref", Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = prefs.edit();

		ed.putString(TYPE, type);

		// commit writes synchronously, so the stored type is on disk before the cached value
		// changes.
		ed.commit();

		this.selected = type;
	}
}
