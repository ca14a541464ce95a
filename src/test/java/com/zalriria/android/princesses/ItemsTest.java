package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.zalriria.android.book.BookActivity;
import com.zalriria.android.princesses.launch.LauncherActivity;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.vimeo.VimeoActivity;
import com.zalriria.android.princesses.web.WebActivity;
import com.zalriria.android.princesses.youtube.YouTubeActivity;
import com.zalriria.common.item.Item;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Opening playground items: each kind in the viewer it names. */
public class ItemsTest extends ServerTestCase {

	private void headless() {
		mDriver.start(intent(LauncherActivity.class.getName()));
	}

	private void loginAs(String aEmail, String aPassword) {
		headless();
		mDriver.click(((PlaygroundActivity) mDriver.current()).mParentButton.mButton, "parent");
		mDriver.type("usernameEdit", aEmail);
		mDriver.type("passwordEdit", aPassword);
		mDriver.click("loginButton");
	}

	private Intent last() {
		return mDriver.mStarted.get(mDriver.mStarted.size() - 1);
	}

	@Test
	public void webItemOpensItsPageAndTheReturnLetsTheNextTapLaunch() {
		headless();
		mDriver.poster("Castle Puzzle");
		assertTrue(mDriver.current() instanceof WebActivity);
		assertEquals("http://127.0.0.1:8089/web/castle.html", last().getStringExtra("URL"));
		mDriver.current().finish();
		mDriver.settle();
		mDriver.poster("Castle Puzzle");
		assertTrue(mDriver.current() instanceof WebActivity);
	}

	@Test
	public void bookItemOpensTheReaderOnItsBook() {
		headless();
		mDriver.poster("The Little Princess");
		assertEquals(BookActivity.class.getName(), last().getComponent().getClassName());
		assertTrue(last().getStringExtra("URI").contains("book_id=7&"));
	}

	@Test
	public void videoItemsOpenTheirPlayers() {
		loginAs("one.child@stub.test", "one-pass");
		mDriver.poster("Dancing Ponies");
		assertTrue(mDriver.current() instanceof VimeoActivity);
		assertEquals("http://vimeo.com/61572847", last().getStringExtra("URL"));
		mDriver.back();
		mDriver.poster("Songs");
		mDriver.poster("Palace Song");
		assertTrue(mDriver.current() instanceof YouTubeActivity);
	}

	@Test
	public void folderShowsItsItemsAndBackShowsTheFeed() {
		loginAs("one.child@stub.test", "one-pass");
		int feed = countItems();
		mDriver.poster("Songs");
		assertEquals(2, countItems());
		mDriver.back();
		assertTrue(mDriver.current() instanceof PlaygroundActivity);
		assertEquals(feed, countItems());
	}

	private int countItems() {
		int n = 0;
		for (Object item : PlaygroundActivity.mCurrentPlayground.items()) {
			n += item == null ? 0 : 1;
		}
		return n;
	}

	@Test
	public void applicationItemStartsItsPackage() {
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
	private AlertDialog buy(String aName, String aSku) throws Exception {
		mDriver.poster(aName);
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		WebView page = (WebView) shadowOf(popup).getView();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("/mobile_loading/iap_popup"));
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver,
				Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null)));
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "SKU:'" + aSku + "'", result);
		mDriver.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private Item poster(String aName) {
		return (Item) AppDriver.findPoster(mDriver.current().getWindow().getDecorView(), aName).getTag();
	}

	@Test
	public void lockedItemStaysLockedWhenTheStoreAnswersUnpaid() throws Exception {
		loginAs("one.child@stub.test", "one-pass");
		AlertDialog answer = buy("Magic Kingdom", "stub.playpack.magic");
		assertEquals("Purchase Failed", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
		assertTrue(poster("Magic Kingdom").locked());
	}

	@Test
	public void paidPurchaseIsValidatedByTheServerAndUnlocksTheItem() throws Exception {
		loginAs("one.child@stub.test", "one-pass");
		PurchasingManager.answerPaidForTests("stub.playpack.magic");
		mServer.markPurchased("stub.playpack.magic");
		buy("Magic Kingdom", "stub.playpack.magic");
		assertEquals("stub.playpack.magic", mServer.receipts().get(0).getString("sku"));
		assertTrue(mDriver.current() instanceof PlaygroundActivity);
		assertFalse(poster("Magic Kingdom").locked());
	}
}
