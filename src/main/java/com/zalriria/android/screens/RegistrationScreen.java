/*
 * Builds and runs a registration form inside a RegistrationActivity. init inflates one
 * RelativeLayout and then sets up, in order, the background, links, version text, logo, a hidden
 * full-screen WebView, a progress circle and two birth-date spinners; it stops at the first step
 * that fails. The background, logo, link URLs and parts of validation branch on the version code
 * read from PlaygroundIdentityWrangler, and code 350 hides the password fields and finishes the
 * activity instead of showing birth-date errors. Touching either link loads a raw HTML template
 * into the WebView, and alerts from that page or the back button hide it and re-arm the links.
 * validateForm collects errors keyed by view id, marks one field and shows a toast, while
 * saveValues writes the email and a password to Preferences.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.princesses.registration.RegistrationActivity;
import com.zalriria.android.princesses.vimeo.VimeoURLExtractor;
import com.zalriria.common.misc.ScreenDimensions;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang.ClassUtils;

// Sets up and manages the registration screen: background, logo, links, the terms
//   web view, the birth date spinners and form validation.

public class RegistrationScreen implements View.OnTouchListener, BackButtonDelegate  {
	/**
	 * When true, the web clients, onTouch and saveValues add verbose log lines, including the full
	 * injected HTML.
	 */
	static public boolean DEBUG = false;

	/**
	 * The log tag is built from the short class name, so every message from this class carries the
	 * same prefix.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	private RegistrationActivity mContext = null;

	private Preferences				mPrefs         = null;
	private BitmapManager			mBitmapManager = null;
	private boolean                 initialized    = false;

	private BackButton              mBackButton    = null;

	private SDKConfig sdk = null;
    public  PlaygroundIdentityWrangler mPIW = null;

	private RelativeLayout mLayout = null;

	private Bitmap mBackgroundBitmap = null;
	private Bitmap mLogoBitmap       = null;

	private TextView 				mVersionView         = null;

	/**
	 * Full-screen WebView that shows the terms and privacy pages; setupWebViewBits creates it
	 * hidden, and onPageFinished reveals it only after a page has loaded.
	 */
	private WebView				mTermsViewer = null;

	public  ProgressBar mCircle = null;
	/**
	 * Guards injectButtons so the template loads once per link press; setupLinks clears it again.
	 */
	private boolean mWebViewInjectionComplete = false;

	private TextView			mLinkTermsOfUse     = null;
	private TextView			mLinkPrivacy		= null;

	/**
	 * Set on the ACTION_DOWN that opens a page, so later touches on either link are ignored until
	 * setupLinks clears it. That happens after a confirm or cancel alert, or through onBackButton.
	 */
	private boolean				mLinkBeenPressed  = false;

	/**
	 * Errors from the latest validateForm call, keyed by view id as a string. Each key holds one
	 * entry, so a later error for the same view replaces the earlier one.
	 */
	private HashMap<String, ErrorEntry>   mErrorList = new HashMap<String, ErrorEntry>();

	/**
	 * Host used to build the link URLs and as the WebView base URL. init replaces this default
	 * with the domain taken from the preferences' base URL, and the 350 layout replaces it again.
	 */
	private String  mDomain               = "www.acmeplay.example";

	
	public  static int CIRCLE_HEIGHT = 100;

	private Spinner mListMonth = null;
	private Spinner mListYear = null;
	
    /**
     * Spinner position of the chosen month. Positions 1 to 12 count as a month, so position 0
     * fails every range check; the field starts at 1 before any selection arrives.
     */
    private int    mMonthValue  = 1;
    /**
     * Text of the chosen year item; null, or any item containing "Year", counts as no choice.
     */
    private String mYearValue  = null;

	ScreenDimensions mScreenDimensions = null;
	/**
	 * Display density in dpi, read in init from the window's default display.
	 */
	int mScreenDensity = 0;

	public RegistrationScreen () {
	}

	/**
	 * Holds one resolved error message, which putError fills from a string resource.
	 */
	private class ErrorEntry {
		public String errorStr;
		
		public ErrorEntry () {};
		
	}
	
	//  ------------------------------------------------------------------------------------
	public RegistrationScreen (RegistrationActivity aContext) {
		setContext(aContext);
	}
	
	//  ------------------------------------------------------------------------------------
	public void setContext (RegistrationActivity aContext) {
		mContext = aContext;
		// mPrefs is read from the activity before preflight runs, so the activity must have its
		// preferences in place when a context is set.
		mPrefs   = mContext.mPrefs;
        
        // init runs as soon as a context is set, so the one-argument constructor builds the whole
        // layout.
        if (preflight()) {
            init();
        }
	}
	
	//  ------------------------------------------------------------------------------------

	public boolean init() {
		// A second call returns true at once without rebuilding, even if the first call stopped
		// part-way, because the flag is set before any step runs.
		if (initialized) {
			return true;
		}
		
		initialized = true;
		Log.v(TAG, "Starting init()");

		sdk = new SDKConfig(mContext);
        // mPIW must exist before setupBackground, which reads its version code.
        mPIW = new PlaygroundIdentityWrangler(mContext,mPrefs);
        mScreenDimensions = new ScreenDimensions(mContext);
		
		DisplayMetrics outMetrics = new DisplayMetrics ();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenDensity = outMetrics.densityDpi;

		if (mPrefs != null) {
			mDomain  = VimeoURLExtractor.extractDomain(mPrefs.activeBaseUrl());
		}
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//  Load up the default layout 
		mLayout  = (RelativeLayout) inflater.inflate (R.layout.registration_step1, null);
		
		// Setup the background
		if (!setupBackground()) {
			Log.e(TAG, "Error setting up the background");
			return false;
		} else {
            // For version code 350, the background and logo are repainted and the form reshaped
            // right after the shared background. setupLogo later picks the same logo for that
            // code, so the result does not change.
            if (mPIW.versionCodeHelper() == 350) {
                setupSeaworldReg ();
            }
        }
	 
		// Now the Links
		if (!setupLinks()) {
			Log.e(TAG, "Error setting up the Links");
			return false;
		}

		// Now setup the Version View
		if (!setupVersionView()) {
			Log.e(TAG, "Error setting up the Version Number");
			return false;
		}

		// Now the Logo
		if (!setupLogo()) {
			Log.e(TAG, "Error setting up the background logo");
			return false;
		}

		// Now the web view for terms
		if (!setupTermsViewer()) {
			Log.e(TAG, "Error setting up the TermsViewer");
			return false;
		}
		
		// The progress circle
		if (!setupProgressCircle()) {
			Log.e(TAG, "Error setting up the ProgressCircle");
			return false;
		}

	            // The circle starts hidden; showWebDialog shows it and onPageFinished hides it.
	            hideCircle();
	            
	    // The spinners are wired last; their listeners only record selections for validateForm and
	    // saveValues.
	    if (!setUpMonths()) {
	    	Log.e(TAG, "Could not set up the months");
	    	return false;
	    }
	    
	    if (!setUpYears()) {
	    	Log.e(TAG, "Could not set up the years");
	    	return false;
	    }
	            

		Log.v(TAG, "Completed init()");
		return true;
	}

	//  ------------------------------------------------------------------------------------
	private boolean setupLogo() {

		ImageView logoView = (ImageView) mLayout.findViewById(R.id.register_logo);
		Drawable logoDrawable  = null;
	    PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);

		// Picks one logo drawable for each listed version code, with any other code falling back
		// to a default logo; several codes share a drawable, for example 344 and 348.
		if (mPIW.versionCodeHelper() == 344) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 345) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_mowgli);
		} else if (mPIW.versionCodeHelper() == 346) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 347) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_sea_world);
		} else if (mPIW.versionCodeHelper() == 348) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 350) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_oceantales);
		} else if (mPIW.versionCodeHelper() == 352) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_world_of_oo);
		} else if (mPIW.versionCodeHelper() == 353) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 355) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_prof_noggin);
		} else if (mPIW.versionCodeHelper() == 357) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_coyote);
		} else if (mPIW.versionCodeHelper() == 359) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_bumblz);
		} else if (mPIW.versionCodeHelper() == 360) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_pre_bot);
		} else if (mPIW.versionCodeHelper() == 361) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_pixel_pops);
		} else if (mPIW.versionCodeHelper() == 362) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_lovi_dovi);
		} else if (mPIW.versionCodeHelper() == 363) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_ali_the_fox);
		} else if (mPIW.versionCodeHelper() == 364) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_brightstart);
		} else if (mPIW.versionCodeHelper() == 365) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_geotoys);
		} else if (mPIW.versionCodeHelper() == 366) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_gamemasters);
		} else if (mPIW.versionCodeHelper() == 367) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_lincoln_logs);
		} else if (mPIW.versionCodeHelper() == 368) {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_public_zoo);
		} else {
		    logoDrawable  = mContext.getResources().getDrawable(R.drawable.logo_with_r);
		}
		logoView.setImageDrawable(logoDrawable);
		
		return true;
	}
	
	//  ------------------------------------------------------------------------------------
	private boolean setupBackground() {
	    
	    // Maps each listed version code to a background resource, with any other code getting the
	    // default. The method always returns true, so init never stops here.
	    if (mPIW.versionCodeHelper() == 336) { 
	    	mLayout.setBackgroundResource(R.drawable.background_pirates);
        } else if (mPIW.versionCodeHelper() == 337) { 
            mLayout.setBackgroundResource(R.drawable.background_princesses);
        } else if (mPIW.versionCodeHelper() == 340) {
            mLayout.setBackgroundResource(R.drawable.background_fairies);
        } else if (mPIW.versionCodeHelper() == 341) {
            mLayout.setBackgroundResource(R.drawable.background_cars);
        } else if (mPIW.versionCodeHelper() == 344) {
            mLayout.setBackgroundResource(R.drawable.background_dr);
        } else if (mPIW.versionCodeHelper() == 345) {
            mLayout.setBackgroundResource(R.drawable.background_mowgli);
        } else if (mPIW.versionCodeHelper() == 346) {
            mLayout.setBackgroundResource(R.drawable.background_farm_animals);
        } else if (mPIW.versionCodeHelper() == 347) {
            mLayout.setBackgroundResource(R.drawable.background_under_the_sea);
        } else if (mPIW.versionCodeHelper() == 348) {
	    	mLayout.setBackgroundResource(R.drawable.background_dr);        
	    } else if (mPIW.versionCodeHelper() == 349) {
            mLayout.setBackgroundResource(R.drawable.background_christmas);
        } else if (mPIW.versionCodeHelper() == 350) {
            mLayout.setBackgroundResource(R.drawable.background_oceantales);
        } else if (mPIW.versionCodeHelper() == 351) {
            mLayout.setBackgroundResource(R.drawable.background_animal_world);
        } else if (mPIW.versionCodeHelper() == 352) {
            mLayout.setBackgroundResource(R.drawable.background_world_of_oo);
        } else if (mPIW.versionCodeHelper() == 353) {
            mLayout.setBackgroundResource(R.drawable.background_super_nussbaum);
        } else if (mPIW.versionCodeHelper() == 354) {
            mLayout.setBackgroundResource(R.drawable.background_bookshelf);
        } else if (mPIW.versionCodeHelper() == 355) {
            mLayout.setBackgroundResource(R.drawable.background_prof_noggin);
        } else if (mPIW.versionCodeHelper() == 356) {
            mLayout.setBackgroundResource(R.drawable.background_preschool);
        } else if (mPIW.versionCodeHelper() == 357) {
            mLayout.setBackgroundResource(R.drawable.background_coyote);
        } else if (mPIW.versionCodeHelper() == 358) {
            mLayout.setBackgroundResource(R.drawable.background_zalriria_playground);
        } else if (mPIW.versionCodeHelper() == 359) {
            mLayout.setBackgroundResource(R.drawable.background_bumblz);
        } else if (mPIW.versionCodeHelper() == 360) {
            mLayout.setBackgroundResource(R.drawable.background_pre_bot);
        } else if (mPIW.versionCodeHelper() == 361) {
            mLayout.setBackgroundResource(R.drawable.background_pixel_pops);
        } else if (mPIW.versionCodeHelper() == 362) {
            mLayout.setBackgroundResource(R.drawable.background_lovi_dovi);
        } else if (mPIW.versionCodeHelper() == 363) {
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
		return true;
	}

	//  ------------------------------------------------------------------------------------
	private void setupSeaworldReg() {
		// Only init calls this, for version code 350. It hides the password, confirm and version
		// views, then places the month spinner below the email field, left-aligned with it, to
		// fill the space the hidden fields leave.
		if (mLayout != null) {
			mLayout.setBackgroundResource(R.drawable.background_oceantales);
			ImageView logo = (ImageView) mLayout.findViewById(R.id.register_logo);
			logo.setImageResource(R.drawable.logo_oceantales);
			EditText regFieldPassword = (EditText) mLayout.findViewById(R.id.regFieldPassword);
			regFieldPassword.setVisibility(View.GONE);
			EditText regFieldConfirm = (EditText) mLayout.findViewById(R.id.regFieldConfirm);
			regFieldConfirm.setVisibility(View.GONE);
			TextView regPromptPassword = (TextView) mLayout.findViewById(R.id.regPromptPassword);
			regPromptPassword.setVisibility(View.GONE);
			TextView regPromptConfirm = (TextView) mLayout.findViewById(R.id.regPromptConfirm);
			regPromptConfirm.setVisibility(View.GONE);
			TextView versionDetails = (TextView) mLayout.findViewById(R.id.versionDetails);
			versionDetails.setVisibility(View.GONE);
		    Spinner monthSpinner = (Spinner) mLayout.findViewById(R.id.regFieldBirthMon);
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) 
            monthSpinner.getLayoutParams();
		    params.addRule(RelativeLayout.BELOW, R.id.regFieldEmail);
		    params.addRule(RelativeLayout.ALIGN_LEFT, R.id.regFieldEmail);
		    monthSpinner.setLayoutParams(params);
			// Overrides the domain read from preferences, so the terms and privacy URLs for this
			// layout use this host.
			mDomain = "kids.oceanpark.example";
            TextView birthPrompt = (TextView) mLayout.findViewById(R.id.regPromptParentBirth);
            birthPrompt.setText("Birth Date");
		}
	}

	 //  ------------------------------------------------------------------------------------
    private boolean setUpMonths() {
    	             
    	mContext.getResources().getStringArray(R.array.monthsParent ) ;
    	
    	// The spinner comes from the layout inflated in init, so this method must run after
    	// mLayout is set.
    	mListMonth = (Spinner) getLayout().findViewById(R.id.regFieldBirthMon) ;
    	
    	if( mListMonth == null ) {
    		Log.e(TAG, "Cannot setup the month list, cannot locate the " +
    				   "ExpandableListView on the screen.");
    		return false ;
    	}
        
        mListMonth.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {


                // Stores the raw position, not a value from the array; choosing the third item
                // gives 2, which saveValues would format as "02".
                mMonthValue = position;

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        }) ;

        return true;
    }
	 //  ------------------------------------------------------------------------------------

    private boolean setUpYears() {


		mContext.getResources().getStringArray(R.array.yearsParent);

		mListYear = (Spinner) getLayout().findViewById(R.id.regFieldBirthYear) ;
		
    	if( mListYear == null ) {
    		Log.e(TAG, "Cannot setup the year list, cannot locate the " +
    				   "ExpandableListView on the screen.");
    		return false ;
    	}

        mListYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position,
    				long id) {


                // Keeps the item cast to String, so the adapter's items must be strings;
                // validateForm later parses this text as an integer.
                mYearValue = (String) parent.getItemAtPosition(position);

    		}
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	}) ;

        return true;
    }

	//  ------------------------------------------------------------------------------------
	private boolean setupLinks() {

		// Both links send their touches to onTouch in this class. Clearing the two flags re-arms
		// the links, which is why the alert and back-button paths call this method again after a
		// page closes.
		if (mLayout != null) {

			mLinkTermsOfUse = (TextView) mLayout.findViewById(R.id.regTermsOfUseLink);
			mLinkTermsOfUse.setTypeface(null, Typeface.BOLD);
			mLinkTermsOfUse.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mLinkTermsOfUse.setOnTouchListener(this);
			
			mLinkPrivacy = (TextView) mLayout.findViewById(R.id.regPrivacyLink);
			mLinkPrivacy.setTypeface(null, Typeface.BOLD);
			mLinkPrivacy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mLinkPrivacy.setOnTouchListener(this);

			
			mWebViewInjectionComplete = false;
			mLinkBeenPressed = false;
		}

		return true;
	}

	//  ------------------------------------------------------------------------------------
	public void showTermsOfUse () {

		// Version code 350 uses its own URL resource; every other code uses the shared one.
		if (mPIW.versionCodeHelper() == 350) {
	        showWebDialog(mContext.getResources().getString(R.string.swurlForTermsOfUse));
	    } else {
	        showWebDialog(mContext.getResources().getString(R.string.urlForTermsOfUse));
	    } 
	}
		
	//  ------------------------------------------------------------------------------------
	public void showPrivacyPolicy () {

		if (mPIW.versionCodeHelper() == 350) {
	        showWebDialog(mContext.getResources().getString(R.string.swurlForPrivacyPolicy));
	    } else {
	        showWebDialog(mContext.getResources().getString(R.string.urlForPrivacyPolicy));
	    } 
	} 
	
	//  ------------------------------------------------------------------------------------
	private void showWebDialog (String url) {
		// The circle is shown before the viewer is checked, so when the viewer is null the circle
		// stays visible.
		showCircle();
		
		if (mTermsViewer == null) {
			Log.e(TAG, "Cannot launch web dialog, our WebView is null.  Initialize it first?");
		} else {
			injectButtons ("http://" + mDomain + url);
		}		
	}
	
	//  ----------------------------------------------------------------------------------------
	public boolean setupTermsViewer() {

		if (mLayout != null) {
			// The viewer is added as the last child at MATCH_PARENT size, so once visible it
			// covers the whole form.
			mTermsViewer = new WebView(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mTermsViewer.setLayoutParams(params);

		      if (mTermsViewer == null) {
		             Log.e(TAG, "Cannot create TermsViewer");
		             return false;
		      }
		      
		      mLayout.addView (mTermsViewer);
		}

		// This runs even when mLayout is null; it then finds no viewer and returns false, which
		// makes init stop.
		return setupWebViewBits ();
	 }

	private boolean setupWebViewBits() {

	      if (mTermsViewer == null) {
	         Log.e(TAG, "WebView is NULL, need to setup the Frame first");
	      } else {

	         // JavaScript must stay on, because the injected page reports its buttons through
	         // alert calls that MyWebChromeClient handles.
	         mTermsViewer.getSettings().setJavaScriptEnabled(true);
	         mTermsViewer.getSettings().setPluginState(WebSettings.PluginState.OFF);

	         mTermsViewer.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

	         mTermsViewer.getSettings().setBuiltInZoomControls(false);
	         
	         // Caching is disabled and history, form data and cache are cleared, so each open
	         // fetches the page again.
	         mTermsViewer.getSettings().setAppCacheEnabled(false);
	         
	         mTermsViewer.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

	         // Overview mode with a wide viewport fits the loaded page to the viewer's width.
	         mTermsViewer.getSettings().setLoadWithOverviewMode(true);
	         mTermsViewer.getSettings().setUseWideViewPort(true);

	         mTermsViewer.clearHistory();
	         mTermsViewer.clearFormData();
	         mTermsViewer.clearCache(true);

	         // resumeTimers restarts JavaScript timers, which all WebViews in the process share.
	         mTermsViewer.resumeTimers();
	         mTermsViewer.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

	         MyWebChromeClient    chromeClient = new MyWebChromeClient();       
	         mTermsViewer.setWebChromeClient(chromeClient);

	         MyWebViewClient viewClient = new MyWebViewClient();
	         mTermsViewer.setWebViewClient(viewClient);

	         //noinspection WrongConstant
	         mTermsViewer.setVisibility(View.GONE);
	         
	         return true;
	      }

	      return false;
	   }

	/**
	 * Handles progress, console output and the alerts the injected page sends back.
	 */
	private class MyWebChromeClient extends WebChromeClient {
	      @Override
	      public void onProgressChanged (WebView view, int progress) {
	               if (DEBUG) {
	                       Log.e (TAG, " -------------> Progress Changed . . . . ["+ progress +"]");
	               }
	         }

	      @Override
	      public boolean onConsoleMessage (ConsoleMessage cm) {
	         if (DEBUG) {
	                  Log.e(TAG, "[Console] ["+
	                        cm.lineNumber() + "] ["+
	                        cm.message() + "]");
	         }
	                  // Returning true marks console messages as handled, so they appear only in
	                  // this class's own log when DEBUG is on.
	                  return true;
	      }

	      @Override
	      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

	         if (DEBUG) {
	                  Log.i(TAG, "JS ALERT ["+url+"]  [" + message + "]");
	         }

	         // The injected page reports its buttons through JS alerts. "confirm" re-arms the
	         // links and leaves the viewer showing. "cancel" hides the viewer and re-arms the
	         // links. Any other message is only confirmed, so the page goes on.
	         if (message != null) {
	                  if (message.equalsIgnoreCase("confirm")) {
	                           setupLinks ();
	                           result.confirm();

	                  } else if (message.equalsIgnoreCase("cancel")) {
	                     dismissTermsViewer();
	                     setupLinks ();
	                           result.cancel();

	                  } else {
	                           result.confirm();
	                  }
	         }

	         super.onJsAlert(view, url, message, result);
	         return true;
	      }
	 }

	   /**
	    * Reveals the viewer once a page has loaded and reports load errors.
	    */
	   private class MyWebViewClient extends WebViewClient {
	      /**
	       * Created when setupWebViewBits builds the client, so it posts to that thread's looper.
	       */
	      Handler mHandler = new Handler ();

		@Override
	      public void onPageFinished(WebView view, String url) {
	         Log.d(TAG, "Page Finished Loading");
	         
	         // Posting at the front of the queue makes the reveal and the circle hide run before
	         // other pending messages on that looper.
	         mHandler.postAtFrontOfQueue (new Runnable () {
				@Override
				public void run() {
					 Log.v(TAG, "Revealing WebView");
			         mTermsViewer.setVisibility(View.VISIBLE);
			         hideCircle();
			         Log.v(TAG, "Done Revealing WebView");
				}
	              });
	         
	         super.onPageFinished(view, url);
	      }

	      @Override
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	         Log.d(TAG, "*** Error ["+description+"] ["+failingUrl+"]");
	         // The error description appears as a short toast; nothing here hides the circle or
	         // changes the viewer.
	         Toast.makeText (mContext, description, Toast.LENGTH_SHORT).show();
	      }
	   }




		/**
		 * Only hides the viewer; the loaded page stays until the next injection replaces it.
		 */
		private void dismissTermsViewer() {
			if (mTermsViewer != null) {
				//noinspection WrongConstant
				mTermsViewer.setVisibility(View.GONE);
			}
		}

        private void injectButtons (final String targetUrl) {
                Log.v(TAG, "Injecting Buttons");
                // Only the first call after setupLinks loads anything. The flag is set before the
                // domain check, so a null domain also blocks later attempts until the links are
                // reset.
                if (mWebViewInjectionComplete == false) {
                        mWebViewInjectionComplete = true;
                        if (mDomain == null) {
                                Log.e(TAG, "Cannot determine domain, and cannot inject buttons");
                        } else {
                                String injection = genInjectionHTML (R.raw.dialog_buttons_injection, targetUrl);

                                if (DEBUG) {
                                        Log.v(TAG, "Injection is ["+injection+"]");
                                }

                        	// For version code 350, a new back button is applied to the layout
                        	// with this class as its delegate, so onBackButton can close the page.
                        	if (mPIW.versionCodeHelper() == 350) {
         				    	// A button from an earlier page goes first
         				    	if (mBackButton != null) {
         				    		mBackButton.release();
         				    	}
         				    	mBackButton = new BackButton(mContext);
         				    	mBackButton.setDelegate(this);
         						mBackButton.apply(mLayout);
         						mTermsViewer.setPadding(0, 0, 0, 0);
         				}

                        	// The filled template is loaded as HTML data with the bare domain as
                        	// the base URL; the target URL appears only inside the template.
                        	mTermsViewer.loadDataWithBaseURL(mDomain, injection, "text/html", "utf-8", null);
                        }
                }
        }

        /**
         * Reads a raw resource into one string and fills its placeholders: the screen height and
         * width in px, the two prompt labels, the target URL and the base domain. Returns null if
         * reading throws.
         */
        public String genInjectionHTML (int resId, String targetUrl) {

                String code = null;

                try {
                        Resources res           = mContext.getResources();
                        InputStream in          = res.openRawResource(resId);
                        byte[] bytes            = new byte[in.available()];
                        in.read(bytes);
                        in.close();
                        code = new String(bytes);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                
                if (code != null) {
                    // replaceAll treats each token as a regular expression; these tokens use only
                    // letters and underscores. A screen height of 800 turns _windowHeight into
                    // 800px.
                    code = code.replaceAll("_windowHeight", ScreenDimensions.mScreenHeight + "px");
                    // The confirm label is emptied and the cancel label becomes Continue.
                    code = code.replaceAll("_windowWidth", ScreenDimensions.mScreenWidth + "px").replaceAll("__ConfirmPrompt","").replaceAll("__CancelPrompt","Continue").replaceAll("__TargetUrl", targetUrl);
                        code = code.replaceAll("__BaseUrl", mDomain);                        
                }

                return code;
        }

        // ------------------------------------------------------------------------------------
        private boolean setupProgressCircle() {

        				mCircle = (ProgressBar) mLayout.findViewById (R.id.registration_progressCircle);
                        
                        if (mCircle == null) {
                                Log.e(TAG, "Cannot locate progress circle");
                                return false;
                        }
                        mCircle.setIndeterminate(false);

                        return true;
        }

   	// ------------------------------------------------------------------------------------
   	public void showCircle () {
   	
   		// The Handler binds to the calling thread's looper, so the visibility change runs later on
   		// that thread, and callers need a thread that has a looper.
   		final Handler handler = new Handler ();

   		if ((mCircle != null) && (handler != null)) {
   			handler.post (new Runnable () {
   				@Override
   				public void run() {
   					mCircle.setVisibility (View.VISIBLE);
   				}
   			});
   		}
   	}

   	// ------------------------------------------------------------------------------------
   	public void hideCircle () {

   		final Handler handler = new Handler ();
   		
   		if ((mCircle != null) && (handler != null)) {
   			handler.post (new Runnable () {
   				@Override
   				public void run() {
   					mCircle.setVisibility (View.GONE);
   				}
   			});
   		}
   	}
   	
	// ------------------------------------------------------------------------------------
	  public boolean preflight() {
	      // Fails only when init has not run and no context is set; once initialized, it always
	      // passes.
	      if ((initialized == false) && (mContext == null)) {
	         Log.e(TAG, "Preflight failure");
	         initialized =false;
	         return false;
	      }

	      return true;
	   }

	  // ------------------------------------------------------------------------------------
	  public void release() {

	      // Bitmaps are recycled only when a BitmapManager is set.
	      if (mBitmapManager != null) {
	         BitmapManager.recycleBitmap(mBackgroundBitmap);
	         BitmapManager.recycleBitmap(mLogoBitmap);
	      }

	      if (mLayout != null) {
	      	mLayout.removeAllViews();
	      }
	      
	      // With the viewer dropped, later showWebDialog calls log an error instead of loading,
	      // and onBackButton does nothing.
	      mTermsViewer = null;
	   }


    /**
     * @return the mLayout
     */
    public RelativeLayout getLayout() {
        // setUpMonths and setUpYears find their spinners through this getter.
        return mLayout;
    }

    /**
     * @param aLayout the layout to set
     */
    @SuppressWarnings("unused")
	private void setLayout(RelativeLayout aLayout) {
        this.mLayout = aLayout;
    }

    // ------------------------------------------------------------------------------------
	public void setFocus() {
		if (mLayout != null) {
			Log.i(TAG, "Setting focus");
			// Asks the window to keep the soft keyboard hidden; this happens only once a layout
			// exists.
			mContext.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	//  ------------------------------------------------------------------------------------

	private boolean setupVersionView() {

		if (mLayout != null) {
			mVersionView = (TextView) mLayout.findViewById(R.id.versionDetails);
			if (mVersionView != null) {
				// Shows the version name followed by the code in brackets, so name N and code C
				// give "N (C)". The method returns true even when the view is missing, so init
				// goes on.
				mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
			} else {
				Log.e(TAG, "Cannot locate version on screen");
			}
		} else {
			Log.e(TAG, "Cannot locate the login screen layout");
		}

		return true;
	}

	//  ------------------------------------------------------------------------------------
	@Override
	public boolean onTouch (View v, MotionEvent event) {

		// Only an ACTION_DOWN on either link while the links are armed is consumed and opens a
		// page. Other actions, other views and any touch while a page is open return false, so the
		// view handles them as usual.
		boolean consumed = false;

		if (DEBUG) { Log.v(TAG, "Touch Link Been Pressed ["+mLinkBeenPressed+"] ["+event.getAction()+"]"); }
		
		if (mLinkBeenPressed == false) {
			
			consumed = true;

			if (v == mLinkTermsOfUse) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Disarmed before the page opens, so a second tap cannot start another load.
					mLinkBeenPressed = true;
					showTermsOfUse();
				} else {
					consumed = false;
				}
				
			} else if (v == mLinkPrivacy) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mLinkBeenPressed = true;
					showPrivacyPolicy();
				} else {
					consumed = false;
				}
			} else {
				consumed = false;
			}
			
		} else {
			consumed = false;
		}


		return consumed;
	}



    /**
     * The email is always saved as the username. The 350 variant, which has no password fields,
     * stores a random password of its own for each account. Month and year are only logged here,
     * and validateForm persists them.
     */
    public boolean saveValues () {

       EditText emailET = (EditText) mLayout.findViewById(R.id.regFieldEmail);
       
       if (emailET != null) {
          mPrefs.saveUsername (emailET.getText().toString());
       }
       
       EditText passwordET = (EditText) mLayout.findViewById(R.id.regFieldPassword);
       
       if (mPIW.versionCodeHelper() == 350) {
           mPrefs.password(UUID.randomUUID().toString());
       } else if (emailET != null) {
           mPrefs.password(passwordET.getText().toString());
       }
       
       if (mMonthValue > 0 && mMonthValue < 13) {
           if  (DEBUG) {
               Log.v(TAG, "Saving month value  [" + mMonthValue + "]");
           }
           // Month 3 becomes "03" here, but the value is only logged.
           String monthWithLeadingZero = String.format("%02d", mMonthValue);
           if (DEBUG) {
               Log.v(TAG, "Month Value is [" + monthWithLeadingZero + "]");
           }
       }
       
      if (mYearValue != null && !mYearValue.contains("Year")) {
          if (DEBUG) {
              Log.v(TAG, "Saving year value   [" + mYearValue + "]");
          }
      }

       // The referrer is always the same fixed value.
       mPrefs.referrer("acmeplay");

       return true;
    }

    public boolean validateForm () {
       EditText passwordET = null;
       EditText confirmET  = null;


       String password = null;
       String confirm  = null;

        boolean validated = true;

       // A fresh map is made on each call, so errors from an earlier attempt never carry over.
       mErrorList = new HashMap<String, ErrorEntry>();

       Log.v(TAG, "Validating Form");

       if (mLayout != null) {
          EditText emailET = (EditText) mLayout.findViewById(R.id.regFieldEmail);
          
          if (emailET != null) {
             String email = emailET.getText().toString();
             // An empty email and a malformed one get different messages under the same email key.
             if ((email == null) || (email.length() < 1)) {
                putError(R.id.regFieldEmail, R.string._error_phrase_400);
             } else {
                if (validEmail(email) == false) {
                   putError(R.id.regFieldEmail, R.string._error_phrase_423);
                }
             }
          } else {
             Log.e(TAG, "Cannot locate email in form -- cannot validate");
          }

           // The 350 layout has no password fields, so password and confirm get the same fixed
           // text, which passes the length and match checks below.
           if (mPIW.versionCodeHelper() == 350) {
               password = "PASSWORD_PLACEHOLDER";
           } else {
              passwordET = (EditText) mLayout.findViewById(R.id.regFieldPassword);

              if (passwordET != null) {
                 password = passwordET.getText().toString();
                 if ((password == null) || (password.length() < 1)) {
                   putError(R.id.regFieldPassword, R.string._error_phrase_401);
                 }
              } else {
                 Log.e(TAG, "Cannot locate email in form -- cannot validate");
              }
           }

           if (mPIW.versionCodeHelper() == 350) {
               confirm = "PASSWORD_PLACEHOLDER";
           } else {
              confirmET = (EditText) mLayout.findViewById(R.id.regFieldConfirm);

              if (confirmET != null) {
                 confirm = confirmET.getText().toString();
                 if ((confirm == null) || (confirm.length() < 1)) {
                    putError(R.id.regFieldConfirm, R.string._error_phrase_403);
                 }
             } else {
                 Log.e(TAG, "Cannot locate email in form -- cannot validate");
             }
          }


          // Length and match errors share the confirm key, so the mismatch message replaces the
          // length message. For example, password abc with confirm abd stores _error_phrase_402
          // and then _error_phrase_404, leaving one entry with the 404 text.
          if (password.length() < 6) {
             putError(R.id.regFieldConfirm, R.string._error_phrase_402);
          }

          if (!password.equals(confirm)) {
             putError(R.id.regFieldConfirm, R.string._error_phrase_404);
          }

          // On the 350 layout, a missing month or year finishes the activity through onCancel
          // instead of showing an error. Other layouts record the error under the birth prompt
          // key, where a year error replaces a month error.
          if ((mMonthValue > 0) && (mMonthValue <= 12)) {
              // Data is there 
          } else {
              if (mPIW.versionCodeHelper() == 350) {
                  onCancel();
                  return false;
              } else {
                  putError(R.id.regPromptParentBirth, R.string._error_phrase_428);
              }
          }
          
          if ((mYearValue != null) && (mYearValue.length() >= 1) && !mYearValue.contains("Year")) {

          } else {
              if (mPIW.versionCodeHelper() == 350) {
                  onCancel();
                  return false;
              } else {
                  putError(R.id.regPromptParentBirth, R.string._error_phrase_429);
              }
          }
          
          // error check bad dates
          if (mMonthValue > 0 && mMonthValue <= 12 && mYearValue != null && mYearValue.length() > 1 && !mYearValue.contains("Year")) {
              // Runs only when both month and year are valid. Age is counted in whole months from
              // month numbers alone, with no day taken into account.
              Calendar rightNow = Calendar.getInstance();
              
              int birthMonth = mMonthValue;
              // Year items other than the placeholder must be plain digits, since Integer.valueOf
              // throws on anything else.
              int birthYear = Integer.valueOf(mYearValue);
              
              int currMonth = rightNow.get(Calendar.MONTH) + 1;
              int currYear = rightNow.get(Calendar.YEAR);

              int yearDiff = currYear - birthYear;
              int monthDiff = currMonth - birthMonth;
              // 156 months is 13 years times 12.
              int leastAgeInMonths = 156;
              int monthsInYear = 12;
              
              int ageInMonths = (yearDiff * monthsInYear) + monthDiff;
              
              // A year gap under 13 fails at once, and a gap of 13 or more can still fail on
              // months. For example, 13 years apart with birth month 5 and current month 3 gives
              // 13*12 - 2 = 154 months, below 156, so the age error is raised.
              if (yearDiff < 13) {
                  if (mPIW.versionCodeHelper() == 350) {
                      onCancel();
                      return false;
                  } else {
                      putError(R.id.regPromptParentBirth, R.string._error_phrase_430);
                  }
              } else if (ageInMonths < leastAgeInMonths) {
                  if (mPIW.versionCodeHelper() == 350) {
                      onCancel();
                      return false;
                  } else {
                      putError(R.id.regPromptParentBirth, R.string._error_phrase_430);
                  }
              } else  {
                  // Month and year are written to preferences only here, after the age check
                  // passes.
                  if (mPrefs != null) {
                      mPrefs.parentMonth(mMonthValue);
                      mPrefs.parentYear(mYearValue);
                  }
              }
          }

          // Old field errors are cleared first, so only the fields found below are marked.
          emailET.setError(null);
          if (mPIW.versionCodeHelper() != 350) {
              passwordET.setError(null);
              confirmET.setError(null);
          }

          if (mErrorList.size() > 0) {
             Log.v(TAG, "Highlighting fields");
             validated = false;
             // Only one field is marked, chosen in the order email, password, confirm. Birth-date
             // errors mark no field and appear only in the toast.
             ErrorEntry ee = getError(R.id.regFieldEmail);

             if (ee != null) {
                Log.v(TAG, "Email Error ["+ee.errorStr+"]");
                emailET.setError(ee.errorStr);
             } else {
                ee = getError(R.id.regFieldEmail);
                if (ee != null) {
                   Log.v(TAG, "Email Error ["+ee.errorStr+"]");
                   emailET.setError(ee.errorStr);
                } else {
                   ee = getError(R.id.regFieldPassword);

                   if (ee != null) {
                      Log.v(TAG, "Password Error ["+ee.errorStr+"]");
                      passwordET.setError(ee.errorStr);
                   } else {
                      ee = getError(R.id.regFieldConfirm);

                      if (ee != null) {
                         Log.v(TAG, "Confirm Error ["+ee.errorStr+"]");
                         confirmET.setError(ee.errorStr);
                      }
                   }
                }
             }

             // Two or more errors show a generic message, and a single error shows its own text.
             if (mErrorList.size() > 1) {
                Toast.makeText (mContext, mContext.getResources().getString(R.string._error_phrase_422), Toast.LENGTH_LONG).show();
             } else {
                Object[] eeList = mErrorList.values().toArray();
                ErrorEntry onlyOne = (ErrorEntry) eeList[0];
                Toast.makeText (mContext, onlyOne.errorStr, Toast.LENGTH_LONG).show();
             }
          }
       } else {
          Log.e(TAG, "Cannot validate the form, layout is null");
          validated = false;
       }
       return validated;
    }
    
    /**
     * Replaces the username and password in preferences with fixed values, then finishes the
     * activity.
     */
    private void onCancel () {
        Log.d(TAG, "Finishing activity since DOB <13 in Ocean Tales");

        mPrefs.password("CANCEL_PASSWORD_PLACEHOLDER");
        mPrefs.saveUsername("oceanpark@test.acmeplay.example");

        mContext.finish();
    }

    /**
     * Uses the platform's EMAIL_ADDRESS pattern, which must match the whole text.
     */
    private boolean validEmail (CharSequence target) {
       if (target == null) {
          return false;
       } else {
          return Patterns.EMAIL_ADDRESS.matcher(target).matches();
       }
    }

    /**
     * The message is resolved from the resource at once, and the key is the view id as a decimal
     * string.
     */
    private void putError (int id, int errId) {
       String key = Integer.toString(id);
       ErrorEntry ee = new ErrorEntry();
       ee.errorStr = mContext.getResources().getString(errId);
       Log.v(TAG, "Storing ["+key+"]  ["+ee.errorStr+"]");
       mErrorList.put (key, ee);
    }

    private ErrorEntry getError (int id) {
       String key = Integer.toString(id);
       return mErrorList.get(key);
    }

	@Override
	public void onBackButton() {

		// Does nothing once release has dropped the viewer. Otherwise it takes the back button off
		// the layout, hides the page and re-arms the links, as a cancel alert does.
		if (mTermsViewer == null) {

		} else {
			mBackButton.remove();
			mBackButton.release();
			dismissTermsViewer();
			setupLinks ();
		}
	}
}
