/*
 * Builds and configures the login screen's view tree for a LoginActivity. setContext stores the
 * activity and shared preferences, preflight confirms a context exists, and init inflates the
 * layout. During init the version label is filled in, and the background and logo are picked by
 * comparing PlaygroundIdentityWrangler.versionCodeHelper against fixed codes. The skip button is
 * also repositioned. The activity then reads the view with getLayout and toggles the progress
 * spinner with showSpinner and hideSpinner. The initialized flag is shared by init and preflight,
 * so the layout is built at most once per instance.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.login.LoginActivity;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.misc.StatusBarManager;

import org.apache.commons.lang.ClassUtils;

public class LoginScreen {

	/**
	 * Prefix plus the simple class name, so log lines read "DEBUG -- LoginScreen".
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private LoginActivity mContext = null;
	private Preferences mPrefs = null;
	private BitmapManager bitmapManager = null;

	/**
	 * Set true at the start of init, before any view work, so a later call returns early even if
	 * the first one stopped partway.
	 */
	private boolean initialized = false;
	private SDKConfig sdk = null;
	private RelativeLayout mLayout = null;
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mLogoBitmap = null;
	private ProgressBar  mProgressSpinner = null;
	ScreenDimensions mScreenDimensions = null;
	/**
	 * Filled from DisplayMetrics.densityDpi in init, for example 240 on a high-density display,
	 * and stays 0 until init runs.
	 */
	int mScreenDensity = 0;

	/**
	 * Leaves every field null; setContext must be called before init, which dereferences the
	 * context and the preferences.
	 */
	public LoginScreen() {

	}

	public LoginScreen(LoginActivity aContext) {
		setContext(aContext);
	}

	/**
	 * Preferences come from the static field on LoginActivity rather than from the passed
	 * instance, so that field must already hold a value when init fills the version label. Calling
	 * this again after a successful init swaps the stored context but does not rebuild the layout,
	 * because preflight returns true and init returns early.
	 */
	public void setContext(LoginActivity aContext) {
		mContext = aContext;
		mPrefs = LoginActivity.mPrefs;
		if (preflight()) {
			init();
		}
	}

	/**
	 * Initializes the login screen UI once.
	 */
	public void init() {
		// Repeat calls, including the one setContext makes, do nothing once the flag is set.
		if (initialized) {
			return;
		}
		
		initialized = true;
		Log.v(TAG, "Starting init()");
		sdk = new SDKConfig(mContext);
		StatusBarManager sbm = new StatusBarManager(mContext);
		sbm.disable();

		// Setup Screen Dimensions
		mScreenDimensions = new ScreenDimensions(mContext);

		//Setup Screen Density
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics fills outMetrics in place, and only its density is kept.
		mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics); 
		mScreenDensity = outMetrics.densityDpi;

		// read in the layout file and pull control handles
		mLayout = (RelativeLayout)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login, null);
		

		// Add the spinner
		mProgressSpinner = (ProgressBar) mLayout.findViewById(R.id.loginSpinnerAnimation); 

		if (mLayout != null) {

			// set the version string on the login screen
			TextView ver = (TextView)mLayout.findViewById(R.id.loginVersionDetails);
			if (ver != null) {				
				// The label joins name and code, so a name of "2.1" and a code of 57 give "2.1
				// (57)".
				ver.setText(mPrefs.versionName() + " ("+ mPrefs.versionCode() +")");
			} else {
				Log.e(TAG, "Cannot locate version on screen");
			}
			// Both helpers read mLayout, so they must run after inflation and inside this check.
			setupBackground();
			setupLogo();

			// Move the "Skip" button
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The fresh params replace whatever rules the XML gave the skip button, so only
			// LEFT_OF the login button and this right margin apply. setMargins takes pixels, so
			// the 50-pixel gap does not scale with mScreenDensity.
			layoutParams.setMargins(0,0,50,0);
			layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.loginButton);
			mLayout.findViewById(R.id.loginSkipButton).setLayoutParams(layoutParams);

		} else {
			Log.e(TAG, "Cannot locate the login screen layout");
		}
	}
	
	/**
	 * Picks the logo based on the version code from the PlaygroundIdentityWrangler class
	 */
	
	private void setupLogo() {
		ImageView logoView = (ImageView) mLayout.findViewById(R.id.login_logo);
		Drawable drawable = null;
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);

		// Each branch calls versionCodeHelper again on the same wrangler, and the chain keeps the
		// first match. A code that has a background branch but no logo branch, such as 349, falls
		// to the else and shows logo_with_r while still getting its own background.
		if (mPIW.versionCodeHelper() == 344) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 345) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_mowgli);
		} else if (mPIW.versionCodeHelper() == 346) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 347) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_sea_world);
		} else if (mPIW.versionCodeHelper() == 348) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 350) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_oceantales);
		} else if (mPIW.versionCodeHelper() == 352) {
				drawable = mContext.getResources().getDrawable(R.drawable.logo_world_of_oo);
		} else if (mPIW.versionCodeHelper() == 353) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 355) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_prof_noggin);
		} else if (mPIW.versionCodeHelper() == 357) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_coyote);
		} else if (mPIW.versionCodeHelper() == 359) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_bumblz);
		} else if (mPIW.versionCodeHelper() == 360) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_pre_bot);
		} else if (mPIW.versionCodeHelper() == 361) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_pixel_pops);
		} else if (mPIW.versionCodeHelper() == 362) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_lovi_dovi);
		} else if (mPIW.versionCodeHelper() == 363) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_ali_the_fox);
		} else if (mPIW.versionCodeHelper() == 364) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_brightstart);
		} else if (mPIW.versionCodeHelper() == 365) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_geotoys);
		} else if (mPIW.versionCodeHelper() == 366) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_gamemasters);
		} else if (mPIW.versionCodeHelper() == 367) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_lincoln_logs);
		} else if (mPIW.versionCodeHelper() == 368) {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_public_zoo);
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.logo_with_r);
		}

		// The inflated layout must contain login_logo, because findViewById returns null otherwise
		// and this call would throw.
		logoView.setImageDrawable(drawable);
	}

	/**
	 * Uses the same lookup pattern as setupLogo but over a wider set of codes starting at 336. Any
	 * unmatched value, including gaps such as 338, gets background_rainbow, and
	 * setBackgroundResource replaces the background the XML set.
	 */
	private void setupBackground() {
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);
		
		if (mPIW.versionCodeHelper() == 336) {
			mLayout.setBackgroundResource(R.drawable.background_pirates);
		} else if (mPIW.versionCodeHelper() ==337) { 
			mLayout.setBackgroundResource(R.drawable.background_princesses);
		} else if (mPIW.versionCodeHelper() ==340) { 
				mLayout.setBackgroundResource(R.drawable.background_fairies);
		} else if (mPIW.versionCodeHelper() ==341) { 
				mLayout.setBackgroundResource(R.drawable.background_cars);
		} else if (mPIW.versionCodeHelper() == 344) {
			mLayout.setBackgroundResource(R.drawable.background_dr);
		} else if (mPIW.versionCodeHelper() == 345) {
			mLayout.setBackgroundResource(R.drawable.background_mowgli);
		} else if (mPIW.versionCodeHelper() ==346) { 
				mLayout.setBackgroundResource(R.drawable.background_farm_animals);	
		} else if (mPIW.versionCodeHelper() ==347) { 
			mLayout.setBackgroundResource(R.drawable.background_under_the_sea);
		} else if (mPIW.versionCodeHelper() == 348) {
			mLayout.setBackgroundResource(R.drawable.background_dr);
		} else if (mPIW.versionCodeHelper() ==349) { 
			mLayout.setBackgroundResource(R.drawable.background_christmas);
		} else if (mPIW.versionCodeHelper() ==350) {
			mLayout.setBackgroundResource(R.drawable.background_oceantales);
		} else if (mPIW.versionCodeHelper() ==351) {
			mLayout.setBackgroundResource(R.drawable.background_animal_world);
		} else if (mPIW.versionCodeHelper() ==352) { 
			mLayout.setBackgroundResource(R.drawable.background_world_of_oo);
		} else if (mPIW.versionCodeHelper() ==353) { 
				mLayout.setBackgroundResource(R.drawable.background_super_nussbaum);
		} else if (mPIW.versionCodeHelper() ==354) { 
			mLayout.setBackgroundResource(R.drawable.background_bookshelf);
		} else if (mPIW.versionCodeHelper() == 355) { 
			mLayout.setBackgroundResource(R.drawable.background_prof_noggin);
		} else if (mPIW.versionCodeHelper() ==356) { 
				mLayout.setBackgroundResource(R.drawable.background_preschool);
		} else if (mPIW.versionCodeHelper() ==357) {
			mLayout.setBackgroundResource(R.drawable.background_coyote);
		} else if (mPIW.versionCodeHelper() ==358) {
			mLayout.setBackgroundResource(R.drawable.background_zalriria_playground);
		} else if (mPIW.versionCodeHelper() == 359) { 
			mLayout.setBackgroundResource(R.drawable.background_bumblz);
		} else if (mPIW.versionCodeHelper() ==360) {
			mLayout.setBackgroundResource(R.drawable.background_pre_bot);
		}  else if (mPIW.versionCodeHelper() ==361) {
			mLayout.setBackgroundResource(R.drawable.background_pixel_pops);
		}  else if (mPIW.versionCodeHelper() ==362) {
			mLayout.setBackgroundResource(R.drawable.background_lovi_dovi);
		}  else if (mPIW.versionCodeHelper() ==363) {
			mLayout.setBackgroundResource(R.drawable.background_ali_the_fox);
		} else if (mPIW.versionCodeHelper() == 364) {
			mLayout.setBackgroundResource(R.drawable.background_brightstart);
		} else if (mPIW.versionCodeHelper() == 365) {
			mLayout.setBackgroundResource(R.drawable.background_geotoys);
		} else if (mPIW.versionCodeHelper() == 366) {
			mLayout.setBackgroundResource(R.drawable.background_gamemasters);
		} else if (mPIW.versionCodeHelper() == 367) {
			mLayout.setBackgroundResource(R.drawable.background_lincoln_logs);
		} else if (mPIW.versionCodeHelper() == 368) {
			mLayout.setBackgroundResource(R.drawable.background_public_zoo);
		} else {
			mLayout.setBackgroundResource(R.drawable.background_rainbow);
		} 
	}

	public void setFocus() {
		// Only acts once init has produced a layout. SOFT_INPUT_STATE_ALWAYS_HIDDEN asks the
		// window to keep the keyboard hidden when it gains focus.
		if (mLayout != null) {
			Log.i(TAG, "Setting focus");
			mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Checks the Screen initialization and the state of the variables and makes
	 * sure everything is setup ok
	 * @return true if preflight finds no issues
	 */
	public boolean preflight() {
		// Check if the screen has already been initialized
		if (initialized) {
			// Short-circuits once init has run, so a later setContext still reports success even
			// with a null context.
			return true;
		}

		boolean bOk = true;


		// A null context is the only condition checked. Returning false stops setContext from
		// calling init, which leaves the layout and spinner null.
		if (mContext == null) {
			Log.e(TAG, "Preflight failure");
			bOk = false;
			initialized = false;
		}

		return bOk;
	}

	/**
	 * Clean up any resources for the screen
	 */
	public void release() {
		// Recycling goes through the static BitmapManager.recycleBitmap, and the instance field
		// only decides whether it happens.
		if (bitmapManager != null ) {
			BitmapManager.recycleBitmap(mBackgroundBitmap);
			BitmapManager.recycleBitmap(mLogoBitmap);
		}
	}

	/** 
	 * Return the layout currently attached to the screen
	 */
	public RelativeLayout getLayout() {
		// Null until init inflates the layout.
		return mLayout;
	}

	/**
	 * Sets the layout that the screen should control
	 */
	private void setLayout(RelativeLayout aLayout) {
		mLayout = aLayout;
	}

    /**
     * Show the loading spinner
     */
	public void showSpinner() {
		// The spinner is null before init, or if the layout lacks loginSpinnerAnimation; in either
		// case this does nothing.
		if (mProgressSpinner != null) {
			mProgressSpinner.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Hide the loading spinner
     */
	public void hideSpinner() {
		if (mProgressSpinner != null) {
			// GONE also removes the spinner's space in the RelativeLayout, unlike INVISIBLE, so
			// siblings positioned relative to it can shift.
			mProgressSpinner.setVisibility(View.GONE);
		}
	}
}
