/*
 * Shows a pattern lock that either checks a drawn pattern against a stored hash or, when started
 * with the "set" extra, records a new one in two rounds. Each drawn pattern reaches
 * onPatternDetected, which acts on mType. In INPUT_PIN mode it hashes the cells, compares them
 * with PATTERN_HASH in the package's ".pref" preferences and keeps the failure count there too. In
 * setup mode it keeps a copy and shows the confirm button, whose listener moves FIRST_STEP_INIT to
 * SECOND_STEP_INIT and then compares both rounds. Outcomes are reported through RBCApplication
 * auth states and the activity result.
 */
package com.talribex.mobile.android.core.security.pattern;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.security.AuthenticationManager;
import com.talribex.mobile.android.core.ui.secure.pattern.widget.LockPatternView;
import com.talribex.mobile.android.core.ui.secure.pin.views.TypefaceTextView;
import com.talribex.mobile.android.core.util.HashUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PatternActivity extends ActionBarActivity implements
		View.OnClickListener, LockPatternView.OnPatternListener {

	public static final String TAG = "PatternActivity";
	private static final String FIRST_STEP_INIT_STRING = "Please enter pattern";
	private static final String INPUT_PIN_STRING = "Please enter pattern";
	private static final String SECON_STEP_INIT_STRING = "Please re-enter pattern";
	private static final String SHA_256 = "sha-256";
	private static final int PATTERN_CODE_LENGTH = 6;

	private static final int INPUT_PIN = 0;
	private static final int FIRST_STEP_INIT = 1;
	private static final int SECOND_STEP_INIT = 2;

	private List<LockPatternView.Cell> firstPattern;
	private List<LockPatternView.Cell> secondPattern;

	protected LockPatternView mPatternView;
	protected TypefaceTextView mStepTextView;

	private Button buttonConfirm,buttonCancel;
	/**
	 * Current step: INPUT_PIN checks a pattern, while FIRST_STEP_INIT and SECOND_STEP_INIT are the
	 * two setup rounds; initLayout resets it for each intent.
	 */
	protected int mType = INPUT_PIN;

	/**
	 * isPatternSet comes from the "set" extra and check from the "check" extra; onBackPressed uses
	 * both.
	 */
	private boolean isPatternSet, check;
	private String firstStepPin;
	private View viewgroupFooter;
	/**
	 * Count of consecutive failed checks, reloaded from and saved to preferences on each pattern
	 * checked in INPUT_PIN mode.
	 */
	private int tries;

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_pattern_activity);

		mPatternView = (LockPatternView) findViewById(R.id.view_lock_pattern);
		mPatternView.setOnPatternListener(this);

		// On large and extra-large screens the pattern view is made square using the
		// lockpatternview_size dimension; other sizes keep the layout's own size.
		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
			int h = getResources().getDimensionPixelSize(
					R.dimen.lockpatternview_size);
			ViewGroup.LayoutParams lp = mPatternView.getLayoutParams();
			lp.width = h;
			lp.height = h;
			mPatternView.setLayoutParams(lp);
			break;
		}
		}

		initLayout(getIntent());

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent first lets initLayout read "check" from the same intent as
		// "set" when the activity is reused.
		setIntent(intent);
		tries = 0;
		initLayout(intent);
	}

	private void initLayout(Intent newIntent) {
		
		Intent in = getIntent();
		if (in != null) {
			Bundle b = in.getExtras();
			if (b != null) {
				check = b.getBoolean("check", false);
			}
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			overridePendingTransition(R.anim.nothing, R.anim.nothing);
		}

		mStepTextView = (TypefaceTextView) findViewById(R.id.pin_code_step_textview);
		
		Bundle bundle = newIntent.getExtras();
		// Without extras, or with "set" false, the screen stays in checking mode and the footer is
		// left as it is.
		mType = INPUT_PIN;
		if (bundle != null) {
			isPatternSet = bundle.getBoolean("set");
			if (isPatternSet) {
				mType = FIRST_STEP_INIT;
				viewgroupFooter = findViewById(R.id.viewgroup_footer);
				viewgroupFooter.setVisibility(View.VISIBLE);
				
				buttonConfirm = (Button) viewgroupFooter.findViewById(R.id.button_confirm);
				// Confirm stays hidden until onPatternDetected has a pattern for the current
				// round.
				buttonConfirm.setVisibility(View.INVISIBLE);
				buttonConfirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mType == FIRST_STEP_INIT) {
							
							// Moving to the second round clears the drawing and hides confirm
							// until a second pattern is drawn.
							mType = SECOND_STEP_INIT;
							mPatternView.clearPattern();
							initText();
							buttonConfirm.setEnabled(false);
							buttonConfirm.setVisibility(View.INVISIBLE);
							mPatternView.enableInput();

						} else if (mType == SECOND_STEP_INIT) {
							
							// A missing round or a different cell count fails at once and sends
							// the user back to the first round.
							if (firstPattern == null || secondPattern == null
									|| firstPattern.size() != secondPattern
											.size()) {
								onPatternCodeError();
								mType = FIRST_STEP_INIT;
								mPatternView.enableInput();
								clearPattern();
								initText();
								buttonConfirm.setVisibility(View.INVISIBLE);
								return;
							}
							
							boolean fault = false;
							StringBuilder patternHashBuilder = new StringBuilder();
							// Cells are compared in order, and the string for hashing is built
							// from the first pattern as each pair matches; for cells
							// (0,0),(1,0),(2,1), with column before row, it becomes "001021".
							for (int i = 0; i < firstPattern.size(); i++) {
								if (!firstPattern.get(i).equals(secondPattern.get(i))) {
									fault = true;
									break;
								}
								LockPatternView.Cell c = firstPattern.get(i);
								patternHashBuilder.append(""+ c.column).append(""+ c.row);
							}
						
							if (fault) {
								
								onPatternCodeError();
								mType = FIRST_STEP_INIT;
								firstPattern = secondPattern = null;
								clearPattern();
								initText();
								mPatternView.enableInput();
								buttonConfirm.setEnabled(true);
								buttonConfirm.setVisibility(View.INVISIBLE);
								
								return;
							}
							
							//store hash
							SharedPreferences prefs = getSharedPreferences(getPackageName() + ".pref", MODE_PRIVATE);
							SharedPreferences.Editor ed = prefs.edit();
							
							String hashed = null;
							try {
								//apply hash
								hashed = HashUtil.hash(patternHashBuilder.toString(), "sha1");
								
							} catch (NoSuchAlgorithmException e) {
								
								e.printStackTrace();
							}
							// The hash is saved under PATTERN_HASH, which INPUT_PIN mode reads
							// back; the pattern itself is not stored.
							ed.putString(AuthenticationManager.PATTERN_HASH, hashed);
							ed.commit();
							
							tries = 0;
							//save preference
							AuthenticationManager.getInstance(PatternActivity.this).setCurrentType(PatternActivity.this, AuthenticationManager.PATTERN);
							// authenticated
							RBCApplication.getApplication().setAuthState(RBCApplication.OK);
	
							setResult(Activity.RESULT_OK);
							finish();
						}
					}
				});
				
				buttonCancel = (Button) viewgroupFooter.findViewById(R.id.button_cancel);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancelling setup drops both rounds and reports CLOSE with
						// RESULT_CANCELED.
						firstPattern = secondPattern = null;
						// left without authenticating
						RBCApplication.getApplication().setAuthState(RBCApplication.CLOSE);
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
			}
		}
		initText();
	}

	private void initText() {
		mStepTextView.setText(getMessage(mType));
	}

	@Override
	public void onClick(final View v) {
	}

	public String getMessage(int type) {

		String text = "";
		switch (type) {
		case INPUT_PIN:
			text = INPUT_PIN_STRING;
			break;
		case FIRST_STEP_INIT:
			text = FIRST_STEP_INIT_STRING;
			break;
		case SECOND_STEP_INIT:
			text = SECON_STEP_INIT_STRING;
			break;
		}
		return text;
	}

	public void finish() {
		super.finish();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			overridePendingTransition(R.anim.nothing, R.anim.slide_down);
		}
	}

	@Override
	public void onBackPressed() {
		// Closing a plain check reports CLOSE; during setup, or when the "check" extra is set,
		// only the cancelled result is sent.
		if(!check && !isPatternSet){
			RBCApplication.getApplication().setAuthState(RBCApplication.CLOSE);
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	protected void onPatternCodeError() {
		
		// The Thread is only handed to runOnUiThread as a Runnable, so run executes on the UI
		// thread and no new thread starts.
		Thread t = new Thread() {
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(
						PatternActivity.this, R.anim.shake);
				mPatternView.startAnimation(shake);
			}
		};
		runOnUiThread(t);
	}

	public void clearPattern() {
		mPatternView.clearPattern();
	}

	public int getType() {
		return mType;
	}

	@Override
	public void onPatternStart() {
		
	}

	@Override
	public void onPatternCleared() {
		
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		
		if (mType == FIRST_STEP_INIT) {
			// A copy is kept so later changes to the list passed in cannot alter it; input is then
			// disabled until confirm is pressed.
			firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
			buttonConfirm.setEnabled(true);
			buttonConfirm.setVisibility(View.VISIBLE);
			mPatternView.disableInput();
		} else if (mType == SECOND_STEP_INIT) {
			secondPattern = new ArrayList<LockPatternView.Cell>(pattern);
			buttonConfirm.setEnabled(true);
			buttonConfirm.setVisibility(View.VISIBLE);
			mPatternView.disableInput();
		} else if (mType == INPUT_PIN) {
			
			//check authorization.
			SharedPreferences prefs = getSharedPreferences(getPackageName() + ".pref", MODE_PRIVATE);
			String storedHash = prefs.getString(AuthenticationManager.PATTERN_HASH, null);
			// failed attempts are kept with the hash, so a recreated or reopened screen counts on
			tries = prefs.getInt("authenticate.patch_tries", 0);
			String hash = null;
			
			StringBuilder patternHashBuilder = new StringBuilder();
			// The entered pattern becomes the same column-then-row digit string as during setup,
			// so equal patterns give equal hashes.
			for (int i = 0; i < pattern.size(); i++) {
				LockPatternView.Cell c = pattern.get(i);
				patternHashBuilder.append(""+ c.column).append(""+ c.row);
			}
				
			//calculate entered.
			try {
				hash = HashUtil.hash(patternHashBuilder.toString(), "sha1");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			//check stored
			if(storedHash != null && hash != null && hash.equals(storedHash)){
				
				// A match clears the failure count, which the commit below writes back as 0, and
				// reports OK.
				tries = 0;
				RBCApplication.getApplication().setAuthState(RBCApplication.OK);
				setResult(Activity.RESULT_OK);
				finish();
				
			} else if (tries == 2) {
				
				// too many failed attempts
				tries = 0;
				// The else branch counts failures from 0 to 1 to 2, so the third wrong pattern in
				// a row lands here. It resets the count, reports LOGOUT and finishes with result
				// code 1.
				RBCApplication.getApplication().setAuthState(RBCApplication.LOGOUT);
				setResult(1);
				finish();
				
			} else {
				// Otherwise the count grows by one and the drawing is cleared for another try.
				tries++;
				onPatternCodeError();
				clearPattern();
			}
			// Every outcome saves the count, so it carries across screens; after a success or a
			// logout it is stored as 0.
			prefs.edit().putInt("authenticate.patch_tries", tries).commit();
		}
	}
	
	@Override
	protected void onStart() {
		// The application's activity count goes up here and down in onStop, with one call each.
		super.onStart();
		((RBCApplication) getApplication()).incActivityNum();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((RBCApplication) getApplication()).decActivityNum();
	}
}
