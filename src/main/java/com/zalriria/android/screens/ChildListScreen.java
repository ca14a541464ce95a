/*
 * Builds a screen inside a RegistrationActivity that lists children, each row showing an avatar
 * and a name. setContext checks preflight and then runs init, which inflates the layout, applies a
 * background and a logo chosen by the value of versionCodeHelper, and fills in the version text
 * and a hidden progress circle. load turns a ChildVector into adapter rows. For each child it
 * starts one FetchImageTask and shows a placeholder avatar, and the fetch callbacks swap in each
 * image by the task's index. The position-keyed maps are shared by load, the adapter's getView and
 * those callbacks, so init must run before load, and reload clears the maps before loading again.
 */
package com.zalriria.android.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.zalriria.ResourceFetcher;
import android.zalriria.SDKConfig;
import android.playrific.file.FetchImageDelegate;
import android.playrific.file.FetchImageTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundIdentityWrangler;
import com.zalriria.android.princesses.registration.RegistrationActivity;
import com.zalriria.common.child.Child;
import com.zalriria.common.child.ChildVector;
import com.zalriria.common.misc.ScreenDimensions;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.ClassUtils;

/**
 * Registered as the delegate of every FetchImageTask that load starts, so each fetch result comes
 * back through onFetchImageSuccess or onFetchImageError.
 */
public class ChildListScreen implements FetchImageDelegate {
	
	/**
	 * Gates the per-child logging in load and the selection log in the click listener.
	 */
	public static boolean DEBUG = false;
	public static int CIRCLE_HEIGHT = 100;
	
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName ( getClass() );

	private RegistrationActivity mContext = null;
	private Preferences mPrefs = null;
	/**
	 * Set at the start of init, before any step can fail, so a later init call returns true
	 * without redoing the setup.
	 */
	private boolean initialized = false;
	/**
	 * Holds tasks in the order load starts them; a task's index here is the row position the
	 * callbacks update.
	 */
	private ArrayList<FetchImageTask> mFetch = null;
	private ChildListAdapter mAdapter = null;
	private ChildListScreenDelegate mDelegate = null;
	private SDKConfig sdk = null;
	private RelativeLayout mLayout = null;

	private Bitmap mBackgroundBitmap = null;
	private Bitmap mLogoBitmap = null;

	private TextView mVersionView = null;
	public ProgressBar mCircle = null;
	public ListView mChildList = null;
	/**
	 * Current avatar drawable per row position: the placeholder at first, then whatever a fetch
	 * callback delivers.
	 */
	private HashMap<Integer, BitmapDrawable> mAvatarBitmapList = null;
	/**
	 * ImageView per row position, filled only once getView has built that row.
	 */
	private HashMap<Integer, ImageView> mAvatarViewList = null;
	/**
	 * Child per row position, read by getView for the name and by the click listener for the
	 * selection.
	 */
	private HashMap<Integer, Child> mChildData = null;
	/**
	 * Built row view per position, reused by getView.
	 */
	private HashMap<Integer, View> mRowViewList = null;
	
	/**
	 * Set by the first row tap so that later taps are ignored, until reload or a fresh init clears
	 * it.
	 */
	public boolean mSelectionMade = false;
	
	ScreenDimensions mScreenDimensions = null;
	int mScreenDensity = 0;
	
	public ChildListScreen(){
		
	}			

	public ChildListScreen(RegistrationActivity aContext) {
		this.setContext(aContext);
	}

	/**
	 * Takes the preferences from the activity before init, because setupLogo, setBackground and
	 * setupVersionView all read mPrefs.
	 */
	public void setContext(RegistrationActivity aContext) {
		this.mContext = aContext;
		this.mPrefs = aContext.mPrefs;

		if (preflight()) {
			init();
		}
	}

