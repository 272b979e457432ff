/*
 * Shows one settings screen inside WebActivity's frame, chosen by the "url" extra. "$$general"
 * lists the user's profiles, "$$options" shows a Refresh item and "$$authentication" lists lock
 * types. Any other value is loaded in a WebFragment under the active environment's URL. A missing
 * extra or environment, or a malformed environment URL, finishes the activity at once. Lists are
 * built on the UI thread into R.id.container, and a row tap stores the choice and finishes.
 * onStart and onStop keep RBCApplication's activity count, and onResume closes the screen once the
 * shared auth state is CLOSE or LOGOUT.
 */
package com.talribex.mobile.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talribex.mobile.android.core.fragments.WebFragment;
import com.talribex.mobile.android.core.security.AuthenticationManager;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.ProfileItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.mobile.android.core.util.ProfileManager;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends WebActivity implements ActivityOnScrollListener {
    public static final int NAMESPACES = 12;
    private final static int SELECT_AUTH = 1542;
    private Toolbar toolbar;
    /**
     * Holds the "url" extra, which is either a "$$" keyword or a path appended to the environment
     * URL.
     */
    private String urlPath = "";


    @SuppressLint("CommitPrefEdits")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        inherited = true;
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                finish();
                return;
            } else {
                urlPath = extras.getString("url"); // устанавливаем путь
                if (urlPath == null) {
                    finish();
                    return;
                } else { // передан $$general, $$options, $$authentication или url
                    // A "$$" value that matches none of the three keywords builds nothing and
                    // leaves the container as the layout defines it.
                    if (urlPath.startsWith("$$")) {
                        if (urlPath.equals("$$general")) {
                            selectNamespace();
                        } else if (urlPath.equals("$$options")) {
                            selectOptions();
                        } else if (urlPath.equals("$$authentication")) {
                            selectAuthentication();
                        }
                    } else { // передан url
                        // берем текущий environment
                        EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                        if (envObject == null) {
                            finish();
                            return;
                        }
                        URL uri;
                        // извлекаем хост и протокол
                        try {
                            // Parsing the environment URL here turns a malformed address into an
                            // immediate finish instead of a page load.
                            uri = new URL(envObject.getUrl());
                            uri.getHost();
                            uri.getProtocol();
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                            finish();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                            return;
                        }
                        // получем fragment с нужным хостом, протоколом и путём
                        WebFragment webFragment = WebFragment.newInstance(uri.toString() + urlPath, false, null);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // replace drops any fragment already held by the container.
                        ft.replace(R.id.container, webFragment);
                        ft.commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back always closes this screen and is consumed here, so it never reaches the parent's
        // handler.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            result = true;
            finish();
        } else result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void closeMenu() {
    }

    @Override
    protected void onResume() {
        int authState = RBCApplication.getApplication().getAuthState();
        // On return to the foreground, this screen finishes if a close or logout was requested
        // while it was in the background.
        if(authState == RBCApplication.CLOSE || authState == RBCApplication.LOGOUT){
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();  // Always call the superclass method first
        // Counting here lets RBCActivity see this screen as open, and onStop undoes the count.
        showActionBar(true);
        ((RBCApplication)getApplication()).incActivityNum();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((RBCApplication)getApplication()).decActivityNum();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the lock settings screen, accepted or cancelled, closes this screen.
        if(requestCode == SELECT_AUTH) {
            finish();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    // Выбор авторизации
    private void selectAuthentication() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgress();

                // The two arrays are read in parallel: authTexts[i] is the label and types[i] the
                // type key, so they need the same length and order.
                final String[] authTexts = getResources().getStringArray(R.array.authenticationStrings);
                final String[] types = getResources().getStringArray(R.array.authenticationType);
                setTitle("Authentication");
                ViewGroup menuLayout = (ViewGroup) findViewById(R.id.container); // контейнер для пунктов

                // Clearing first lets a repeated call redraw the list instead of stacking rows.
                menuLayout.removeAllViews(); // очищаем все Views
                LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // инфлейтим Item
				String authTypeString = AuthenticationManager.getInstance(SettingsActivity.this).getCurrentType();

                if (authTexts != null) {
                    for (int i = 0; i < authTexts.length; i++) {
                        View newView = ltInflater.inflate(R.layout.namespace_item, menuLayout, false);
                        TextView textView = (TextView) newView.findViewById(R.id.title);
                        textView.setText(authTexts[i]);
						textView.setBackgroundColor(Color.TRANSPARENT);
						ImageView selected = (ImageView) newView.findViewById(R.id.selected);

						// Only the row whose type equals the stored current type shows the check
						// mark, and with no stored type none does.
						if (authTypeString != null && authTypeString.equals(types[i])) {
							selected.setVisibility(View.VISIBLE);
						} else selected.setVisibility(View.GONE);

                        // The type key is stored in the row's tag so the shared click code can
                        // tell which row was tapped.
                        newView.setTag(types[i]);
                        menuLayout.addView(newView);

                        newView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object tag = v.getTag();
                                if(tag instanceof String){
                                    String type = (String)tag;
                                    Intent intent = AuthenticationManager.getInstance(SettingsActivity.this).getLockSettingsIntent(SettingsActivity.this, type);
                                    // When no settings intent exists for the type, authentication
                                    // is set to NONE and the screen closes without starting
                                    // anything.
                                    if(intent == null){
                                        AuthenticationManager.getInstance(SettingsActivity.this).setCurrentType(SettingsActivity.this, AuthenticationManager.NONE);
                                        finish();
                                    } else startActivityForResult(intent, SELECT_AUTH);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // вывод опций для dev
    private void selectOptions() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgress();

                setTitle("Developer Options");

                // Unlike the other lists, the container is not cleared, so the Refresh row is
                // added after whatever it already holds.
                ViewGroup menuLayout = (ViewGroup) findViewById(R.id.container); // контейнер для пунктов
                LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // инфлейтим Item
                View newView = ltInflater.inflate(R.layout.setting_item, menuLayout, false);
				TextView textView = (TextView) newView.findViewById(R.id.title);
				textView.setText("Refresh");
				textView.setBackgroundColor(Color.TRANSPARENT);
				menuLayout.addView(newView); // добавляем в лэйаут
                newView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EnvironmentManager.EnvObject currentEnv = EnvironmentManager.getInstance().getActiveEnv();
							UserItem userItem = UserItem.getCurrentUser(SettingsActivity.this, DBHelper.getInstance(SettingsActivity.this));
							// Refresh needs a current user, an active environment and a selected
							// profile, and if any one is missing the tap does nothing.
							if (userItem != null && currentEnv != null) {
								ProfileItem profileItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(SettingsActivity.this), userItem.getId());
								if (profileItem != null) {
									showProgress();
									// Requests the app list for the selected profile with the
									// user's cookies. The progress shown just before is hidden on
									// both success and error.
									ProfileManager.getInstance().requestApps(userItem, profileItem.getId(), userItem.getCookies(), currentEnv, new ProfileManager.RequestAppsListener() {
											@Override
											public void done(EnvironmentManager.EnvObject env) {
												hideProgress();
											}
											@Override
											public void error(EnvironmentManager.EnvObject env) {
												hideProgress();
											}
										}
									);
								}
							}
						}
					});
            }
        });
    }

    // Выбор Namespace
    private void selectNamespace() {
        // The user and profile lookups run on the calling thread, and only the view building is
        // posted to the UI thread. Each call rebuilds the whole list, and the star and row
        // handlers rely on that.
        final UserItem userItem = UserItem.getCurrentUser(this, DBHelper.getInstance(this));
        final ProfileItem[] profileItems = ProfileItem.getProfileItemsForUser(DBHelper.getInstance(RBCApplication.getApplication()), userItem.getId());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgress();

                setTitle("Profiles");

                ViewGroup menuLayout = (ViewGroup) findViewById(R.id.container); // контейнер для пунктов

                menuLayout.removeAllViews(); // очищаем все Views

                if (profileItems != null && profileItems.length != 0) {
                    LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // инфлейтим Item
                    // текущий выбранный профиль отмечается значком
                    ProfileItem selectedItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(SettingsActivity.this), userItem.getId());
                    // The favorite profile id is kept as a long under "favorite" in the
                    // "<package>.pref" file, where -1 means none is set.
                    SharedPreferences sharedPreferences = RBCApplication.getApplication().getSharedPreferences(RBCApplication.getApplication().getPackageName() + ".pref", Activity.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    long favoriteId = sharedPreferences.getLong("favorite", -1);

                    for (final ProfileItem profileItem : profileItems) {
                        View newView = ltInflater.inflate(R.layout.namespace_item_with_favorites, menuLayout, false);

                        TextView textView = (TextView) newView.findViewById(R.id.title);
                        textView.setText(profileItem.getNameSpace());
                        textView.setTextColor(Color.WHITE);
                        menuLayout.addView(newView);

                        ImageView sign = (ImageView) newView.findViewById(R.id.selected);
                        // Only the selected profile shows the mark. The others use INVISIBLE, so
                        // every row keeps the mark's space.
                        if (selectedItem != null && selectedItem.getId() == profileItem.getId()) {
                            sign.setVisibility(View.VISIBLE);
                        } else sign.setVisibility(View.INVISIBLE);

                        CheckBox star = (CheckBox) newView.findViewById(R.id.favorite);
                        // The checked state is set before the listener is attached, so building
                        // the list does not write preferences.
                        if (favoriteId == profileItem.getId()) {
                            star.setChecked(true);
                        } else star.setChecked(false);
                        star.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Checking a star saves its id and rebuilds the list, which
                                // unchecks the previous favorite because only one id is stored.
                                // Unchecking just removes the key.
                                if (isChecked) {
                                    editor.putLong("favorite", profileItem.getId());
                                    editor.commit();
                                    selectNamespace();
                                } else {
                                    editor.remove("favorite");
                                    editor.commit();
                                }
                            }
                        });


                        newView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // берем, если есть, текцщий выбранный namespace
                                ProfileItem selectedItem = ProfileItem.getSelectedProfileForUser(DBHelper.getInstance(SettingsActivity.this), userItem.getId());
                                // Switching to a different profile clears the old selection and
                                // sets "request_apps" to true, while tapping the already selected
                                // profile skips both.
                                if (selectedItem != null && selectedItem.getId() != profileItem.getId()) {
                                    selectedItem.setSelected(false); // текуший выбраный namespace больше не выбран
                                    selectedItem.insertOrUpdate();

                                    SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + ".pref", Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("request_apps", true);
                                    editor.commit();
                                }
                                profileItem.setSelected(true); // теперь, наконец, выбран namespace на который нажали
                                profileItem.insertOrUpdate();
                                // The list is rebuilt, then the screen finishes and returns an OK
                                // result with a "menu" extra set to true for the caller.
                                selectNamespace();
                                Intent intent = new Intent();
                                intent.putExtra("menu", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                } else {
                    // If no namespaces
                    View newView = View.inflate(SettingsActivity.this, R.layout.namespace_item, null);
                    TextView textView = (TextView) newView.findViewById(R.id.title);
                    textView.setText("No namespaces");
					textView.setBackgroundColor(Color.TRANSPARENT);
					menuLayout.addView(newView); // добавляем в лэйаут
                }
            }
        });
    }

}
