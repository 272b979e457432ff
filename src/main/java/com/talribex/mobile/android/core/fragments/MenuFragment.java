/*
 * Builds the side menu of a web-app shell: first a list of the user's profiles (namespaces), then
 * the apps of the selected profile followed by a spacer, Settings and Logout rows. The flow runs
 * from setNamespacesState through a server profile request to showNameSpaces, which auto-selects,
 * uses a favorite or waits for a tap in handleNamespace, and then to setAppsState and showApps,
 * which draws rows from the local database and loads icons through a cookie-aware Picasso
 * instance. The state field records which list is on screen; the connectivity receiver, the
 * profile-update callback and onResume use it to decide whether to redraw the app list. Listeners
 * and the receiver are registered in onResume and removed in onPause. A push listener opens the
 * app whose path matches the last push scheme.
 */
package com.talribex.mobile.android.core.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talribex.mobile.android.core.GCMRegistrationIntentService;
import com.talribex.mobile.android.core.PushHelper;
import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.storage.ApplicationItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.ui.ExtendedImageView;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.core.util.ImageDownloader;
import com.talribex.mobile.android.core.util.ImageUtil;
import com.talribex.mobile.android.core.util.ProfileManager;
import com.talribex.mobile.android.core.util.ThemeManager;
import com.talribex.mobile.android.core.util.ToastHelper;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ProfileManager calls done(profileId) after app data changes, and PushHelper calls updateUrl;
 * both callbacks are registered only between onResume and onPause.
 */
public class MenuFragment extends Fragment implements ProfileManager.AppsUpdateListener, PushHelper.OnUrlUpdateListener {
    public static final String TAG = "MenuFragment";
    /**
     * Values of the state field. Its initial value 0 matches neither, so the receiver, onResume
     * and done do not redraw until showNameSpaces or showApps has run once.
     */
    public static final int NAMESPACES = 1;
    public static final int APPS = 2;
    /**
     * Size of the fixed pool created on each Picasso rebuild.
     */
    private static final int THREADS_FOR_IMAGE_LOADING = 3;

    private Picasso picasso;
    private ExecutorService imageExecutor;
    /**
     * Set to APPS by showApps and to NAMESPACES by showNameSpaces, synchronously, before any UI
     * work is posted.
     */
    private int state;
    /**
     * Cookie that the current Picasso downloader was built with, compared on each
     * obtainCookieAndInitImageDownload call.
     */
    private String lastCookies;
    /**
     * Last clicked menu row. A Settings click repaints this row in normal colors before replacing
     * it.
     */
    private View selectedView;
    /**
     * Whether the Settings row is drawn highlighted. An app click and reset both clear it.
     */
    private boolean settingSelected;
    /**
     * index.html URL of the last app opened from a row click, or one set through setInitialUrl.
     * updateUrl skips a push whose scheme path already appears here.
     */
    private String initialUrl;

    /**
     * App whose row showApps highlights. It is matched by id, and null means no app row is
     * highlighted.
     */
    private ApplicationItem currentApp;

    private View noConnectionView;
    /**
     * Written only by the connectivity receiver, so it stays false until the first broadcast
     * arrives.
     */
    private boolean noConnection;
    /**
     * True when the fragment acts as a drawer over the web view. It gates the offline banner and
     * the action-bar title, and decides whether a click calls openUrl or createMenu.
     */
    private boolean isMenu;
    private boolean isUpdatingNow;