	/**
	 * Returns false if inflation fails or the progress circle is missing. Background and logo are
	 * applied before their bitmaps are registered with BitmapManager.
	 */
	public boolean init() {
		boolean result = false;

		if (initialized) {
			result = true;
		} else {
			initialized = true;

			Log.v(TAG, "Starting init()");

			this.sdk = new SDKConfig(this.mContext);
			this.mFetch = new ArrayList<FetchImageTask>();
			this.mAvatarBitmapList = new HashMap<Integer, BitmapDrawable>();
			this.mAvatarViewList = new HashMap<Integer, ImageView>();
			this.mChildData = new HashMap<Integer, Child>();
			this.mRowViewList = new HashMap<Integer, View>();
			
			mScreenDimensions = new ScreenDimensions(mContext);
			DisplayMetrics outMetrics = new DisplayMetrics ();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// densityDpi is read from the default display's metrics.
			mScreenDensity= outMetrics.densityDpi;

			LayoutInflater li = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; the layout becomes the activity's content only when load
			// calls setContentView.
			mLayout = (RelativeLayout) li.inflate(R.layout.registration_child_list, null);
			
			if (mLayout == null) {
				Log.e(TAG, "Cannot locate the ChildEdit layout");
				result = false;
			} else {
				// Must run before the getBackground call below, which registers whatever bitmap
				// this step placed on the layout.
				setBackground();
				setupLogo();
				BitmapDrawable background;

				if ( (background = (BitmapDrawable)mLayout.getBackground()) != null)
					BitmapManager.registerBitmap("ChildListScreenBackground", background.getBitmap(), false);
				
				// Registers the logo view's background bitmap. This is separate from the image
				// drawable that setupLogo assigns with setImageDrawable.
				ImageView logo  = ((ImageView)mLayout.findViewById(R.id.register_logo));
				
				if (logo != null) {
					BitmapDrawable logo_background = (BitmapDrawable)logo.getBackground();
					
					if (logo_background != null) {
						BitmapManager.registerBitmap("ChildListScreenLogo", logo_background.getBitmap(), false);
					}
				}
				
				if (mLayout == null) {
					Log.e(TAG, "Cannot locate the ChildList layout");
					result = false;
				} else {
					if (!setupVersionView()) {
						Log.e(TAG, "Error setting up the Version Number");
					} else if (!setupProgressCircle()) {
						Log.e(TAG, "Error setting up the ProgressCircle");
					} else {
						// The circle starts hidden, and the change is posted through a Handler
						// rather than applied at once.
						hideCircle();
					
						mSelectionMade = false;
						
						Log.v(TAG, "Completed init()");
						result = true;
					}
				}
			}
		}

		return result;
	}
		
	/**
	 * Chooses the logo from the integer versionCodeHelper returns. Some codes share a drawable:
	 * 344 and 348 both give logo_dr. Any code not listed falls back to logo_with_r, including
	 * codes that setBackground does handle, such as 336.
	 */
	private void setupLogo() {
		ImageView logo = (ImageView)mLayout.findViewById(R.id.register_logo);
		Drawable logoDrawable = null;
		
		// A new wrangler is built from the preferences, and versionCodeHelper is called again for
		// each branch tested.
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);
		
