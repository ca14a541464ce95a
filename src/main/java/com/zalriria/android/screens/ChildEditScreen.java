/*
 * Builds and runs a form for adding or editing a child's nickname, birth month, birth year and
 * gender inside a registration activity. init inflates the layout, picks a background and logo
 * from a version code, and wires three spinners whose listeners copy each selection into fields;
 * for an existing child it also pre-fills the form from a Child. validateForm checks those fields
 * and reports problems with a field error and a Toast, and saveValues reads the nickname and
 * builds the date-of-birth string. transmitToServer packs the stored values into a Child and sends
 * it through RegistrationActivity.mSingleton, adding or updating depending on mNewChild, so
 * saveValues has to run before it. release frees the screen's bitmaps and views at teardown.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.princesses.registration.RegistrationActivity;
import com.zalriria.common.child.Child;
import com.zalriria.common.misc.ScreenDimensions;

import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

/**
 * Playground ChildEditScreen
 *
 * ChildEditScreen encapsulates the display and handling of the child edit form.
 */
public class ChildEditScreen {

	/**
	 * Log tag built from the short class name, so every message from this screen shares one
	 * filterable prefix.
	 */
	private final        String TAG         = ("DEBUG -- " + ClassUtils.getShortClassName(getClass()));
	/**
	 * Gates the verbose logging of form values; the validation and error logs ignore it.
	 */
	public static 	  boolean DEBUG          = false;
	public static         int CIRCLE_HEIGHT  = 100;

	/**
	 * Source of resources, window and preferences; init and the setup helpers dereference it, so
	 * it must be set before init.
	 */
	private RegistrationActivity mContext = null;
	/**
	 * Taken from the activity's mPrefs in setContext; supplies version name and code, the current
	 * user id, and the input to PlaygroundIdentityWrangler.
	 */
	private Preferences          mPrefs   = null;

	/**
	 * Makes init run its setup once. It is set before the setup steps run, so a second call
	 * returns true whatever the first call's outcome.
	 */
	private boolean initialized                = false;
	private SDKConfig sdk                      = null;
	private RelativeLayout mLayout             = null;
	private Bitmap mBackgroundBitmap           = null;
	private Bitmap mLogoBitmap                 = null;
	private TextView mVersionView              = null;
	/**
	 * Public so callers can reach the indicator directly; showCircle and hideCircle change its
	 * visibility through posted runnables.
	 */
	public ProgressBar mCircle                 = null;

	// Form Entities
	private Spinner mListMonth     = null;
	/**
	 * Kept so validateForm can read the selected gender straight from the spinner.
	 */
	private Spinner mListYear      = null;
	private Spinner mListGender    = null;
	
	private String mNameValue      = null;
	/**
	 * Holds the month spinner position, not a parsed month; positions 1 to 12 are used directly as
	 * month numbers and 0 fails validation.
	 */
	private int    mMonthValue     = 1;
	/**
	 * Text of the selected year item, for example "2012"; stays null until the year listener
	 * fires.
	 */
	private String mYearValue      = null;
	/**
	 * Date-of-birth string assembled by saveValues and sent by transmitToServer.
	 */
	private String mDOBValue       = null;
	private String mGenderValue    = null;
	/**
	 * Chooses between addNewChild and updateChild in transmitToServer; populateFields sets it.
	 */
	private boolean mNewChild      = false;
	/**
	 * Set by init only when a child is passed in; init fails if the id is null or empty.
	 */
	private String mThisChildId    = null;

	//Error handling
	private HashMap<String,ErrorEntry>mErrorList   = new HashMap<String,ErrorEntry>();

	// Metrics
	ScreenDimensions mScreenDimensions   = null;
	int mScreenDensity                   = 0;

	/**
	 * Leaves mContext and mPrefs null, so setContext must be called before init.
	 */
	public ChildEditScreen() {	}

	

	public ChildEditScreen(RegistrationActivity aContext) {
		setContext(aContext);
	}

	/**
	 * mPrefs is copied here, so a later change to the activity's mPrefs reference is not seen by
	 * this screen.
	 */
	public void setContext(RegistrationActivity aContext) {
		mContext = aContext;
		mPrefs  = aContext.mPrefs;
	}

