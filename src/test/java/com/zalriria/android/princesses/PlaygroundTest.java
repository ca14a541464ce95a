/*
 * Checks how the playground lays out the media feed in pages of six posters inside a pager that
 * wraps around. Most tests write a synthetic feed into preferences with feed(), start
 * PlaygroundActivity directly and inspect its private page vector through reflection. page(i)
 * indexes that vector, whose size includes any pages repeated for wrapping. Other tests start from
 * LauncherActivity to get the server's feed, then check the parent button, the photo-feed request
 * code, leaving the app with back, and the offline playground that offers only the gallery.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.login.LoginActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.playground.PlaygroundPage;
import com.zalriria.android.princesses.playground.PlaygroundPageVector;
import com.zalriria.common.item.Item;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playground: the feed as pages of six posters in a wrap-around pager. */
public class PlaygroundTest extends ServerTestCase {

	private PlaygroundActivity playground() {
		return (PlaygroundActivity) mDriver.current();
	}

	private PlaygroundPage page(int aIndex) {
		// The index runs over the whole vector, repeated pages included.
		return pages().get(aIndex);
	}

	private PlaygroundPageVector pages() {
		try {
			// Reflection reaches the private mPageVector field; any failure, such as a renamed
			// field, is rethrown as IllegalStateException.
			java.lang.reflect.Field f = PlaygroundActivity.class.getDeclaredField("mPageVector");
			f.setAccessible(true);
			return (PlaygroundPageVector) f.get(playground());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A feed of aCount items named "Item n"; the first one has a long name */
	private void feed(int aCount) throws Exception {
		JSONArray items = new JSONArray();
		// Ids run from 901 upward, and the icon cycles by i % 4: i=1 gives poster_102, i=3 gives
		// poster_104, i=4 gives poster_101.
		for (int i = 1; i <= aCount; i++) {
			items.put(new JSONObject().put("id", 900 + i).put("type", "web").put("mediaTypeId", "1")
					.put("iconUrl", "http://127.0.0.1:8089/images/media/poster_10" + (1 + i % 4) + ".png")
					.put("name", i == 1 ? "A very long name that does not fit the bar" : "Item " + i));
		}
		// Stored as the JSON string the activity reads, with status true and a top-level id; the
		// network speed is stored too.
		prefs().mediaFeed(new JSONObject().put("status", true).put("id", "1").put("data", items).toString());
		prefs().networkSpeed("mobile");
	}

	@Test
	public void headlessSessionShowsTheChildsFeedWithPosters() {
		mDriver.start(intent(LauncherActivity.class.getName()));
		assertTrue(mDriver.current() instanceof PlaygroundActivity);
		PlaygroundPage first = page(0);
		// Each title is padded with one space on either side.
		assertEquals(" Castle Puzzle ", first.mTextView.get(0).getText().toString());
		assertEquals(" My Photos ", first.mTextView.get(3).getText().toString());
		// Slot 4 of the first page has no item and is hidden.
		assertEquals(View.GONE, first.mButtonVector.get(4).getVisibility());
		Item castle = first.mItemVector.get(0);
		// The castle icon has been downloaded to its cache file, and the slot's cache marker shows
		// it.
		assertTrue(new File(castle.iconFilenameFull()).exists());
		assertEquals(View.VISIBLE, first.mCacheMarkerVector.get(0).getVisibility());
		assertNotNull(first.mButtonVector.get(0).getBackground());
		assertEquals(View.GONE, playground().findViewById(R.id.playgroundSpinnerAnimation).getVisibility());
	}

	@Test
	public void pagesHoldSixItemsAndWrapAroundWithTitlesCut() throws Exception {
		// 13 items make three real pages of 6, 6 and 1.
		feed(13);
		mDriver.start(intent(PlaygroundActivity.class.getName()));
		assertEquals(3, pages().size());
		// The long name is cut to its first 24 characters before padding.
		assertEquals(" A very long name that do ", page(0).mTextView.get(0).getText().toString());
		assertEquals(" Item 13 ", page(2).mTextView.get(0).getText().toString());
		// Page 2 holds only Item 13, so slot 1 is hidden.
		assertEquals(View.GONE, page(2).mButtonVector.get(1).getVisibility());
		// A swipe of -1 from the first page lands on real page 2; realIndex maps the pager
		// position back to a feed page.
		mDriver.swipe(-1);
		ViewPager pager = AppDriver.findPager(playground().getWindow().getDecorView());
		assertEquals(2, pages().realIndex(pager.getCurrentItem()));
		assertEquals(2, pages().currentPage());
	}

	@Test
	public void twoPagesAreShownWithCopiesSoThatTheyWrap() throws Exception {
		// 8 items make two real pages of 6 and 2, yet the vector holds four, because both pages
		// appear twice so the pager can wrap, as Item 7 on pages 1 and 3 shows.
		feed(8);
		mDriver.start(intent(PlaygroundActivity.class.getName()));
		assertEquals(4, pages().size());
		assertEquals(" Item 7 ", page(1).mTextView.get(0).getText().toString());
		assertEquals(" Item 7 ", page(3).mTextView.get(0).getText().toString());
		assertEquals(View.GONE, page(3).mButtonVector.get(2).getVisibility());
	}

	@Test
	public void thePageOppositeTheCurrentOneIsUnloaded() throws Exception {
		// 36 items fill exactly six pages, none repeated.
		feed(36);
		mDriver.start(intent(PlaygroundActivity.class.getName()));
		PlaygroundPageVector pages = pages();
		assertEquals(6, pages.size());
		// antipode(6, 1) is 4 and antipode(6, 5) is 1.
		assertEquals(4, pages.antipode(6, 1));
		assertEquals(1, pages.antipode(6, 5));
		// Page 4 is loaded by hand so the swipe can be seen to unload it, while page 1 stays
		// loaded.
		pages.get(4).reLoadBitmaps();
		assertTrue(pages.get(4).isLoaded());
		mDriver.swipe(1);
		assertFalse(pages.get(4).isLoaded());
		assertTrue(pages.get(1).isLoaded());
	}

	@Test
	public void aFeedWithoutATopLevelIdShowsItsItems() throws Exception {
		feed(2);
		// The top-level id is taken out of the stored feed; the items must still show.
		JSONObject feed = new JSONObject(prefs().mediaFeed());
		feed.remove("id");
		prefs().mediaFeed(feed.toString());
		mDriver.start(intent(PlaygroundActivity.class.getName()));
		assertEquals(" Item 2 ", page(0).mTextView.get(1).getText().toString());
	}

	@Test
	public void withTheNetworkSpeedUnsetAnUnloadedLastPageHasItsPostersBack() throws Exception {
		feed(26);
		// No network speed is stored; 26 items make five pages of 6, 6, 6, 6 and 2.
		prefs().networkSpeed(null);
		mDriver.start(intent(PlaygroundActivity.class.getName()));
		assertEquals(5, pages().size());
		mDriver.swipe(1);
		mDriver.swipe(1);
		mDriver.swipe(-1);
		mDriver.swipe(-1);
		// After the swipes out and back, the last page's first slot has its poster again.
		assertNotNull(page(4).mButtonVector.get(0).getBackground());
	}

	@Test
	public void parentButtonOpensTheLoginForm() {
		mDriver.start(intent(LauncherActivity.class.getName()));
		mDriver.click(playground().mParentButton.mButton, "parent");
		assertTrue(mDriver.current() instanceof LoginActivity);
		// Leaving for the login form sets the entry-point flag, so the form shows its login
		// button.
		assertTrue(prefs().getEnteypoint());
		assertEquals(View.VISIBLE, mDriver.find("loginButton").getVisibility());
	}

	@Test
	public void aPhotoFeedPosterAsksForItsFeedWithThePhotoFeedRequestCode() {
		loginAs("one.child@stub.test", "one-pass");
		AppDriver.findPoster(playground().getWindow().getDecorView(), "Princess Photos").performClick();
		// The poster starts an activity for a result, and its request code is the photo-feed
		// constant.
		assertEquals(WorkerActivityLauncher.RESULT_CODE_PHOTO_FEED, shadowOf(playground()).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void backLeavesTheApp() {
		mDriver.start(intent(LauncherActivity.class.getName()));
		PlaygroundActivity activity = playground();
		// Saving the generic user's email as the username lets the test see back clear it.
		prefs().saveUsername(activity.getString(R.string.generic_user_email));
		mDriver.back();
		assertEquals(activity.getString(R.string._exit_message), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertFalse(prefs().appIsRunning());
		assertNull(prefs().getUsername());
	}

	@Test
	public void withoutANetworkAGenericSessionShowsTheOfflinePlaygroundWithTheGallery() {
		// With no active network the launcher ends in a generic session with no welcome screen and
		// no active base URL.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		mDriver.start(intent(LauncherActivity.class.getName()));
		assertNull(session().mWelcomeScreen);
		assertNull(prefs().activeBaseUrl());
		// The first offline slot is the gallery, drawn from the gallery icon resource and shown
		// without a lock.
		Item gallery = page(0).mItemVector.get(0);
		assertTrue(gallery.isGallery());
		assertEquals(R.drawable.gallery_icon_img,
				shadowOf(page(0).mButtonVector.get(0).getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, page(0).mLockOn.get(0).getVisibility());
	}
}
