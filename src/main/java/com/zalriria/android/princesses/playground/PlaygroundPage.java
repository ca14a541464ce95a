/*
 * Builds and manages one page of a swipeable playground of six poster buttons, and handles what
 * happens when a button is tapped. A page is bound to the shared activity through setContext, then
 * given a page index. loadView inflates the layout, gathers the six slot views into parallel
 * vectors indexed 0 to 5, and binds the playground items for that page to the buttons.
 * unloadBitmaps and reLoadBitmaps then swap posters out and back in as the pager moves, guarded by
 * the mBitmapsLoaded flag. Tapping a locked item opens a WebView purchase dialog whose JavaScript
 * alerts start a subscribe or buy request on the activity.
 */
package com.zalriria.android.princesses.playground;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.bitmaps.BitmapSizer;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.common.item.Item;
import com.zalriria.common.misc.MyGestureDetector;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.playground.Playground;

import java.lang.reflect.Field;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * playground controller
 */
public class PlaygroundPage {
	
	/**
	 * Log tag built from the runtime class's short name, for example "DEBUG -- PlaygroundPage".
	 */
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static boolean DEBUG = false;
	/**
	 * Public mutable switches read by loadView and onJsAlert; with the values set here, lock
	 * markers are hidden and alert SKUs go through the in-app billing path only.
	 */
	public static boolean ENABLEIAP = false;// Amazon in-app purchasing
	public static boolean ENABLEIAB = true;// in-app billing (buy / subscribe)

	public ScreenDimensions mScreenDimensions;

	/**
	 * loadView cuts longer names to MAX_NAME_CHARS - 1 characters before padding them with a space
	 * on each side, so a 30-character name is shown as 26 characters.
	 */
	public final static int MAX_NAME_CHARS = 25;  // Maximum Number of characters to display on a titlebar (plus padding).  Anything above will be trunctated
	
	public final static int PIN_POSITION_0 = 0;
	public final static int PIN_POSITION_1 = 1;
	public final static int PIN_POSITION_2 = 2;
	public final static int PIN_POSITION_3 = 3;
	public final static int PIN_POSITION_4 = 4;
	public final static int PIN_POSITION_5 = 5;
	public final static int LOCK_POSITION_0 = 0;
	public final static int LOCK_POSITION_1 = 1;
	public final static int LOCK_POSITION_2 = 2;
	public final static int LOCK_POSITION_3 = 3;
	public final static int LOCK_POSITION_4 = 4;
	public final static int LOCK_POSITION_5 = 5;	
	/**
	 * Copied from the activity in setContext and passed to requestMedia when a plain media item is
	 * tapped.
	 */
	public String mCurrentChildId=null;	
		
	/**
	 * Static, so every page shares one activity reference; each setContext call replaces it for
	 * all pages, and showToast relies on it being set.
	 */
	public static PlaygroundActivity mContext = null;

	WelcomeScreen mWelcomeScreen;

	public  LinearLayout mBackgroundLayout=null;
	/**
	 * The six slot vectors are parallel: element i of each holds the button, cache marker, text
	 * view or lock for slot i. loadView clears and refills them on every call.
	 */
	public Vector<Button> mButtonVector=new Vector<Button>();
	private boolean showAllDebugInformation=false; //May want to have a verbose mode to debug at a high level
	public Vector<View> mCacheMarkerVector=new Vector<View>();
	public Vector<TextView> mTextView =new Vector<TextView>();
	public Vector<ImageButton> mPinOn =new Vector<ImageButton>();
	public Vector<ImageButton> mPinOff =new Vector<ImageButton>();
	public Vector<ImageView> mLockOn =new Vector<ImageView>();
	public Vector<RelativeLayout> mButtonBoxVector=new Vector<RelativeLayout>();
	
	public final static int PIN_MEDIA = 1;
	public final static int UNPIN_MEDIA = 0;
	public final static int UNLOCK_MEDIA = 0;
	public final static int LOCK_MEDIA = 1;
	//Vector of items
	
	public  Vector<Item> mItemVector = new Vector<Item>();
	
	/**
	 * Static and shared like mContext; replaced from the activity's preferences in setContext.
	 */
	static Preferences mPrefs = null;
	public Playground mCurrentPlayground = null;
	public ResourceFetcher mFetcher=null;
	/**
	 * Per-page copy of the activity flag taken in setContext; the click listener sets this copy to
	 * true after opening a gallery or photo feed.
	 */
	public boolean mSendOnResume=false;
	//Define the view
	public View mView=null;
	
	//Reference to shared PagerAdapter
	public PagerAdapter mPagerAdapter=null;
	
	//Toggle for fresh load versus a reload of the pages
	public boolean mBitmapsLoaded=false;

	/**
	 * Fixed height given to both the top and bottom rows, computed in setContext.
	 */
	int mMaxRowHeight=0;

	// The page number we are using in a viewpager
	int mPageIndex=-1;
	
	/**
	 * Receives folder, gallery, photo-feed and application taps; setContext assigns the activity
	 * itself, so the activity must implement this delegate.
	 */
	private PlaygroundActionDelegate mActionDelegate=null;

	/**
	 * Constructor
	 * 
	 * @param aContext
	 */
	public PlaygroundPage(PlaygroundActivity aContext) {
		// Leaves mPageIndex at -1, so loadView refuses to build anything until setPageIndex is
		// called.
		setContext(aContext);
	}

	/**
	 * Constructor, also inflates the View
	 * 
	 * @param aContext
	 * @param aPageIndex
	 */
	public PlaygroundPage(PlaygroundActivity aContext, int aPageIndex) {
		setContext(aContext);
		mPageIndex=aPageIndex;
		// A fresh load: posters are fetched unless a preformatted file already exists, and the
		// loaded flag ends up false.
		mView=loadView(true,false);  // the new page added using the view pager can be a fresh load
	}
	
	/**
	 * setContext
	 * 
	 * @param aContext
	 */
	public void setContext(PlaygroundActivity aContext) {
		// Must run before any other method, because loadView, fetchBackground and the listeners
		// all read the values copied here from the activity.
		mContext = aContext;
		mPrefs = mContext.mPrefs;
		mScreenDimensions = mContext.mScreenDimensions;
		mCurrentPlayground = mContext.mCurrentPlayground;
		mSendOnResume=mContext.mSendOnResume;
		mCurrentChildId=mContext.mCurrentChildId;
		mPagerAdapter=mContext.mPagerAdapter;
		
		// Half the screen height per row; on an 800-pixel-high screen each row is 400 pixels.
		mMaxRowHeight= (int)(mScreenDimensions.mScreenHeight*.50);
		
		mActionDelegate=mContext;
		// A new fetcher per setContext call; it supplies the load_error drawable in several
		// places.
		mFetcher = new ResourceFetcher(aContext);
	}	
	
