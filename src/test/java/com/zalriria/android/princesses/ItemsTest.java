/*
 * Drives the logged-in playground through its posters and checks where each kind of item leads.
 * Video posters open the matching player, a folder shows only its own items and back restores the
 * feed, an application item starts the package that resolves as a launcher, and a locked item goes
 * through the in-app purchase popup. The helpers read state back from the running activity: last()
 * takes the newest intent the driver recorded, posters() collects the names of the Item-tagged
 * views, and poster() returns the Item behind one named poster so a test can ask whether it is
 * still locked. The purchase tests first set what the store and the stub server will answer, then
 * call buy().
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.vimeo.VimeoActivity;
import com.zalriria.android.princesses.youtube.YouTubeActivity;
import com.zalriria.common.item.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opening playground items: each kind in the viewer it names. */
public class ItemsTest extends ServerTestCase {

	private Intent last() {
		// Needs at least one recorded start; on an empty list the index is -1 and get throws.
		return mDriver.mStarted.get(mDriver.mStarted.size() - 1);
	}

	@Test
	public void videoItemsOpenTheirPlayers() {
		loginAs("one.child@stub.test", "one-pass");
		mDriver.poster("Dancing Ponies");
		assertTrue(mDriver.current() instanceof VimeoActivity);
		// The Vimeo player gets the video address as the URL string extra of the newest started
		// intent.
		assertEquals("http://vimeo.com/61572847", last().getStringExtra("URL"));
		// Back returns to the feed first, because Palace Song is a poster inside the Songs folder.
		mDriver.back();
		mDriver.poster("Songs");
		mDriver.poster("Palace Song");
		assertTrue(mDriver.current() instanceof YouTubeActivity);
	}

	/** The names of the posters the pager holds, in order */
	private List<String> posters() {
		List<String> names = new ArrayList<String>();
		// The predicate always ends in && false, so it never matches and serves only to add each
		// Item-tagged view's name in the order visited; ArrayList.add returns true, so the chain
		// reaches the add before it yields false.
		AppDriver.findView(mDriver.current().getWindow().getDecorView(), v -> v.getTag() instanceof Item
				&& names.add(((Item) v.getTag()).name()) && false);
		return names;
	}

	@Test
	public void folderShowsItsItemsAndBackShowsTheFeed() {
		loginAs("one.child@stub.test", "one-pass");
		// Captured before any folder is entered, so the last assertion can compare the restored
		// feed against it.
		List<String> feed = posters();
		// the photo feed's answer passes through the stored feed on its way to the gallery
		mDriver.poster("Princess Photos");
		mDriver.backButton();
		mDriver.poster("Songs");
		// Inside the folder the pager holds only that folder's two items, in order.
		assertEquals(Arrays.asList("Palace Song", "Sing Along"), posters());
		mDriver.back();
		assertEquals(feed, posters());
	}

	@Test
	public void applicationItemStartsItsPackage() {
		// The launcher activity is registered with Robolectric's package manager before the poster
		// is tapped, so the app can resolve a launch intent for that package.
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.example.coloring";
		main.activityInfo.name = "com.example.coloring.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.coloring"), main);
		loginAs("one.child@stub.test", "one-pass");
		mDriver.poster("Coloring");
		assertEquals("com.example.coloring", last().getComponent().getPackageName());
	}

	/** Tap the locked item and have its purchase page ask for its SKU */
	private AlertDialog buy(String aName, String aSku) {
		mDriver.poster(aName);
		// The purchase page is the WebView shown by the driver's current AlertDialog, and its last
		// URL must be the iap popup path.
		WebView page = (WebView) shadowOf((AlertDialog) mDriver.mDialog).getView();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("/mobile_loading/iap_popup"));
		// Replays the page's alert naming the SKU; whatever the store then answers appears as the
		// latest dialog, which is returned.
		mDriver.alert("SKU:'" + aSku + "'");
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private Item poster(String aName) {
		return (Item) AppDriver.findPoster(mDriver.current().getWindow().getDecorView(), aName).getTag();
	}

	@Test
	public void lockedItemStaysLockedWhenTheStoreAnswersUnpaid() {
		loginAs("one.child@stub.test", "one-pass");
		// With no paid answer set up, the store's reply is the failure message and the item keeps
		// its lock.
		AlertDialog answer = buy("Magic Kingdom", "stub.playpack.magic");
		assertEquals("Purchase Failed", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
		assertTrue(poster("Magic Kingdom").locked());
	}

	@Test
	public void paidPurchaseIsValidatedByTheServerAndUnlocksTheItem() throws Exception {
		loginAs("one.child@stub.test", "one-pass");
		// Both sides must agree: the store answers paid for the SKU, and the stub server has it
		// marked as purchased when the receipt arrives.
		PurchasingManager.answerPaidForTests("stub.playpack.magic");
		mServer.markPurchased("stub.playpack.magic");
		buy("Magic Kingdom", "stub.playpack.magic");
		// The first receipt the server received carries the SKU, showing the app sent the purchase
		// for validation.
		assertEquals("stub.playpack.magic", mServer.receipts().get(0).getString("sku"));
		assertTrue(mDriver.current() instanceof PlaygroundActivity);
		assertFalse(poster("Magic Kingdom").locked());
	}
}
