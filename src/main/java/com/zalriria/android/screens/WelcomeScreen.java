/*
 * Builds and runs a full-screen welcome interstitial. The constructor calls initialize, which
 * inflates the layout, picks a background and logo by the code from PlaygroundIdentityWrangler,
 * sizes a nested web message box, and sets up the progress bar, spinner and version text; every
 * step after setupFrame needs the mFrame it creates. showMessageBox or showPromoBox builds a URL
 * for loadMessage, which on the handler reconfigures the WebView, shows a placeholder page, starts
 * a watchdog thread and then loads the URL. The watchdog and the two web clients share
 * webviewIsActive and mMessageFinished to decide whether the delegate gets onCancel, and
 * JavaScript alerts from the page become delegate callbacks. release hands the two protected
 * bitmaps back to BitmapManager.
 */
package com.zalriria.android.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.princesses.web.WebActivity;
import com.zalriria.android.welcome.WelcomeScreenDelegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The context must be an Activity, since initialize casts it to one to read the display size;
 * constructing with any other Context throws ClassCastException.
 */
public class WelcomeScreen {

	/**
	 * getClass() gives the runtime class, so a subclass logs under its own short name, e.g. "DEBUG
	 * -- WelcomeScreen" for this class itself.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/**
	 * Static, so one switch covers every instance; it gates the verbose logs in loadMessage,
	 * onJsAlert and onLoadResource.
	 */
	public static boolean DEBUG = false;
	
	private Context mContext = null;
	private Preferences mPrefs = null;
	
	private BackButton mBackButton = null;
	
	public RelativeLayout mFrame = null;

	public ProgressBar mProgressBar = null;
	/**
	 * Passed straight to LayoutParams as the bar height, so it is in pixels, not
	 * density-independent units.
	 */
	public static int PROGRESS_BAR_HEIGHT = 5;

	public ProgressBar mCircle = null;
	public static int CIRCLE_HEIGHT = 100;
	
	/**
	 * initialize stores the shorter display side here and the longer in mScreenWidth, so the
	 * message box is always sized as if in landscape, whatever the current orientation.
	 */
	public int mScreenHeight;
	public int mScreenWidth;
	
	public String mVersion = null;
	public TextView mVersionView = null;
	
	public WebView mWebView = null;
	public RelativeLayout mWebContainer = null;
	public RelativeLayout mWebShadow = null;
	
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mDropShadBitmap = null;
	
	public Handler mHandler = null;
	public WelcomeScreenDelegate mDelegate = null;
	
	/**
	 * Last value given to updateProgress; incrementProgress counts on from it.
	 */
	public int mCurrentProgress = 0;
	
	/**
	 * Set true by the chrome client on any progress or alert callback. The watchdog overwrites it
	 * with mMessageFinished after its first pause, and if it is still false when the timeout ends,
	 * the delegate gets onCancel.
	 */
	public boolean webviewIsActive = false;
	/**
	 * True only once a page from one of the two message hosts has finished loading; each
	 * setNetworkFailureTimer call clears it.
	 */
	private boolean mMessageFinished = false;
	
	/**
	 * Per-instance and false at construction; initialize runs inside the constructor, so the
	 * context log in setupFrame only prints if initialize is called again after this is set.
	 */
	public boolean showAllDebug = false;
	
	/**
	 * The no-argument Handler binds to the calling thread's Looper, so construct on the UI thread;
	 * every posted visibility change then runs there. The boolean from initialize is dropped, so a
	 * failed setup shows only in the log.
	 */
	public WelcomeScreen(Context context) {
		mContext = context;

		// Get the Preferences
		mPrefs = new Preferences(mContext);
		if (mPrefs == null)
		{
			Log.e(TAG, "Cannot create prefs");
		}
		else
		{
			// Get the handler
			mHandler = new Handler();

			// Build the welcome screen
			initialize();
		}
		
	}
	
