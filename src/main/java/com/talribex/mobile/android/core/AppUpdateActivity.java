/*
 * Runs the update prompt. onCreate reads the update settings from the launching intent, records
 * the time of this check in shared preferences and takes the shared presenter. The activity
 * attaches to that presenter only while resumed. The presenter drives the screen through onState,
 * progress and showError, and onState rebuilds the content frame only when the state number
 * changes. A bundle update ends with RESULT_OK and a store url in the result intent, while an app
 * update hands off to presenter.startUpdate. A missing intent ends with RESULT_CANCELED, and a
 * missing globalName ends without a result.
 */
package com.talribex.mobile.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talribex.mobile.android.core.presenter.ApplicationUpdaterPresenter;
import com.talribex.mobile.android.core.presenter.ApplicationUpdaterPresenterInterface;
import com.talribex.mobile.android.core.presenter.ApplicationUpdaterViewInterface;
import com.talribex.mobile.android.core.util.EnvironmentManager;

/**
 * Shows the update prompt, progress and finished screens, switching on the states the
 * presenter sends (NONE, UPDATING, UPDATED).
 */
public class AppUpdateActivity extends ActionBarActivity implements ApplicationUpdaterViewInterface {

  /**
   * Comes from ApplicationUpdaterPresenter.getInstance(), so it outlives this activity. It stays
   * null when onCreate finishes early, and the null checks in onResume and onPause rely on that.
   */
  private ApplicationUpdaterPresenterInterface presenter;

  // views
  private FrameLayout content;
  private TextView error;
  private ProgressBar progressView;

  // intent data
  private String version;
  private boolean forceUpdate;
  private boolean isBundleUpdate;
  private boolean readOnly;
  private String globalName;