    /**
     * On each connectivity broadcast, recomputes noConnection, shows or hides the banner only in
     * menu mode, and redraws the app list so each row's offline label follows the new state.
     */
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // No active network, or one that is not available or not connected, counts as offline.
            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                noConnection = true;
                if (noConnectionView != null && isMenu) {
                    noConnectionView.setVisibility(View.VISIBLE);
                }
            } else {
                noConnection = false;
                if (noConnectionView != null && isMenu) {
                    noConnectionView.setVisibility(View.GONE);
                }
            }

            // Only the app list is redrawn. In the NAMESPACES state the profile list stays as it
            // is. The profile id is looked up fresh from the database, and -1 is passed when no
            // profile is selected.
            if (state == MenuFragment.APPS) {
                UserItem userItem = UserItem.getCurrentUser(RBCApplication.getApplication(), DBHelper.getInstance(RBCApplication.getApplication()));
                ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(RBCApplication.getApplication()), userItem.getId());
                if (profileItem != null) {
                    showApps(profileItem.getId());
                } else {
                    showApps(-1);
                }
            }
        }
    };

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isMenu() {
        return isMenu;
    }

    /**
     * Leaving menu mode hides the banner at once. Entering menu mode does not show it; that
     * happens on the next offline broadcast.
     */
    public void setIsMenu(boolean isMenu) {
        this.isMenu = isMenu;
        if (noConnectionView != null && !isMenu) {
            noConnectionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_left_menu, container, false);
        // Kept so the receiver and setIsMenu can toggle the banner; it stays null until the view
        // is created.
        noConnectionView = view.findViewById(R.id.no_connection);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Shows progress and asks the server for the user's profiles with the stored cookies and the
     * active environment. On success, the revoke flag in preferences either stops with the error
     * page or lets showNameSpaces draw the list. On any error, a toast is shown and the session is
     * logged out. UI work in the callbacks is posted through runOnUiThread.
     */
    public void setNamespacesState(boolean selectFavorites) {
        if (getActivity() != null) {
            ((WebActivity) getActivity()).showProgress();
        }
        UserItem userItem = UserItem.getCurrentUser(getActivity(), DBHelper.getInstance(getActivity()));
        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
        ProfileManager.getInstance().requestMe(userItem, userItem.getCookies(), envObject, new ProfileManager.RequestMeListener() {
            @Override
            public void done(ProfileItem profileItem) {
                final Activity activity = getActivity();
                if (activity != null) {
                    boolean isRevokeProfile = false;
                    // The preferences file is named after the package with a ".pref" suffix;
                    // setAppsState and showNameSpaces read the same file.
                    SharedPreferences preferences = RBCApplication.getApplication().getSharedPreferences(RBCApplication.getApplication().getPackageName() + ".pref", Context.MODE_PRIVATE);
                    if (preferences != null) {
                        isRevokeProfile = preferences.getBoolean("is_revoke_profile", false);
                    }

                    // Returning here skips showNameSpaces, so state and the menu contents stay
                    // unchanged while the error page shows.
                    if (isRevokeProfile) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((WebActivity) activity).stopLoading();
                                ((WebActivity) activity).showErrorPage(10000);
                            }
                        });

                        return;
                    }
                }

                // showNameSpaces posts its own UI work, so it is called directly from the callback
                // thread.
                showNameSpaces(selectFavorites);
            }

            @Override
            public void error(ProfileItem profileItem) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every requestMe error ends the session through startLogout after the
                            // toast, with no retry.
                            ToastHelper.showToast(RBCApplication.getApplication(), Gravity.CENTER, "Sorry, something going wrong", 5);
                            ((WebActivity) activity).startLogout();
                        }
                    });
                }

            }
        });

    }

    /**
     * Registered on the activity, not the fragment, and paired with unregisterReceiver in onPause.
     */
    private void registerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        final Activity activity = getActivity();

        if (activity != null) {
            activity.registerReceiver(connectionChangeReceiver, filter);
        }
    }

    /**
     * Hides the action bar outside menu mode, shows progress, refreshes Picasso and draws the apps
     * already stored for the profile. If the "request_apps" preference is true (the default), it
     * then asks the server for the apps and redraws on both done and error, so progress is hidden
     * and the database contents are shown either way.
     */
    public void setAppsState(final long profileId) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (!isMenu) {
                ((WebActivity)activity).showActionBar(false);
            }

            ((WebActivity)activity).showProgress();
            // Must run before showApps so icon requests go through a Picasso built with the
            // current session cookie.
            obtainCookieAndInitImageDownload(getActivity());
            SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".pref", Context.MODE_PRIVATE);
            boolean requestApps = preferences.getBoolean("request_apps", true);
            // Drawing from the database first lets the list appear before any network reply.
            showApps(profileId);
            if (requestApps) {
                UserItem userItem = UserItem.getCurrentUser(getActivity(), DBHelper.getInstance(getActivity()));
                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                ProfileManager.getInstance().requestApps(userItem, profileId, userItem.getCookies(), envObject, new ProfileManager.RequestAppsListener() {
                    @Override
                    public void done(EnvironmentManager.EnvObject envObject) {
                        showApps(profileId);
                    }

                    @Override
                    public void error(EnvironmentManager.EnvObject envObject) {
                        showApps(profileId);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the app list for the selected profile on resume, which also refreshes the icon
        // cookie. Without a selected profile nothing is redrawn.
        if (state == APPS) {
            UserItem userItem = UserItem.getCurrentUser(RBCApplication.getApplication(), DBHelper.getInstance(RBCApplication.getApplication()));
            ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(RBCApplication.getApplication()), userItem.getId());
            if (profileItem != null) {
                setAppsState(profileItem.getId());
            }
        }

        // The three registrations here are undone in the same set in onPause.
        ProfileManager.getInstance().addOnChangeListener(this);
        registerIntentFilter();
        PushHelper.getInstance().addPushListener(this);
        View view = getView();
        if (view != null) {
            // Runs updateUrl 2000 ms after resume so a push received while paused can still open
            // its app.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUrl();
                }
            }, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registrations made in onResume.
        ProfileManager.getInstance().removeOnChangeListener(this);
        getActivity().unregisterReceiver(connectionChangeReceiver);
        PushHelper.getInstance().removePushListener(this);
    }

    /**
     * Icons need the session cookie for the API host. Picasso is rebuilt only on the first call or
     * when that cookie changes, and each rebuild shuts the previous Picasso and its pool down and
     * creates a new fixed pool of 3 threads.
     */
    private void obtainCookieAndInitImageDownload(Context context) {
        // Stays null when there is no active environment. TextUtils.equals treats two nulls as
        // equal, so a null cookie alone does not force a rebuild.
        String cookie = null;
        CookieSyncManager.createInstance(context);
        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
        if (envObject != null) {
            cookie = CookieManager.getInstance().getCookie(envObject.getApiUrl());
        }

        // For example, the first call has picasso null and builds one. A later call with the same
        // cookie keeps it, and a call after the cookie changed from "a" to "b" rebuilds it with
        // "b".
        if (!TextUtils.equals(this.lastCookies, cookie) || picasso == null) {
            this.lastCookies = cookie;
            if (picasso != null) {
                // The old Picasso and its pool are shut down before being replaced, so each
                // rebuild leaves only one pool in use.
                picasso.shutdown();
                imageExecutor.shutdown();
            }
            ImageDownloader imageDownloader = new ImageDownloader(cookie);
            imageExecutor = Executors.newFixedThreadPool(THREADS_FOR_IMAGE_LOADING);
            this.picasso = new Picasso.Builder(context).executor(imageExecutor).downloader(imageDownloader).build();
        }
    }

    /**
     * Sets state to APPS, then on the UI thread clears menu_layout and adds one row per stored app
     * for the profile, a blank spacer, a Settings row and a Logout row. Row clicks call it again
     * so the highlight moves to the clicked entry.
     */
    private void showApps(final long profileId) {
        // Set before the activity check, so state becomes APPS even when the fragment is detached,
        // and later receiver or onResume calls then redraw apps.
        state = APPS;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebActivity) activity).hideProgress();
                    if (!MenuFragment.this.isMenu) {
                        ActionBar actionBar = ((WebActivity) activity).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(activity.getString(R.string.app_name));
                        }
                    }

                    // A null result skips the app rows but still adds the spacer, Settings and
                    // Logout.
                    ApplicationItem[] applications = ApplicationItem.getApplicationItemsForProfile(DBHelper.getInstance(RBCApplication.getApplication()), profileId);

                    ViewGroup view = (ViewGroup) MenuFragment.this.getView();
                    ViewGroup menuLayout = null;
                    if (view != null) {
                        // Clearing first makes each call replace the whole list instead of
                        // appending to it.
                        menuLayout = (ViewGroup) view.findViewById(R.id.menu_layout);
                        menuLayout.removeAllViews();
                    }

                    // Without a view, nothing is drawn; only state and the progress and title
                    // changes apply.
                    if (view != null) {
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (applications != null) {
                            for (final ApplicationItem applicationItem : applications) {
                                View newView = inflater.inflate(R.layout.left_menu_item, menuLayout, false);
                                TextView textView = (TextView) newView.findViewById(R.id.title);
                                final TextView noConnectionTextView = (TextView) newView.findViewById(R.id.no_connection_text);
                                textView.setText(applicationItem.getTitle());

                                // When offline, the label shows if the app lacks the
                                // SUPPORT_OFFLINE_ON bit, or has it but isOffline() is false. For
                                // example, offline with the bit set and isOffline() true hides the
                                // label; online always hides it.
                                if (noConnection && ((applicationItem.getCompatibility() & ApplicationItem.SUPPORT_OFFLINE_ON) == 0 || ((applicationItem.getCompatibility() & ApplicationItem.SUPPORT_OFFLINE_ON) == ApplicationItem.SUPPORT_OFFLINE_ON && !applicationItem.isOffline()))) {
                                    noConnectionTextView.setVisibility(View.VISIBLE);
                                } else {
                                    noConnectionTextView.setVisibility(View.GONE);
                                }

                                final ExtendedImageView icon = (ExtendedImageView) newView.findViewById(R.id.icon);
                                int defaultColor;
                                // The highlight is chosen by id, so an item read again from the
                                // database still matches currentApp.
                                if (currentApp != null && applicationItem.getId() == currentApp.getId()) {
                                    textView.setTextColor(ThemeManager.getInstance(activity).getSelectedColor());
                                    noConnectionTextView.setTextColor(ThemeManager.getInstance(activity).getSelectedColor());
                                    newView.setBackgroundColor(ThemeManager.getInstance(activity).getSelectedBackgroundColor());
                                    icon.setActive(true);
                                    defaultColor = ThemeManager.getInstance(activity).getSelectedColor();
                                } else {
                                    textView.setTextColor(ThemeManager.getInstance(activity).getNormalColor());
                                    noConnectionTextView.setTextColor(ThemeManager.getInstance(activity).getNormalColor());
                                    newView.setBackgroundColor(ThemeManager.getInstance(activity).getNormalBackgroundColor());
                                    icon.setActive(false);
                                    defaultColor = ThemeManager.getInstance(activity).getNormalColor();
                                }

                                // The placeholder is the default icon tinted with the row's text
                                // color, so it matches the selected or normal look until the real
                                // icon loads.
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_default_off);

                                BitmapDrawable drawable = null;
                                if (bitmap != null) {
                                    drawable = ImageUtil.updateDrawableColor(MenuFragment.this.getResources(), defaultColor, bitmap);
                                }

                                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                                // Ensures one leading slash: "mail" becomes "/mail", while "/mail"
                                // is unchanged.
                                String appName = applicationItem.getName();
                                if (appName != null && !appName.startsWith("/")) {
                                    appName = "/" + appName;
                                }

                                // For example, namespace "ns" and name "mail" give apiUrl +
                                // "/ns/apps/mail/icon.png". Without an active environment the URL
                                // starts with "/".
                                String url = (envObject == null ? "" : envObject.getApiUrl()) + "/" + applicationItem.getNameSpace() + "/apps" + appName + "/icon.png";
                                // picasso is null until setAppsState has run once, for example
                                // when showApps is reached first from the receiver or reset; the
                                // icon request is then skipped.
                                if (picasso != null) {
                                    picasso.load(url).noFade().placeholder(drawable).into(icon);
                                }

                                menuLayout.addView(newView);

                                newView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A click works when online, or offline when the app
                                        // reports isOffline(); otherwise it is ignored and the
                                        // selection fields stay unchanged.
                                        if (!noConnection || applicationItem.isOffline()) {
                                            settingSelected = false;
                                            selectedView = v;
                                            EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                                            // Without an active environment, the click only clears
                                            // settingSelected and records the clicked view.
                                            if (envObject != null) {
                                                currentApp = applicationItem;

                                                String appName = applicationItem.getName();
                                                if (appName != null && !appName.startsWith("/")) {
                                                    appName = "/" + appName;
                                                }
                                                String url = envObject.getApiUrl() + "/" + applicationItem.getNameSpace() + "/apps" + appName + "/index.html";
                                                initialUrl = url;
                                                ((WebActivity) activity).stopLoading();
                                                // In menu mode the URL opens in the existing web
                                                // view; otherwise createMenu receives the URL and
                                                // the app.
                                                if (isMenu) {
                                                    ((WebActivity) activity).openUrl(url, applicationItem, true);
                                                } else {
                                                    ((WebActivity) activity).createMenu(url, applicationItem);
                                                }

                                                // Redraws so the highlight moves to the app just
                                                // stored in currentApp.
                                                showApps(profileId);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        // A blank spacer row built from the namespace layout, with its selection
                        // mark hidden.
                        View emptyView = inflater.inflate(R.layout.namespace_item, menuLayout, false);
                        TextView emptyLineTextView = (TextView) emptyView.findViewById(R.id.title);
                        emptyLineTextView.setText("");
                        ImageView imageView = (ImageView) emptyView.findViewById(R.id.selected);
                        imageView.setVisibility(View.GONE);
                        menuLayout.addView(emptyView);

                        View newView = inflater.inflate(R.layout.left_menu_item, menuLayout, false);
                        TextView textView = (TextView) newView.findViewById(R.id.title);
                        textView.setText("Settings");
                        final ExtendedImageView icon = (ExtendedImageView) newView.findViewById(R.id.icon);
                        icon.setImageResource(R.drawable.icon_settings_off);
                        // The Settings highlight follows settingSelected, not currentApp.
                        if (settingSelected) {
                            textView.setTextColor(ThemeManager.getInstance(activity).getSelectedColor());
                            newView.setBackgroundColor(ThemeManager.getInstance(activity).getSelectedBackgroundColor());
                            icon.setActive(true);
                        } else {
                            textView.setTextColor(ThemeManager.getInstance(activity).getNormalColor());
                            newView.setBackgroundColor(ThemeManager.getInstance(activity).getNormalBackgroundColor());
                            icon.setActive(false);
                        }
                        menuLayout.addView(newView);
                        newView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // currentApp is cleared and settingSelected set before the redraw,
                                // so the app row loses its highlight and Settings gains it. The
                                // two color helpers repaint the old and new rows at once, before
                                // showApps replaces all rows.
                                currentApp = null;
                                settingSelected = true;
                                setDefaultValuesForAppsView(selectedView);
                                selectedView = v;
                                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                                if (envObject != null) {
                                    ((WebActivity) activity).showSettings(isMenu);
                                }

                                ((WebActivity)activity).stopLoading();
                                ((WebActivity) activity).closeMenu();
                                ((WebActivity) activity).showActionBar(true);
                                setSelectedValuesForAppsView(v);
                                showApps(profileId);
                            }
                        });

                        // The Logout row never highlights and leaves currentApp and
                        // settingSelected unchanged; showLogout runs only with an active
                        // environment.
                        newView = inflater.inflate(R.layout.left_menu_item, menuLayout, false);
                        textView = (TextView) newView.findViewById(R.id.title);
                        textView.setText("Logout");
                        ImageView iconLogout = (ImageView) newView.findViewById(R.id.icon);
                        iconLogout.setImageResource(R.drawable.icon_logout_off);
                        menuLayout.addView(newView);
                        newView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedView = v;
                                EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                                if (envObject != null) {
                                    ((WebActivity) activity).showLogout(isMenu);
                                }

                                ((WebActivity) activity).closeMenu();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Repaints only the title color and background of a row group. Null and non-group views are
     * ignored, and the icon's active state is not changed.
     */
    private void setDefaultValuesForAppsView(View view) {
        if (view != null && view instanceof ViewGroup) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setTextColor(ThemeManager.getInstance(view.getContext()).getNormalColor());
            view.setBackgroundColor(ThemeManager.getInstance(view.getContext()).getNormalBackgroundColor());
        }
    }

    /**
     * Selected-color counterpart of setDefaultValuesForAppsView; a row without a title view gets
     * only the background.
     */
    private void setSelectedValuesForAppsView(View view) {
        if (view instanceof ViewGroup) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            if (textView != null) {
                textView.setTextColor(ThemeManager.getInstance(view.getContext()).getSelectedColor());
            }
            view.setBackgroundColor(ThemeManager.getInstance(view.getContext()).getSelectedBackgroundColor());
        }
    }

    /**
     * Sets state to NAMESPACES and reads the user's profiles, then on the UI thread handles three
     * cases. With none it shows "No namespaces". With exactly one it selects that profile and
     * moves on without showing a list. With several it may jump to the stored favorite, or lists
     * them with a check mark on the selected one. The revoke flag is checked at the end of every
     * path except the favorite jump.
     */
    private void showNameSpaces(boolean selectFavorites) {
        state = NAMESPACES;
        final UserItem userItem = UserItem.getCurrentUser(getActivity(), DBHelper.getInstance(getActivity()));
        // Profiles are read on the calling thread, before the UI work is posted.
        final ProfileItem[] profiles = ProfileItem.getProfileItemsForUser(DBHelper.getInstance(RBCApplication.getApplication()), userItem.getId());

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((WebActivity) activity).hideProgress();

                    if (!MenuFragment.this.isMenu) {
                        ActionBar actionBar = ((WebActivity) activity).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle("Profiles");
                        }
                    }

                    ViewGroup view = (ViewGroup) MenuFragment.this.getView();
                    ViewGroup menuLayout = null;
                    if (view != null) {
                        menuLayout = (ViewGroup) view.findViewById(R.id.menu_layout);
                        menuLayout.removeAllViews();
                    }

                    if (profiles == null || profiles.length == 0) {
                        View newView = View.inflate(activity, R.layout.namespace_item, null);
                        TextView textView = (TextView) newView.findViewById(R.id.title);
                        textView.setText("No namespaces");
                        textView.setBackgroundColor(Color.TRANSPARENT);
                        if (menuLayout != null) {
                            menuLayout.addView(newView);
                        }
                    } else if (profiles.length == 1) {
                        // A lone profile is marked selected and saved before the push registration
                        // and the move to apps.
                        profiles[0].setSelected(true);
                        profiles[0].insertOrUpdate();
                        // Push registration starts each time a profile becomes selected, here and
                        // in handleNamespace.
                        GCMRegistrationIntentService.startActionRegister(activity);
                        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                        // With a no-menu environment the web fragment comes to the front instead
                        // of the app list.
                        if (envObject != null && envObject.isNoMenu()) {
                            ((WebActivity) activity).webFragmentOnFront();
                        } else {
                            setAppsState(profiles[0].getId());
                        }

                    } else {
                        if (view != null) {
                            if (selectFavorites) {
                                SharedPreferences preferences = RBCApplication.getApplication().getSharedPreferences(RBCApplication.getApplication().getPackageName() + ".pref", Context.MODE_PRIVATE);
                                // Stored favorite profile id, or -1 when none is stored. If a
                                // listed profile has that id, handleNamespace selects it and the
                                // run returns, skipping the list and the revoke check. An id that
                                // matches no profile falls through to the list.
                                long favorite  = preferences.getLong("favorite", -1);
                                if (favorite != -1) {

                                    if (profiles.length > 0) {
                                        for(ProfileItem profileItem: profiles) {
                                            if (profileItem.getId() == favorite) {
                                                handleNamespace(activity, userItem, profileItem, profiles);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            // If several profiles are flagged selected, the last one in the array
                            // is used.
                            ProfileItem selectedProfile =  null;

                            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            for(final ProfileItem profileItem: profiles) {
                                View newView = inflater.inflate(R.layout.namespace_item, menuLayout, false);
                                TextView textView = (TextView) newView.findViewById(R.id.title);
                                textView.setText(profileItem.getNameSpace());
                                View sign = newView.findViewById(R.id.selected);
                                if (profileItem.isSelected()) {
                                    sign.setVisibility(View.VISIBLE);
                                    selectedProfile = profileItem;
                                    sign.setSelected(true);
                                } else {
                                    sign.setVisibility(View.GONE);
                                    sign.setSelected(false);
                                }
                                menuLayout.addView(newView);

                                newView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleNamespace(activity, userItem, profileItem, profiles);
                                    }
                                });
                            }

                            // With selectFavorites false, an already-selected profile moves
                            // straight on to its apps. For example, with three profiles and the
                            // second selected, the list is drawn and setAppsState then replaces
                            // it. With selectFavorites true, the list stays on screen for a tap.
                            if (selectedProfile != null && !selectFavorites) {
                                ((WebActivity) getActivity()).showProgress();
                                GCMRegistrationIntentService.startActionRegister(getActivity());
                                setAppsState(selectedProfile.getId());
                            }
                        }
                    }

                    // Runs after the chosen branch, so the error page can appear after an
                    // automatic move to apps.
                    boolean isRevokeProfile = false;
                    SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".pref", Context.MODE_PRIVATE);
                    if (preferences != null) {
                        isRevokeProfile = preferences.getBoolean("is_revoke_profile", false);
                    }
                    if (isRevokeProfile) {
                        ((WebActivity) activity).stopLoading();
                        ((WebActivity) activity).showErrorPage(10000);
                    }
                }
            });
        }
    }

    /**
     * Clears the selected flag on the user's previously selected profile only when it differs from
     * the tapped one, then marks and saves the tapped one, so these two writes leave a single
     * selected profile for the user. It then starts push registration and either brings the web
     * fragment to the front (no-menu environment) or shows progress and loads the apps.
     */
    private void handleNamespace(Activity activity, UserItem userItem, ProfileItem profileItem, ProfileItem[] profiles) {
        ProfileItem profile = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(activity), userItem.getId());
        if (profile != null && profile.getId() != profileItem.getId()) {
            profile.setSelected(false);
            profile.insertOrUpdate();
        }
        profileItem.setSelected(true);
        profileItem.insertOrUpdate();
        GCMRegistrationIntentService.startActionRegister(getActivity());
        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
        if (envObject != null && envObject.isNoMenu()) {
            ((WebActivity) getActivity()).webFragmentOnFront();
        } else {
            ((WebActivity) getActivity()).showProgress();
            setAppsState(profileItem.getId());
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * Clears the highlights and the recorded row. The list is redrawn only for a profile id of 0
     * or more; -1 leaves the menu and state as they are.
     */
    public void reset(long profileId) {
        this.selectedView = null;
        this.settingSelected = false;
        this.currentApp = null;
        if (profileId > -1) {
            showApps(profileId);
        }
    }

    /**
     * Redraws only while the app list is showing, using the profile id from the callback rather
     * than a fresh lookup of the selected profile.
     */
    @Override
    public void done(long profileId) {
        if (state == APPS) {
            showApps(profileId);
        }
    }

    /**
     * Reads the last push scheme and does nothing when there is none or no active environment. If
     * initialUrl already contains "apps/<scheme>/", it returns without touching PushHelper.
     * Otherwise, on the UI thread, it searches the selected profile's apps for a match, opens it
     * as a row click would, and then resets PushHelper. When the user, profile or app list is
     * missing, the scheme is kept and handled on a later call.
     */
    @Override
    public void updateUrl() {
        final Activity activity = getActivity();
        if (activity != null) {
            final String scheme = PushHelper.getInstance().getLastPushAppScheme();
            if (scheme != null) {
                final EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                if (envObject != null) {
                    // For example, initialUrl ending "/ns/apps/mail/index.html" with scheme "mail"
                    // is treated as already open, so nothing is reloaded and the scheme stays
                    // stored in PushHelper.
                    if ((initialUrl == null) || (envObject == null) || !(initialUrl.contains("apps/" + scheme + "/"))) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserItem userItem = UserItem.getActiveUser(activity, DBHelper.getInstance(activity));
                                if (userItem != null) {
                                    ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(activity), userItem.getId());
                                    if (profileItem != null) {
                                        ApplicationItem[] applications = ApplicationItem.getApplicationItemsForProfile(DBHelper.getInstance(RBCApplication.getApplication()), profileItem.getId());
                                        if (applications != null) {
                                            boolean update = false;
                                            ApplicationItem updateApp = null;
                                            for(ApplicationItem applicationItem: applications) {
                                                // Assigned before the tests, so after a break it
                                                // holds the matching app. If the loop ends without a
                                                // match, update stays false and nothing is opened.
                                                updateApp = applicationItem;
                                                String appName = applicationItem.getName();
                                                if (appName != null && !appName.startsWith("/")) {
                                                    appName = "/" + appName;
                                                }

                                                String url = (envObject == null ? "" : envObject.getApiUrl()) + "/" + applicationItem.getNameSpace() + "/apps" + appName + "/icon.png";
                                                // Matching is by the app's path in the icon URL, or
                                                // by name equal to the scheme. For example, scheme
                                                // "mail" matches ".../apps/mail/icon.png".
                                                if (url.contains("apps/" + scheme + "/")) {
                                                    update = true;
                                                    break;
                                                }

                                                if (!update && applicationItem.getName() != null && applicationItem.getName().equals(scheme)) {
                                                    update = true;
                                                    break;
                                                }
                                            }

                                            if (update && updateApp != null) {
                                                // Setting currentApp makes the next showApps
                                                // highlight this app. Unlike a row click, this path
                                                // leaves initialUrl, selectedView and
                                                // settingSelected unchanged.
                                                currentApp = updateApp;

                                                String appName = updateApp.getName();
                                                if (appName != null && !appName.startsWith("/")) {
                                                    appName = "/" + appName;
                                                }
                                                String url = envObject.getApiUrl() + "/" + updateApp.getNameSpace() + "/apps" + appName + "/index.html";
                                                ((WebActivity) activity).stopLoading();

                                                if (isMenu) {
                                                    ((WebActivity) activity).openUrl(url, updateApp, true);
                                                } else {
                                                    ((WebActivity) activity).createMenu(url, updateApp);
                                                }
                                            }

                                            // Reached whenever an app list exists, so a scheme
                                            // that matches no app is discarded too.
                                            PushHelper.getInstance().reset();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns the app that showApps highlights; null after reset or a Settings click.
     */
    public ApplicationItem getCurrentApp() {
        return currentApp;
    }

    /**
     * Sets the app highlighted on the next showApps call; no redraw happens here.
     */
    public void setCurrentApp(ApplicationItem currentApp) {
        this.currentApp = currentApp;
    }

    /**
     * Sets the URL that updateUrl checks before opening an app for a push scheme.
     */
    public void setInitialUrl(String initialUrl) {
        this.initialUrl = initialUrl;
    }
}