	/**
	 * The delegate gets onRegister, onLogin and onCancel; null is allowed, and each call site
	 * checks for it.
	 */
	public void setDelegate(WelcomeScreenDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	/*
	** Initialize the welcome screen
	**
	** @return boolean indicating success
	*/
	public boolean initialize() {
		boolean success = true;
		
		// Get the screen size
		Point size = new Point();
		// Devices at API 11 and below lack Display.getSize, so the deprecated width and height
		// getters are used instead.
		if (SDKConfig.sdkVersion() > 11)
		{
			((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
		}
		else
		{
			size.x = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
			size.y = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
		}
		// For example, a portrait 800 x 1280 display gives mScreenHeight 800 and mScreenWidth
		// 1280, and a landscape one gives the same values.
		mScreenHeight = (size.x < size.y) ? size.x : size.y;
		mScreenWidth =  (size.x > size.y) ? size.x : size.y;
		
		// Initialize the screen
		if (!setupFrame())
		{
			// The else-if chain stops at the first failing step, so later views stay unset;
			// hideProgress and the rest are then never reached.
			Log.e(TAG, "Error setting up the welcome screen frame");
			success = false;
		}
		else if (!setupProgressBar())
		{
			Log.e(TAG, "Error setting up the progress bar");
			success = false;
		}
		else if (!setupProgressCircle())
		{
			Log.e(TAG, "Error setting up the Progress Circle");
			success = false;
		}
		else
		{
			// Both hides are posted to the handler, so they take effect after the current UI
			// message finishes, not at once.
			hideProgress();
			hideCircle();

			// Codes 344 to 348 and 350 leave the version text as the layout defines it; any other
			// code fills it in via setupVersionView.
			PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
			if (	mPIW.versionCodeHelper() == 344
			||		mPIW.versionCodeHelper() == 345
			||		mPIW.versionCodeHelper() == 346
			||		mPIW.versionCodeHelper() == 347
			||		mPIW.versionCodeHelper() == 348
			||		mPIW.versionCodeHelper() == 350 )
				
			{
				success = true;
			}
			else
			{
				if (!setupVersionView())
				{
					Log.e(TAG, "Error setting up the Version Number");
					success = false;
				}
			}
		}
		
		return success;
	}

	/*
	** Setup the welcome screen frame
	** 
	** @return boolean indicating success
	*/
	private boolean setupFrame() {
		boolean success = true;

		// Every later setup method looks up its views in this tree, which is why setupFrame must
		// run first.
		mFrame = (RelativeLayout) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.interstitial, null);

		ImageView imageViewLogo = (ImageView) mFrame.findViewById(R.id.imageViewLogo);


		// Set the stretched background drawable behind everything
		BitmapDrawable bmd = null;
		if (showAllDebug)
		{
			Log.i(TAG, "Context is [" + mContext + "]");
		}
		ResourceFetcher fetcher = new ResourceFetcher(mContext);

		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);
		
		// Each branch calls versionCodeHelper again. Codes 344 and 348 share the same pair of
		// resources, and any code not listed falls through to the default background with the
		// default logo.
		if (mPIW.versionCodeHelper() == 336) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_pirates, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 337) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_princesses, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);

		} else if (mPIW.versionCodeHelper() == 340) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_fairies, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 341) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_cars, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 344) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_dr, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 345) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_mowgli, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_mowgli);
		} else if (mPIW.versionCodeHelper() == 346) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_farm_animals, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 347) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_under_the_sea, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_sea_world);
		} else if (mPIW.versionCodeHelper() == 348) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_dr, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 349) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_christmas, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 350) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_oceantales, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_oceantales);
		} else if (mPIW.versionCodeHelper() == 351) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_animal_world, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 352) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_world_of_oo, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_world_of_oo);
		} else if (mPIW.versionCodeHelper() == 353) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_super_nussbaum, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 354) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_bookshelf, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 355) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_prof_noggin, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_prof_noggin);
		} else if (mPIW.versionCodeHelper() == 356) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_preschool, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 357) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_coyote, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_coyote);
		} else if (mPIW.versionCodeHelper() == 358) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_zalriria_playground, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		} else if (mPIW.versionCodeHelper() == 359) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_bumblz, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_bumblz);
		} else if (mPIW.versionCodeHelper() == 360) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_pre_bot, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_pre_bot_loading);
		} else if (mPIW.versionCodeHelper() == 361) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_pixel_pops, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_pixel_pops);
		} else if (mPIW.versionCodeHelper() == 362) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_lovi_dovi, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_lovi_dovi);
		} else if (mPIW.versionCodeHelper() == 363) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_ali_the_fox, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_ali_the_fox);
		} else if (mPIW.versionCodeHelper() == 364) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_brightstart, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_brightstart);
		} else if (mPIW.versionCodeHelper() == 365) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_geotoys, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_geotoys);
		} else if (mPIW.versionCodeHelper() == 366) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_gamemasters, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_gamemasters);
		} else if (mPIW.versionCodeHelper() == 367) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_lincoln_logs, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_lincoln_logs);
			
		} else if (mPIW.versionCodeHelper() == 368) {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_public_zoo, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_public_zoo);
			
		} else {
			bmd = (BitmapDrawable) fetcher.getResourceDrawable(
					R.drawable.background_rainbow, 2);
			imageViewLogo.setBackgroundResource(R.drawable.logo_with_r);
		}
		// Both bitmaps are registered under fixed names and protected so BitmapManager keeps them;
		// release is where they are unprotected and recycled. If bmd is null, the line below just
		// clears the frame background.
		if (bmd != null)
		{
			mBackgroundBitmap = bmd.getBitmap();
			if (mBackgroundBitmap != null)
			{
				BitmapManager.registerBitmap("interstitial_background", mBackgroundBitmap);
				BitmapManager.protectBitmap(mBackgroundBitmap);
			}
			else
			{
				Log.e(TAG, "Cannot extract bitmap from interstitial background");
			}
		}
		mFrame.setBackgroundDrawable(bmd);

		// Now set the drop shadow
		ImageView shadowView = (ImageView) mFrame.findViewById(R.id.inter_shadow_img);
		// If the layout has no shadow image, the drop-shadow drawable is never fetched, so
		// mDropShadBitmap stays null and release skips it.
		if (shadowView != null)
		{
			BitmapDrawable dropShadowDrawable = (BitmapDrawable) fetcher.getResourceDrawable(R.drawable.drop_shad_lite, 4);
			if (dropShadowDrawable != null)
			{
				mDropShadBitmap = dropShadowDrawable.getBitmap();
				if (mDropShadBitmap != null)
				{
					BitmapManager.registerBitmap("interstitial_drop_shadow", mDropShadBitmap);
					BitmapManager.protectBitmap(mDropShadBitmap);
				}
				else
				{
					Log.e(TAG, "Cannot extract bitmap from interstitial drop shadow");
				}
			}
			shadowView.setBackgroundDrawable(dropShadowDrawable);
		}
		
		// Now setup the web view stuff
		mWebShadow = (RelativeLayout) mFrame.findViewById(R.id.inter_message_box_shadow);
		// The boxes nest by shrinking 20, 40 and 80 pixels plus twice the padding dimension. The
		// int cast binds before the multiply: with a short side of 800 and padding 16.5 px, the
		// padding adds 32, giving 748 for the outer shadow, 728 for the container and shadow
		// image, and 688 for the WebView.
		ViewGroup.LayoutParams params = mWebShadow.getLayoutParams();
		params.height = mScreenHeight - 20 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width  = mScreenWidth - 20 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		
		mWebContainer = (RelativeLayout) mFrame.findViewById(R.id.inter_message_box_container);
		params = mWebContainer.getLayoutParams();
		params.height = mScreenHeight - 40 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width  = mScreenWidth - 40 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		
		mWebView = (WebView) mFrame.findViewById(R.id.interstitial_messageBox);
		params = mWebView.getLayoutParams();
		params.height = mScreenHeight - 80 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width  = mScreenWidth - 80 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		
		ImageView shadow = (ImageView) mFrame.findViewById(R.id.inter_shadow_img);
		params = shadow.getLayoutParams();
		params.height = mScreenHeight - 40 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		params.width  = mScreenWidth - 40 - (int) mContext.getResources().getDimension(R.dimen.interstitialPadding) * 2;
		
		return success;
	}
	
	/**
	 * Runs again on every loadMessage, so settings are reapplied and history, form data and cache
	 * are cleared before each load.
	 */
	private boolean setupWebViewBits()
	{
		boolean success = true;
		
		// mWebView is only found by setupFrame, so a failed frame setup makes every load fail
		// here.
		if (mWebView == null)
		{
			Log.e(TAG, "WebView is NULL, need to setup the Frame first");
			success = false;
		}
		else
		{
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setAppCacheEnabled(false);
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.clearHistory();
			mWebView.clearFormData();
			mWebView.clearCache(true);
			mWebView.getSettings().setAllowFileAccess(true);
				
			// WebView.resumeTimers is process-wide and resumes JavaScript timers for all WebViews,
			// not just this one.
			mWebView.resumeTimers();

			// Need to put the default Android ICS User Agent String here
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
				
			// New client instances replace those from any earlier load; their callbacks drive the
			// flags, the spinner and the delegate.
			MyWebChromeClient chrome = new MyWebChromeClient();
			mWebView.setWebChromeClient(chrome);
			
			MyWebViewClient wvc = new MyWebViewClient();
			mWebView.setWebViewClient(wvc);
			
			// The view stays invisible while loading; onPageFinished makes it visible again.
			mWebView.setVisibility(View.INVISIBLE);
		}
		
		return success;
	}

	/* 
	*** Setup the progress bar
	*
	** @return boolean indicating success
	*/
	private boolean setupProgressBar()
	{
		boolean success = true;
		
		mProgressBar = (ProgressBar) mFrame.findViewById(R.id.interstitial_progressBar);
		if (mProgressBar == null)
		{
			Log.e(TAG, "Cannot locate progress bar");
			success = false;
		}
		else
		{
			// Full width, PROGRESS_BAR_HEIGHT pixels tall and pinned to the top, with 100-pixel
			// side margins and 5 pixels above and below.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								    RelativeLayout.LayoutParams.MATCH_PARENT, PROGRESS_BAR_HEIGHT);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			int pad = 100;
			param.setMargins(pad, 5, pad, 5);
			mProgressBar.setPadding(0, 0, 0, 0);// in pixels (left, top,right, bottom)
			mProgressBar.setMinimumHeight(PROGRESS_BAR_HEIGHT);
			mProgressBar.setLayoutParams(param);
			mProgressBar.setIndeterminate(false);
			
			// The eight values are x/y radius pairs for the four corners, so every corner is
			// rounded by 5 pixels.
			ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
	                new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
	        pgDrawable.getPaint().setColor(Color.parseColor("#FF00FF"));
	        // ProgressBar sets the clip level to progress/max of 10000, and the ClipDrawable
	        // reveals that share from the left: with max 2000 and progress 500, the level is 2500
	        // and a quarter of the bar shows magenta.
	        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
	                ClipDrawable.HORIZONTAL);
	        
	        mProgressBar.setProgressDrawable(progress);
	        mProgressBar.setBackgroundDrawable(mContext.getResources().getDrawable(
	                android.R.drawable.progress_horizontal));
		}
		
		return success;
	}
	
	/* 
	*** Show the progress bar
	*/
	public void showProgress() {
		// Posting lets this be called from any thread. Before the bar exists, or without a
		// handler, it does nothing.
		if (mProgressBar != null && mHandler != null)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/* 
	*** Hide the progress bar
	 */
	public void hideProgress() {
		if (mProgressBar != null && mHandler != null)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/* 
	*** Setup the progress circle
	*
	** @return boolean indicating success
	*/
	private boolean setupProgressCircle()
	{
		boolean success = true;
		
		mCircle = (ProgressBar) mFrame.findViewById(R.id.interstitial_progressCircle);
		if (mCircle == null)
		{
			Log.e(TAG, "Cannot locate progress bar");
			success = false;
		}
		else
		{
			// Only determinate mode is set here; visibility is handled by showCircle and
			// hideCircle and by the chrome client.
			mCircle.setIndeterminate(false);
		}
		
		return success;
	}
	
	/* 
	*** Show the progress circle
	*/
	public void showCircle() {
		if (mCircle != null && mHandler != null)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mCircle.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/* 
	*** Hide the progress circle
	 */
	public void hideCircle() {
		if (mCircle != null && mHandler != null)
		{
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mCircle.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/* 
	*** Setup the version view
	*
	** @return always true; missing views are only logged
	*/
	private boolean setupVersionView()
	{
		boolean success = true;
		
		if (mFrame != null)
		{
			mVersionView = (TextView) mFrame.findViewById(R.id.interstitial_loginVersionDetails);
			if (mVersionView != null)
			{
				// Shows the version name with the code in brackets, e.g. "2.1 (17)".
				mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
			}
			else
			{
				Log.e(TAG, "Cannot locate version on screen");
			}
		}
		else
		{
			Log.e(TAG, "Cannot locate the login screen layout");
		}
		
		return success;
	}
	
	/*
	** Get the version text view
	**
	** @return TextView object where the version number is displayed
	*/
	public TextView getVersion() {
		return mVersionView;
	}
	
	/*
	** Set the version number
	**
	** @param version New version to be displayed
	*/
	public void setVersion(String version) {
		if (mVersionView != null)
		{
			mVersionView.setText(version);
		}
	}
	
	/*
	** Set the total number of bytes expected, used as the progress bar maximum
	**
	** @param totalBytes The total number of bytes expected
	*/
	public void setTotalBytesExpected(int totalBytes)
	{
		// Unlike showProgress, this and the two progress setters below touch the bar directly
		// instead of posting to the handler.
		if (mProgressBar != null)
		{
			mProgressBar.setMax(totalBytes);
		}
	}
	
	/*
	** Update the progress bar
	**
	** @param progress Number of bytes accepted into the system so far
	*/
	public void updateProgress(int progress)
	{
		if (mProgressBar != null)
		{
			// For example, updateProgress(40) followed by incrementProgress shows 41.
			mCurrentProgress = progress;
			mProgressBar.setProgress(progress);
		}
	}
	
	/*
	** Increment progress
	*/
	public void incrementProgress() {
		if (mProgressBar != null)
		{
			mCurrentProgress++;
			mProgressBar.setProgress(mCurrentProgress);
		}
		
	}

	/*
	** Load a message from the URL into the WebView
	**
	** @param url URL to load into the webview
	*/
	public void loadMessage(final String url)
	{
		// The null checks run on the caller's thread. If there is no handler, nothing is loaded
		// and nothing is logged.
		if (url == null)
		{
			Log.e(TAG, "URL cannot be null");
		}
		else if (mWebView == null)
		{
			Log.e(TAG, "WebView is null, cannot load message");
		}
		else if (mHandler != null)
		{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (DEBUG) Log.i(TAG, " . . .  Loading url [" + url + "]");
					// The spinner appears at once; the chrome client hides it when progress
					// reaches 100 or an alert arrives.
					mCircle.setVisibility(View.VISIBLE);
					
					if (!setupWebViewBits())
					{
						Log.e(TAG, "Error setting up the webview in the welcome screen");
					}
					else
					{
						// Set the network failure response timer
						setNetworkFailureTimer(6);
						
						mWebView.loadUrl(url);
					}
				}
			});
		}
	}
	
	private boolean isMessageOrigin(String url)
	{
		// Only hosts are compared, ignoring letter case; scheme, port, path and query are ignored.
		// A null URL, or one with no host such as the placeholder's data URL, never matches.
		String host = (url == null) ? null : Uri.parse(url).getHost();
		if (host == null)
		{
			return false;
		}
		// The allowed hosts come from the base URLs of the nag and promo messages in the string
		// resources.
		String[] sources = { mContext.getResources().getString(R.string.nagMessage_00),
				mContext.getResources().getString(R.string.promoMessage_00) };
		for (String source : sources)
		{
			String sourceHost = (source == null) ? null : Uri.parse(source).getHost();
			if (sourceHost != null && sourceHost.equalsIgnoreCase(host))
			{
				return true;
			}
		}
		return false;
	}
	
	private void showWaitingForNagScreenMessage()
	{
		// This is loaded with loadData, so its URL has no host; isMessageOrigin is false for it,
		// and its finish never sets mMessageFinished.
		String data = new StringBuffer()
		.append("<html><body><div style=\"text-align:center;margin-top:100px;\">")
		.append("<h2>Detecting the network, please stand by . . . </h2>")
		.append("<div></body></html>").toString();
		mWebView.loadData(data, "text/html", "utf-8");
	}
	
	/*
	** Show the message box
	*/
	public void showMessageBox()
	{
		// The views are shown right away, but setupWebViewBits hides the WebView again until
		// onPageFinished reveals it.
		if (mWebView != null)
		{
			mWebView.setVisibility(View.VISIBLE);
			
		}
		if (mWebContainer != null)
		{
			mWebContainer.setVisibility(View.VISIBLE);
		}
		if (mWebShadow != null)
		{
			mWebShadow.setVisibility(View.VISIBLE);
		}

		// Time to load the message box
		loadMessage(mContext.getResources().getString(R.string.nagMessage_00) + 
				"?appid=" + mContext.getApplicationContext().getPackageName());
		
	}
	
	/*
	** Show the promo screen
	*/
	public void showPromoBox(int count)
	{
		if (mWebView != null)
		{
			mWebView.setVisibility(View.VISIBLE);

		}
		if (mWebContainer != null)
		{
			mWebContainer.setVisibility(View.VISIBLE);
		}
		if (mWebShadow != null)
		{
			mWebShadow.setVisibility(View.VISIBLE);
		}

		// Time to load the message box
		loadMessage(mContext.getResources().getString(R.string.promoMessage_00) + 
				"?count=" + count +
				"&platformId=" + mContext.getString(R.string._platformId) +
				"&device_key=" + mPrefs.deviceKey() +
				"&appid=" + mContext.getApplicationContext().getPackageName() +
				"&childId=" + mPrefs.currentChildId());
		
	}
	
	/*
	** Hide the message box
	*/
	public void hideMessageBox()
	{
		// Only hides the views. A load or watchdog already running goes on and can still call
		// onCancel.
		if (mWebView != null)
		{
			mWebView.setVisibility(View.GONE);
		}
		if (mWebContainer != null)
		{
			mWebContainer.setVisibility(View.GONE);
		}
		if (mWebShadow != null)
		{
			mWebShadow.setVisibility(View.GONE);
		}
	}
	
	/*
	** Set the background to black
	*/
	public void setBackgroundToBlack()
	{
		// Only hides the interstitial_back container, so whatever lies beneath it shows through.
		RelativeLayout container = (RelativeLayout) mFrame.findViewById(R.id.interstitial_back);
		if (container != null)
		{
			container.setVisibility(View.GONE);
		}
	}
	
	/*
	** Set the background to the rainbow
	*/
	public void setBackgroundToRainbow()
	{
		RelativeLayout container = (RelativeLayout) mFrame.findViewById(R.id.interstitial_back);
		if (container != null)
		{
			container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each field is set to null after use, so a second call does nothing.
	 */
	public synchronized void release()
	{
		if (showAllDebug) Log.v(TAG, "Releasing");
		
		if (mBackgroundBitmap != null)
		{
			if (showAllDebug) Log.v(TAG, "    Releasing Background for Welcome Screen");
			// The frame drops the bitmap for a plain colour before recycling, so it never draws a
			// recycled bitmap.
			mFrame.setBackgroundColor(Color.BLACK);
			// Unprotect must come before recycle, or the manager would still treat the bitmap as
			// protected.
			BitmapManager.unProtectBitmap(mBackgroundBitmap);
			BitmapManager.recycleBitmap(mBackgroundBitmap);
			
			mBackgroundBitmap = null;
		}
		if (mDropShadBitmap != null)
		{
			if (showAllDebug) Log.v(TAG, "    Releasing Drop Shadow for Welcome Screen");
			// The shadow image lets go of the bitmap first, as the frame does above.
			mFrame.findViewById(R.id.inter_shadow_img).setBackgroundDrawable(null);
			BitmapManager.unProtectBitmap(mDropShadBitmap);
			BitmapManager.recycleBitmap(mDropShadBitmap);
			
			mDropShadBitmap = null;
		}

		if (showAllDebug) Log.v(TAG, "Release Complete");
	}
	
	/*
	** Set a network failure response timer
	*/
	public void setNetworkFailureTimer(final int seconds) {
		
		// Initially display a placeholder message for the promo screen
		mMessageFinished = false;
		// Calls loadData, so this must run on the UI thread; loadMessage calls it from inside its
		// handler runnable.
		showWaitingForNagScreenMessage();
		
		// Runs on its own thread through execute, so both sleeps block only that thread.
		Runnable job = new Runnable() {
			@Override
			public void run() {
				
				// The thread id in the name tells apart watchers from overlapping loads.
				Thread.currentThread().setName("PromoScreenWatcher-" + Thread.currentThread().getId());
				
				// first sleep a split second
				try {
					// The half-second pause comes before the flag is reset, so progress or alert
					// callbacks from the placeholder page in that window are discarded. Only
					// activity after the reset counts, or a message page that has already
					// finished loading. With seconds = 6, the check runs about 6.5 s after the
					// timer starts.
					Thread.sleep(500);
				}
				catch (InterruptedException ex)
				{
					// ignore it
				}
				
				// reset the flag
				webviewIsActive = mMessageFinished;
				
				// sleep for the requested time
				try {
					// Converts seconds to milliseconds: 6 seconds gives 6000 ms. An interrupt ends
					// the wait early, and the flag is checked at once.
					Thread.sleep(seconds * 1000);
				}
				catch (InterruptedException ex)
				{
					// ignore it
				}
				
				// see what is now set to
				if (webviewIsActive)
				{
					// welcome screen came back and things are good
				}
				else
				{
					// Posting at the front of the queue makes onCancel run on the UI thread before
					// any other pending messages.
					Log.e(TAG, "WebView timed out . . . ");
					// timer has expired, but the promo screen did not arrive in time
					
					// send the cancel message up to the delegate so it can handle it
					mHandler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							if (mDelegate != null)
							{
								Log.e(TAG, "  Proceeding with launch");
								mDelegate.onCancel();
							}
						}
					});
					
				}
			}
		};
		
		execute(job);
	}
	
	/**
	 * Every call makes a new single-thread executor, so each job gets its own thread, which ends
	 * with the job. Returns true once the job is submitted.
	 */
	public boolean execute(Runnable job)
	{
		// service is never null here, since newSingleThreadExecutor either returns an executor or
		// throws.
		boolean success = true;
		
		ExecutorService service =  Executors.newSingleThreadExecutor();
		if (service == null)
		{
			success = false;
		}
		else
		{
			// shutdown lets the job already submitted finish while refusing new ones.
			service.submit(job);
			// The thread ends once the job is done
			service.shutdown();
		}
		
		return success;
	}

	/**
	 * Each progress callback marks the WebView as active for the watchdog. The spinner shows below
	 * 100 percent and hides at 100.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			if(showAllDebug) Log.e(TAG, " -------------> Progress Changed . . . . [" + newProgress + "]");
			webviewIsActive = true;
			if (newProgress == 100)
			{
				hideCircle();
			}
			else
			{
				showCircle();
			}
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			Log.e(TAG, "[Console] [" + cm.lineNumber() + "] [" + cm.message() + "]");
			// Returning true marks the console message as handled, so it only reaches this log.
			return true;
		}
		
		@Override
		public synchronized boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			super.onJsAlert(view, url, message, result);

			if (DEBUG)
			{
				Log.i(TAG, "JS ALERT [" + url + "]  [" + message + "]");
			}
			webviewIsActive = true;
			
			hideCircle();
			
			if (message != null) {
				// "confirm", "login" and "cancel" are the strings sent by the object injected in
				// onLoadResource; they must match exactly, ignoring case.
				if (message.equalsIgnoreCase("confirm")) {
					result.confirm();
					if (mDelegate != null) mDelegate.onRegister();
				}
				else if (message.equalsIgnoreCase("login")) {
					result.confirm();
					if (mDelegate != null) mDelegate.onLogin();
				}
				else if (StringUtils.containsIgnoreCase(message, "Confirm url:")) {

					// Links are only taken from pages on the message hosts; anything else is
					// cancelled without launching.
					if (!isMessageOrigin(url))
					{
						Log.e(TAG, "Ignoring url request from [" + url + "]");
						result.cancel();
						return true;
					}

					// Extract and launch the url
					int startIndex = message.indexOf("'");
					if (DEBUG)
					{
						Log.e(TAG, "Start Index [" + startIndex + "]");
					}
					// Takes the text after the first apostrophe and drops the last character. For
					// "Confirm url:'abc'", startIndex is 12 and the link is characters 13 to 15,
					// "abc".
					String link = message.substring((startIndex + 1), (message.length() - 1));
					if (DEBUG)
					{	
						Log.e(TAG, "URL [" + link + "]");
					}
					
					// This static flag is cleared before the launch, so the web activity started
					// next does not keep navigation to one domain.
					WebActivity.domainLockedNavigation = false;

					WorkerActivityLauncher launcher = new WorkerActivityLauncher(mContext);
					launcher.setTargetUrl(link);
					launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_WEBSITE);
					// The state is saved before the delegate's cancel moves on.
					mPrefs.playaState(1);
					
					// Close the dialog and switch to the playground screen
					result.cancel();
					
					if (mDelegate != null)
					{
						mDelegate.onCancel();
					}
				}
				else if (message.equalsIgnoreCase("cancel")) {
					result.cancel();
					if (mDelegate != null)
					{
						mDelegate.onCancel();
					}
				}
				else {
					result.confirm();
				}
			}
			return true;
		}
	}
	
	/**
	 * Injects the bridge object and tracks page finishes and errors for the watchdog and the
	 * toasts.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public void onLoadResource(WebView view, String url) {
			if(DEBUG) Log.d(TAG, "Injecting javascript for login interface onLoadResource");
			// Runs on every resource load, so the object exists again whatever page or frame is
			// showing. openRegister sends "confirm", which onJsAlert turns into onRegister.
			view.loadUrl("javascript:var __ZalririaAppObject = new Object();" + 
					"__ZalririaAppObject.openLogin = function() {console.log(\"Sign In\");alert(\"login\");};" +
					"__ZalririaAppObject.openRegister = function() {console.log(\"Register\");alert(\"confirm\");};" +
					"__ZalririaAppObject.dismiss = function() {console.log(\"Dismiss\");alert(\"cancel\");};");
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// The message page itself, not the placeholder, has loaded
			if (isMessageOrigin(url))
			{
				// Only a finished message page counts; the placeholder finishing does not stop the
				// watchdog from cancelling.
				mMessageFinished = true;
			}
			
			// Need to set it visible here
			mHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					// Posted at the front so the view appears before other queued UI work; this
					// undoes the INVISIBLE set in setupWebViewBits.
					mWebView.setVisibility(View.VISIBLE);
				}
			});
			
			super.onPageFinished(view, url);
		}
		
		/*
		 * Shows a toast instead of leaving the error unexplained: a notice about loading
		 * without network when there is none, otherwise the error description.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Is there no network at all?
			if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none"))
			{
				// A null speed counts as no network, the same as "none".
				Log.d(TAG, "*** No Network Access Detected ");
				
				Toast toast = Toast.makeText(mContext, "Loading Playground without Network Connection", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0 , 0);
				toast.show();
			}
			else
			{
				// The load is neither cancelled nor hidden here; the watchdog still decides
				// whether onCancel is sent.
				Log.d(TAG, "*** Error [" + description + "] [" + failingUrl + "]");

				// Give feedback as to why the webview fails to load
				Toast toast = Toast.makeText(mContext, description, Toast.LENGTH_SHORT);
				toast.show();
			}
	
		}
	}
	
}
