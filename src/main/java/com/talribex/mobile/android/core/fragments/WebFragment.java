/*
 * Hosts one web view in a retained fragment, loads a URL after copying the current user's session
 * cookie into the WebView cookie store, and passes lifecycle events to JavaScript bridge objects.
 * newInstance puts the URL and the initial flag into the arguments. onCreate reads them,
 * onCreateView builds the web view and its bridge, and onActivityCreated starts the first load
 * through openUrl unless it is restoring saved state. openUrl either shows the error page, when
 * the revoke-profile preference is set, or runs CookieUpdateTask, which waits one second off the
 * UI thread and then sets cookies and loads the page. The error overlay sits above the web view in
 * content and blocks back navigation until openUrl removes it.
 */
package com.talribex.mobile.android.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talribex.mobile.android.core.ActivityOnScrollListener;
import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.RBCWebView;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.core.util.ImageUtil;
import com.talribex.mobile.android.core.util.ThemeManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebFragment extends Fragment {
	public static final String TAG = "WebFragment";
	public static final String ARG_URL = "url_arg";

	public static final String ARG_INITIAL = "initial";

	/**
	 * URL read from the arguments in onCreate and used for the first load and the storage id;
	 * initialUrl below is set only through its setter, never from the arguments.
	 */
	private String url;
	private RBCWebView rbcWebView;

	/**
	 * Start, stop, pause and resume events go to every element; intents, activity results and
	 * button presses go only to the last one.
	 */
	private List<RBCAndroidBridgeInterface> rbcBridgeInterfaces;

	/**
	 * Container for the web view's layout and, while an error is shown, the error overlay on top
	 * of it.
	 */
	private FrameLayout content;
	/**
	 * Non-null only while the error overlay is attached; showErrorPage skips when it is set and
	 * canGoBack returns false.
	 */
	private View notFoundView;
	private String initialUrl;
	private boolean initialLoad;
	/**
	 * Set by newInstance and replaced on every openUrl call, which also passes it to the web view.
	 */
	private ApplicationItem applicationItem;

    // -----------------------------------------------------------
    // Life Cycle
    // -----------------------------------------------------------

    /**
     * Creates a new web fragment with an url and some extra args.
     */
    public static WebFragment newInstance(String url, boolean isInitial, ApplicationItem applicationItem) {
        // A null URL yields no fragment at all, so callers must check the result.
        if (url == null) {
            return null;
        }

		WebFragment fragment = new WebFragment();
		// The application item and initial URL are plain fields, not Bundle entries, so
		// getArguments supplies only the URL and the initial flag.
		fragment.setApplicationItem(applicationItem);
		fragment.setInitialUrl(url);
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_INITIAL, isInitial);
        fragment.setArguments(args);
        return fragment;
    }

	private void setApplicationItem(ApplicationItem applicationItem) {
		this.applicationItem = applicationItem;
	}

	public WebFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment object, with its fields and bridge list, survives configuration changes
		// while its view is rebuilt, which is why onCreateView can find bridges left from an
		// earlier view.
		setRetainInstance(true);
		if (getArguments() != null) {
			url = getArguments().getString(ARG_URL);
			initialLoad = getArguments().getBoolean(ARG_INITIAL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (rbcWebView != null) {
			// Stores the web view's back/forward state in the fragment's bundle so
			// onActivityCreated can restore it instead of loading again.
			rbcWebView.saveState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (rbcWebView != null) {
			rbcWebView.onPause();
		}

		if (rbcBridgeInterfaces != null) {
			for (RBCAndroidBridgeInterface rbcAndroidBridgeInterface : rbcBridgeInterfaces) {
				rbcAndroidBridgeInterface.onPauseActivity(getActivity());
			}
		}
	}

	/**
	 * Fragment has no onNewIntent callback, so the host activity must call this itself; only the
	 * newest bridge is told.
	 */
	public void onNewIntent(Intent intent) {
		if (rbcBridgeInterfaces != null) {
			RBCAndroidBridgeInterface rbcAndroidBridgeInterface = rbcBridgeInterfaces.get(rbcBridgeInterfaces.size() - 1);
			rbcAndroidBridgeInterface.onNewIntent(getActivity(), intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rbcWebView != null) {
			rbcWebView.onResume();
		}

		if (rbcBridgeInterfaces != null) {
			for (RBCAndroidBridgeInterface rbcAndroidBridgeInterface : rbcBridgeInterfaces) {
				rbcAndroidBridgeInterface.onResumeActivity(getActivity());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web, container, false);
		content = (FrameLayout)view.findViewById(R.id.content_frame);

		// A new web view is built each time the view is created, replacing the retained reference
		// to any earlier one.
		rbcWebView = new RBCWebView(getActivity());
		rbcWebView.setInitialLoading(initialLoad);
		// The host activity must implement ActivityOnScrollListener or this cast throws
		// ClassCastException.
		rbcWebView.setOnScrollChangeListener((ActivityOnScrollListener) getActivity());
		content.addView(rbcWebView.getLayout());

		RBCAndroidBridgeInterface bridgeInterface = new RBCAndroidBridgeInterface(rbcWebView);
		// The same bridge object is registered under two JavaScript names, so pages that use
		// either name reach it; the prefix argument is passed unchanged.
		rbcWebView.fixWebViewJSInterface(bridgeInterface, "RBCAndroidBridgeInterface", "_gbjsfix:");
		rbcWebView.fixWebViewJSInterface(bridgeInterface, "__AndroidBridgeInterface", "_gbjsfix:");

		// Because the instance is retained, a rebuilt view finds the bridges of the old one, whose
		// tasks are stopped before the list holds only the new bridge. The last element is always
		// the newest and is the only one that receives intents, activity results and button presses.
		if (rbcBridgeInterfaces == null) {
			rbcBridgeInterfaces = new ArrayList<>();
		}
		for (RBCAndroidBridgeInterface bridge : rbcBridgeInterfaces) {
			bridge.stopTasks(getActivity());
		}
		rbcBridgeInterfaces.clear();

		rbcBridgeInterfaces.add(bridgeInterface);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (rbcBridgeInterfaces != null) {
			for (RBCAndroidBridgeInterface rbcAndroidBridgeInterface : rbcBridgeInterfaces) {
				rbcAndroidBridgeInterface.onStartActivity(getActivity());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (rbcBridgeInterfaces != null) {
			for (RBCAndroidBridgeInterface rbcAndroidBridgeInterface : rbcBridgeInterfaces) {
				rbcAndroidBridgeInterface.onStopActivity(getActivity());
			}
		}
	}

	public boolean canGoBack() {
		// False while the error overlay is shown, so a back press goes to the host rather than to
		// history hidden under the overlay.
		return notFoundView == null && rbcWebView != null && rbcWebView.canGoBack();
	}

	public void goBack() {
		if (rbcWebView != null) {
			rbcWebView.goBack();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null bundle means a fresh start: set the storage id, give each bridge the start URL,
		// then load; otherwise the saved history is restored and no cookie task runs.
		if (savedInstanceState == null) {
			rbcWebView.setInitialLoading(initialLoad);
			rbcWebView.setStorageId(url);

			if (rbcBridgeInterfaces != null) {
				for (RBCAndroidBridgeInterface rbcAndroidBridgeInterface : rbcBridgeInterfaces) {
					rbcAndroidBridgeInterface.setInitialUrl(url);
				}
			}

			openUrl(url, applicationItem);
		} else {
			if (rbcWebView != null) {
				rbcWebView.restoreState(savedInstanceState);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (rbcBridgeInterfaces != null) {
			RBCAndroidBridgeInterface bridgeInterface = rbcBridgeInterfaces.get(rbcBridgeInterfaces.size() - 1);
			bridgeInterface.onActivityResult(getActivity(), requestCode, resultCode, data);
		}
	}

	public void stopLoading() {
		final Activity activity = getActivity();
		if (activity != null) {
			// WebView calls must run on the UI thread, so the work is posted there and any thread
			// can call this; it does nothing once the fragment has no activity.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (rbcWebView != null) {
						rbcWebView.stopLoading();
					}

					stopTasks();
				}
			});
		}
	}

	/**
	 * Clears the old page and any error overlay, then either shows the wrong-profile page or
	 * refreshes cookies and loads the URL through CookieUpdateTask.
	 */
	public void openUrl(String url, ApplicationItem applicationItem) {
		this.applicationItem = applicationItem;

		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ActionBarActivity) activity).getSupportActionBar().show();
				}
			});
		}

		if (rbcWebView != null) {
			rbcWebView.setApplicationItem(applicationItem);
			// Stopping and clearing history keeps back navigation from returning to the previous
			// page once the new one loads.
			rbcWebView.stopLoading();
			rbcWebView.clearHistory();
		}

		// Removing the overlay both reveals the web view and lets showErrorPage show a new error
		// later, since it skips while notFoundView is set.
		if (notFoundView != null && content != null) {
			content.removeView(notFoundView);
			notFoundView = null;
		}

		boolean isRevokeProfile = false;
		if (activity != null) {
			// Same preference file, named from the package plus ".pref", that CookieUpdateTask
			// reads for its URL overrides.
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".pref", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				isRevokeProfile = sharedPreferences.getBoolean("is_revoke_profile", false);
			}
		}

		//special case for wrong profile
		if (isRevokeProfile) {
			// In the revoke case no cookie task runs and nothing is loaded; the page shows error
			// code 10000, handled in showErrorPage.
			stopLoading();
			showErrorPage(10000);
		} else {
			//refresh the cookies, then load the page
			UserItem userItem = UserItem.getCurrentUser(getActivity(), DBHelper.getInstance(getActivity()));
			// Stays null when there is no current user or no stored cookies; the task then writes
			// an empty cookie for the page's host.
			String cookies = null;

			if (userItem != null && userItem.getCookies() != null) {
				cookies = userItem.getCookies();
			}

			// Each call starts its own task, and the page loads only when that task finishes,
			// about one second later.
			CookieUpdateTask webViewTask = new CookieUpdateTask(cookies, url);
			webViewTask.execute();
		}
	}

	public void rightButtonPressed() {
		if (rbcBridgeInterfaces != null) {
			RBCAndroidBridgeInterface rbcAndroidBridgeInterface = rbcBridgeInterfaces.get(rbcBridgeInterfaces.size() - 1);
			rbcAndroidBridgeInterface.onRightButtonPressed();
		}
	}

	public void leftButtonPressed() {
		if (rbcBridgeInterfaces != null) {
			RBCAndroidBridgeInterface rbcAndroidBridgeInterface = rbcBridgeInterfaces.get(rbcBridgeInterfaces.size() - 1);
			rbcAndroidBridgeInterface.onLeftButtonPressed();
		}
	}

	/**
	 * Detaches the web view's layout from this fragment's container but keeps the reference, so
	 * the view can be handed to another fragment through setContentView.
	 */
	public RBCWebView getContentView() {
		if (content != null) {
			content.removeView(rbcWebView.getLayout());
		}
		return rbcWebView;
	}

	/**
	 * Uses whatever activity is attached, which may be null after detach; each bridge receives it
	 * as is.
	 */
	public void stopTasks() {
		Activity activity = getActivity();
		if (rbcBridgeInterfaces != null) {
			for (RBCAndroidBridgeInterface bridge : rbcBridgeInterfaces) {
				bridge.stopTasks(activity);
			}
		}
	}

	/**
	 * Adopts a web view and bridge moved in from elsewhere: old bridges' tasks are stopped and the
	 * given bridge becomes the only list entry. A null view ignores the call, bridge included. The
	 * list and content must already exist, that is, after onCreateView.
	 */
	public void setContentView(RBCWebView newContentView, RBCAndroidBridgeInterface bridgeInterface) {
		if (newContentView != null) {
			rbcWebView = newContentView;
			for (RBCAndroidBridgeInterface bridge : rbcBridgeInterfaces) {
				bridge.stopTasks(getActivity());
			}

			rbcBridgeInterfaces.clear();
			rbcBridgeInterfaces.add(bridgeInterface);

			rbcWebView.setOnScrollChangeListener((ActivityOnScrollListener) getActivity());

			// Everything in content is removed before the new layout is added, so the moved web
			// view is the only child.
			content.removeAllViews();
			content.addView(newContentView.getLayout());
			content.requestLayout();
			content.invalidate();
		}
	}

	public List<RBCAndroidBridgeInterface> getBridgeInterfaces() {
		return rbcBridgeInterfaces;
	}

	public ViewGroup getContentRoot() {
		return content;
	}


	/**
	 * Replaces the list with an empty one without stopping the tasks of the bridges in the old
	 * list.
	 */
	public void initNewBridgeInterfaces() {
		rbcBridgeInterfaces = new ArrayList<>();
	}

	/**
	 * Shows an overlay chosen by code: 500 shows the service-unavailable text and hides the
	 * button; 404 shows the page-not-found text; 10000 shows the wrong-profile text and a Logout
	 * button. For every code except 500 and 10000, the button reads Logout when the environment
	 * has no menu and Show Menu otherwise. For example, 404 with a menu gives the not-found text
	 * and a Show Menu button. Nothing happens when content is null or an overlay is already shown.
	 */
	public void showErrorPage(final int error) {
		if (content != null && notFoundView == null) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LayoutInflater layoutInflater = LayoutInflater.from(activity);
						// Inflated against content only for its layout parameters; it is attached
						// at the end, after styling.
						notFoundView = layoutInflater.inflate(R.layout.error_page, content, false);

						//set correct icon
						ImageView imageView = (ImageView) notFoundView.findViewById(R.id.image);
						if (imageView != null) {
							int selectedColor = ThemeManager.getInstance(activity).getSelectedColor();
							int colorGray = activity.getResources().getColor(R.color.gray_with_transparent);

							Drawable drawable = imageView.getDrawable();

							if (drawable instanceof BitmapDrawable) {
								// The icon is recolored through its alpha mask, then drawn onto a
								// new ARGB bitmap at paint alpha 60 of 255, about 24% opacity.
								Bitmap alpha = ImageUtil.extractAlphaAndSetColor(getActivity(), true, ((BitmapDrawable) drawable).getBitmap());
								Bitmap finalBitmap = Bitmap.createBitmap(alpha.getWidth(), alpha.getHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(finalBitmap);
								Paint paint = new Paint();
								paint.setAlpha(60);
								canvas.drawBitmap(alpha, 0, 0, paint);
								if (finalBitmap != null) {
									imageView.setImageBitmap(finalBitmap);
								}
							}

							//now the text
							TextView textView = (TextView) notFoundView.findViewById(R.id.text);
							if (error == HttpURLConnection.HTTP_INTERNAL_ERROR) {
								textView.setText(activity.getString(R.string.service_unavailable));
							} else if (error == HttpURLConnection.HTTP_NOT_FOUND) {
								textView.setText(activity.getString(R.string.page_not_found));
							} else if (error == 10000) {
								// This page replaces the load, so loading is stopped and the
								// host's progress indicator and action bar are hidden.
								stopLoading();

								//set text
								textView.setMovementMethod(LinkMovementMethod.getInstance());
								textView.setAutoLinkMask(Linkify.ALL);
								textView.setLinksClickable(true);

								((WebActivity)getActivity()).stopLoading();
								((WebActivity)getActivity()).hideProgress();
								((WebActivity)getActivity()).showActionBar(false);

								textView.setMovementMethod(LinkMovementMethod.getInstance());
								textView.setAutoLinkMask(Linkify.ALL);
								textView.setLinksClickable(true);
								// Builds wrong_profile1, spaces, the support number as a clickable
								// span, a space, then wrong_profile2.
								SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.wrong_profile1));
								stringBuilder.append(" ");
								SpannableString spannableString = new SpannableString(getString(R.string.wrong_profile_number));
                                ClickableSpan clickSpan = new ClickableSpan() {

									//open the dialer with the support number
									public void onClick(View textView) {
										// ACTION_DIAL only fills the number into the dialer, it
										// does not place a call; with no dialer app the exception
										// is swallowed and the tap does nothing.
										Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.wrong_profile_number)));
										try {
											startActivity(in);
										} catch (ActivityNotFoundException ex) {

										}
									}
								};
								// The click span covers the whole number string, from 0 to its
								// length.
								spannableString.setSpan(clickSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								stringBuilder.append(" ");
								stringBuilder.append(spannableString);
								stringBuilder.append(" ");
								stringBuilder.append(getString(R.string.wrong_profile2));
								textView.setText(stringBuilder);
							}

							textView.setBackgroundColor(selectedColor);
							textView.setTextColor(Color.WHITE);
							textView.setLinkTextColor(Color.BLUE);

							//set the button color and action
							Button refreshTextView = (Button) notFoundView.findViewById(R.id.refresh);
							refreshTextView.setTextColor(Color.WHITE);

							// A StateListDrawable uses the first state that matches, so the
							// pressed gray is listed before the enabled theme color to take
							// priority while pressed.
							StateListDrawable refreshBackground = new StateListDrawable();
							refreshBackground.addState(new int[] {android.R.attr.state_pressed},new ColorDrawable(colorGray));
							refreshBackground.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(selectedColor));

							// setBackground exists only from API 16, one level above
							// ICE_CREAM_SANDWICH_MR1, so older devices use the deprecated
							// setBackgroundDrawable.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								refreshTextView.setBackground(refreshBackground);
							} else {
								refreshTextView.setBackgroundDrawable(refreshBackground);
							}

							EnvironmentManager.EnvObject environment = EnvironmentManager.getInstance().getActiveEnv();
							// Decides the button only for codes other than 500 and 10000, which
							// are handled first.
							boolean noMenu = environment.isNoMenu();

							if (error == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                refreshTextView.setVisibility(View.GONE);
                            } else if (error == 10000)  {
								refreshTextView.setText("Logout");
								refreshTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((WebActivity)activity).startLogout();
									}
								});
							} else if (noMenu) {
								refreshTextView.setText("Logout");
								refreshTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((WebActivity)activity).startLogout();
									}
								});
							} else {
								refreshTextView.setText("Show Menu");

								refreshTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										((WebActivity)activity).showMenu();
									}
								});
							}
						}

						// Added last, so it draws above the web view and fills the container.
						content.addView(notFoundView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
				});
			}
		}
	}

	/**
	 * onPreExecute prepares the cookie manager on the UI thread, doInBackground only sleeps one
	 * second and its result is ignored, and onPostExecute writes the cookies, loads the page and
	 * closes the menu, back on the UI thread.
	 */
	private class CookieUpdateTask extends AsyncTask<String, Void, Boolean> {
		CookieManager cookieManager;
		String sessionCookie;
		String urlString;
		/**
		 * Stays null when the string is not a valid URL; the task then sets no cookies and loads
		 * nothing, but still closes the menu.
		 */
		URL url = null;

		public CookieUpdateTask(String sessionCookie, String urlString){
			this.sessionCookie = sessionCookie;
			this.urlString = urlString;

			try {
				this.url = new URL(urlString);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// The sync manager must be created here before CookieSyncManager.getInstance is used
			// in onPostExecute.
			CookieSyncManager.createInstance(rbcWebView.getContext());
			cookieManager = CookieManager.getInstance();
			// Expired cookies are dropped before new ones are written.
			cookieManager.removeExpiredCookie();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//short delay before the cookies are set
			SystemClock.sleep(1000);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Activity activity = getActivity();
			if (activity != null) {
				if (url != null) {
					cookieManager.setAcceptCookie(true);

					if (sessionCookie != null) {
						cookieManager.setCookie(url.getHost(), sessionCookie);
					} else {
						// An empty value is written when there is no session cookie.
						cookieManager.setCookie(url.getHost(), "");
					}

					EnvironmentManager.EnvObject env = EnvironmentManager.getInstance().getActiveEnv();
					// The session cookie is also set for the environment's web and API hosts, each
					// only when the matching preference override ("url" or "apiUrl") is empty and
					// the environment defines that URL.
					if (env != null) {
						SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".pref", Context.MODE_PRIVATE);
						// This local url shadows the task's URL field for the rest of the block.
						String url = sharedPreferences.getString("url", null);
						if (TextUtils.isEmpty(url)) {
							if (!TextUtils.isEmpty(env.getUrl())) {
								URI uri = URI.create(env.getUrl());
								cookieManager.setCookie(uri.getHost(), sessionCookie);
							}
						}

						String apiUrl = sharedPreferences.getString("apiUrl", null);
						if (TextUtils.isEmpty(apiUrl)) {
							if (!TextUtils.isEmpty(env.getApiUrl())) {
								URI uri = URI.create(env.getApiUrl());
								cookieManager.setCookie(uri.getHost(), sessionCookie);
							}
						}
					}

					// Pushes the cookie changes to the WebView's cookie storage before the page is
					// requested.
					CookieSyncManager.getInstance().sync();
				}

				// Loading happens only here, after the cookies are written, so the first request
				// carries the session cookie.
				if (url != null) {
					rbcWebView.setStorageId(urlString);
					rbcWebView.loadUrl(urlString);
				}

				((ActivityOnScrollListener)activity).closeMenu();
			}
		}
	}

	public View getNotFoundView() {
		return notFoundView;
	}

	/**
	 * Set by newInstance alongside the arguments but kept only as a field.
	 */
	public void setInitialUrl(String initialUrl) {
		this.initialUrl = initialUrl;
	}

	public String getInitialUrl() {
		return initialUrl;
	}
}