	/**
	 * setPageIndex
	 * 
	 * @param aPageIndex
	 */
	public void setPageIndex(int aPageIndex) {
		mPageIndex=aPageIndex;
		// Rebuilds the whole view for the new index, replacing the slot vectors and item bindings.
		mView=loadView(true,false);
	}
	
	/**
	 * getPageIndex
	 * 
	 * @return
	 */
	public int getPageIndex() {
		return mPageIndex;
	}
	
	/**
	 * getView
	 * 
	 * @return the stored View (mView)
	 */
	public View getView() {		
		return mView;
	}

	/**
	 * Loads the view.
	 * loadBackgroundToo  will not load the posters at all when false, but will load flags
	 * preLoadEvenIfWeHaveFormattedPoster will load the background bitmaps even if we have previously formatted bitmaps.
	 * 
	 * If an item comes back Null, all modifiers of its button are hidden.
	 */
	
	@SuppressLint("ClickableViewAccessibility")
	public View loadView(boolean loadBackgroundToo,boolean preLoadEvenIfWeHaveFormattedPoster) {
		
		// Refuses to build when no page index has been set, returning null; copy checks for that
		// null.
		if (mPageIndex==-1) {
			Log.e(TAG,"Page Index is not set!  Call setPageIndex() first.");
			return null;
		}
		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll=null;
		String background_res_str = mPrefs.playgroundBackground();
		try{
			// Reflection looks up a static int field named "page_" plus the background preference.
			// Any failure, such as a missing field, falls back to page_rainbow, so a bad
			// preference still yields a layout.
			Field background_resource = R.layout.class.getField("page_" + mPrefs.playgroundBackground());
			int background_resource_int = background_resource.getInt(null);
			if (showAllDebugInformation)
				Log.v(TAG,"  Loading background ["+background_res_str+"] Resource Int = ["+background_resource_int+"]");
			ll = (LinearLayout) inflater.inflate(background_resource_int, null);
		}catch(Exception e){
			Log.e(TAG, "Unable to locate the layout class for [page_"+mPrefs.playgroundBackground()+"]");
			ll = (LinearLayout) inflater.inflate(R.layout.page_rainbow, null);
		}
		
		// Assigned before addToTextViewVectors, which searches mBackgroundLayout rather than the
		// local layout.
		mBackgroundLayout = ll;
		
		//we will use this height to scale the bitmap appropriately
		//Here we may want to take into account the different densities, some display may have a much smaller usable screen than others
		LinearLayout topRow = (LinearLayout) ll.findViewById(R.id.topRow);
		LinearLayout botRow = (LinearLayout) ll.findViewById(R.id.bottomRow);

		topRow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mMaxRowHeight));
		botRow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mMaxRowHeight));

		// A recycled bitmap is not set, because drawing one would fail; in that case the layout
		// keeps its own background.
		BitmapDrawable bmd= fetchBackground();
		if (bmd!=null)
		if (!bmd.getBitmap().isRecycled())
			ll.setBackgroundDrawable(bmd);
		
		mButtonVector.clear();
		mButtonVector.add((Button)ll.findViewById(R.id.button1));
		mButtonVector.add((Button)ll.findViewById(R.id.button2));
		mButtonVector.add((Button)ll.findViewById(R.id.button3));
		mButtonVector.add((Button)ll.findViewById(R.id.button4));
		mButtonVector.add((Button)ll.findViewById(R.id.button5));
		mButtonVector.add((Button)ll.findViewById(R.id.button6));
		
		mButtonBoxVector.clear();
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox1));
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox2));
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox3));
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox4));
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox5));
		mButtonBoxVector.add((RelativeLayout)ll.findViewById(R.id.buttonBox6));

		mCacheMarkerVector.clear();
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker1));
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker2));
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker3));
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker4));
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker5));
		mCacheMarkerVector.add(ll.findViewById(R.id.cacheMarker6));
		
		mLockOn.clear();
		mLockOn.add((ImageView)ll.findViewById(R.id.lock1));
		mLockOn.add((ImageView)ll.findViewById(R.id.lock2));
		mLockOn.add((ImageView)ll.findViewById(R.id.lock3));
		mLockOn.add((ImageView)ll.findViewById(R.id.lock4));
		mLockOn.add((ImageView)ll.findViewById(R.id.lock5));
		mLockOn.add((ImageView)ll.findViewById(R.id.lock6));
		
		// Add the text view to the vector
		if(mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none")){
			addToTextViewVectors();
		}else{
			addToTextViewVectors();
			for(int x=0;x<mLockOn.size();x++){
 				mLockOn.elementAt(x).setVisibility(View.INVISIBLE);
			}

		}
		// Look at the current position, and fill out the buttons
		// accordingly. The item list is filled again too, so a second load adds no duplicates.
		//Setup the ids for each button
		mItemVector.clear();
		// Each page covers six consecutive playground items: page 2 reads items 12 to 17, and
		// indexes past the end give null through getItem.
		int baseIndex = mPageIndex * 6;
		for (int i = 0; i < 6; i++) {
			Item mediaItem = getItem(baseIndex + i);
			
			if (mediaItem!=null)
				if (StringUtils.equalsIgnoreCase(mediaItem.mediaTypeId(), "11")){//Photo Content Provider for Girly Photos 
					mediaItem.setDelegate(mContext);
					mediaItem.type("feed");
					mediaItem.mediaCategory("icon_photos.png");
				}
			
			Button button = mButtonVector.elementAt(i);
			
			if (mediaItem!=null)
				if (mediaItem.getPlaygroundPoster()!=null)
					mediaItem.getPlaygroundPoster().loadIsFinal(false);
			
			if (mediaItem != null)  {
				mItemVector.add(mediaItem);
				mediaItem.setContext(mContext,PlaygroundActivity.class.toString());
				// Binding the button to the item lets the item place its poster on the button when
				// background loading reports back.
				mediaItem.setDelegate(mContext);  // get the progress callbacks from the backround BITMAP loader
				mediaItem.setButton(button);
				
				View cacheMarker = mCacheMarkerVector.elementAt(i);
				
				ImageView lockMarker=mLockOn.elementAt(i);
				
				// The lock stays as it is only when both purchase flags are true; otherwise it is
				// hidden.
				if ( (!ENABLEIAP) || (!ENABLEIAB) ) { //no subscription or buy is fine
					if (lockMarker!=null)
						lockMarker.setVisibility(View.INVISIBLE);
				} 	
								
				// The tag is how click handling, duplicateBackgrounds, preformattedFilesAvailable,
				// reLoadBitmaps and the dumps find the item behind a button.
				button.setTag(mediaItem);
				button.setOnClickListener(new ButtonOnClickListener());
				
				// The touch listener is attached only when the release string starts with "4.", so
				// "4.0.3" gets it and "5.0" does not.
				if (Build.VERSION.RELEASE.startsWith("4.")){
					button.setOnTouchListener(new OnTouchListener() {
						MyGestureDetector aGestureDetector=new MyGestureDetector(mContext);
						GestureDetector aGesture=new GestureDetector(mContext,aGestureDetector);
						public synchronized boolean onTouch(View v, MotionEvent e) {//a cancel event from device 0 is consumed without doing anything
					    	if (aGesture==null)
					    		return false;
							if (e==null)
					    		return false;
							// A cancel event from device id 0 is reported as handled and never
							// reaches the gesture detector.
							if ((e.getAction()==MotionEvent.ACTION_CANCEL)&&(e.getDeviceId()==0))
					    		return true;
					    	return aGesture.onTouchEvent(e);
					    }
					});							
				}

				// Dealing with the size layouts
				if (mScreenDimensions.mScreenWidth >= 1280) {
					Button buttonPadding = mButtonVector.get(i);
					buttonPadding.setPadding(8,0,8,26);
				} else if (mScreenDimensions.mScreenWidth >= 1024) {
					Button buttonPadding = mButtonVector.get(i);
					buttonPadding.setPadding(8,0,8,22);
				}else{
					Button buttonPadding = mButtonVector.get(i);
					buttonPadding.setPadding(4,4,4,19);
				}
					
				if (mediaItem != null) {
					mediaItem.setCacheMarker(cacheMarker);
					mediaItem.setLockMarker(lockMarker);
					
					// Markers are set first so that these status updates have views to show or
					// hide.
					mediaItem.updateCacheStatus();
					mediaItem.updateLockStatus();
					
					button.setVisibility(View.VISIBLE);
					
					String pageTitle = mediaItem.name();
					if (pageTitle != null && pageTitle.length() > 0) {
						if (pageTitle.length()>MAX_NAME_CHARS)
							pageTitle=pageTitle.substring(0, MAX_NAME_CHARS-1);
							
						pageTitle = " " + pageTitle + " ";  
						TextView btText = mTextView.elementAt(i);
						btText.setText(pageTitle);
						
						// The page_size layout is inflated only to read its tag; if the tag
						// contains "xlarge-land", the title text size is raised to 20.
						RelativeLayout pageXLarge = (RelativeLayout) inflater.inflate(R.layout.page_size, null);
						if (showAllDebugInformation)
							Log.v(TAG,"Screen Size is ["+pageXLarge.getTag().toString()+"]");
						if ((pageXLarge != null) && (pageXLarge.getTag() != null) && (pageXLarge.getTag().toString().contains("xlarge-land"))) {
							btText.setTextSize(20);
						}
						
					}					

					mediaItem.setProgDelegate(mContext);  // enable the callbacks for this action
					if (loadBackgroundToo) {
						// With a preformatted poster file on disk and no forced preload, no poster
						// is fetched; only the poster's progress counter is advanced.
						if (mediaItem.preformattedFileExists()) {
							if (preLoadEvenIfWeHaveFormattedPoster) {
								loadThePoster(button, mediaItem, cacheMarker);
							} else {
								mediaItem.getPlaygroundPoster().incrementProgress();
							}
						} else {
							loadThePoster(button, mediaItem, cacheMarker);
						}
					}
				} else {
					//If we didn't get one, then we set it to invisible.
					lockMarker.setVisibility(View.INVISIBLE);
					TextView btText = mTextView.elementAt(i);		
					btText.setVisibility(View.INVISIBLE);
					button.setVisibility(View.GONE);
					
				}
			} else {
				// An empty slot hides its lock and title and sets the button to GONE, so it takes
				// no space in the row.
				ImageView lockMarker=mLockOn.elementAt(i);
				lockMarker.setVisibility(View.INVISIBLE);
				TextView btText = mTextView.elementAt(i);		
				btText.setVisibility(View.INVISIBLE);
				button.setVisibility(View.GONE);
			}
		}

		// The loaded flag mirrors the preload argument, so a fresh load leaves the page marked
		// unloaded and reLoadBitmaps will act on it later.
		if (preLoadEvenIfWeHaveFormattedPoster)
			isLoaded(true);
		else 
			isLoaded(false);
		
		return mBackgroundLayout;
	}
	
	/**
	 * Load the poster.  This is the method called from LoadView
	 * Set the button in the room and Cache Marker if there is one (typically is.  Certainly if there is a button).
	 * 
	 * @param button
	 * @param item
	 * @param cacheMarker
	 */
	private void loadThePoster(Button button, Item item, View cacheMarker) {
		// fetchPoster receives the loading drawable as a placeholder; a null result means no
		// poster at all, and the slot is then marked final with the error image.
		try {
			Drawable retDrawable=item.fetchPoster(mContext.getResources().getDrawable(R.drawable.loading));
			if (retDrawable!=null)
				button.setBackgroundDrawable(retDrawable);
			else {
				button.setBackgroundDrawable(mFetcher.getResourceDrawable(R.drawable.load_error));
				// Bitmaps registered under "Item" + id + "_Busy" are recycled, so an item with id
				// 7 releases every copy named "Item7_Busy".
				BitmapManager.recycleByNameAllCopies("Item"+item.id()+"_Busy");
				item.getPlaygroundPoster().loadIsFinal(true);
			}
	
			// The cache marker is shown only when the item reports its media as cached; otherwise
			// it is set to GONE.
			if (cacheMarker!=null) {
				if (item.detectCached())
					cacheMarker.setVisibility(View.VISIBLE);
				else
					cacheMarker.setVisibility(View.GONE);
			}
			 
		} catch (OutOfMemoryError e) {
			// Out-of-memory is caught so one poster cannot stop the page from loading; the button
			// keeps whatever background it had before.
			Log.e(TAG,"OUT OF MEMORY IN VIEW ["+e+"]");
		}

	}
	
	/**
	 * Get the current Item
	 * 
	 * @param aIndex
	 * @return
	 */
	Item getItem(int aIndex) {
		// Out-of-range indexes return null instead of throwing: with 14 items, index 13 returns an
		// item and index 14 returns null.
		return (aIndex < 0 || aIndex >= mCurrentPlayground.items().size() ? null : mCurrentPlayground.itemAt(aIndex));
	}
	
	
	/**
	 * Configures a WebView for the purchase popup and installs this page's chrome and view
	 * clients; returns false without changes when given null.
	 */
	@SuppressLint("SetJavaScriptEnabled") //TODO undo this
	private boolean setupWebViewBits(WebView mWebView) {
			
		if (mWebView==null) {
			Log.e(TAG,"WebView is NULL, need to setup the Frame first");
			return false;
		}
		//SETUP THE WEBVIEW CLIENT STUFF
			
		mWebView.getSettings().setJavaScriptEnabled(true); //TODO?  May want to disable
		mWebView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		mWebView.setVisibility(View.VISIBLE);
			
		//CONFIGURE THE ZOOM
		mWebView.getSettings().setDefaultZoom(ZoomDensity.FAR); //TODO - we need a toggle somewhere for this			
		mWebView.getSettings().setBuiltInZoomControls(false); //TODO  will need to evaluate this one				
			
		//MISC WEBSETTINGS
		mWebView.getSettings().setAppCacheEnabled(false);
		// Together with the clears below, this makes every popup load start without cached pages,
		// history or form data.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);    					
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
			
		//CLEAR THE HISTORY OF THE WEBVIEW
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.getSettings().setAllowFileAccess(true);
			
		//RESUME WEBSERVICES
		mWebView.resumeTimers();						

		//SETUP THE USER AGENT STRING
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; en-us; TABEO Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
		//SETUP THE CHROME CLIENT
		MyWebChromeClient chrome = new MyWebChromeClient();
		mWebView.setWebChromeClient(chrome);					

		//SETUP THE WEBVIEW CLIENT
	    MyWebViewClient wvc = new MyWebViewClient();
	    mWebView.setWebViewClient(wvc);
		//END SETUP THE WEBVIEW CLIENT STUFF
	    return true;
		
	}
		
	//Pads up to 6
	public void padEnding() {
		// Appends nulls to both this page's item vector and the playground's item list until the
		// page vector holds six; with four items, two nulls are added to each.
		Log.i(TAG, "Padding the end");
		for (int i=mItemVector.size();i<6;i++) {
			mCurrentPlayground.items().add(null);
			mItemVector.add(null);
		}
		Log.i(TAG, "Done Padding end");
	}

	/**
	 * Copy another page into this page
	 * 
	 * @param orig
	 */
	public boolean copy(PlaygroundPage orig,int index) {
	
		// The index is set before anything else because loadView, run below, reads items at
		// mPageIndex * 6 from the playground list.
		mPageIndex=index;
		
		if (mPageIndex==-1) {
			Log.e(TAG,"Must set the page index for original first, use setPageIndex()");
			return false;
		}
	
		// Copy the mediaItem from the original page
		for(int i = 0; i < 6; i++){
			
			if(i >= orig.mItemVector.size() ){
				break;
			}
			
			// Only non-null items are cloned, at most six, and they are appended to both the page
			// vector and the playground list.
			if( orig.mItemVector == null || orig.mItemVector.get(i) == null ){
				continue;
			}
			
			// Each item is cloned, so this page works on its own Item objects rather than those of
			// the original page.
			Item item = (Item) orig.mItemVector.get(i).clone();			
			mItemVector.add(item);
			mCurrentPlayground.items().add(item);
		}						
		
		padEnding();
		
		//This will update the UI
		mView=loadView(false,false);
		
		if (mView == null) {
			Log.e(TAG,"Cannot load the view for duplicate page ["+mPageIndex+"]");
			return false;
		}

		// SHould be set by the time we get here
		if (orig.mView == null) {
			Log.e(TAG,"Must set the view for original first, use loadView() or setPageIndex()");
			return false;
		}
		
		Log.v(TAG, "    ---> Done with Page Copy");
		
		// The result of copying posters from the original page's buttons is the result of the
		// whole copy.
		return duplicateBackgrounds(orig);
	}
	
	public boolean duplicateBackgrounds(PlaygroundPage orig) {
		
		int baseIndex = orig.mPageIndex * 6;
		
		for (int i=0;i < 6;i++) {
			
			// Walks the original page's slots up to its item count, reading each item from its
			// button tag and skipping untagged buttons.
			if (i >= orig.mItemVector.size()) 
				break;
			
			Button button = orig.mButtonVector.get(i);
					
			// Go get the Item attached to this button => Item / Button relationship ..... 
			Item mediaItem= (Item) button.getTag();
					
			if (mediaItem==null)
				continue;
				
			// Last activity still has the poster so make a copy of the Drawable.
			mediaItem.requestBackgroundImageCopy(mButtonVector.elementAt(i));
		}	
		return true;
	}
	
	public void isLoaded(boolean val){
		mBitmapsLoaded = val;
	}
	/**
	 * Is this page fully loaded.
	 * 
	 * @return
	 */
	public boolean isLoaded() {
		// This always reports the value of mBitmapsLoaded
		return mBitmapsLoaded;
	}
	
	/**
	 * Releases this page's bitmaps, saving each button poster to its icon file first, so
	 * reLoadBitmaps can later restore it from disk.
	 */
	public boolean unloadBitmaps() {
		if (showAllDebugInformation)				
			Log.w(TAG,"Unloading Bitmaps for page ["+mPageIndex+"]");
		
		// First destroy the background
		if (mBackgroundLayout!=null) {
			BitmapDrawable bmd=(BitmapDrawable)mBackgroundLayout.getBackground();
			if (bmd!=null) {
				Bitmap bm=bmd.getBitmap();
				if (bm!=null)
					// The background is not associated with an item
					BitmapManager.recycleBitmap(bm);
			}
			mBackgroundLayout=null;
		}
	
		// A second unload returns false and leaves the item posters alone.
		if (!isLoaded()) {
			if (showAllDebugInformation)				
				Log.w(TAG,"    === Already unloaded, cannot unload again page ["+mPageIndex+"]");
			return false;
		} 
		
		if ((mItemVector==null)|| (mItemVector.size()<1)) {
			Log.e(TAG,"Item vector is null or zero-length");
			return false;
		}
		
		for (int i=0;i<mItemVector.size();i++) {
			Item item = mItemVector.get(i);
			// A null slot, such as one added by padEnding(), has nothing to unload and is skipped.
			if (item==null) {
				Log.e(TAG,"(Unloading) No item found at position ["+i+"]");
				continue;
			}
			Button button = item.getButton();
			// A missing button aborts the whole unload with the loaded flag still true, so slots
			// already processed stay unloaded.
			if (button==null) {
				Log.e(TAG,"No button found for item ["+item.name()+"]  position ["+i+"]");
				return false;
			}

			BitmapDrawable bmd=null;
			// A StateListDrawable background means the button still shows its layout default
			// rather than a poster, so there is nothing to save or recycle.
			if ((button.getBackground() instanceof StateListDrawable))
				bmd=null;
			else
				bmd=(BitmapDrawable)button.getBackground();
			
			if (bmd==null) {
				if (DEBUG)
					Log.e(TAG,"No background found on button for item ["+item.name()+"]  position ["+i+"] NOT Saving it before recycle.");
			}
			else {
				// Without a target filename the poster cannot be saved, so the unload stops here
				// rather than recycling an image it cannot restore.
				if (item.iconFilenameFull()==null) {
					Log.e(TAG,"Unable to snapshot the background prior to unloading bitmap, iconFilenameFull() is NULL");
					return false; 
				} else {
					if (showAllDebugInformation)				
						Log.v(TAG,"Saving background image to ["+item.iconFilenameFull()+"]");
					// Saved before the bitmap is recycled, because a recycled bitmap can no longer
					// be written out.
					item.getPlaygroundPoster().checkAndSaveDrawable(bmd);
					if (showAllDebugInformation)
						System.gc();
					BitmapManager.recycleBitmap(bmd.getBitmap());
					button.setBackgroundDrawable(null);
				}
			}
			
			if (showAllDebugInformation) {
				Log.i(TAG,"Unloaded bitmap for item ["+item.name()+"]");		
				System.gc();
			}
			
		}
		// Only a complete pass clears the flag; the pager adapter is then told to refresh, and an
		// IllegalStateException from that call is logged and ignored.
		isLoaded(false);
		if (mPagerAdapter!=null)
			try {
				mPagerAdapter.notifyDataSetChanged();
			} catch (IllegalStateException e) {
				Log.e(TAG,"Woops, cannot notify DataSetChanged ["+e+"]");
			}
		return true;
	} 
	
	public boolean preformattedFilesAvailable() {
		// True only when every one of the six buttons has an item whose preformatted file exists;
		// an empty slot or the first missing file gives false.
		if ((mItemVector==null)|| (mItemVector.size()<1)) {
			return false;
		}
		boolean missingPreformatted=false;
		for (int i=0;i<mButtonVector.size();i++) {
			Button button=mButtonVector.get(i);
			
			Item item = (Item) button.getTag();
			
			if (button==null) {
				Log.e(TAG,"(Loading) No button found at position ["+i+"]");
				return false;
			}
			if (item==null) {
				Log.e(TAG,"No item found for position ["+i+"]");
				return false;
			}
			
			if (! item.preformattedFileExists()) {
				missingPreformatted=true;
				break;
			}
		}
		return !missingPreformatted;
	}
		
	// These are called when we first load, as well as when we page forward and back
	

	public boolean reLoadBitmaps() {
		// Puts posters back on a page marked unloaded, reading each one synchronously through its
		// playground poster; an already loaded page returns false.
		if (showAllDebugInformation)				
			Log.i(TAG,"Reloading Bitmaps for page ["+mPageIndex+"]");

		if (isLoaded()) {
			if (showAllDebugInformation)				
				Log.v(TAG,"Already loaded, cannot load again page ["+mPageIndex+"]");
			return false;
		} else {  // Not fully loaded yet
					
			if ((mItemVector==null)|| (mItemVector.size()<1)) {
				Log.e(TAG,"Item vector is null or zero-length");
				return false;
			}
			
			
			// Fix issues with invalid playgrounds, this is important if an invalid playground gets added to the equation.
			// An unset network speed counts as offline, and a missing second item as an empty one.
			if( ( mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none") ) && ( getItem(1) == null )  ){
				Log.v(TAG, "  Using the gallery icon from resources");
				mButtonVector.elementAt(0).setBackgroundResource(R.drawable.gallery_icon_img);
			} else{
				
				for (int i=0;i<mButtonVector.size();i++) {
					Button button = mButtonVector.get(i);
					
					if (button==null) {
						Log.e(TAG,"(Loading) No button found at position ["+i+"]");
						return false;
					}
					
					Item item = (Item) button.getTag();
					
					// The first empty slot ends the loop: online this is an error and returns
					// false, while offline the page is marked loaded and returns true, leaving
					// later slots as they are.
					if (item==null) {
						if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none")) {
							Log.e(TAG,"No item found for position ["+i+"]");
							return false;
						} else {
							isLoaded(true);
		 					return true;
	
						}
					}
					
					try {
						Drawable d = item.getPlaygroundPoster().checkAndLoadDrawableSynchronous();
						if (d!=null) {
							// Locked items are dimmed with black at alpha 153, about 60 percent,
							// drawn over the poster's own pixels.
							if (item.locked())
								d.setColorFilter(Color.argb(153, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
							button.setBackgroundDrawable(d);
						}
						else {
							Log.e(TAG,"Could not load playground poster image for ["+item.name()+"] returning ["+mFetcher.getResourceDrawable(R.drawable.load_error)+"]");
							button.setBackgroundDrawable(mFetcher.getResourceDrawable(R.drawable.load_error));
						}
					} catch (OutOfMemoryError e) {
						Log.e(TAG,"OUT OF MEMORY IN VIEW ["+e+"]");
					}
				}
			}
			
			isLoaded(true);
			return true;
		}
	}
	/**
	 * Each playground page should have this
	 */
	public void dumpItemVector() {
		// Debug listing of each item's button background. Beyond the start and end lines, output
		// appears only when showAllDebugInformation is on.
		Log.v(TAG,"=====================  Dumping ItemVector");
		
		for (int i=0;i<mItemVector.size();i++) {
			if (mItemVector.get(i).getButton().getBackground() instanceof StateListDrawable) {
				if (showAllDebugInformation)
					Log.v(TAG,"  ["+i+"]  [Button is not initialized, still has StateListDrawable as background]");
			} else if (mItemVector.get(i).getButton().getBackground()==null) {
				if (showAllDebugInformation)				
					
					Log.v(TAG,"  ["+i+"]  [Button is not set up -- has a NULL background]");
			} else {
			
				// Shows whether the button bitmap and the preformatted file's bitmap are null,
				// recycled or valid.
				Bitmap buttonBitmap = ((BitmapDrawable)mItemVector.get(i).getButton().getBackground()).getBitmap();
				
				Bitmap preformattedBitmap = null;
				Drawable preformattedDrawable=mItemVector.get(i).getPlaygroundPoster().getPreformattedFile();
				if (preformattedDrawable!=null) {
					if (preformattedDrawable instanceof BitmapDrawable) {
						BitmapDrawable bmd = (BitmapDrawable)preformattedDrawable;
						preformattedBitmap=bmd.getBitmap();
					}
				}
				if (showAllDebugInformation)				
					Log.v(TAG,"  ["+i+"]  ["+buttonBitmap+"]"+"  ["+((buttonBitmap==null)?"NULL":((buttonBitmap.isRecycled())?"RECYCLED":"VALID BITMAP"))+"]"+"  ["+mItemVector.get(i).name()+"]"+"  Preformatted ["+preformattedBitmap+"]  ["+((preformattedBitmap==null)?"NULL":((preformattedBitmap.isRecycled())?"RECYCLED":"VALID BITMAP"))+"]");
				
			}
		}
		Log.v(TAG,"=====================  Dumping ItemVector COMPLETE");


	}
	
	public void dumpButtonVector() {
		// Logs every tagged button whose background bitmap is null or recycled as an error, with
		// its size in KB (bytes divided by 1024); valid ones are logged only in verbose mode.
		Log.v(TAG,"===================  Dumping ButtonVector");
		// TEMP: Low level dump
		for (int i=0;i<mButtonVector.size();i++) {
			Item item =(Item)mButtonVector.get(i).getTag();
			if (item==null) {
				if (showAllDebugInformation)				
					Log.w(TAG,"  BUTTON -- ["+i+"] ITEM IS NULL"); //TODO  todo resolve this
			} else {
				// Starts from the load_error drawable; if the real background is not a
				// BitmapDrawable, the cast fails and that default is what gets reported.
				BitmapDrawable buttonBmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.load_error);
				try{
					buttonBmd = (BitmapDrawable) mButtonVector.get(i).getBackground();
				}catch(ClassCastException e){}			
				Bitmap buttonBitmap = buttonBmd==null ? null : buttonBmd.getBitmap();
				String recycleStatus="";
				recycleStatus = ((buttonBitmap==null)?"NULL":((buttonBitmap.isRecycled())?"RECYCLED":"VALID BITMAP"));
				if (!recycleStatus.equalsIgnoreCase("VALID BITMAP"))
					Log.e(TAG,"  BUTTON -- ["+i+"]  ["+buttonBitmap+"] ["+recycleStatus+"]  Size ["+(BitmapSizer.getSizeInBytes(buttonBitmap)/1024)+"KB]"+"  ["+item.name()+"]"); //TODO  todo resolve this
				else if(showAllDebugInformation)
					Log.i(TAG,"  BUTTON -- ["+i+"]  ["+buttonBitmap+"] ["+recycleStatus+"]  Size ["+(BitmapSizer.getSizeInBytes(buttonBitmap)/1024)+"KB]"+"  ["+item.name()+"]"); //TODO  todo resolve this

			}
		}
		Log.v(TAG,"===================  Dumping ButtonVector COMPLETE");


	}

	
	/**
	 * Look at the current view, reload the page background if it was recycled.
	 * This should only be done when we know the page has been unloaded.
	 *
	 * @return
	 */
	public boolean reloadPageBackground()
	{
	
		// The page's current background is reused and replaced only if its bitmap was recycled. A
		// null background or bitmap returns false without fetching.
		BitmapDrawable backgroundBmd = (BitmapDrawable)mView.getBackground();
		
		// The page's current background is kept unless its bitmap was recycled; a null background
		// or bitmap returns false without fetching anything.
		Bitmap backgroundBM= backgroundBmd==null ? null : backgroundBmd.getBitmap();
		
		if (backgroundBM==null) {
			if (showAllDebugInformation)				
				Log.v(TAG,"Background for Playground Page ["+mPageIndex+"] is NULL");
			return false;
		} else if (backgroundBM.isRecycled()) {
			BitmapDrawable bmd=fetchBackground();
			// A fetch that fails, or that returns a bitmap already recycled, leaves the view
			// unchanged and returns false.
			if ((bmd==null) || bmd.getBitmap().isRecycled()) {
				Log.e(TAG,"Cannot load Background for Page ["+mPageIndex+"] "+"won't un-recycle");
				return false;
			}
			mView.setBackgroundDrawable(bmd);
		}
		return true;
	}
	
	 /**
	  * Chrome client for the purchase popup; console messages are logged at error level and
	  * reported as handled.
	  */
	 private class MyWebChromeClient extends WebChromeClient {
		
		 // DEVELOPMENT STUFF ONLY
		  public void onProgressChanged(WebView view, int progress) {
			  if (DEBUG)
					Log.e(TAG," -------------> Progress Changed . . . . ["+progress+"]");
		  }
		  public boolean onConsoleMessage(ConsoleMessage cm) {
			    Log.e(TAG,"[Console] [" + cm.lineNumber() + "] [" + cm.message() + "]" );
			    return true;
			  }
		  
		  /**
		   * Turns a JavaScript alert carrying "SKU:'" into a purchase request. The link is taken
		   * from just after the first apostrophe up to the last character, so "SKU:'abc'" yields
		   * "abc".
		   */
		  @Override
		  public synchronized boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			  super.onJsAlert(view, url, message, result);
			  if (DEBUG)
				  Log.i(TAG,"JS ALERT ["+url+"]  ["+message+"]" );
			  
			  int start_index=0;
				  
			  if(StringUtils.containsIgnoreCase(message, "SKU:'")){
				  start_index = message.indexOf("'");
				  if (DEBUG)
					  Log.e(TAG, "Start Index ["+start_index+"]");
			    
				  String link = message.substring(start_index+1, (message.length()-1));
				  if (DEBUG)
					  Log.e(TAG, "URL ["+link+"]");

				  if (ENABLEIAB){
					  // With in-app billing on, a link containing "subscri" starts a subscription;
					  // any other link is bought as a single item.
					  if(link.contains("subscri")){
							  Log.d(TAG,"[Subscribe to app]");
							  mContext.subscribeSKU(link);
					  } else {			  		
							  Log.d(TAG,"[Buying the playpack]");
							  mContext.buySKU(link);
					  }
				  }
				  
				  // With the other purchase flag on, the link is added to the activity's SKU list
				  // before the data and purchase requests are made.
				  if (ENABLEIAP){			  
					  mContext.skuList.add(link);
					  PurchasingManager.initiateItemDataRequest(mContext.skuList);
					  PurchasingManager.initiatePurchaseRequest(link);
				  }
			  }
			  
			  // The alert is confirmed so the page's script can continue, and the dialog opened by
			  // the click listener is then dismissed.
			  result.confirm();
			  dialog.dismiss();
			  
			  return true;
		  }
	 }

	
	   private class MyWebViewClient extends WebViewClient {
	        /**
	         * Shows a short toast with the WebView's error description when a network speed is
	         * set, or a centered long "No Network Connection" toast when it is missing or "none".
	         */
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	super.onPageFinished(view, url);
	        }
	        
	        
	        // ERROR HANDLING TO DISPLAY A TOAST ON ANY ERROR
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	if (mPrefs.networkSpeed() != null && !mPrefs.networkSpeed().equalsIgnoreCase("none")) {
	        		Log.d(TAG, "*** Error ["+description+"] ["+failingUrl+"]");
	        		Toast.makeText(mContext,description,Toast.LENGTH_SHORT).show();
	        	} else {
	        		Log.d(TAG, "*** No Network Access Detected ");
	        		Toast toast = Toast.makeText(mContext, "No Network Connection", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
	        	}
	        }
	    }
	
	/**
	 * Chooses the page background from the value returned by versionCodeHelper; any value not
	 * listed gives the rainbow background.
	 */
	private BitmapDrawable fetchBackground()
	{
		// Pick the background by version code, rainbow by default
		ResourceFetcher mFetcher = new ResourceFetcher(mContext);
		BitmapDrawable bmd;
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mContext, mPrefs);			
				
		if (mPIW.versionCodeHelper() == 336) 
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_pirates,4); 		
		else if (mPIW.versionCodeHelper() == 337) 
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_princesses,4);
		else if(mPIW.versionCodeHelper() == 340)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_fairies,4);
		else if(mPIW.versionCodeHelper() == 341)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_cars,4);			
		else if(mPIW.versionCodeHelper() == 344)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_dr,4);			
		else if(mPIW.versionCodeHelper() == 345)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_mowgli,4);
		else if(mPIW.versionCodeHelper() == 346)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_farm_animals,4);
		else if(mPIW.versionCodeHelper() == 347)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_under_the_sea,4);				
		else if(mPIW.versionCodeHelper() == 348) 		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_dr,4);				
		else if(mPIW.versionCodeHelper() == 349)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_christmas,4);
		else if(mPIW.versionCodeHelper() == 350)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_oceantales,4);
		else if(mPIW.versionCodeHelper() == 351)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_animal_world,4);
		else if(mPIW.versionCodeHelper() == 352)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_world_of_oo,4);
		else if(mPIW.versionCodeHelper() == 353)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_super_nussbaum,4);
		else if(mPIW.versionCodeHelper() == 354)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_bookshelf,4);
		else if(mPIW.versionCodeHelper() == 355)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_prof_noggin,4);
		else if(mPIW.versionCodeHelper() == 356)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_preschool,4);
		else if(mPIW.versionCodeHelper() == 357)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_coyote,4);
		else if(mPIW.versionCodeHelper() == 358)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_zalriria_playground,4);
		else if(mPIW.versionCodeHelper() == 359)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_bumblz,4);
		else if(mPIW.versionCodeHelper() == 360)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_pre_bot,4);
		else if(mPIW.versionCodeHelper() == 361)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_pixel_pops,4);
		else if(mPIW.versionCodeHelper() == 362)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_lovi_dovi,4);
		else if(mPIW.versionCodeHelper() == 363)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_ali_the_fox,4);
		else if(mPIW.versionCodeHelper() == 364)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_brightstart,4);
		else if(mPIW.versionCodeHelper() == 365)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_geotoys,4);
		else if(mPIW.versionCodeHelper() == 366)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_gamemasters,4);
		else if(mPIW.versionCodeHelper() == 367)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_lincoln_logs,4);
		else if(mPIW.versionCodeHelper() == 368)		
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_public_zoo,4);
		else	 			
			bmd = (BitmapDrawable) mFetcher.getResourceDrawable(R.drawable.background_rainbow,4);								
		
		
		// The bitmap is registered by name, for example "Page_0_Background_ID_42" for page 0 of
		// playground 42.
		if (bmd!=null)
			BitmapManager.registerBitmap("Page_"+mPageIndex+"_Background_ID_"+mCurrentPlayground.id(), bmd.getBitmap());
		return bmd;
	}
	
	

	/**
	 * Are all the posters on this page finalized?
	 * 
	 * @return
	 */
	public boolean allPostersFinalized() {
		
		// True only when every button has an item whose poster exists and reports a final load; an
		// empty button vector gives true.
		for (int i=0;i<mButtonVector.size();i++) {
			Item item =(Item)mButtonVector.get(i).getTag();
			
			if (item==null)
				return false;
			
			if (item.getPlaygroundPoster()==null)
				return false;
			
			if (!item.getPlaygroundPoster().loadIsFinal())
				return false;
		}
		return true;

	}
	
	/**
	 * Shared click handling for all six buttons; the item comes from the button tag, and its type
	 * decides the action.
	 */
	private class ButtonOnClickListener implements OnClickListener {

		Item mSelectedItem=null;

		
		
		ButtonOnClickListener() {}
		
		public void onClick(View aView) {
			Log.d(TAG," ----- Click ["+mContext.mLaunchingActivity+"]");
			if(DEBUG){
				Log.d(TAG, "====ALERT DIALOG FOR LOCK CONTENT=====");
			}
			if(DEBUG){
				Log.d(TAG, "====ALERT DIALOG END=====");
			}
			// The activity's mLaunchingActivity flag makes clicks on any page do nothing while it
			// is true. It is set before handling; only the locked-item branch sets it back to
			// false, and the other branches leave it true.
			if (! mContext.mLaunchingActivity) {
				mContext.mLaunchingActivity = true;
				Log.d(TAG,"onClick");
				if(DEBUG){
					Log.d(TAG,"aView.getTag() ["+aView.getTag()+"]");
				}
				if (aView instanceof Button) {
					if (aView.getTag() instanceof Item) {
						mSelectedItem = (Item) aView.getTag();
	
				    	if (mSelectedItem.locked()){
				    		
				    		Log.d(TAG, "This is locked content ["+mSelectedItem.name()+"]Lock status ["+mSelectedItem.locked()+"]");
				    		
				    		//Open Dialog box.
				    			mContext.mLaunchingActivity = false;
				    			WebView mWebView = new WebView(mContext);
				    			setupWebViewBits(mWebView);
								
								Log.e(TAG, "Playpack ID["+ mContext.mCurrentPlayground.playpackID() +"]");
				    			
				    			String packageName = mContext.getApplicationContext().getPackageName();
				    			// The popup address carries the package name, playpack id, device
				    			// key and current child id as query parameters.
				    			String popup_url = "https://shop.example/mobile_loading/iap_popup?appid=" + packageName + 
				    					"&playpack_id="+mContext.mCurrentPlayground.playpackID()+"&platformId=3&device_key=" + 
				    					mPrefs.deviceKey()+"&childId="+mPrefs.currentChildId();
				    			Log.d(TAG,"Loading popup_url for playpack ["+mContext.mCurrentPlayground.playpackID()+"]");
				    			mWebView.loadUrl(popup_url);
				    			
				    			// Stored in the dialog field so onJsAlert can dismiss this dialog
				    			// once a purchase alert has been handled.
				    			dialog = new AlertDialog.Builder(mContext).create();
				    			dialog.setView(mWebView);
			
				    			
				    			Display display = mContext.getWindowManager().getDefaultDisplay();
				    			
				    			SDKConfig mySDKConfig=new SDKConfig(mContext);
				    			int sdkVersion=mySDKConfig.sdkVersion();
				    			
				    			Point size = new Point();
						        // Below SDK 11 the older getWidth and getHeight calls are used;
						        // newer versions fill the Point through getSize.
						        if (sdkVersion < 11) {
						            size.x = display.getWidth();
						            size.y = display.getHeight();
						        } else {
						            display.getSize(size);
						        }
				    			
				    			// The dialog covers 75 percent of each dimension; a 1280 by 800
				    			// display gives 960 by 600.
				    			int xWidth = (int) (size.x *.75);
				    			int xHeight = (int) (size.y *.75);
				    			
				    			Log.d(TAG, "[Width ["+xWidth+"] Height ["+xHeight+"]");
				    			
				    			dialog.show();
				    			// The size is applied after show(), once the dialog's window has
				    			// been shown.
				    			dialog.getWindow().setLayout(xWidth,xHeight);
				    		
				    	} else if (mSelectedItem.isFolder()) {
				    			Log.d(TAG,"Handling a folder ["+mSelectedItem.id()+"]");
				        		if (mActionDelegate!=null)
				        			mActionDelegate.showFolder(mSelectedItem.id());
				    	} else if (mSelectedItem.isGallery()) {
			        			Log.d(TAG,"Handling a gallery ["+mSelectedItem.id()+"]");
			        			if (mActionDelegate!=null)
			        				mActionDelegate.showGallery(); //TODO  todo evaluate this
								mSendOnResume=true;
				    	} else if (mSelectedItem.isPhotoFeed()) {
			        			Log.d(TAG,"Handling a photoBucket ["+mSelectedItem.id()+"]");
			        			
								if (mActionDelegate!=null)
									mActionDelegate.showPhotoFeed(mSelectedItem.id(),extractPhotoFeedId(mSelectedItem.mediaUrl()));
                                mSendOnResume=true;
				    	} else if (mSelectedItem.isApplication()) {
		        			Log.d(TAG,"Handling an application ["+mSelectedItem.id()+"]  ["+mSelectedItem.mediaUrl()+"]");
		        			if (mActionDelegate!=null)
		        				mActionDelegate.launchApplication(mSelectedItem.pkg(),mSelectedItem.mediaUrl());
				    	} else {
				    			if (DEBUG)
				    				Log.d(TAG,"Handling a launch for ["+mSelectedItem.id()+"]");
				    			// Normal route
				    			mSelectedItem.requestMedia(mCurrentChildId, mScreenDimensions.mScreenWidth, mScreenDimensions.mScreenHeight); //For this we need to pass the dimensions so we get exactly the right size
				    			
				    	}
					}
				}
			}
		}
	} 
	
	
	/**
	 * Created in the click listener and dismissed in onJsAlert.
	 */
	AlertDialog dialog; 
	
	/**
	 * Returns the text after the "photo basket:" prefix, so "photo basket:abc" gives "abc". A
	 * null, empty or unprefixed url gives null.
	 */
	private String extractPhotoFeedId(String url)
	{		
		String ret=null;
		if (showAllDebugInformation)
			Log.v(TAG,"URL is ["+url+"]");
		if ((url==null)||(url.length()<1)) {
			Log.e(TAG,"URL is null");
			return ret;
		}
		
		if (url.startsWith("photo basket:")) {
			ret=url.substring(url.indexOf("photo basket:")+"photo basket:".length());			
		} else {
			Log.e(TAG,"unrecognized prefix in the url field ["+url+"]");
		}
		 
		return ret;
	}
	
	/**
	 * Looks up the six title views in mBackgroundLayout, so it must run only after that field is
	 * set in loadView.
	 */
	private void addToTextViewVectors(){
		       // Add the text view to the vector
				mTextView.clear();
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext1));
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext2));
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext3));
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext4));
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext5));
				mTextView.add((TextView)mBackgroundLayout.findViewById(R.id.mytext6));			
	}
	
	/**
	 * Uses the static activity reference, so at least one page must have called setContext first.
	 */
	public static void showToast(){
 		Toast.makeText(mContext, mContext.getString(R.string.registration_trigger) ,Toast.LENGTH_LONG).show();
	}
}