	/**
	 * Returns false on the first setup step that fails. The order matters: the layout must exist
	 * before the background, logo, version label, progress circle and spinners are looked up in
	 * it, and the spinners must be wired before populateFields sets their selections.
	 */
	public boolean init(Child aChild) {
		{
			if (initialized) {
				return true;
			} else {
				initialized = true;
				Log.v(TAG, "Starting init()");

				//get SDKConfig
				sdk = new SDKConfig(mContext);
				// Screen metrics are captured once per init call that runs the setup.
				mScreenDimensions = new ScreenDimensions(mContext);

				DisplayMetrics outMetrics = new DisplayMetrics();

				// Fills outMetrics from the default display; only densityDpi is kept.
				mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

				mScreenDensity = outMetrics.densityDpi;

				//main presentation layer
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent; the activity attaches it through getLayout.
				mLayout = (RelativeLayout)inflater.inflate(R.layout.registration_child_edit,null);                   
				if ( mLayout == null ) {
					Log.e(TAG, "Cannot locate the ChildEdit layout");
					return false;
				} else {
					// setupBackground must run before the next line reads the background, or there
					// would be no bitmap to register.
					setupBackground();
					setupLogo();

					// The cast expects the background resource to decode to a BitmapDrawable.
					BitmapDrawable bmd = ((BitmapDrawable)mLayout.getBackground());
					if ( bmd != null ) {
						// Registers the bitmap with BitmapManager under a fixed name so it can be
						// tracked and recycled.
						BitmapManager.registerBitmap("ChildEditScreenBackground",bmd.getBitmap(),false);
					}

					ImageView logo = (ImageView)mLayout.findViewById(R.id.register_logo);
					if ( logo != null ) {
						BitmapDrawable logoBmd = (BitmapDrawable)logo.getBackground();
						if ( logoBmd != null ) {
							BitmapManager.registerBitmap("ChildEditScreenLogo", logoBmd.getBitmap(),false);
						}
					}

					// setupVersionView returns true even when the label is missing, so this branch
					// does not fail in the shown code.
					if ( ! setupVersionView() ) {
						Log.e(TAG, "Error setting up the Version Number");
						return false;
					}

					// The circle must exist, and it starts hidden; because the hide is posted, it
					// takes effect on the next pass of the message loop.
					if ( ! setupProgressCircle() ) {
						Log.e(TAG, "Error setting up the ProgressCircle");
						return false;
					} else {
						hideCircle();
					}

					//handle the form
					if( ! setUpMonths()) {
						Log.e(TAG,"Could not set up the months");
						return false;
					}
					if( ! setUpYears()) {
						Log.e(TAG,"Could not set up the years");
						return false;
					}
					if( ! setUpGenders()) {
						Log.e(TAG,"Could not set up the genders");
						return false;
					}
					//change the form if editing
					if (aChild != null ) {
						if (! populateFields(aChild)) {
							Log.e(TAG, "Cannot pre-popluate child fields");
							return false;
						} else {
							// For the generic placeholder id, populateFields succeeds without
							// pre-filling, and that id is still stored here.
							mThisChildId = aChild.childId();
							if (mThisChildId == null || mThisChildId.length() < 1) {
								Log.e(TAG,"Invalid or null child id, cannot edit");
								return false;
							}
						}
					}
				}

				Log.v(TAG, "Completed init()");
				return true;
			}
		}
	}

	/**
	 * Calls versionCodeHelper again for each comparison until one matches; any code not listed
	 * gets the default logo. Codes 344 and 348 share a logo, as do 346 and 353.
	 */
	private void setupLogo() {
		ImageView logoView = (ImageView)mLayout.findViewById(R.id.register_logo);
		Drawable logoDrawable = null;

		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);

