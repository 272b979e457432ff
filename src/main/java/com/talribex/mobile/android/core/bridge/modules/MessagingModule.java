/*
 * Opens an SMS or email composer in another app, prefilled from the JSON parameter of the call.
 * execute reads subject, body, to, cc, bcc and attachments from the "options" object, falling back
 * to empty text or null arrays, then picks the function by name without regard to case. Email
 * attachments are storage keys; getUriFromKey turns each one into a file URI by looking it up for
 * the current user under this bridge's storage id. "supportAttachments" only reports which
 * composer accepts attachments. Each path answers the callId once through the listener when the
 * listener is not null.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.KeyValueItem;
import com.talribex.mobile.android.core.storage.UserItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingModule implements RBCModule {

	private final RBCAndroidBridgeInterface rbc;
	/**
	 * Holds the attachment keys of the latest call only; execute resets it to null before parsing,
	 * and passes the value on to composeEmail as an argument.
	 */
	private String[] attachments;

	public MessagingModule(RBCAndroidBridgeInterface rbc) {
		this.rbc = rbc;
	}

	public static String getModuleName() {
		return "messaging";
	}

	@Override
	public void onStartActivity(Context context) {
	}

	@Override
	public void execute(Context context, String module, String function, String callId, String jsonParameter,
						RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		String[] to = null;
		String[] cc = null;
		String[] bcc = null;
		String subject = "";
		String body = "";
		attachments = null;

		// A parse error is printed but does not fail the call: fields read before it keep their
		// values and the rest stay at their defaults, so the composer may still open.
		if (!TextUtils.isEmpty(jsonParameter)) {

			try {
				JSONObject json = new JSONObject(jsonParameter);
				if (json != null && json.has("options")) {
					JSONObject options = json.getJSONObject("options");
					if (options != null) {

						if (options.has("subject")) {
							subject = options.getString("subject");
						}
						if (options.has("body")) {
							body = options.getString("body");
						}
						to = getStringsArray(options, "to");
						cc = getStringsArray(options, "cc");
						bcc = getStringsArray(options, "bcc");
						attachments = getStringsArray(options,"attachments");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if ("sms".equalsIgnoreCase(function)) {
			composeSms(context,callId,to,body,executionListener);
		} else if ("email".equalsIgnoreCase(function)) {
			composeEmail(context,callId,to,cc,bcc,subject,body,attachments,executionListener);
		} else if ("supportAttachments".equalsIgnoreCase(function)) {
			// The result is sent as the JSON text {"sms":false,"email":true}; composeSms takes no
			// attachments, while composeEmail does.
			JSONObject result = new JSONObject();
			try {
				result.put("sms", false);
				result.put("email", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (executionListener != null) {
				executionListener.result(callId,true,result.toString());
			}
		} else {
			if (executionListener != null) {
				executionListener.error(callId, "Function Not Supported", ErrorCodes.FUNCTION_NOT_SUPPORTED);
			}
		}
	}

	/**
	 * Copies the JSON array under key into a String array, or returns null when the key is missing
	 * or its value is not an array; an element that getString can't read throws JSONException,
	 * which execute catches.
	 */
	private String[] getStringsArray(JSONObject options, String key) throws JSONException {
		String[] result;

		if (options.has(key)) {
			Object values = options.get(key);
			if (values instanceof JSONArray) {
				JSONArray array = (JSONArray) values;
				int size = array.length();
				result = new String[size];
				for (int i = 0; i < size; i++) {
					result[i] = array.getString(i);
				}
			} else {
				result = null;
			}
		} else {
			result = null;
		}
		return result;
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

	private void composeSms(Context context, String callId, String[] to, String body, RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {
		Uri smsNumber;
		String toString = "";
		if(to != null){
			// Recipients are joined with semicolons into one smsto URI, so ["111", "222"] becomes
			// smsto:111;222, and a null list gives smsto: with no number.
			toString = TextUtils.join(";", to);
		}
		smsNumber = Uri.parse("smsto:" + toString);

		final Intent smsIntent = new Intent(Intent.ACTION_SENDTO,smsNumber);
		smsIntent.putExtra("sms_body", body);

		// Checking resolveActivity first turns a missing SMS app into an INTERNAL error instead of
		// an exception from startActivity.
		if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(smsIntent);
			if (executionListener != null) {
				executionListener.result(callId, true, null);
			}
		} else {
			if (executionListener != null) {
				executionListener.error(callId, "SMS app not found", ErrorCodes.INTERNAL);
			}
		}
	}

	public void composeEmail(Context context, String callId, String[] to, String[] cc, String[] bcc , String subject, String body, String[] attachments , RBCAndroidBridgeInterface.ResultExecutionListener executionListener) {

		Intent emailIntent;

		// A null array or exactly one attachment uses ACTION_SEND, which carries a single stream;
		// any other length uses ACTION_SEND_MULTIPLE, which carries a list.
		if(attachments == null || attachments.length == 1){
			emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		}else{
			emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		}

		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("text/plain");

		if(cc !=null){
			emailIntent.putExtra(Intent.EXTRA_CC, cc);
		}
		if(bcc !=null){
			emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
		}

		// This block skips an empty array, so zero keys attach nothing even though the
		// multiple-send action was chosen.
		if (attachments != null && attachments.length >0) {

			// The user is loaded once, so every key is looked up for the same user.
			UserItem currentUser = UserItem.getCurrentUser(context,DBHelper.getInstance(context));

			if(attachments.length == 1){
				// A key that does not resolve leaves EXTRA_STREAM unset, and the email opens
				// without the attachment instead of failing.
				Uri uri = getUriFromKey(context, currentUser, attachments[0]);
				if (uri != null) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}else{
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (String file : attachments) {
					// Unresolved keys are dropped, so three keys with one missing attach two
					// files.
					Uri uri = getUriFromKey(context, currentUser, file);
					if (uri != null) {
						uris.add(uri);
					}
				}

				emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
			}
		}

		if(emailIntent.resolveActivity(context.getPackageManager()) != null){
			// setFlags replaces any earlier flags, which is why the read grant is added after it;
			// NEW_TASK allows starting the composer from a context that is not an activity.
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Lets the email app read attachments given as content URIs.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(emailIntent);
			if (executionListener != null) {
				executionListener.result(callId, true, null);
			}
		} else {
			if (executionListener != null) {
				executionListener.error(callId, "Email app not found", ErrorCodes.INTERNAL);
			}
		}
	}

	/**
	 * Resolves a storage key in this bridge's storage to a URI of its file. Returns null when there
	 * is no item, no path, a different value type, or no file on disk.
	 */
	private Uri getUriFromKey(Context context, UserItem currentUser, String attachment) {
		Uri result = null;
		// The lookup is scoped to the current user and to this bridge's storage id, so the same
		// key saved under another storage id yields no file.
		KeyValueItem keyValueItem = KeyValueItem.getKeyValueItemForKey(DBHelper.getInstance(context), currentUser,
				rbc.getStorageId(), attachment, false);

		if (keyValueItem != null) {
			String path = keyValueItem.path;
			// Only items stored as files (appStorage keeps values over 4096 characters in files) can be attached
			if (path != null && keyValueItem.valueType == KeyValueItem.ContentType.LARGE_STRING) {
				File file = new File(path);
				if(file.exists()) {
					// From Android 7 a file URI handed to another app makes startActivity throw, so
					// the file goes through this app's FileProvider (see the manifest).
					result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
							: Uri.fromFile(file);
				}
			}
		}

		return result;
	}


}