  /**
   * Starts at -1 so that the first onState call with any other value builds a screen. A recreated
   * activity starts at -1 again, so it redraws the current state from scratch.
   */
  private int lastState = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_app_update);

    Intent intent = getIntent();
    // With no intent there are no update settings to show, so the caller gets RESULT_CANCELED at
    // once.
    if (intent == null) {

      setResult(Activity.RESULT_CANCELED);
      finish();
    }
    else {

      version = intent.getStringExtra("update_version");
      forceUpdate = intent.getBooleanExtra("force_update", false);
      isBundleUpdate = intent.getBooleanExtra("isBundleUpdate", false);
      readOnly = intent.getBooleanExtra("readOnly", false);
      globalName = intent.getStringExtra("globalName");

      // The preference key and presenter.startUpdate both need globalName, so without it the
      // screen closes. No result is set, so the caller sees the default RESULT_CANCELED.
      if (TextUtils.isEmpty(globalName)) {

        finish();
      }
      else {

        // An empty version keeps the String.format call in the NONE state from printing the word
        // "null".
        if (version == null) {

          version = "";
        }

        // save time of the last update check
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".pref",
            MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is per app: for globalName "x" it is "last_app_update_check_x". apply() writes
        // asynchronously and does not block onCreate.
        editor.putLong("last_app_update_check_" + globalName, System.currentTimeMillis());
        editor.apply();

        content = (FrameLayout) findViewById(R.id.content);
        error = (TextView) findViewById(R.id.error);

        presenter = ApplicationUpdaterPresenter.getInstance();

        // Reset happens only on a fresh start. After a configuration change the presenter keeps
        // its running state, and checkUiState in onResume redraws it.
        if (savedInstanceState == null) {

          presenter.reset();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (presenter != null) {

      // Attached on resume and detached on pause, so the presenter calls back only a visible
      // activity. checkUiState asks it to resend the current state.
      presenter.attach(this);
      presenter.checkUiState();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (presenter != null) {

      presenter.detach();
    }
  }

  @Override
  public void onState(final int currentState) {

    // The presenter may call this from any thread, so all view work is posted to the UI thread.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        // A repeated state, such as the one resent by checkUiState, is ignored, so the layout and
        // its listeners are not rebuilt.
        if (lastState != currentState) {

          lastState = currentState;
          // The old state's layout is cleared first, because each inflate below attaches to
          // content.
          content.removeAllViews();

          LayoutInflater layoutInflater = LayoutInflater.from(AppUpdateActivity.this);

          // state 0 = selection of update or cancel
          if (currentState == ApplicationUpdaterPresenter.NONE) {
            // With the progress bar dropped, progress() ignores updates while the prompt is shown.
            progressView = null;

            View innerRootView = layoutInflater.inflate(R.layout.application_update_buttons, content, true);
            final Button cancel = (Button) innerRootView.findViewById(R.id.button_cancel);
            Button update = (Button) innerRootView.findViewById(R.id.button_update);

            TextView info = (TextView) innerRootView.findViewById(R.id.info);
            info.setText("Update available");
            TextView text = (TextView) innerRootView.findViewById(R.id.text);

            // A read-only user never gets the update button and always gets cancel. Otherwise
            // update is shown, and cancel is hidden only when forceUpdate is set.
            if (isBundleUpdate) {

              if (readOnly) {

                text.setText("There are updates available from the HotSchedules Store. Please contact your admin and have them go to the store to install these updates.");
                update.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
              }
              else {

                text.setText("There are updates available from the HotSchedules Store. Please go to the store to install these updates.");
                update.setVisibility(View.VISIBLE);
                cancel.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
              }
            }
            else {

              if (readOnly) {

                text.setText("A new version of the app is available from the HotSchedules Store. Please contact your local admin so they can update.");
                update.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
              }
              else {

                text.setText(String.format("A new version of the %s (%s) is now available. Update now?", getString(R.string.mobile_app_name), version));
                update.setVisibility(View.VISIBLE);
                cancel.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
              }
            }

            // style cancel button
            cancel.setTextColor(getResources().getColor(R.color.black_overlay));
            int gray = getResources().getColor(R.color.gray);
            int darkGray = getResources().getColor(R.color.dark_gray);
            // States match in the order they are added, so a button that is pressed takes dark
            // gray before the disabled check is reached.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(darkGray));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(gray));
            // setBackground exists from API 16 (JELLY_BEAN) on. Older devices take the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              cancel.setBackground(drawable);
            }
            else {
              cancel.setBackgroundDrawable(drawable);
            }

            // style update button
            update.setTextColor(getResources().getColor(R.color.white));
            // green is used for the update button's disabled state.
            int green = getResources().getColor(R.color.green);
            drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(darkGray));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(green));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              update.setBackground(drawable);
            }
            else {
              update.setBackgroundDrawable(drawable);
            }

            // cancel
            cancel.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                // finish() without setResult gives the caller RESULT_CANCELED.
                finish();
              }
            });

            // update
            update.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {

                // do the update
                if (isBundleUpdate) {
                  EnvironmentManager.EnvObject envObject = EnvironmentManager.getInstance().getActiveEnv();
                  String url = envObject.getApiUrl();
                  if (url!=null) {
                    url = url.replace("://api.", "://");
                    url = url + "/#/my";

                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                  }
                }
                else {

                  if (presenter != null) {

                    // Only starts the update. The presenter is expected to answer with the
                    // UPDATING state and progress calls.
                    presenter.startUpdate(globalName);
                  }
                }
              }
            });

            // set button labels depending on the update type
            updateButtons(update, cancel);
          }

          // state 1 = see update progress
          else if (currentState == ApplicationUpdaterPresenter.UPDATING) {

            View innerRootView = layoutInflater.inflate(R.layout.application_update_progress, content, true);
            progressView = (ProgressBar) innerRootView.findViewById(R.id.progress);
            // A max of 100 makes the values passed to progress() percentages.
            progressView.setMax(100);
          }

          // state 2 = update finished
          else if (currentState == ApplicationUpdaterPresenter.UPDATED) {

            // The finished screen has only a done button, and it closes the activity without a
            // result.
            View innerRootView = layoutInflater.inflate(R.layout.application_update_finished, content, true);

            TextView text = (TextView) innerRootView.findViewById(R.id.text);
            String updateText = String.format("Your %s has been updated", getString(R.string.mobile_app_name));
            text.setText(updateText);
            Button done = (Button) innerRootView.findViewById(R.id.button_done);
            done.setTextColor(getResources().getColor(R.color.white));

            int green = getResources().getColor(R.color.green);
            int darkGray = getResources().getColor(R.color.dark_gray);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(green));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(darkGray));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              done.setBackground(drawable);
            }
            else {
              done.setBackgroundDrawable(drawable);
            }

            done.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {

                finish();
              }
            });
          }
        }
      }
    });

  }

  /**
   * For cancel, readOnly takes precedence over isBundleUpdate. A read-only bundle update shows
   * "OK" and "OPEN", though its update button is hidden. A null button is skipped.
   */
  public void updateButtons(Button updateButton, Button cancelButton) {
    if (cancelButton!=null) {
      if (readOnly) {
        cancelButton.setText("OK");
      }
      else if (isBundleUpdate) {
        cancelButton.setText("CANCEL");
      }
      else {
        cancelButton.setText("NOT NOW");
      }
    }

    if (updateButton!=null) {
      if (isBundleUpdate) {
        updateButton.setText("OPEN");
      }
      else {
        updateButton.setText("UPDATE");
      }
    }
  }

  @Override
  public void showError(final String msg) {

    // Posted to the UI thread like onState. The error view is null only when onCreate finished
    // early, and then the message is dropped.
    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (error != null) {

          error.setText(msg);
        }
      }
    });
  }

  @Override
  public void progress(final int progress) {

    // Checked on the caller's thread; updates arriving outside the progress screen are dropped.
    // Checked again on the UI thread, where a state change posted before may have cleared the view.
    if (progressView != null && lastState == ApplicationUpdaterPresenter.UPDATING) {

      runOnUiThread(new Runnable() {

        @Override
        public void run() {

          if (progressView != null) {

            progressView.setProgress(progress);
          }
        }
      });
    }
  }
}
