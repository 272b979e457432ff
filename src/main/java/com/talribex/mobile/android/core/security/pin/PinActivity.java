/*
 * Shows a four-digit PIN keypad that either checks an entered PIN against a hash kept in the
 * "<package>.pref" preferences or, when the launching intent carries a true "set" extra, takes a
 * new PIN twice and stores its hash. onCreate and onNewIntent both go through initLayout, which
 * binds the views, registers this activity as the keyboard listener and picks the starting step in
 * mType. Each key press reaches onKeyboardClick, which edits mPinCode through setPinCode and, once
 * four digits are present, advances the step machine. Results go out through the activity result
 * and the auth state set on RBCApplication, while failed check attempts are counted in the same
 * preferences file.
 */
package com.talribex.mobile.android.core.security.pin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.security.AuthenticationManager;
import com.talribex.mobile.android.core.ui.secure.pin.views.KeyboardButtonClickedListener;
import com.talribex.mobile.android.core.ui.secure.pin.views.KeyboardButtonEnum;
import com.talribex.mobile.android.core.ui.secure.pin.views.KeyboardView;
import com.talribex.mobile.android.core.ui.secure.pin.views.PinCodeRoundView;
import com.talribex.mobile.android.core.util.HashUtil;

import java.security.NoSuchAlgorithmException;

/**
 * Activity for entering a PIN code, or for setting a new one in two steps (enter and re-enter).
 */
public class PinActivity extends ActionBarActivity implements KeyboardButtonClickedListener, View.OnClickListener {

    /** The Constant TAG. */
    public static final String TAG = "AppLockActivity";
    /** The m type. */
    protected int mType = INPUT_PIN;
    /** The m pin code. */
    protected String mPinCode;
    /** The m old pin code. */
    protected String mOldPinCode;

    /** The m step textview. */
    protected TextView mStepTextView;

    /** The m pin code round view. */
    protected PinCodeRoundView mPinCodeRoundView;

    /** The m keyboard view. */
    protected KeyboardView mKeyboardView;

    /** The m logo id. */
    protected int mLogoId;

    /** The is pin set firstly. */
    private boolean isPinSet;

    /**
     * Holds the first entry of a new PIN until the second entry is compared against it; after a
     * mismatch the next first entry overwrites it.
     */
    private String firstStepPin;

    /** The check flag. */
    private boolean check;

    /** Step: entering an existing pin. */
    private static final int INPUT_PIN = 0;

    /** Message for the input pin step. */
    private static final String INPUT_PIN_STRING = "Please enter pin";

    /** Step: first entry of a new pin. */
    private static final int FIRST_STEP_INIT = 1;

    /** Message for the first step of setting a pin. */
    private static final String FIRST_STEP_INIT_STRING = "Please enter pin";

    /** Step: re-entry of a new pin. */
    private static final int SECOND_STEP_INIT = 2;

    /** Message for the second step of setting a pin. */
    private static final String SECON_STEP_INIT_STRING = "Please re-enter pin";

    /** The Constant PIN_CODE_LENGTH. */
    private static final int PIN_CODE_LENGTH = 4;

    private static final String SHA_256 = "sha-256";

    /**
     * The layout must be set before initLayout, because initLayout looks up the step text, round
     * view and keyboard by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_code);

        initLayout(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent comes first so that initLayout's getIntent() read of the "check" extra sees
        // this new intent rather than the one that first started the activity.
        setIntent(intent);
        // Only the in-memory counter is reset; the INPUT_PIN check reloads the count from
        // preferences before using it, so stored failures still carry over.
        tries = 0;
        initLayout(intent);
    }

    /**
     * Inits the layout.
     *
     * @param intent
     *            the intent
     */
    private void initLayout(Intent intent) {

        // The "check" flag only affects onBackPressed, and it keeps its previous value when the
        // intent has no extras.
        Intent pinIntent = getIntent();
        if (pinIntent != null) {
            Bundle bundle = pinIntent.getExtras();
            if (bundle != null) {
                check = bundle.getBoolean("check", false);
            }
        }

        // On API levels above 10 the opening transition is replaced by the "nothing" animation
        // resource for both directions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            overridePendingTransition(R.anim.nothing, R.anim.nothing);
        }
        // Any partly typed digits are dropped on each initialisation, so a new intent always
        // restarts from the first digit.
        mPinCode = "";
        mOldPinCode = "";