		if (mPIW.versionCodeHelper() == 344) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 345) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_mowgli);
		} else if (mPIW.versionCodeHelper() == 346) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 347) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_sea_world);
		} else if (mPIW.versionCodeHelper() == 348) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_dr);
		} else if (mPIW.versionCodeHelper() == 350) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_oceantales);
		} else if (mPIW.versionCodeHelper() == 352) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_world_of_oo);
		} else if (mPIW.versionCodeHelper() == 353) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_farm_animals);
		} else if (mPIW.versionCodeHelper() == 355) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_prof_noggin);
		} else if (mPIW.versionCodeHelper() == 357) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_coyote);
		} else if (mPIW.versionCodeHelper() == 359) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_bumblz);
		} else if (mPIW.versionCodeHelper() == 360) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_pre_bot);
		} else if (mPIW.versionCodeHelper() == 361) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_pixel_pops);
		} else if (mPIW.versionCodeHelper() == 362) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_lovi_dovi);
		} else if (mPIW.versionCodeHelper() == 363) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_ali_the_fox);
		} else if (mPIW.versionCodeHelper() == 364) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_brightstart);
		} else if (mPIW.versionCodeHelper() == 365) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_geotoys);
		} else if (mPIW.versionCodeHelper() == 366) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_gamemasters);
		} else if (mPIW.versionCodeHelper() == 367) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_lincoln_logs);
		} else if (mPIW.versionCodeHelper() == 368) {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_public_zoo);
		} else {
			logoDrawable = mContext.getResources().getDrawable(R.drawable.logo_with_r);
		}
		
		logo.setImageDrawable(logoDrawable);
	}
	
	/**
	 * Same selection pattern as setupLogo, over a wider set of codes. For example, 349 gets its
	 * own background here but logo_with_r from setupLogo, and any unlisted code gets
	 * background_rainbow.
	 */
	private void setBackground() {
		
		PlaygroundIdentityWrangler mPIW = new PlaygroundIdentityWrangler(mPrefs);
		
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
	}
	
	/**
	 * getView builds each row itself and never calls the superclass, so SimpleAdapter's from/to
	 * binding is bypassed. The row maps still drive the item count, getItem and the ids.
	 */
	private class ChildListAdapter extends SimpleAdapter {
		
		/**
		 * Maps each row map to its index in the list given to the constructor.
		 */
		public HashMap<HashMap<String, Object>, Integer> mIdMap = new HashMap<HashMap<String, Object>, Integer>();

		public ChildListAdapter (Context aContext, ArrayList<HashMap<String, Object>> objects, int resource) {
			super (aContext, objects, resource, from, to);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}
		
		/**
		 * Looks up the row map at this position and returns its original index, unboxed to long.
		 */
		public long getItemId (int position) {
			Object item = getItem(position);
			return mIdMap.get(item);
		}
		
        /**
         * convertView is ignored. A row is built once per position from the screen's maps, so an
         * image fetched before the row existed still shows when the row is first built.
         */
        public View getView(int position, View convertView, ViewGroup parentVG) {
        	
        	// Rows are cached per position so the avatar views can be updated when their images arrive
        	View v = mRowViewList.get(position);
        	
        	if (v == null) {
        	
	            LayoutInflater li = (LayoutInflater) ChildListScreen.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            
	            v = li.inflate(R.layout.registration_child_list_item, null);
	            
	            final ImageView iv = (ImageView) v.findViewById(R.id.childAvatar);
	            
	            iv.setImageDrawable(mAvatarBitmapList.get(position));
	            // Recorded so that a fetch callback arriving after this point can replace the
	            // image in place.
	            mAvatarViewList.put(position, iv);
	            
	            TextView tv = (TextView) v.findViewById(R.id.childName);
	            
	            if (tv != null) {
	            	Child child = mChildData.get(position);
	            	
	            	if (child != null) {
	            		tv.setText(child.name());
	            	}
	            }
	            
	            mRowViewList.put(position, v);
        	}
            
            return v;
        }
	}
	
	/**
	 * Entries pair by index, so the "childAvatar" key binds to R.id.childAvatar and "childName" to
	 * R.id.childName.
	 */
	static String[] from = {"childAvatar", "childName"};
	static int[] to = {R.id.childAvatar, R.id.childName};
		
	/**
	 * Requires a successful init, since it uses mLayout, mFetch and the maps created there. It
	 * does not clear earlier entries; reload does that first. Returns true on every path.
	 */
	public boolean load (ChildVector cv) {
		
		mAdapter = null;
		
		if (DEBUG) {
			Log.v(TAG, "***********************************");
			Log.v(TAG, "   Loading [" + cv.size() + "] children");
			Log.v(TAG, "***********************************");
		}
		
		if (mChildList == null) {
			// The ListView is looked up once and then kept across loads.
			mChildList = (ListView) mLayout.findViewById(R.id.regChildList);
		}
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				
		for (int i = 0; i < cv.size(); ++i) {
			if (DEBUG) {
				Log.v(TAG, "     Adding [" + cv.get(i).name() + "]  [" + cv.get(i).childId() + "]");
			}
			
			ResourceFetcher fetcher = new ResourceFetcher(this.mContext);
			HashMap<String, Object> row = new HashMap<String, Object>();
			
			// The image path is passed both to the constructor and to execute.
			FetchImageTask task = new FetchImageTask (this.mContext, cv.get(i).profile_image().full_image_path());
			task.setDelegate(this);
			
			// Appended in child order. With mFetch starting empty, the task for child i sits at
			// index i, which is what the callbacks rely on.
			mFetch.add(task);
			task.execute(cv.get(i).profile_image().full_image_path());
			
			BitmapDrawable placeholder = (BitmapDrawable) fetcher.getResourceDrawable(R.drawable.loading_sm);
			
			mAvatarBitmapList.put(i, placeholder);

			if (placeholder != null) {
				// Each placeholder is registered under a key ending in the row index, e.g.
				// "ChildEditListAvatar2" for the third child.
				BitmapManager.registerBitmap("ChildEditListAvatar"+i, placeholder.getBitmap(), false);
			}
					
			row.put("childAvatar", placeholder);
			row.put("childName", cv.get(i).name());

			list.add(row);
			
			// Keyed by the same index as the row, so the click position maps straight back to the
			// Child.
			mChildData.put(i, cv.get(i));
		}

		mAdapter = new ChildListAdapter (mContext, list, R.layout.registration_child_list_item);
		
		mChildList.setAdapter(mAdapter);
		mChildList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the first tap after a load or reload reaches the delegate.
				if (mSelectionMade) {
					Log.v(TAG, "Already made a selection . . . ");					
				} else {
					Child child = mChildData.get(position);
					
					if (child != null) {
						if (DEBUG)
							Log.v(TAG, "Selected [" + child.name() + "]");

						// Set before calling the delegate, so a second tap during editChild is
						// already ignored.
						mSelectionMade = true;
						
						if (mDelegate != null) {
							mDelegate.editChild(child);
						}
					}
				}
			}
		});
		
		// Replaces the activity's content with this screen's layout.
		this.mContext.setContentView(this.mLayout);
		
		if (this.mLayout.getVisibility() != View.VISIBLE) {
			this.mLayout.setVisibility(View.VISIBLE);
		}
		
		return true;
	}
	
	/**
	 * Drops the old tasks, views and data before loading again. A task from the earlier load that
	 * finishes later is not in the new mFetch, so the identity search in the callbacks finds no
	 * match and ignores it.
	 */
	public boolean reload (ChildVector cv) {
		
		mFetch = new ArrayList<FetchImageTask>();
		mAvatarViewList = new HashMap<Integer, ImageView>();
		mAvatarBitmapList = new HashMap<Integer, BitmapDrawable>();
		mChildData = new HashMap<Integer, Child>();
		mRowViewList = new HashMap<Integer, View>();

		mSelectionMade = false;
		
		return load (cv);
	}
	
	/**
	 * Returns false when the circle view is missing, which makes init report failure.
	 */
	private boolean setupProgressCircle() {
		boolean result = false;
		
		mCircle = (ProgressBar) this.mLayout.findViewById(R.id.registration_progressCircle);
		
		if (mCircle == null) {
			Log.e(TAG, "Cannot locate progress circle");
		} else {
			mCircle.setIndeterminate(false);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * A Handler created without arguments is bound to the calling thread's looper, so the
	 * visibility change runs on that looper after the current message.
	 */
	public void showCircle() {
		Handler handler = new Handler();
		
		if (mCircle != null && handler != null)
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					mCircle.setVisibility(View.VISIBLE);
				}
				
			});
	}
	
	/**
	 * Same posting approach as showCircle, but sets GONE so the circle takes no space in the
	 * layout.
	 */
	public void hideCircle() {
		Handler handler = new Handler();
		
		if (mCircle != null && handler != null)
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					mCircle.setVisibility(View.GONE);					
				}
				
			});
	}

	/**
	 * Fails only when the screen is uninitialized and has no context. Once init has run, it always
	 * passes.
	 */
	public boolean preflight() {
		boolean result = true;

		if (initialized == false && mContext == null) {
			Log.e(TAG, "Preflight failure");

			this.initialized = false;
			result = false;
		}

		return result;
	}

	/**
	 * Recycles the two stored bitmaps through BitmapManager and empties the layout, so the rows
	 * and views are gone afterwards.
	 */
	public void release() {

		Log.d(TAG, "**************RELEASING CHildListScreen***************");
		BitmapManager.recycleBitmapAllCopies(mBackgroundBitmap);
		BitmapManager.recycleBitmapAllCopies(mLogoBitmap);
		if (this.mLayout != null)
			this.mLayout.removeAllViews();
	}

	public RelativeLayout getLayout() {
		return this.mLayout;
	}
	
	private void setLayout(RelativeLayout aLayout) {
		this.mLayout = aLayout;
	}

	/**
	 * Hides the soft keyboard for the activity's window, but only when the layout exists.
	 */
	public void setFocus() {
		if (mLayout != null) {
			Log.i(TAG, "Setting focus");
			mContext.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Shows the text as "name (code)", e.g. versionName "2.1" with code 350 gives "2.1 (350)".
	 * Returns true on every path, so a missing view or layout is only logged.
	 */
	private boolean setupVersionView() {
		
		if (this.mLayout != null) {
			mVersionView = (TextView) this.mLayout.findViewById(R.id.versionDetails);
			
			if (mVersionView != null) {
				mVersionView.setText(mPrefs.versionName() + " (" + mPrefs.versionCode() + ")");
			} else {
				Log.e(TAG, "Cannot locate version on screen");
			}
		} else {
			Log.e(TAG, "Cannot locate the login screen layout");
		}
		
		return true;
	}
	
	/**
	 * Runs when a fetch finishes. The index of the task in mFetch is taken as the row position,
	 * which holds because load adds one task per child in order and reload starts mFetch empty.
	 * The image is kept for the row, so a row that getView builds later shows it; rows already
	 * built are updated.
	 */
	public void onFetchImageSuccess(FetchImageTask aTask,
			Drawable aDrawable) {
		// Matches by identity. If a task appears in the list once, one row is updated.
		for (int i = 0; i < mFetch.size(); ++i) {
			if (mFetch.get(i) == aTask) {
				// Stored even when the row is not built yet, so getView picks it up later.
				mAvatarBitmapList.put(i, (BitmapDrawable) aDrawable);
				ImageView avatarView = mAvatarViewList.get(i);

				if (avatarView != null) {
					// The old bitmap is read before the swap so that it can be recycled once the
					// view no longer shows it. This is how the placeholder's bitmap is released.
					Drawable oldDrawable  = avatarView.getDrawable();
					Bitmap oldBitmap = null;
					
					if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
						oldBitmap = ((BitmapDrawable)oldDrawable).getBitmap();
					}
					
					avatarView.setImageDrawable(aDrawable);
					
					if (oldBitmap != null) {
						Log.d(TAG, "**************RELEASING Child Avatar***************");
						BitmapManager.recycleBitmap(oldBitmap);
					}
				}
			}
		}
	}
	
	@Override
	public void onFetchImageError(FetchImageTask aTask, Drawable aDrawable) {
		Log.e(TAG, "Could not load the file");
		
		for (int i = 0; i < mFetch.size(); ++i) {
			if (mFetch.get(i) == aTask) {
				mAvatarBitmapList.put(i, (BitmapDrawable) aDrawable);
				ImageView avatarView = mAvatarViewList.get(i);

				if (avatarView != null) {
					avatarView.setImageDrawable(aDrawable);
				}
			}
		}
	}
	
	/**
	 * May be null; taps then only set mSelectionMade and nothing is edited.
	 */
	public void setDelegate (ChildListScreenDelegate aDelegate) {
		mDelegate = aDelegate;
	}
}
