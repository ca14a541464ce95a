package com.zalriria.android.princesses.playground;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.zalriria.ExitApp;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.backbutton.ParentButton;
import com.zalriria.android.backbutton.ParentButtonDelegate;
import com.zalriria.android.book.BookActivity;
import com.zalriria.android.book.BookWrangler;
import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.screens.PlaygroundScreen;
import com.zalriria.common.item.Item;
import com.zalriria.common.item.ItemDelegate;
import com.zalriria.common.misc.InAppObserver;
import com.zalriria.common.misc.MyGestureDetectorDelegate;
import com.zalriria.common.misc.ScreenDimensions;
import com.zalriria.common.photo.PhotoBucket;
import com.zalriria.common.playground.Playground;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The playground: the child's media feed as pages of six posters in a wrap-around pager. A tap on
 * a poster opens the item; the parent button leads to the login form; back leaves the app.
 */
public class PlaygroundActivity extends FragmentActivity implements PlaygroundActionDelegate, ItemDelegate,
		PlaygroundPosterImageProgressDelegate, PagerAdapterDelegate, ParentButtonDelegate, BackButtonDelegate,
		MyGestureDetectorDelegate {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static boolean DEBUG = false;

	public static Preferences mPrefs = null;
	public static Playground mCurrentPlayground = null;

	public ScreenDimensions mScreenDimensions = null;
	public int mScreenDensity = 0;
	public PagerAdapter mPagerAdapter = null;
	public boolean mSendOnResume = false;
	public String mCurrentChildId = null;
	public boolean mLaunchingActivity = false;
	public Set<String> skuList = new HashSet<String>();
	public int mButtonWidth = 0;
	public int mButtonHeight = 0;

	PlaygroundScreen mPlaygroundScreen = null;
	PlaygroundPageVector mPageVector = null;
	public ParentButton mParentButton = null;
	BackButton mBackButton = null;
	String mPhotoFeedId = null;
	String mFolderId = null;
	/** The child's feed shown here; the stored feed also carries the answer of a photo feed request */
	String mFeedJson = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new Preferences(this);
		mScreenDimensions = new ScreenDimensions(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenDensity = metrics.densityDpi;
		mButtonWidth = ScreenDimensions.mScreenWidth / 4;
		mButtonHeight = (int) (ScreenDimensions.mScreenHeight * .50) - 40;
		mCurrentChildId = mPrefs.currentChildId();
		new ExitApp(this);
		PurchasingManager.registerObserver(new InAppObserver(this));
		mFeedJson = mPrefs.mediaFeed();
		loadPlayground(mFeedJson);
	}

	/** Build the playground from a feed answer, and its pages, and show them */
	void loadPlayground(String aFeedJson) {
		mCurrentPlayground = new Playground(this, mCurrentChildId);
		mCurrentPlayground.parse(aFeedJson);
		Vector<Item> books = mFolderId == null ? new BookWrangler(this).injectBooks(mCurrentPlayground) : null;
		if (books != null && aFeedJson != null) {
			for (Item book : books) {
				if (findItem(book.mediaUrl()) == null) {
					book.setDelegate(this);
					mCurrentPlayground.items().add(book);
				}
			}
		}
		if (mPrefs.networkSpeed() == null || mPrefs.networkSpeed().equalsIgnoreCase("none")) {
			// Offline the playground holds the gallery of the photos kept on the device
			try {
				Item gallery = new Item(this, new JSONObject().put("id", "0").put("type", "gallery"));
				gallery.setDelegate(this);
				mCurrentPlayground.items().add(0, gallery);
			} catch (Exception e) {
				Log.e(TAG, "Cannot add the gallery [" + e + "]");
			}
		}
		showPages();
	}

	private void showPages() {
		if (mPlaygroundScreen != null) {
			mPlaygroundScreen.unBind();
		}
		mPlaygroundScreen = new PlaygroundScreen(this);
		mPageVector = new PlaygroundPageVector(this);
		mPagerAdapter = new PlaygroundPagerAdapter();
		int pages = Math.max(1, (mCurrentPlayground.items().size() + 5) / 6);
		for (int i = 0; i < pages; i++) {
			mPageVector.add(new PlaygroundPage(this, i));
		}
		mPageVector.get(pages - 1).padEnding();
		if (pages == 2) {
			// Two pages cannot stand on both sides of each other in the pager: show copies too
			for (int i = 0; i < 2; i++) {
				PlaygroundPage copy = new PlaygroundPage(this);
				copy.copy(mPageVector.get(i), i + 2);
				mPageVector.add(copy);
			}
		}
		mPageVector.setStartingPosition(mPageVector.size() * 1000);
		RelativeLayout layout = mPlaygroundScreen.getPlaygroundLayout();
		ViewPager pager = mPlaygroundScreen.getViewPager();
		pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int aPosition) {
				mPageVector.checkAndReload(aPosition);
				mPageVector.currentPage(mPageVector.realIndex(aPosition));
			}
		});
		pager.setCurrentItem(mPageVector.getStartingPosition());
		// Shown only now: a pager already on screen would make the pages at 0 and 1 first, and then
		// drop their views, which the pages at the starting position share
		setContentView(layout);
		mParentButton = new ParentButton(this);
		mParentButton.setDelegate(this);
		mParentButton.apply(layout);
		mBackButton = new BackButton(this);
		mBackButton.setDelegate(this);
		mBackButton.apply(layout);
		mPlaygroundScreen.showSpinner();
		incrementProgress(null);
	}

	/** Pages in a pager that wraps around: every position maps to a page of the vector */
	private class PlaygroundPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPageVector.size() > 1 ? Integer.MAX_VALUE : mPageVector.size();
		}

		@Override
		public Object instantiateItem(ViewGroup aContainer, int aPosition) {
			PlaygroundPage page = mPageVector.get(mPageVector.realIndex(aPosition));
			if (!page.isLoaded()) {
				page.reLoadBitmaps();
			}
			View view = page.getView();
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			aContainer.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup aContainer, int aPosition, Object aObject) {
			aContainer.removeView((View) aObject);
		}

		@Override
		public boolean isViewFromObject(View aView, Object aObject) {
			return aView == aObject;
		}

		@Override
		public void finishUpdate(ViewGroup aContainer) {
			super.finishUpdate(aContainer);
			onFinishUpdate();
		}
	}

	@Override
	public void onFinishUpdate() {
		if (mPlaygroundScreen != null) {
			mPlaygroundScreen.invalidate();
		}
	}

	/** A poster is done: the spinner goes once the current page has all of its posters */
	@Override
	public void incrementProgress(Item aMediaItem) {
		if (mPageVector == null || mPageVector.isEmpty()) {
			return;
		}
		PlaygroundPage page = mPageVector.get(mPageVector.currentPage());
		for (Item item : page.mItemVector) {
			if (item != null && !item.getPlaygroundPoster().loadIsFinal()) {
				return;
			}
		}
		mPlaygroundScreen.hideSpinner();
	}

	/** The item of the playground with the given id or media URL */
	private Item findItem(String aIdOrUrl) {
		for (Item item : mCurrentPlayground.items()) {
			if (item != null && (aIdOrUrl.equals(item.id()) || aIdOrUrl.equals(item.mediaUrl()))) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void showMediaItem(Item aMediaItem) {
		String url = aMediaItem.mediaUrl();
		WorkerActivityLauncher launcher = new WorkerActivityLauncher(this);
		launcher.setTargetUrl(url);
		if (aMediaItem.mediaTypeId().equals("13")) {
			Intent intent = new Intent(this, BookActivity.class);
			intent.putExtra("URI", url);
			startActivityForResult(intent, WorkerActivityLauncher.RESULT_CODE_APPLICATION);
		} else if (url != null && url.contains("vimeo")) {
			launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_VIMEO);
		} else if (url != null && url.contains("youtube")) {
			launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_YOUTUBE);
		} else {
			launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_WEBSITE);
		}
	}

	@Override
	public void onMediaReady(Item aMediaItem) {
		showMediaItem(aMediaItem);
	}

	@Override
	public void onMediaFailed(Item aMediaItem, String aMessage) {
		mLaunchingActivity = false;
		Toast.makeText(this, aMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showSearchedMediaItem(Item aMediaItem) {
		showMediaItem(aMediaItem);
	}

	@Override
	public void showSearch() {
		Log.d(TAG, "No search in this playground");
		mLaunchingActivity = false;
	}

	/** Show the items of a folder in place of the playground's */
	@Override
	public void showFolder(String aCategory) {
		Item folder = findItem(aCategory);
		JSONArray items = folder == null ? null : folder.json().optJSONArray("items");
		mLaunchingActivity = false;
		if (items != null) {
			try {
				mFolderId = aCategory;
				loadPlayground(new JSONObject().put("id", aCategory).put("data", items).toString());
			} catch (Exception e) {
				Log.e(TAG, "Cannot open folder [" + aCategory + "] [" + e + "]");
			}
		}
	}

	@Override
	public void showGallery() {
		new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_GALLERY);
	}

	/** Ask the server session for the photo bucket; the gallery opens on it when it is back */
	@Override
	public void showPhotoFeed(String aCategory, String aPhotoFeedId) {
		mPhotoFeedId = aPhotoFeedId;
		WorkerActivityLauncher launcher = new WorkerActivityLauncher(this);
		launcher.setPhotoFetchId(Integer.parseInt(aPhotoFeedId));
		launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_PHOTO_FEED);
	}

	@Override
	public void launchApplication(String aPackageName, String aMediaUrl) {
		mLaunchingActivity = false;
		Intent intent = getPackageManager().getLaunchIntentForPackage(aPackageName);
		if (intent != null) {
			startActivity(intent);
		} else {
			Log.e(TAG, "Application [" + aPackageName + "] is not installed");
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		mLaunchingActivity = false;
		if (aResultCode == PhotoBucket.RESULT_SUCCESS && mPhotoFeedId != null) {
			new PhotoBucket(this).saveJson(mPhotoFeedId, mPrefs.mediaFeed());
			mPrefs.mediaFeed(mFeedJson);
			WorkerActivityLauncher launcher = new WorkerActivityLauncher(this);
			launcher.setPhotoFetchId(Integer.parseInt(mPhotoFeedId));
			mPhotoFeedId = null;
			launcher.resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_LAUNCH_GALLERY);
		}
	}

	/** Hand the SKU to the store for a purchase */
	public void buySKU(String aSku) {
		PurchasingManager.initiatePurchaseRequest(aSku);
	}

	/** Hand the subscription SKU to the store */
	public void subscribeSKU(String aSku) {
		PurchasingManager.initiatePurchaseRequest(aSku);
	}

	/** The store's receipts are all checked: load the playground again */
	public void purchaseUpdateReturn() {
		reloadPlay();
	}

	/** Start a new server session, which loads the feed and the playground again */
	public void reloadPlay() {
		new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_NEW_SERVER_SESSION);
	}

	@Override
	public void onParentButton(View aView) {
		mPrefs.setEntryPoint(true);
		new WorkerActivityLauncher(this).resumeWorkerActivity(WorkerActivityLauncher.APP_STATE_ENTRY_SCREEN);
	}

	/** Back from a folder shows the whole feed again; back from the feed leaves the app */
	@Override
	public void onBackButton() {
		if (mFolderId != null) {
			mFolderId = null;
			loadPlayground(mFeedJson);
		} else {
			ExitApp.now();
		}
	}

	@Override
	public void onBackPressed() {
		onBackButton();
	}

	@Override
	public void onShowNext(View aView) {
		ViewPager pager = mPlaygroundScreen.getViewPager();
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public void onShowPrevious(View aView) {
		ViewPager pager = mPlaygroundScreen.getViewPager();
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	@Override
	public void onShowUp(View aView) {
	}

	@Override
	public void onShowDown(View aView) {
	}
}
