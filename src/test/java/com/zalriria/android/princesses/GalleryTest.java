/*
 * Checks the photo gallery reached from a logged-in child's playground: the captions and NEW
 * badges it shows while swiping, rating a photo on the stub server, and the photo views it stores.
 * Each test starts from reset statics, since the gallery keeps some state in static fields that
 * would otherwise carry over. Views are read back through PageViewHandler and compared with what a
 * ServerSessionActivity started for page views uploads, and two tests start the launcher with no
 * active network to see what the gallery does offline.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalriria.android.princesses.gallery.GalleryActivity;
import com.zalriria.android.princesses.gallery.PhotoFragment;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.report.PageViewHandler;
import com.zalriria.android.princesses.server.ServerSessionActivity;
import com.zalriria.android.screens.GalleryScreen;
import com.zalriria.common.item.Item;
import com.zalriria.common.photo.Photo;
import com.zalriria.common.photo.PhotoBucket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The gallery and the page-views upload. */
public class GalleryTest extends ServerTestCase {
	private static final String BY = " (Stub Photos: Stub photographer)";

	/** The statics a new process starts with */
	@Before
	public void freshProcess() throws Exception {
		// Static photo count and last-viewed photo id, put back to what a new process has before
		// each test.
		PhotoBucket.pCount = 0;
		// lastViewedPhotoId is not reachable from here, so it is set through reflection.
		Field viewing = PhotoFragment.class.getDeclaredField("lastViewedPhotoId");
		viewing.setAccessible(true);
		viewing.setInt(null, 0);
	}

	/** The app's route: one.child's playground, its "Princess Photos" poster (state 34, result 1001, the gallery on bucket 3) */
	private void openGallery() {
		loginAs("one.child@stub.test", "one-pass");
		mDriver.poster("Princess Photos");
	}

	/** The caption and badge texts on screen */
	private List<String> texts(View aView, List<String> aTexts) {
		if (aView.getVisibility() == View.VISIBLE && aView instanceof TextView && !(aView instanceof Button)) {
			aTexts.add(((TextView) aView).getText().toString());
		}
		// Walks children whether or not the parent is visible, so a hidden group's visible text
		// children are still collected.
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
			texts(((ViewGroup) aView).getChildAt(i), aTexts);
		}
		return aTexts;
	}

	private List<String> shown() {
		return texts(mDriver.current().getWindow().getDecorView(), new ArrayList<String>());
	}

	private List<Integer> storedViews() throws Exception {
		PageViewHandler pvh = new PageViewHandler(RuntimeEnvironment.getApplication());
		List<Integer> ids = new ArrayList<Integer>();
		// Collects the item id of each stored view up to the last view id, oldest first.
		for (int i = 0; i < pvh.jsonThroughViewId(pvh.lastViewId()).length(); i++) {
			ids.add(pvh.jsonThroughViewId(pvh.lastViewId()).getJSONObject(i).getInt("itemId"));
		}
		pvh.close();
		return ids;
	}

	@Test
	public void galleryShowsSwipesWrapsRatesAndRecordsViews() throws Exception {
		openGallery();
		assertEquals(Arrays.asList("Pink Castle" + BY, "NEW"), shown());
		mDriver.swipe(1);
		assertEquals(Arrays.asList("Purple Gown" + BY, "NEW"), shown());
		mDriver.swipe(-1);
		mDriver.swipe(-1);
		// Swiping back from the first photo wraps to the last one, Blue Lake, which has no NEW
		// badge.
		assertEquals(Arrays.asList("Blue Lake" + BY), shown());
		mDriver.swipe(1);
		assertEquals(Arrays.asList("Pink Castle" + BY, "NEW"), shown());

		int child = Integer.parseInt(prefs().currentChildId());
		mDriver.click("button3");
		assertEquals(Integer.valueOf(3), mServer.rating(child, 301));
		// While photo 301 is rated, button1 is hidden, and rating it again with the same button
		// clears the rating to 0 and shows button1 again.
		assertEquals(View.INVISIBLE, mDriver.find("button1").getVisibility());
		mDriver.click("button3");
		assertEquals(Integer.valueOf(0), mServer.rating(child, 301));
		assertEquals(View.VISIBLE, mDriver.find("button1").getVisibility());
		// Each photo shown is stored once as viewed: 301 at opening, 302 after the next swipe, 301
		// back, 304 after wrapping, and 301 once more.
		assertEquals(Arrays.asList(301, 302, 301, 304, 301), storedViews());
	}

	@Test
	public void aRotatedGalleryIsMadeAgainWithItsPhoto() throws Exception {
		openGallery();
		mDriver.rotate();
		assertEquals(Arrays.asList("Pink Castle" + BY, "NEW"), shown());
		mDriver.swipe(1);
		assertEquals(Arrays.asList("Purple Gown" + BY, "NEW"), shown());
	}

	@Test
	public void pageViewsCommandUploadsTheGalleryViewsAndDeletesThroughTheBatchsLastId() throws Exception {
		openGallery();
		// Leaving the gallery is what gets the view of 301 stored before the upload starts.
		mDriver.back();
		ServerSessionActivity a = Robolectric.buildActivity(ServerSessionActivity.class,
				intent(PKG + ".server.ServerSessionActivity").putExtra("pageViews", "true")).setup().get();
		// A view stored after the upload began is past the batch's last id, so it is the only one
		// that stays after the batch is deleted.
		new PageViewHandler(RuntimeEnvironment.getApplication()).startViewing("photo", 303); // stored after the batch went out
		mDriver.settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		JSONObject view = mServer.pageViews().get(0);
		assertEquals(1, mServer.pageViews().size());
		assertEquals(301, view.getInt("itemId"));
		assertEquals("photo", view.getString("type"));
		assertEquals(Arrays.asList(303), storedViews());
		// The saved last view id is back at 0 once the uploaded batch is deleted.
		assertEquals(0, prefs().lastViewId());
	}

	private void offlineGallery() {
		// No active network, so the launcher and the gallery take their offline paths.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		mDriver.start(intent(LauncherActivity.class.getName()));
		// The gallery poster is found by its Item tag saying it is a gallery, not by name.
		mDriver.click(AppDriver.findView(mDriver.current().getWindow().getDecorView(),
				v -> v.getTag() instanceof Item && ((Item) v.getTag()).isGallery()), "the gallery poster");
	}

	@Test
	public void offlineTheGalleryShowsThePhotosKeptFromAnEarlierOne() throws Exception {
		openGallery();
		mDriver.back();
		mDriver.poster("Princess Photos"); // a second visit keeps them too
		mDriver.back();
		offlineGallery();
		assertTrue(mDriver.current() instanceof GalleryActivity);
		List<String> files = new ArrayList<String>();
		for (Photo photo : GalleryScreen.mPhotoVector) {
			files.add(photo.mFilename);
		}
		assertTrue(files.containsAll(Arrays.asList("_def_photo_0.jpg", "_def_photo_1.jpg", "_def_photo_2.jpg")));
		// Offline, the kept photo shows with an empty caption and its NEW badge.
		assertEquals(Arrays.asList("", "NEW"), shown());
	}

	@Test
	public void offlineWithNoPhotosTheGalleryToastsAndFinishes() {
		offlineGallery();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string._error_phrase_1100), mDriver.mToasts.get(0));
		// The gallery was started last but finished, leaving the playground on top.
		assertTrue(mDriver.mStarted.get(mDriver.mStarted.size() - 1).getComponent().getClassName().endsWith("GalleryActivity"));
		assertEquals("PlaygroundActivity", mDriver.current().getClass().getSimpleName());
	}
}
