/*
 * Shows the URL passed in the launching intent's "URL" extra in a full-screen WebView and
 * restricts later navigation to that URL's host, apart from whitelisted and related sites.
 * onCreate builds and configures the view. It installs a chrome client that turns canvas data-URL
 * alerts into saved gallery photos. It also installs a web client that re-injects a save script on
 * every resource load and applies per-site layout and script injection after the first page
 * finishes. Navigation checks run through validUrl, which relies on the host from extractDomain,
 * hostInDomain and relatedDomains; onPause when finishing and onBackButton both tear down the view
 * and set result code 1003.
 */
package com.zalriria.android.princesses.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.zalriria.SDKConfig;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.princesses.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class WebActivity extends Activity implements BackButtonDelegate {

	/**
	 * Gates the verbose logging only; several Log calls for lifecycle steps, errors and scale
	 * changes run regardless of it.
	 */
	public static boolean DEBUG = false;
	/**
	 * Static, so it is shared by every instance; it is read once in onCreate to decide whether
	 * mDomain is extracted, and again on each navigation.
	 */
	public static boolean domainLockedNavigation = true;
	public RelativeLayout mContainer;
	public WebView mWebView;
	public Bundle extras;
	public WebContentFilter mFilter = null;
	/**
	 * Uses the short name of the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Stays null when the lock is off at creation, and validUrl then accepts every URL.
	 */
	public String mDomain = null;
	/**
	 * Measured in onCreate; both stay 0 when the intent carries no extras.
	 */
	public int windowWidth = 0;
	public int windowHeight = 0;
	private Context mContext;
	private BackButton mBackButton = null;
	private boolean injectionComplete = false;
	/**
	 * Cleared in onPause once the activity is finishing; read and written through the two
	 * webPageActive methods.
	 */
	private boolean mWebPageActive = true;
	/**
	 * True until the first onPageFinished, so the per-site layout and script injection happen only
	 * for the first page that finishes loading.
	 */
	private boolean reloadPage=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d(TAG,"ON Create");
		
		mContext = this;
		mFilter = new WebContentFilter(mContext);

		extras = getIntent().getExtras();

		// Without extras there is no URL to load, so the else branch shows a toast and finishes.
		if( extras != null ) {
			
			Toast.makeText(mContext, this.getString(R.string._progress_phrase_104), Toast.LENGTH_SHORT).show();

			// Cookies are accepted, session cookies from earlier runs are dropped, and the sync
			// pushes this to storage before the first load.
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance(); 
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			cookieSyncManager.sync();
			
			// requestWindowFeature has to run before setContentView, which is called near the end
			// of this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			SDKConfig config = new SDKConfig(this);
			// Display.getSize is used on newer SDKs; older ones fall back to getWidth and
			// getHeight.
			if(config.sdkVersion()>Build.VERSION_CODES.HONEYCOMB) {
				Point outSize = new Point();
				getWindowManager().getDefaultDisplay().getSize(outSize);
				windowWidth=outSize.x;
				windowHeight=outSize.y;
			} else {
				windowWidth = getWindowManager().getDefaultDisplay().getWidth();
				windowHeight = getWindowManager().getDefaultDisplay().getHeight();
			}

			getWindow().setLayout(windowWidth,windowHeight);

			mContainer = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                	ViewGroup.LayoutParams.MATCH_PARENT, 
	                	ViewGroup.LayoutParams.MATCH_PARENT);
			mContainer.setLayoutParams(params);
			
			mWebView = new WebView(this);
			mContainer.addView(mWebView);
			RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
	                	ViewGroup.LayoutParams.MATCH_PARENT, 
	                	ViewGroup.LayoutParams.MATCH_PARENT);
			// One-pixel margins leave a thin strip of the container around the web view.
			childParams.setMargins(1,1,1,1);
			mWebView.setLayoutParams(childParams);
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setDatabaseEnabled(true);

			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			
			// The database directory must exist before it is handed to setDatabasePath; mkdirs
			// also creates any missing parent directories.
			CacheFilePath cfp = new CacheFilePath(this);
			String databasePath = cfp.getFullPath() + "/database"; 
			File databaseDir = new File(databasePath);
			if (!databaseDir.exists())
				databaseDir.mkdirs();
			
			mWebView.getSettings().setDatabasePath(databasePath);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.setBackgroundColor(Color.DKGRAY);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setSupportZoom(false);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.setId(1);
			// Together with clearCache in onPageFinished, every page is fetched fresh from the
			// network.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// Disable overview mode and the wide viewport.
			mWebView.getSettings().setLoadWithOverviewMode(false);
			mWebView.getSettings().setUseWideViewPort(false);
			
			// Report an Android tablet user agent.
			String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us; GT-P3113 Build/" + Build.VERSION.CODENAME + ") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
			mWebView.getSettings().setUserAgentString(userAgent);

			mWebView.setWebChromeClient( new WebChromeClient() {
				// The JS result is confirmed before any dialog is shown, so the page's script
				// resumes; returning true marks the alert as handled, so no default alert box
				// appears.
				@Override
				public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
					super.onJsAlert(view, url, message, result);
					if(DEBUG) Log.d(TAG, "Did me an alert [" + message + "]");
						if (result != null)
						result.confirm();
						
						// The injected camera script alerts the canvas as a base-64 PNG data URL.
						if( message != null && StringUtils.containsIgnoreCase(message, "data:image/png;base64")) {
							// Only data-URL messages, such as the one from the injected save
							// script, reach this dialog; other alerts are just confirmed silently.
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					        builder.setTitle("Save Photo?");
					        builder.setMessage("Would you like to save this photo to the Camera Roll?")
					               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                	    
					                	    // The shutter sound's player releases itself once
					                	    // playback completes.
					                	    MediaPlayer mp = MediaPlayer.create(mContext, R.raw.cameraclick);
					                		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
					                		});
					                		mp.start();
					                	    if( DEBUG ) Log.d(TAG, "Its a base-64 png encoded string");
					                	    // Strip the "data:image/png;base64," prefix from the message.
					                	    String pngStr = message.substring(22);
					                	    if( DEBUG ) Log.d(TAG, "PNG string [" + pngStr + "]");
					                	    // The Base64 text decodes to PNG bytes; if
					                	    // BitmapFactory cannot decode them it returns null,
					                	    // and then nothing is written or reported.
					                	    byte[] decodedByte = Base64.decode(pngStr, Base64.DEFAULT);
					                	    Bitmap strToBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
					                	    String path = Environment.getExternalStorageDirectory().toString();
					                	    // The file is named from the current time in
					                	    // yyyyMMdd_HHmmss form with a .png suffix and is
					                	    // written to the external storage root.
					                	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					                	    String currentDateandTime = sdf.format(new Date());
					                	    if( path != null && strToBitmap != null ) {
							                	File file = new File(path, currentDateandTime + ".png");
							            		try { 
							            			// The finally block closes the stream even if
							            			// compress or flush throws; the outer catches only
							            			// print the stack trace, so the user sees no failure
							            			// message.
							            			OutputStream fOut = new FileOutputStream(file);
							            			try {
							    	                	strToBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
							    	                	fOut.flush();
							            			} finally {
							    	                	fOut.close();
							            			}
							    	                
					                                // Registers a copy of the written file with the
					                                // media store so it shows in the gallery, using the
					                                // file name as its title.
					                                MediaStore.Images.Media.insertImage(
					                                            getContentResolver(),
					                                            file.getAbsolutePath(),
					                                            file.getName(),
					                                            "Examplesoft Colorbook");
					                                Toast.makeText(mContext, "Screenshot successfully saved in Photo Gallery", Toast.LENGTH_LONG).show();
					                                
							    	                if( DEBUG ) Log.d(TAG, "Successfully stroed the image in sd card");
									            } catch (FileNotFoundException e) {
									                e.printStackTrace();
									            } catch (IOException e) {
									                e.printStackTrace();
									            }
					                	    }
					                   }
					               })
					               .setNegativeButton("No", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                       // User cancelled the dialog
					                   }
					               });
					        builder.show();
						}
					return true;
				}
				@Override
				public void onExceededDatabaseQuota(String url, final String databaseIdentifier, final long currentQuota, long estimatedSize, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
				      // Every quota request gets the fixed 5 × 1024 × 1024 = 5,242,880 bytes,
				      // whatever size was estimated.
				      long quota = 5 * 1024 * 1024; // 5MB
				      quotaUpdater.updateQuota(quota);
				}
				@Override
				public void onProgressChanged ( WebView view, int progress ) {
					if( DEBUG ) Log.e(TAG, " -------------> Progress Changed . . . . [" + progress + "]");
				}
				// Returning true marks each console message as handled.
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
				    if( DEBUG ) Log.e(TAG, "Console: [" + cm.message() + "]");
					return true;
				}
			});

			mWebView.setWebViewClient( new CustomWebViewClient() {

					// This callback fires for every resource, so the helper object is redefined on
					// each load; the page calls __ZalririaAppObject.saveImageLocally(canvas), and
					// its alert carries the data URL to onJsAlert above.
					@Override
				public void onLoadResource(WebView view, String url) {
					
					if( DEBUG ) Log.d(TAG, "Injecting javascript for colorbook camera click at onLoadResource");
					
					
					view.loadUrl(
							"javascript:"
								+ "var __ZalririaAppObject = new Object();"
								+ "__ZalririaAppObject.saveImageLocally = function(canvas)"
								+ " {console.log(\"Camera Pressed\");"
								+ "if(canvas.toDataURL == undefined){return false;}"
								+ "var dataURL = canvas.toDataURL();"
								+ "alert(dataURL)"
								+ "};" );
				}

				@Override
				public void onPageFinished(WebView view, final String url) {
					super.onPageFinished(view, url);
					
					// The true argument also clears the disk cache, not only the in-memory one.
					view.clearCache(true);
					if( DEBUG ) Log.i(TAG," ---------------> Page Loaded [" + url + "] . . . thread [" + Thread.currentThread().getName() + "]");

					if( reloadPage != false ) {
						
						// A null result leaves the view's current layout in place.
						RelativeLayout.LayoutParams parms = contentFilterForWebView(url);
						if( parms != null ) {
							mWebView.setLayoutParams( parms );
						}
						
						if( DEBUG ) Log.d(TAG, "*****URL = " + url );
						// When the filter returns a non-null string for this URL, it is run in the
						// loaded page as a javascript: URL.
						String injection = mFilter.jsInjection(url);
						if( injection != null ) {
							mWebView.loadUrl( injection );
						}
						
						reloadPage=false;
					}
				}

				@Override
				public void onScaleChanged( WebView view, float oldScale, float newScale ) {
					Log.d(TAG, "Scale Changed old [" + oldScale + "]  new [" + newScale + "]");
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				{
				    // Errors are logged and shown as a toast but nothing is retried; the view is
				    // kept visible.
				    Log.d(TAG, "*** Error [" + description + "] [" + failingUrl + "]" );
				    Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show();
					mWebView.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					
					// With the lock on, true is returned whether or not the URL passed, so a
					// rejected link only produces a toast. With the lock off, the URL is loaded
					// here and false is returned.
					boolean ret = false;
					if( DEBUG ) Log.d(TAG, "====> Navigating to a new URL [" + url + "]");
					if( domainLockedNavigation ) {
						boolean validRedirect = validUrl(mDomain,url);
			    		if( validRedirect ) {
			    			mWebView.loadUrl(url);
			    			if( DEBUG ) Log.d(TAG, "     Loading ==> [" + url + "]  valid redirect " + validRedirect);
			    		} else {
			    			Toast.makeText( mContext, WebActivity.this.getString(R.string._error_phrase_603), Toast.LENGTH_SHORT).show();
			    		}
			    		ret = true;
					} else {
						mWebView.loadUrl(url);
						if( DEBUG ) Log.d(TAG, "mWebView.loadUrl   ====  Loading ==> [" + url + "]");
					}
					return ret;
				}
			});

			if( domainLockedNavigation ) {
				// Only the start URL's host is stored; every later navigation is compared against
				// it.
				mDomain = extractDomain(extras.getString("URL"));
			}
			
			if( DEBUG ) Log.d(TAG, "Loading page [" + extras.getString("URL") + "]  domain [" + mDomain + "]");
			mWebView.loadUrl(extras.getString("URL"));
			
			Log.e(TAG, "Setting the ContentView");
			setContentView(mContainer);
			
			Log.e(TAG, "Setting the BackButton");
			mBackButton = new BackButton(this);
			mBackButton.setDelegate(this);
			mBackButton.apply(mWebView);
			
			mWebView.setPadding(0, 0, 0, 0);
			mWebView.requestFocus(View.FOCUS_DOWN);
			
			// If a caller cleared the flag before launch, mDomain stayed null. The lock is
			// therefore checked on each navigation after this reset, but validUrl returns true for
			// a null domain, so navigation stays unrestricted.
			domainLockedNavigation = true;
			Log.e(TAG, "Done onCreate()");
		} else {
			Toast.makeText(mContext, "No URL passed in to WebActivity", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Returns layout parameters for a few game URLs, or null to keep the current layout; for
	 * Starfall it switches the user agent instead. Screens narrower than 1025 px keep full size
	 * with a 150 px right margin. Wider screens whose size tag contains "normal-land-xhdpi"
	 * shrink, for example 1280×800 becomes 1130×700 with a 300 px right margin.
	 */
	RelativeLayout.LayoutParams contentFilterForWebView(String url) {

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

		String coconut_beach_url = "http://m.gamesgames.com/game/en_US/Coconut+Beach";
		String diamond_digger_url = "http://m.gamesgames.com/game/en_US/Digging+Diamonds";
		String fruit_link_url = "http://m.gamesgames.com/game/en_US/Fruit+Link";
		String starfall_url = "starfall";

	    RelativeLayout sizer = (RelativeLayout) ( (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_size, null);
	    // The checks below match against the tag string of the inflated page_size layout; the
	    // inflated layout is never attached or shown.
	    String sizeStr = sizer.getTag().toString();
	    
	    Log.v(TAG,"Size string [" + sizeStr + "]");
		
		RelativeLayout.LayoutParams params;
		
		// Coconut Beach and Fruit Link match by prefix, so query strings still match; wide screens
		// whose tag lacks the marker fall through to null.
		if(url.startsWith(coconut_beach_url)) {
			
			if( dm.widthPixels < 1025 ) {
				Log.d(TAG, "Adjusting size for Coconut Beach");
				params = new RelativeLayout.LayoutParams(dm.widthPixels,dm.heightPixels);
				params.setMargins(0, 0, 150, 0);
				return params;
			} else if( sizeStr != null && sizeStr.contains("normal-land-xhdpi")){
				Log.d(TAG, "Adjusting size for Coconut Beach");
				params = new RelativeLayout.LayoutParams(dm.widthPixels-150,dm.heightPixels-100);
				params.setMargins(0, 0, 300, 0);
				return params;
			}
			
		} else if(url.startsWith(fruit_link_url)) {

			if( dm.widthPixels < 1025 ) {
				Log.d(TAG, "Adjusting size for Fruit Link");
				params = new RelativeLayout.LayoutParams(dm.widthPixels,dm.heightPixels);
				params.setMargins(0, 0, 150, 0);
				return params;
			} else if( sizeStr != null && sizeStr.contains("normal-land-xhdpi")){
				Log.d(TAG, "Adjusting size for Fruit Link");
				params = new RelativeLayout.LayoutParams(dm.widthPixels-150,dm.heightPixels-100);
				params.setMargins(0, 0, 300, 0);
				return params;
			}
			
			
		} else if (url.equalsIgnoreCase(diamond_digger_url)) {
			Log.v(TAG,"Rotating the screen");
			params = new RelativeLayout.LayoutParams(dm.widthPixels,dm.heightPixels);
			params.setMargins(250, 0, 250, 0);
			return params;
		} else if ( url.contains(starfall_url)) {
			Log.v(TAG,"Handling Starfall");	
			// Report a desktop Chrome user agent.
			String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31";
			mWebView.getSettings().setUserAgentString(userAgent);
		}
		return null;
	}
	
	@Override
	public void onPause() {
		
		Log.d(TAG, "onPause");
		
		// Teardown runs only when finishing, so an ordinary pause keeps the page alive; the view
		// is removed from its container before it is destroyed.
		if( isFinishing() ) {
			
			mWebPageActive = false;
			Log.d(TAG, " onPause -- IsFinishing() is true");
			if( mWebView != null ) {
				Log.d(TAG, "onBackButton -- WebView Destroy");
				
				if( mContainer != null ) {
					mContainer.removeAllViews();
					if( mWebView != null ) {
						mWebView.destroy();
					}
				}
			}
			if( mBackButton != null ) {
                Log.d(TAG, "Releasing the Back Button");
	            mBackButton.release();
			}
		}
		// The result code is set on every pause, not only when finishing.
		setResult(1003);
		super.onPause();
	}

	public String extractDomain(String url) {
		// A start URL that cannot be parsed gives an empty domain, which no host is in.
		String ret = "";
		if(DEBUG) Log.d(TAG, "URL is [" + url + "]");
		String target = url;
		if(DEBUG) Log.d(TAG, "Target is ["+ url + "]");
		if (url.contains("examplesoft.example") && url.contains("fetch")) {
			target = url.substring(url.indexOf("fetch_page?url=") +  "fetch_page?url=" .length());
		}
		URL newUrl;
		try {
			if(DEBUG) Log.d(TAG, "  Target is [" + target + "]");
			if(DEBUG) Log.d(TAG, "  Target.toString() is [" + target.toString() + "]");
			newUrl = new URL(target);
			if( newUrl != null ) {
				ret = newUrl.getHost();	
			}
		} catch (MalformedURLException e) {
			if(DEBUG) Log.d(TAG, this.getString(R.string._error_phrase_602) + "[" + url + "]");
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns true when no domain is locked. Otherwise an unparsable URL is rejected, and a
	 * fetch-path URL on examplesoft.example or a host containing a whitelist word is accepted.
	 * Anything else must be inside ourDomain or related to it.
	 */
	public boolean validUrl(String ourDomain, String url) {
		boolean bRet = true;
		
		// Sites that are always allowed.
		String[] white_list = {"flinklearningflash","starfall","seaworldkids"};
		
		if( ourDomain != null ) {
			URL newUrl;
			try {
				if(DEBUG) Log.d(TAG, "Checking URL [" + url + "]");
				newUrl = new URL(url);
				if( newUrl == null ) {
					return bRet = false;
				}
			} catch (MalformedURLException e) {
				Log.d(TAG, this.getString(R.string._error_phrase_602) + "[" + extras.getString("URL") + "]");
				e.printStackTrace();
				return bRet = false;
			}
			// Lower-casing the host lets the whitelist substring test ignore case.
			String host = newUrl.getHost() == null ? "" : newUrl.getHost().toLowerCase(Locale.US);
			String path = newUrl.getPath() == null ? "" : newUrl.getPath();
			if( !(hostInDomain(host, "examplesoft.example") && path.contains("fetch")) ) {
				for( int i = 0; i< white_list.length; i++ ) {
					if( host.contains(white_list[i]) ) {
						bRet = true;
						return bRet;
					}
				}
				if (DEBUG) Log.d(TAG, "Comparing == [" + ourDomain + "]  [" + newUrl.getHost() + "]");
				if( !relatedDomains(ourDomain, host) && (host.length() == 0 || !hostInDomain(host, ourDomain)) ) {
					bRet = false;
				}
			}
		} 
		return bRet;
	}
	
	/**
	 * Matches the domain itself or any subdomain, ignoring case: "a.b.com" is inside "b.com",
	 * while "xb.com" is not, because the dot is required.
	 */
	private boolean hostInDomain(String host, String domain) {
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		return h.equals(d) || h.endsWith("." + d);
	}
	
	/**
	 * Only one pair counts as related, and only in one direction: a locked brickout.example domain
	 * accepts the host kodogames.com, ignoring case.
	 */
	private boolean relatedDomains(String orig, String targ) {
		boolean bRet = false;
		String brickout_url = "brickout.example";
		
		if( orig != null ) {
			if( targ != null ) {
				if( orig.equalsIgnoreCase(brickout_url) && targ.equalsIgnoreCase("kodogames.com") ) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	public WebSettings.ZoomDensity getZoomFactor(String urlinQuestion) {
		// Defaults to MEDIUM; URLs containing aduros.com or gamesgames.com get CLOSE, and null or
		// empty input keeps MEDIUM.
		WebSettings.ZoomDensity ret = WebSettings.ZoomDensity.MEDIUM;
		
		if( urlinQuestion != null && urlinQuestion.length() > 0 ) {
			if( urlinQuestion.contains("aduros.com") ) {
				ret = WebSettings.ZoomDensity.CLOSE;
			} 
			if( urlinQuestion.contains("gamesgames.com") ) {
				ret = WebSettings.ZoomDensity.CLOSE;
			}
		}
		
		return ret;
	}
	
	// ------ Interface BackButtonDelegate ------
	  public void onBackButton() {
		  // Sets the same 1003 result as onPause, empties the container, stops and destroys the
		  // web view, then finishes the activity.
		  setResult(1003);
			Log.v(TAG,"Finishing activity");
		  if( mContainer != null ) {
			  mContainer.removeAllViews();
		  }
		  
		  if( mWebView != null ) {
			  mWebView.stopLoading();
			  mWebView.destroy();
		  }
		  finish();
	  }
	  
	  /**
	   * Reads the flag that onPause clears when finishing; the overload below overwrites it
	   * directly.
	   */
	  public boolean webPageActive() {
		  
		if(DEBUG) Log.d(TAG, "Active [" + mWebPageActive + "]");
		return mWebPageActive;
	  }
	  public void webPageActive(boolean val) {
		  mWebPageActive = val;
	  }
}