        mStepTextView = (TextView) findViewById(R.id.pin_code_step_textview);
        mPinCodeRoundView = (PinCodeRoundView) findViewById(R.id.pin_code_round_view);
        mKeyboardView = (KeyboardView) findViewById(R.id.pin_code_keyboard_view);
        mKeyboardView.setKeyboardButtonClickedListener(this);

        Bundle bundle = intent.getExtras();
        // Defaults to checking an existing PIN, and only a true "set" extra switches to two-step
        // setup; isPinSet keeps its last value when there are no extras.
        mType = INPUT_PIN;

        if (bundle != null) {
            isPinSet = bundle.getBoolean("set");
            if (isPinSet)
                mType = FIRST_STEP_INIT;
        }

        initText();
    }

    /**
     * Inits the text.
     */
    private void initText() {

        mStepTextView.setText(getMessage(mType));

    }

    /**
     * Gets the message.
     *
     * @param reason
     *            the reason
     * @return the message
     */
    public String getMessage(int reason) {

        // A reason outside the three step constants matches no case, so the empty string is
        // returned.
        String message = "";

        switch (reason) {
        case INPUT_PIN:
            message = INPUT_PIN_STRING;
            break;

        case FIRST_STEP_INIT:
            message = FIRST_STEP_INIT_STRING;
            break;

        case SECOND_STEP_INIT:
            message = SECON_STEP_INIT_STRING;

            break;
        }

        return message;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so that the slide_down exit transition replaces the default
        // one on API levels above 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            overridePendingTransition(R.anim.nothing, R.anim.slide_down);
        }

    }

    @Override
    public void onKeyboardClick(KeyboardButtonEnum keyboardButtonEnum) {
        // Clear removes the last digit and does nothing on an empty entry; every other button's
        // value is appended as decimal text, so "12" plus 3 gives "123".
        int inputValue = keyboardButtonEnum.getButtonValue();
        if (inputValue == KeyboardButtonEnum.BUTTON_CLEAR.getButtonValue()) {

            if (mPinCode.length() > 0)
                setPinCode(mPinCode.substring(0, mPinCode.length() - 1));

        } else {

            if (mPinCode.length() < PIN_CODE_LENGTH)
                setPinCode(mPinCode + inputValue);

            // Tested after the append so that the fourth digit triggers evaluation at once;
            // runOnUiThread runs the block immediately when already on the UI thread and posts it
            // otherwise.
            if (mPinCode.length() == PIN_CODE_LENGTH) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Step one to step two: the first entry is kept in firstStepPin and the
                        // keypad is emptied for the confirmation.
                        if (mType == FIRST_STEP_INIT) {
                            firstStepPin = mPinCode;
                            mType = SECOND_STEP_INIT;
                            setPinCode("");
                            initText();
                        } else if (mType == SECOND_STEP_INIT) {
                            // On an exact match the PIN hash replaces any stored one, PIN becomes
                            // the current authentication type, and the auth state is set to OK
                            // before RESULT_OK is returned.
                            if (firstStepPin != null && firstStepPin.equals(mPinCode)) {
                                SharedPreferences prefs = getSharedPreferences(PinActivity.this.getPackageName() + ".pref",
                                        Context.MODE_PRIVATE);

                                SharedPreferences.Editor prefEditor = prefs.edit();
                                String pin_hash = null;
                                try {
                                    // If the "sha1" algorithm is unavailable, the exception is
                                    // printed and a null hash is written.
                                    pin_hash = HashUtil.hash(mPinCode, "sha1");
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                prefEditor.putString(AuthenticationManager.PIN_HASH, pin_hash);
                                // commit() writes synchronously, so the hash is on disk before the
                                // activity finishes.
                                prefEditor.commit();

                                AuthenticationManager.getInstance(PinActivity.this).setCurrentType(PinActivity.this,
                                        AuthenticationManager.PIN);

                                RBCApplication.getApplication().setAuthState(RBCApplication.OK);
                                tries = 0;
                                setResult(RESULT_OK);
                                finish();

                            } else {
                                // A mismatch shakes the keypad and restarts at the first entry of
                                // the new PIN.
                                onPinCodeError();
                                mType = FIRST_STEP_INIT;
                                setPinCode("");
                                initText();
                            }
                        } else if (mType == INPUT_PIN) {
                            SharedPreferences prefs = getSharedPreferences(PinActivity.this.getPackageName() + ".pref",
                                    Context.MODE_PRIVATE);
                            String pin_hash = prefs.getString(AuthenticationManager.PIN_HASH, null);
                            // Failed attempts are kept with the hash, so a recreated or reopened screen counts on
                            tries = prefs.getInt("authenticate.pin_tries", 0);
                            String pin = null;

                            try {
                                pin = HashUtil.hash(mPinCode, "sha1");
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }

                            // A missing stored hash or a failed hash computation counts as a wrong
                            // PIN.
                            if (pin_hash != null && pin != null && pin.equals(pin_hash)) {
                                tries = 0;
                                RBCApplication.getApplication().setAuthState(RBCApplication.OK);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Third failed attempt locks the application
                                if (tries == 2) {
                                    tries = 0;
                                    RBCApplication.getApplication().setAuthState(RBCApplication.LOGOUT);
                                    setResult(1);
                                    finish();
                                } else {
                                    // Below the limit the count grows and is saved: a stored 0
                                    // becomes 1, then 2, and the third wrong entry takes the
                                    // branch above with tries == 2, leaving 0 stored.
                                    tries++;
                                    onPinCodeError();
                                    setPinCode("");
                                }
                            }
                            // Saved on every outcome, so a success or a lockout stores 0 and a
                            // failure stores the new count.
                            prefs.edit().putInt("authenticate.pin_tries", tries).commit();

                        }
                    }
                });
            }
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRippleAnimationEnd() {

    }

    /**
     * Failed-attempt count for the INPUT_PIN step, written to the "authenticate.pin_tries"
     * preference after each check.
     */
    private int tries;

    @Override
    public void onBackPressed() {

        // CLOSE is set only when the screen was opened neither with "check" nor for setting a PIN;
        // in every case the caller receives RESULT_CANCELED.
        if (!check && !isPinSet) {
            RBCApplication.getApplication().setAuthState(RBCApplication.CLOSE);
        }
        setResult(RESULT_CANCELED);
        finish();

    }

    /**
     * On pin code error.
     */
    protected void onPinCodeError() {
        // The Thread object is used only as a Runnable, and runOnUiThread runs its run() on the UI
        // thread, where the view refresh and animation must happen.
        Thread thread = new Thread() {

            @Override
            public void run() {
                // mPinCode is cleared directly rather than through setPinCode, so the round view
                // is refreshed by hand on the next line.
                mPinCode = "";
                mPinCodeRoundView.refresh(mPinCode.length());
                Animation animationShake = AnimationUtils.loadAnimation(PinActivity.this, R.anim.shake);
                mKeyboardView.startAnimation(animationShake);
            }
        };
        runOnUiThread(thread);
    }

    /**
     * Sets the pin code.
     *
     * @param pinCode
     *            the new pin code
     */
    public void setPinCode(String pinCode) {
        // Every change to the entry goes through here or onPinCodeError, so the round view is
        // always refreshed with the current length.
        mPinCode = pinCode;
        mPinCodeRoundView.refresh(mPinCode.length());
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public int getType() {
        return mType;
    }

    @Override
    protected void onStart() {
        // Paired with the decrement in onStop, so the application's activity counter includes this
        // screen while it is started.
        super.onStart();

        ((RBCApplication) getApplication()).incActivityNum();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((RBCApplication) getApplication()).decActivityNum();
    }

}
