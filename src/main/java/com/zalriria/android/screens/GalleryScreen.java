package com.zalriria.android.screens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.gallery.GalleryActivity;
import com.zalriria.android.princesses.gallery.GalleryScreenDelegate;
import com.zalriria.android.princesses.gallery.PhotoFragment;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.photo.PhotoVector;

import org.apache.commons.lang.ClassUtils;

/**
 * Shows the photos of one bucket as PhotoFragments in a ViewPager that wraps around at both
 * ends, with the caption, the "new" badge, one rating button per smiley, a back button and a
 * spinner. The views are built in code. The state the fragments share with this screen (the
 * photos, the photo shown, the pager position and the buttons) is static.
 */
public class GalleryScreen {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/**
	 * One button per rating; a photo's rating is the tapped button's index + 1, so 1 to 4.
	 */
	private static final int SMILEY_COUNT = 4;
	private static final int[] SMILEY_IDS = { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
	private static final int[] SMILEY_COLOURS = { 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047 };

	/**
	 * The pager holds the photos this many times over and starts in the middle, so it can be
	 * swiped either way for a long while. Position p shows photo p % size.
	 */
	private static final int WRAP_FACTOR = 1000;

	public static GalleryActivity mContext = null;
	public static PhotoVector mPhotoVector = null;
	/**
	 * One entry per photo; PhotoFragment sets 1 for each photo shown with the new flag.
	 */
	public static int[] positions = null;

	// The 1-based number of the photo shown, and the position (within the photos) of the page
	// the pager stands on
	private static int mCurrImg = 1;
	private static int mCurrPos = 0;

	private static ImageButton[] mSmileys = null;
	private static TextView mNewButton = null;
	private static TextView mTextView = null;

	private PhotoBucket mPhotoBucket = null;
	private GalleryScreenDelegate mDelegate = null;
	private RelativeLayout mLayout = null;
	private ViewPager mPager = null;
	private GalleryPagerAdapter mAdapter = null;
	private ProgressBar mSpinner = null;
	private BackButton mBackButton = null;

	public GalleryScreen(GalleryActivity aContext) {
		mContext = aContext;
	}

	//////////////////////////////////////////////////////////
	// SHARED STATE
	//////////////////////////////////////////////////////////
	public static int getCurrImg() {
		return mCurrImg;
	}

	public static void setCurrImg(int aImg) {
		mCurrImg = aImg;
	}

	public static int getCurrPos() {
		return mCurrPos;
	}

	/** Shows the button of the rating chosen, aWhich, and hides the others */
	public static void showSmiley(int aWhich) {
		if (mSmileys == null) {
			return;
		}
		for (int i = 0; i < mSmileys.length; i++) {
			mSmileys[i].setVisibility(i == aWhich ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** Shows every rating button, as for a photo not rated */
	public static void showAllButtons() {
		if (mSmileys == null) {
			return;
		}
		for (ImageButton smiley : mSmileys) {
			smiley.setVisibility(View.VISIBLE);
		}
	}

	public static void showNewButton() {
		if (mNewButton != null) {
			mNewButton.setVisibility(View.VISIBLE);
		}
	}

	public static void hideNewButton() {
		if (mNewButton != null) {
			mNewButton.setVisibility(View.INVISIBLE);
		}
	}

	/** The caption under the photo */
	public static void setTextView(String aText) {
		if (mTextView != null) {
			mTextView.setText(aText);
		}
	}

	//////////////////////////////////////////////////////////
	// SETUP
	//////////////////////////////////////////////////////////
	public void photoBucket(PhotoBucket aBucket) {
		mPhotoBucket = aBucket;
		mPhotoVector = aBucket == null ? null : aBucket.mPhotoVector;
		positions = new int[photoCount()];
	}

	public void setDelegate(GalleryScreenDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	/**
	 * Builds the screen, makes it the activity's content and starts the pager on the first photo.
	 * False when there is no photo to show.
	 */
	public boolean screenInit() {
		if (mContext == null || photoCount() < 1) {
			Log.e(TAG, "Cannot build the gallery, no photos [" + mPhotoBucket + "]");
			return false;
		}

		mLayout = new RelativeLayout(mContext);
		mLayout.setBackgroundColor(Color.BLACK);

		// The pager fills the screen; the fragments go into it by its id
		mPager = new ViewPager(mContext);
		mPager.setId(R.id.pager);
		mLayout.addView(mPager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Caption, at the top
		mTextView = new TextView(mContext);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setBackgroundColor(0x80000000);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setPadding(dp(12), dp(4), dp(12), dp(4));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParams.topMargin = dp(8);
		mLayout.addView(mTextView, textParams);

		// The "new" badge, top left
		mNewButton = new TextView(mContext);
		mNewButton.setText("NEW");
		mNewButton.setTextColor(Color.BLACK);
		mNewButton.setBackgroundColor(0xFFFFEB3B);
		mNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mNewButton.setPadding(dp(8), dp(4), dp(8), dp(4));
		mNewButton.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		newParams.setMargins(dp(8), dp(8), 0, 0);
		mLayout.addView(mNewButton, newParams);

		// The rating buttons, in a row at the bottom
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		mSmileys = new ImageButton[SMILEY_COUNT];
		for (int i = 0; i < SMILEY_COUNT; i++) {
			mSmileys[i] = newSmiley(i);
			LinearLayout.LayoutParams smileyParams = new LinearLayout.LayoutParams(dp(56), dp(56));
			smileyParams.setMargins(dp(8), 0, dp(8), 0);
			row.addView(mSmileys[i], smileyParams);
		}
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rowParams.bottomMargin = dp(12);
		mLayout.addView(row, rowParams);

		// The spinner, hidden until showSpinner
		mSpinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
		mSpinner.setIndeterminate(true);
		mSpinner.setVisibility(View.GONE);
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayout.addView(mSpinner, spinnerParams);

		// The back button, bottom right; the activity handles it
		mBackButton = new BackButton(mContext);
		mBackButton.setDelegate(mContext);
		mBackButton.apply(mLayout);

		mContext.setContentView(mLayout);

		// A new gallery starts on its first photo, whatever an earlier one left behind
		PhotoFragment.displayCounter = 0;
		PhotoFragment.dImg = 1;
		setCurrImg(1);
		showAllButtons();

		mAdapter = new GalleryPagerAdapter(mContext.getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(photoCount() * (WRAP_FACTOR / 2), false);

		if (DEBUG) Log.d(TAG, "Gallery built with [" + photoCount() + "] photos");
		return true;
	}

	//////////////////////////////////////////////////////////
	// SHOW
	//////////////////////////////////////////////////////////

	/**
	 * Shows the gallery once the bucket is complete: the spinner goes, and the pages around the
	 * photo shown are made again so photos fetched since then are read.
	 */
	public void show() {
		if (mLayout == null) {
			Log.e(TAG, "Cannot show the gallery, it was not built");
			return;
		}

		if (mSpinner != null) {
			mSpinner.setVisibility(View.GONE);
		}
		if (mLayout.getParent() == null) {
			mContext.setContentView(mLayout);
		}
		mLayout.setVisibility(View.VISIBLE);

		// The remade pages start again from the photo the pager stands on
		PhotoFragment.displayCounter = 0;
		PhotoFragment.dImg = realIndex(mPager.getCurrentItem()) + 1;
		setCurrImg(PhotoFragment.dImg);
		mAdapter.notifyDataSetChanged();
	}

	public void showSpinner() {
		if (mSpinner != null) {
			mSpinner.setVisibility(View.VISIBLE);
			mSpinner.bringToFront();
		}
	}

	//////////////////////////////////////////////////////////
	// RELEASE
	//////////////////////////////////////////////////////////

	/**
	 * Lets the photos' bitmaps go: each page's image is taken off its view, unprotected and
	 * recycled, and so is every bitmap registered under a photo's name. The buttons are let go too.
	 */
	public void release() {
		if (DEBUG) Log.d(TAG, "Releasing the gallery");

		if (mPager != null) {
			for (int i = 0; i < mPager.getChildCount(); i++) {
				View page = mPager.getChildAt(i);
				Bitmap bitmap = bitmapOf(page);
				if (page instanceof ImageView) {
					((ImageView) page).setImageDrawable(null);
				}
				if (bitmap != null) {
					BitmapManager.unProtectBitmap(bitmap);
					BitmapManager.recycleBitmapAllCopies(bitmap);
				}
			}
		}

		if (mPhotoVector != null) {
			for (Photo photo : mPhotoVector) {
				if (photo.mFile != null) {
					BitmapManager.recycleByNameAllCopies(photo.mFile);
				}
			}
		}

		if (mBackButton != null) {
			mBackButton.release();
			mBackButton = null;
		}

		mSmileys = null;
		mNewButton = null;
		mTextView = null;
	}

	//////////////////////////////////////////////////////////
	// HELPERS
	//////////////////////////////////////////////////////////
	private int photoCount() {
		return mPhotoVector == null ? 0 : mPhotoVector.size();
	}

	private int realIndex(int aPosition) {
		return photoCount() <= 0 ? 0 : aPosition % photoCount();
	}

	private int dp(int aDp) {
		return (int) (aDp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A round rating button of its own colour; a tap tells the delegate its index */
	private ImageButton newSmiley(final int aWhich) {
		ImageButton smiley = new ImageButton(mContext);
		smiley.setId(SMILEY_IDS[aWhich]);

		GradientDrawable face = new GradientDrawable();
		face.setShape(GradientDrawable.OVAL);
		face.setColor(SMILEY_COLOURS[aWhich]);
		face.setStroke(dp(2), Color.WHITE);
		smiley.setBackgroundDrawable(face);

		smiley.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				if (DEBUG) Log.d(TAG, "Rating button [" + aWhich + "] tapped");
				if (mDelegate != null) {
					mDelegate.onClick(aWhich);
				}
			}
		});
		return smiley;
	}

	/** The bitmap a page shows, if any */
	private static Bitmap bitmapOf(View aPage) {
		if (aPage instanceof ImageView) {
			Drawable drawable = ((ImageView) aPage).getDrawable();
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
		}
		return null;
	}

	/**
	 * Makes one PhotoFragment per page, and keeps the position of the page the pager stands on for
	 * PhotoFragment to read.
	 */
	private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

		public GalleryPagerAdapter(FragmentManager aManager) {
			super(aManager);
		}

		@Override
		public int getCount() {
			return photoCount() * WRAP_FACTOR;
		}

		@Override
		public Fragment getItem(int aPosition) {
			mCurrPos = realIndex(mPager.getCurrentItem());
			return new PhotoFragment(mPhotoVector.elementAt(realIndex(aPosition)), photoCount());
		}

		/** Every page is made again on notifyDataSetChanged */
		@Override
		public int getItemPosition(Object aObject) {
			return POSITION_NONE;
		}

		/** A page that leaves no longer keeps its bitmap protected */
		@Override
		public void destroyItem(ViewGroup aContainer, int aPosition, Object aObject) {
			Bitmap bitmap = bitmapOf(((Fragment) aObject).getView());
			if (bitmap != null) {
				BitmapManager.unProtectBitmap(bitmap);
			}
			super.destroyItem(aContainer, aPosition, aObject);
		}
	}
}