		if (mPIW.versionCodeHelper() == 344) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_dr);}
		else if (mPIW.versionCodeHelper() == 345) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_mowgli);}
		else if (mPIW.versionCodeHelper() == 346) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);}
		else if (mPIW.versionCodeHelper() == 347) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_sea_world);}
		else if (mPIW.versionCodeHelper() == 348) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_dr);}
		else if (mPIW.versionCodeHelper() == 350) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_oceantales);}
		else if (mPIW.versionCodeHelper() == 352) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_world_of_oo);}
		else if (mPIW.versionCodeHelper() == 353) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);}
		else if (mPIW.versionCodeHelper() == 355) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_prof_noggin);}
		else if (mPIW.versionCodeHelper() == 357) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_coyote);}
		else if (mPIW.versionCodeHelper() == 359) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_bumblz);}
		else if (mPIW.versionCodeHelper() == 360) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_pre_bot);}
		else if (mPIW.versionCodeHelper() == 361) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_pixel_pops);}
		else if (mPIW.versionCodeHelper() == 362) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_lovi_dovi);}
		else if (mPIW.versionCodeHelper() == 363) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_ali_the_fox);}
		else if (mPIW.versionCodeHelper() == 364) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_brightstart);}
		else if (mPIW.versionCodeHelper() == 365) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_geotoys);}
		else if (mPIW.versionCodeHelper() == 366) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_gamemasters);}
		else if (mPIW.versionCodeHelper() == 367) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_lincoln_logs);}
		else if (mPIW.versionCodeHelper() == 368) {logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_public_zoo);}
		else {
			//Default logo
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_with_r);
		}
		logoView.setImageDrawable(logoDrawable);
	}
	//setupLogo
	
	
	private void setupBackground() {
		{
			// Covers more codes than setupLogo (336, 337, 340, 341, 349, 351, 354, 356 and 358
			// appear only here), so those codes get a themed background with the default logo.
			PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);

			if (mPIW.versionCodeHelper() == 336) {mLayout.setBackgroundResource(R.drawable.background_pirates);}
			else if (mPIW.versionCodeHelper() == 337) {mLayout.setBackgroundResource(R.drawable.background_princesses);}
			else if (mPIW.versionCodeHelper() == 340) {mLayout.setBackgroundResource(R.drawable.background_fairies);}
			else if (mPIW.versionCodeHelper() == 341) {mLayout.setBackgroundResource(R.drawable.background_cars);}
			else if (mPIW.versionCodeHelper() == 344) {mLayout.setBackgroundResource(R.drawable.background_dr);}
			else if (mPIW.versionCodeHelper() == 345) {mLayout.setBackgroundResource(R.drawable.background_mowgli);}
			else if (mPIW.versionCodeHelper() == 346) {mLayout.setBackgroundResource(R.drawable.background_farm_animals);}
			else if (mPIW.versionCodeHelper() == 347) {mLayout.setBackgroundResource(R.drawable.background_under_the_sea);}
			else if (mPIW.versionCodeHelper() == 348) {mLayout.setBackgroundResource(R.drawable.background_dr);}
			else if (mPIW.versionCodeHelper() == 349) {mLayout.setBackgroundResource(R.drawable.background_christmas);}
			else if (mPIW.versionCodeHelper() == 350) {mLayout.setBackgroundResource(R.drawable.background_oceantales);}
			else if (mPIW.versionCodeHelper() == 351) {mLayout.setBackgroundResource(R.drawable.background_animal_world);}
			else if (mPIW.versionCodeHelper() == 352) {mLayout.setBackgroundResource(R.drawable.background_world_of_oo);}
			else if (mPIW.versionCodeHelper() == 353) {mLayout.setBackgroundResource(R.drawable.background_super_nussbaum);}
			else if (mPIW.versionCodeHelper() == 354) {mLayout.setBackgroundResource(R.drawable.background_bookshelf);}
			else if (mPIW.versionCodeHelper() == 355) {mLayout.setBackgroundResource(R.drawable.background_prof_noggin);}
			else if (mPIW.versionCodeHelper() == 356) {mLayout.setBackgroundResource(R.drawable.background_preschool);}
			else if (mPIW.versionCodeHelper() == 357) {mLayout.setBackgroundResource(R.drawable.background_coyote);}
			else if (mPIW.versionCodeHelper() == 358) {mLayout.setBackgroundResource(R.drawable.background_zalriria_playground);}
			else if (mPIW.versionCodeHelper() == 359) {mLayout.setBackgroundResource(R.drawable.background_bumblz);}
			else if (mPIW.versionCodeHelper() == 360) {mLayout.setBackgroundResource(R.drawable.background_pre_bot);}
			else if (mPIW.versionCodeHelper() == 361) {mLayout.setBackgroundResource(R.drawable.background_pixel_pops);}
			else if (mPIW.versionCodeHelper() == 362) {mLayout.setBackgroundResource(R.drawable.background_lovi_dovi);}
			else if (mPIW.versionCodeHelper() == 363) {mLayout.setBackgroundResource(R.drawable.background_ali_the_fox);}
			else if (mPIW.versionCodeHelper() == 364) {mLayout.setBackgroundResource(R.drawable.background_brightstart);}
			else if (mPIW.versionCodeHelper() == 365) {mLayout.setBackgroundResource(R.drawable.background_geotoys);}
			else if (mPIW.versionCodeHelper() == 366) {mLayout.setBackgroundResource(R.drawable.background_gamemasters);}
			else if (mPIW.versionCodeHelper() == 367) {mLayout.setBackgroundResource(R.drawable.background_lincoln_logs);}
			else if (mPIW.versionCodeHelper() == 368) {mLayout.setBackgroundResource(R.drawable.background_public_zoo);}
			else {
				//Default background
				mLayout.setBackgroundResource(R.drawable.background_rainbow);
			}
		}
	}
	// setupBackground

	private boolean setupProgressCircle() {
		{
			// The circle is looked up in the inflated layout, so this step needs mLayout.
			mCircle = (ProgressBar)mLayout.findViewById(R.id.registration_progressCircle);

			if (mCircle == null) {
				Log.e(TAG,"Cannot locate progress circle");
				return false;
			} else {
				// Switches the bar out of indeterminate mode.
				mCircle.setIndeterminate(false);
			}
			return true;			
		}
	}
	//setupProgressCircle


	public void showCircle() {
		// new Handler() binds to the calling thread's Looper, so the caller needs a thread with a
		// Looper. The visibility change runs later on that thread's queue, not right away.
		final Handler handler = new Handler();
		if (mCircle !=null && handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mCircle.setVisibility(View.VISIBLE);
				}
			});
		}
	}//showCircle


	/**
	 * Uses GONE rather than INVISIBLE, so the hidden circle takes no space in the layout.
	 */
	public void hideCircle() {
		final Handler handler = new Handler();
		if (mCircle !=null && handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mCircle.setVisibility(View.GONE);
				}
			});
		}
	}//hideCircle


	/**
	 * Fails only when init has not completed and no context is set; any other combination passes.
	 */
	public boolean preflight() {
		{
			if ( ! initialized && mContext == null ) {
				Log.e(TAG,"Preflight failure");
				// Resets the flag so a later init runs its full setup.
				initialized = false; // will allow init to run again
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Recycles the tracked bitmaps through BitmapManager and empties the layout. mLayout itself is
	 * kept, so getLayout still returns it, now empty.
	 */
	public void release() {
		{
			Log.d(TAG,"******RELEASING CHILDEDITSCREEN*******");
			BitmapManager.recycleBitmapAllCopies(mBackgroundBitmap);
			BitmapManager.recycleBitmapAllCopies(mLogoBitmap);
			if ( mLayout != null ) {
				mLayout.removeAllViews();
			}
		}
	}

	/**
	 * Returns null until init has inflated the layout.
	 */
	public RelativeLayout getLayout() { return mLayout; }

	@SuppressWarnings("unused")
	private void setLayout(RelativeLayout aLayout) { mLayout = aLayout; }


	/**
	 * Asks the window to keep the soft keyboard hidden; it does nothing when the layout has not
	 * been inflated.
	 */
	public void setFocus() {
		if ( mLayout != null) {
			mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	//setFocus


	private boolean setupVersionView() {
		{
			if ( mLayout != null ) {
				mVersionView = (TextView)mLayout.findViewById(R.id.versionDetails);
				if ( mVersionView != null ) {
					// Shows the name and code together; a version name of "1.0" with code 344
					// gives "1.0 (344)".
					mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
				} else {
					Log.e(TAG,"Cannot locate version on screen");
				}
			} else {
				Log.e(TAG, "Cannot locate the login screen layout");
			}
			// A missing label or layout is only logged, so init continues.
			return true;
		}
	}
	//setupVersionView



	public boolean saveValues() {

		{
			// Reads the nickname from the text field when it is found; month, year and gender come
			// from the values the listeners stored.
			EditText nicknameET = (EditText)mLayout.findViewById(R.id.regEditChildFieldName);
			if ( nicknameET != null ) {
				mNameValue = nicknameET.getText().toString();
					if (DEBUG) { Log.v(TAG, "Saving nickname     [" + mNameValue +  "]"); }
			}

			// The default "01" is kept when mMonthValue is outside 1 to 12.
			String monthStr = "01";
			if ((mMonthValue > 0) && (mMonthValue < 13)  ) {
				if (DEBUG) { Log.v(TAG, "Saving month value  [" + mMonthValue + "]"); }
				// Pads to two digits, so position 3 gives "03".
				monthStr = String.format("%02d",mMonthValue);
				if (DEBUG) { Log.v(TAG, "Month Value is [" + monthStr + "]"); }
			}

			// This check only logs; a missing or prompt year does not stop the date from being
			// built.
			if (mYearValue != null && !mYearValue.contains("Choose")) {
					if (DEBUG) { Log.v(TAG, "Saving year value   [" + mYearValue +  "]"); }
			}
			// For year "2010" and month 3 this gives "2010-03-01T00:00:00-0500". With no year
			// chosen, string concatenation writes the text null in the year position; validateForm
			// rejects a null year, so running it first keeps that out.
			mDOBValue = mYearValue+"-"+monthStr+"-01T00:00:00-0500";
			if (DEBUG) { Log.v(TAG, "dateStr is [" + mDOBValue + "]"); }

			// Only logs; mGenderValue is sent as stored.
			if (mGenderValue != null && !mGenderValue.contains("Choose")) {
					if (DEBUG) { Log.v(TAG, "Saving gender value [" + mGenderValue + "]"); }
			}

		}
		
		// Returns true on every path.
		return true;
	}

	/**
	 * Returns false only for a null child or when a pre-fill step fails. In the shown code only
	 * prePopulateName can fail, when its field or the child's name is missing.
	 */
	public boolean populateFields(Child aChild) {
		if ( aChild == null ) {
			Log.e(TAG,"Child object is null, cannot prepopulate fields");
			return false;
		} else {
				if (DEBUG) { Log.v(TAG, "Editing child record, child [" + aChild.name() + "]  [" + aChild.childId() + "]"); }
		}

		String childId = aChild.childId();
		// A child carrying the generic id resource is treated as new: nothing is pre-filled, and
		// the current child id in preferences is cleared.
		if (childId != null && ! childId.equals(mContext.getResources().getString(R.string.generic_child_id))) {
			// Each failure marks the child as not new and stops, so later fields are left
			// unfilled.
			if (! prePopulateName(aChild)) 	{ isNewChild(false); return false; }
			if (! prePopulateMonth(aChild)) 	{ isNewChild(false); return false; }
			if (! prePopulateYear(aChild)) 	{ isNewChild(false); return false; }
			if (! prePopulateGender(aChild)) 	{ isNewChild(false); return false; }
		} else {
			isNewChild(true);
			mPrefs.currentChildId(null);
		}

		return true;
	}
	//populateFields


	public boolean validateForm() {
		{
			// A fresh map on each call, so errors from an earlier attempt do not carry over.
			mErrorList = new HashMap<String,ErrorEntry>();

			if (mLayout != null ) {
				
				EditText nicknameET = (EditText)mLayout.findViewById(R.id.regEditChildFieldName);
				if ( nicknameET != null ) {
					String nickname = nicknameET.getText().toString();
					if (nickname == null || nickname.length() < 1) {
						// Each check below keys its error by its own field id, so several errors
						// give the generic message; the nickname field shows its own error.
						putError(R.id.regEditChildFieldName, R.string._error_phrase_407);
					}
					
				} else {
					Log.e(TAG, "Cannot locate child nickname in form -- cannot validate");
				}
				

				// Rejects position 0 and anything above 12.
				if ((mMonthValue <= 0) || (mMonthValue > 12)) {
					putError(R.id.regEditChildFieldBirthMon, R.string._error_phrase_408);
				}

				// Rejects a missing year and any entry containing "Choose".
				if (mYearValue == null || mYearValue.length() < 1 || mYearValue.contains("Choose")) {
					putError(R.id.regEditChildFieldBirthYear, R.string._error_phrase_424);
				}

				// Reads the gender straight from the spinner and overwrites mGenderValue, so the
				// value is current even if the listener never fired.
				mGenderValue = this.mListGender.getSelectedItem().toString();
				if (mGenderValue == null || mGenderValue.length() < 1 || mGenderValue.contains("Choose")) {
					putError(R.id.regEditChildFieldGender, R.string._error_phrase_409);
				}

				//clear the field error before we display our errors
				nicknameET.setError(null);

				// A nickname error is attached to the field. One error is shown as its own
				// message; two or more, such as a missing year and a missing gender, produce the
				// generic message.
				if ( mErrorList.size() > 0 ) {
					ErrorEntry ee = getError(R.id.regEditChildFieldName);
					if ( ee != null ) {
						Log.v(TAG,"Checkbox Error [" + ee.errorStr + "]");
						nicknameET.setError(ee.errorStr);
					}

					if ( mErrorList.size() > 1 ) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string._error_phrase_422), Toast.LENGTH_LONG).show();
					} else {
						// With exactly one entry, the first value in the map is that entry.
						ErrorEntry ee1 = (ErrorEntry)mErrorList.values().toArray()[0];
						Toast.makeText(mContext, ee1.errorStr, Toast.LENGTH_LONG).show();
					}
					return false;
				} else {
					//everything checked out
					return true;
				}
			} else {
				Log.e(TAG, "Cannot validate the form, layout is null");
				return false;
			}
		}
	}
	//validateForm



	private class ErrorEntry {
		/**
		 * Holds the message already resolved from its string resource.
		 */
		public String errorStr;
	}

	/**
	 * The error is keyed by the view id turned into a string, so a second error for the same field
	 * replaces the first.
	 */
	private void putError(int id, int errId) {
		String key = Integer.toString(id);
		ErrorEntry ee = new ErrorEntry();
		ee.errorStr = mContext.getResources().getString(errId);
		mErrorList.put(key,ee);
	}
	//putError


	private ErrorEntry getError(int id) {
		// Returns null when the field has no error in the current validation pass.
		String key = Integer.toString(id);
		return mErrorList.get(key);
	}
	//getError

	private boolean setUpMonths() {
		mContext.getResources().getStringArray(R.array.months);
		// The listener stores the raw position; selecting position 5 makes mMonthValue 5, which
		// saveValues turns into "05".
		mListMonth = (Spinner)getLayout().findViewById(R.id.regEditChildFieldBirthMon);
		if ( mListMonth == null ) {
			Log.e(TAG,"Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
			return false;
		} else {
			mListMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Runs on user selections and also after setSelection calls from
					// prePopulateMonth.
					mMonthValue= position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {	}
			});
		}
		return true;
	}// setUpMonths


	private boolean setUpYears() {
		mContext.getResources().getStringArray(R.array.years);
		// The year listener stores the item text rather than its position.
		mListYear = (Spinner)getLayout().findViewById(R.id.regEditChildFieldBirthYear);
		if ( mListYear == null ) {
			Log.e(TAG,"Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
			return false;
		} else {
			mListYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The cast assumes the spinner's items are Strings.
					mYearValue = (String) parent.getItemAtPosition(position);   
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {	}
			});

		}
		return true;
	}// setUpYears


	private boolean setUpGenders() {
		mContext.getResources().getStringArray(R.array.genders);
		// The gender listener stores the item text, which transmitToServer sends as is.
		mListGender = (Spinner)getLayout().findViewById(R.id.regEditChildFieldGender);
		if ( mListGender == null ) {
			Log.e(TAG,"Cannot setup the month list, cannot locate the ExpandableListView on the screen.");
			return false;
		} else {
			mListGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mGenderValue = (String) parent.getItemAtPosition(position);   
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {	}
			});

		}
		return true;
	}// setUpGenders



	private boolean prePopulateName( Child aChild ) {
		// Fails when the field is missing or the child has no name; the error log prints both
		// values.
		EditText nicknameET = (EditText)mLayout.findViewById(R.id.regEditChildFieldName);
		if ( nicknameET != null && aChild.name() != null ) {
			nicknameET.setText(aChild.name());
		} else {
			Log.e(TAG,"Cannot populate Name field nicknameET [" + nicknameET + "]  aChild.name() [" + aChild.name() + "]");
			return false;
		}
		return true;
	}
	//prePopulateName



	private boolean prePopulateMonth( Child aChild ) {
		// Takes the text between the first and second '-': "2010-03-01T00:00:00-0500" becomes
		// "03-01T00:00:00-0500" and then "03", which parses to 3.
		String mon = aChild.dob();
		mon = mon.substring(mon.indexOf('-')+1);
		mon = mon.substring(0,mon.indexOf('-'));

		int iMon = 1;
		Spinner birthMon = (Spinner)mLayout.findViewById(R.id.regEditChildFieldBirthMon);

		try {
			iMon = Integer.parseInt(mon);
			// Clamps to 0..12: a zero or negative month selects position 0, which validateForm
			// rejects, and 13 becomes 12.
			if ( iMon <= 0 ) { iMon = 0; }
			if ( iMon > 12  ) { iMon = 12; }
		} catch (Exception e) {
			// Unparsable text falls back to position 1.
			iMon = 1;
			Log.e(TAG,"Cannot identify month [" + mon + "]");
		}

		// The spinner position equals the month number, matching how the month listener reads it
		// back.
		birthMon.setSelection(iMon);

		return true;
	}
	//prePopulateMonth

	private boolean prePopulateYear( Child aChild ) {
		String yr = aChild.dob();
		Spinner birthYear = (Spinner)mLayout.findViewById(R.id.regEditChildFieldBirthYear);

		// Keeps everything before the first '-', so "2010-03-01..." gives "2010".
		yr = yr.substring(0,yr.indexOf('-'));
		
		// Matches the year text case-insensitively against each spinner item; with no match the
		// selection is left as it was and the method still returns true.
		for ( int i = 0; i < birthYear.getCount(); i++ ) {
			if ( yr.equalsIgnoreCase(birthYear.getItemAtPosition(i).toString())) {
				birthYear.setSelection(i);
				return true;
			}
		}
		Log.e(TAG,"Cannot identify year [" + yr + "]");
		return true;
	}
	//prePopulateYear


	private boolean prePopulateGender( Child aChild ) {
		String gen = aChild.gender();
		Spinner gender = (Spinner)mLayout.findViewById(R.id.regEditChildFieldGender);

		// The stored gender text is matched case-insensitively against the spinner items, in the
		// same way as the year.
		for ( int i = 0; i < gender.getCount(); i++ ) {
			if ( gen.equalsIgnoreCase(gender.getItemAtPosition(i).toString()) ) {
				gender.setSelection(i);
				return true;
			}
		}
		Log.e(TAG,"Cannot identify gender [" + gen + "]");
		return true;
	}
	//prePopulateGender




	public boolean transmitToServer() {

		// Sends the values stored by saveValues and validateForm; nothing is read from the form
		// here.
		Log.i(TAG, "Transmitting to server . . . ");

		//Make sure the server singleton has been created
		if (RegistrationActivity.mSingleton == null) {
			// Returns false before building anything if the shared server object has not been
			// created.
			Log.e(TAG, "Need to create a Singleton for Server Communications before calling this");
			return false;
		}

		//Packup and ship the child fields
		Child child = new Child();
		// The child id is the one captured in init, or null when init had no child.
		child.childId(mThisChildId);
		child.parentId(mPrefs.currentUserId());
		child.name(mNameValue);
		child.dob(mDOBValue);
		child.gender(mGenderValue);

		if (DEBUG) {
			Log.i(TAG, "   Id     [" + child.childId() +    "]");
			Log.i(TAG, "   Name   [" + child.name() +       "]");
			Log.i(TAG, "   DOB    [" + child.dob() +        "]");
			Log.i(TAG, "   Avatar [" + child.profile_image() + "]");
			Log.i(TAG, "   Gender [" + child.gender() +     "]");
			Log.i(TAG, "   New    [" + mNewChild +           "]");
		}

		// mNewChild, set by populateFields or isNewChild(boolean), picks between the add and
		// update calls.
		if (mNewChild) {
			RegistrationActivity.mSingleton.addNewChild(child);
		} else {
			if (DEBUG) { Log.v(TAG, "Updating child [" + child.childId() + "] [" + child.name() + "]"); }
			RegistrationActivity.mSingleton.updateChild(child);
		}

		return true;
	}
	//transmitToServer



	public void isNewChild(boolean newChild) {
		// Set by populateFields, and callers can set it directly, for example before adding a
		// child when no child was passed to init.
		mNewChild = newChild;
	}
	//isNewChild


	public boolean isNewChild() {
		// Reports the flag that transmitToServer uses to choose between adding and updating.
		return mNewChild;
	}
	//isNewChild


}
//class ChildEditScreen
