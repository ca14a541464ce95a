/*
 * Runs ServerSessionActivity against the stub server: automatic generic sessions, parent logins
 * with zero, one or two children, the child chooser, failures from a wrong password or a stopped
 * server, and the commands other screens send as intent extras. Before each test the HTTP client
 * is reset and an HttpAnchor is started, and the test waits until it has set a client. Sessions
 * begun from LoginActivity are checked through preferences and the driver's list of started
 * intents. command() instead builds one session activity from an intent carrying the given extras
 * and lets pending work settle before the result is read. The last tests drive the welcome
 * screen's message and promo boxes through their WebView callbacks.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.JsResult;
import android.zalriria.HttpAnchor;

import com.zalriria.android.princesses.login.LoginActivity;
import com.zalriria.android.princesses.report.PageViewHandler;
import com.zalriria.android.princesses.server.ServerSessionActivity;
import com.zalriria.android.screens.WelcomeScreen;
import com.zalriria.android.welcome.WelcomeScreenDelegate;
import com.zalriria.common.child.ChildVector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The server session against the stub server, its commands and the welcome screen. */
public class ServerSessionTest extends ServerTestCase {
	/**
	 * The fully qualified class name used to address command intents.
	 */
	private static final String SESSION = PKG + ".server.ServerSessionActivity";

	@Before
	public void anchorHttp() throws InterruptedException {
		// LauncherActivity's pre-flight does this before any session
		HttpAnchor.httpClient = null;
		// Clearing the client first means the loop waits for the one this anchor sets; it polls
		// every 5 ms with no time limit.
		new HttpAnchor().start();
		while (HttpAnchor.httpClient == null) {
			Thread.sleep(5);
		}
	}

	private String text(int aResId) {
		return RuntimeEnvironment.getApplication().getString(aResId);
	}

	private boolean started(String aClassName) {
		for (Intent i : mDriver.mStarted) {
			// Matches PKG plus the relative name, so callers pass names starting with a dot.
			if (i.getComponent().getClassName().equals(PKG + aClassName)) {
				return true;
			}
		}
		return false;
	}

	/** The child whose feed is stored in preferences */
	private String feedId() throws Exception {
		return new JSONObject(prefs().mediaFeed()).getString("id");
	}

	private void loginForm(String aName, String aPassword) {
		// The entry-point flag makes LoginActivity show its form, which the typing below needs.
		prefs().setEntryPoint(true);
		mDriver.start(intent(LoginActivity.class.getName()));
		mDriver.type("usernameEdit", aName);
		mDriver.type("passwordEdit", aPassword);
		mDriver.click("loginButton");
	}

	/** A command as another part of the app sends it: ServerSessionActivity with these extras */
	private ServerSessionActivity command(Intent aExtras) {
		Intent intent = intent(SESSION).putExtras(aExtras);
		ServerSessionActivity a = Robolectric.buildActivity(ServerSessionActivity.class, intent).setup().get();
		// setup() takes the activity through resume; settle then lets the command's answers arrive
		// before the caller asserts.
		mDriver.settle();
		return a;
	}

	@Test
	public void headlessSessionTakesTheGenericChildAndStartsThePlayground() throws Exception {
		mDriver.start(intent(LoginActivity.class.getName()));
		// LoginActivity started without the entry-point flag runs the session for the generic
		// user.
		assertEquals("http://127.0.0.1:8089", prefs().activeBaseUrl());
		assertEquals(text(R.string.generic_user_id), prefs().currentUserId());
		assertEquals(text(R.string.generic_child_id), feedId());
		assertTrue(started(".playground.PlaygroundActivity"));
		WelcomeScreen welcome = session().mWelcomeScreen;
		assertEquals(100, welcome.mProgressBar.getMax());
		// Progress is a percentage: the media-feed step's weight times 100 over the total weight,
		// divided as integers.
		assertEquals(ServerSessionActivity.PROG_REC_MEDIAFEED * 100 / ServerSessionActivity.PROG_TOTAL, welcome.mProgressBar.getProgress());
		// Released, the welcome screen's drop shadow draws no recycled bitmap
		BitmapDrawable shadow = (BitmapDrawable) welcome.mFrame.findViewById(R.id.inter_shadow_img).getBackground();
		// A missing background passes as well.
		assertTrue(shadow == null || !shadow.getBitmap().isRecycled());
	}

	@Test
	public void parentLoginFetchesTheOnlyChildsFeed() throws Exception {
		loginForm("one.child@stub.test", "one-pass");
		// One child means no chooser dialog appears.
		assertNull(mDriver.mDialog);
		assertEquals("11", prefs().currentUserId());
		assertEquals("201", prefs().currentChildId());
		assertEquals("201", feedId());
		assertTrue(started(".playground.PlaygroundActivity"));
		// The first start is the session, marked as a login by username.
		assertEquals("true", mDriver.mStarted.get(0).getStringExtra("loginWithUsernameKey"));
		assertEquals("one.child@stub.test", prefs().getUsername());
		assertEquals("one-pass", prefs().plainTextPassword());
	}

	@Test
	public void skipLogsInByGuidInsteadOfTheStoredParent() throws Exception {
		prefs().saveUsername("one.child@stub.test");
		prefs().password("one-pass");
		prefs().setEntryPoint(true);
		mDriver.start(intent(LoginActivity.class.getName()));
		mDriver.click("loginSkipButton");
		// Skip starts the session with the generic username and the stored parent is cleared.
		assertNotNull(mDriver.mStarted.get(0).getStringExtra("genericUsernameKey"));
		assertNull(prefs().getUsername());
		assertEquals(text(R.string.generic_user_id), prefs().currentUserId());
		assertEquals(text(R.string.generic_child_id), feedId());
		assertTrue(started(".playground.PlaygroundActivity"));
	}

	@Test
	public void twoChildrenGetTheChooserAndThePickedChildsFeedLoads() throws Exception {
		loginForm("two.children@stub.test", "two-pass");
		// The chooser lists children by name with Ava first; picking position 1 loads child 203.
		assertEquals("Ava", ((AlertDialog) mDriver.mDialog).getListView().getAdapter().getItem(0));
		mDriver.pick(1);
		assertEquals("203", prefs().currentChildId());
		assertEquals("203", feedId());
		assertTrue(started(".playground.PlaygroundActivity"));
	}

	@Test
	public void cancellingTheChooserTakesTheFirstChild() throws Exception {
		loginForm("two.children@stub.test", "two-pass");
		((AlertDialog) mDriver.mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mDriver.settle();
		assertEquals("202", feedId());
		assertTrue(started(".playground.PlaygroundActivity"));
	}

	@Test
	public void storedChildrenThatCannotBeReadEndTheChooserWithoutACrash() {
		loginForm("two.children@stub.test", "two-pass");
		ServerSessionActivity a = session();
		// Clearing preferences while the chooser is open leaves no stored children for cancel to
		// read; the session finishes instead, and a direct askWhichChild then toasts error 412.
		prefs().clear();
		((AlertDialog) mDriver.mDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mDriver.settle();
		assertTrue(a.isFinishing());
		a.askWhichChild();
		assertEquals(text(R.string._error_phrase_412), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAccountWithoutChildrenFallsBackToTheGenericChild() throws Exception {
		loginForm("no.children@stub.test", "none-pass");
		assertTrue(ShadowToast.showedToast(text(R.string._error_phrase_104)));
		assertTrue(ShadowToast.showedToast(text(R.string._error_phrase_414)));
		assertEquals(text(R.string.generic_child_id), feedId());
		// The chooser itself ends with error 501 when the stored children are none
		ChildVector none = new ChildVector();
		// An empty data array parses into a vector with no children.
		none.parse("{\"status\":true,\"data\":[]}");
		prefs().childVector(none);
		ServerSessionActivity a = session();
		a.askWhichChild();
		assertEquals(text(R.string._error_phrase_501), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aWrongPasswordClearsTheCredentialsAndShowsTheFormAgain() {
		loginForm("one.child@stub.test", "wrong-pass");
		// The server's message follows phrase 418 in square brackets.
		assertTrue(ShadowToast.showedToast(text(R.string._error_phrase_418) + " [Invalid email or password]"));
		assertNull(prefs().getUsername());
		assertNull(prefs().password());
		// The newest start is the login form again.
		Intent last = mDriver.mStarted.get(mDriver.mStarted.size() - 1);
		assertEquals(LoginActivity.class.getName(), last.getComponent().getClassName());
		assertFalse(started(".playground.PlaygroundActivity"));
	}

	@Test
	public void aStoppedServerShowsToast415AndStartsOffline() {
		// Stopped before the session starts, so every request fails and the session carries on
		// offline.
		mServer.stop();
		mDriver.start(intent(LoginActivity.class.getName()));
		assertTrue(ShadowToast.showedToast(text(R.string._error_phrase_415)));
		assertEquals("none", prefs().networkSpeed());
		assertTrue(started(".playground.PlaygroundActivity"));
	}

	@Test
	public void syncAccountStoresTheAccountTheServerAnswers() {
		loginForm("one.child@stub.test", "one-pass");
		// The old token is kept to show the sync issued a new one.
		String token = prefs().loginToken();
		ServerSessionActivity a = command(new Intent().putExtra("syncAccount", "true"));
		assertTrue(a.isFinishing() && a.isCommandComplete());
		assertFalse(token.equals(prefs().loginToken()));
		assertEquals("one.child@stub.test", prefs().getUsername());
		assertEquals("one-pass", prefs().plainTextPassword());
		assertEquals("", prefs().xid());
	}

	@Test
	public void deleteAllTestAccountsLogsInAsAdminThenClearsThem() {
		mDriver.start(intent(LoginActivity.class.getName()));
		// Admin credentials go in as extras; only the test accounts are removed, while the
		// ordinary and admin accounts stay.
		ServerSessionActivity a = command(new Intent().putExtra("deleteAllTestAccounts", "true")
				.putExtra("adminUsername", "admin@stub.test").putExtra("adminPassword", "admin-pass"));
		assertTrue(a.isCommandComplete());
		assertFalse(mServer.hasAccount("test1@stub.test") || mServer.hasAccount("test2@stub.test"));
		assertTrue(mServer.hasAccount("one.child@stub.test") && mServer.hasAccount("admin@stub.test"));
	}

	@Test
	public void deleteAccountRemovesThatAccount() {
		mDriver.start(intent(LoginActivity.class.getName()));
		ServerSessionActivity a = command(new Intent().putExtra("deleteAccount", "true")
				.putExtra("email", "test1@stub.test").putExtra("password", "test-pass"));
		assertTrue(a.isFinishing());
		assertFalse(mServer.hasAccount("test1@stub.test"));
		assertTrue(mServer.hasAccount("test2@stub.test"));
	}

	@Test
	public void ratingAndNewFlagSetTheirResults() {
		mDriver.start(intent(LoginActivity.class.getName()));
		// A shared base; each command copies it with new Intent(item), so the rating, the flag and
		// the bad hash never reach the next command.
		Intent item = new Intent().putExtra("childId", 1).putExtra("mediaId", 101).putExtra("hash", prefs().loginToken());
		ServerSessionActivity rated = command(new Intent(item).putExtra("rating", 3));
		assertEquals(Activity.RESULT_OK, shadowOf(rated).getResultCode());
		assertEquals("rate", shadowOf(rated).getResultIntent().getStringExtra("action"));
		assertEquals(Integer.valueOf(3), mServer.rating(1, 101));
		ServerSessionActivity viewed = command(new Intent(item).putExtra("newFlag", "true"));
		assertEquals(Activity.RESULT_OK, shadowOf(viewed).getResultCode());
		// A hash the server does not know makes the rating fail: the result is canceled and the
		// stored rating stays 3.
		ServerSessionActivity refused = command(new Intent(item).putExtra("hash", "unknown").putExtra("rating", 1));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertEquals(Integer.valueOf(3), mServer.rating(1, 101));
	}

	@Test
	public void fetchPhotoFeedStoresTheBucketAndEndsWith1001() throws Exception {
		mDriver.start(intent(LoginActivity.class.getName()));
		// Fetching photo feed 3 ends with result code 1001 and stores its four entries as the
		// feed.
		ServerSessionActivity a = command(new Intent().putExtra("fetchPhotoFeed", "true").putExtra("fetchPhotoFeedId", "3").putExtra("autoStart", "true"));
		assertTrue(a.isFinishing());
		assertEquals(1001, shadowOf(a).getResultCode());
		assertEquals("3", feedId());
		assertEquals(4, new JSONObject(prefs().mediaFeed()).getJSONArray("data").length());
	}

	@Test
	public void aPhotoFeedThatGetsNoAnswerStillEnds() {
		mDriver.start(intent(LoginActivity.class.getName()));
		// Stopped after the session started, so the fetch gets no answer; the activity still
		// finishes and no feed is stored.
		mServer.stop();
		ServerSessionActivity a = command(new Intent().putExtra("fetchPhotoFeed", "true").putExtra("fetchPhotoFeedId", "3").putExtra("autoStart", "true"));
		assertTrue(a.isFinishing());
		assertNull(prefs().mediaFeed());
	}

	private PageViewHandler views(int aCount) {
		PageViewHandler pvh = new PageViewHandler(RuntimeEnvironment.getApplication());
		for (int i = 0; i < aCount; i++) {
			// Photo ids run from 301 upward, one per view.
			pvh.startViewing("photo", 301 + i);
		}
		pvh.endViewing();
		return pvh;
	}

	@Test
	public void pageViewsAreKeptWhenSendingFailsOrABatchIsPending() {
		mDriver.start(intent(LoginActivity.class.getName()));
		PageViewHandler pvh = views(2);
		// An unknown token makes sending fail: the result is canceled, both views are kept and
		// lastViewId stays 0.
		prefs().loginToken("unknown");
		ServerSessionActivity failed = command(new Intent().putExtra("pageViews", "true"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		assertEquals(2, pvh.count());
		assertEquals(0, prefs().lastViewId());
		// A nonzero lastViewId marks a batch as pending, so the command neither finishes nor sends
		// anything.
		prefs().lastViewId(1);
		ServerSessionActivity pending = command(new Intent().putExtra("pageViews", "true"));
		assertFalse(pending.isFinishing());
		assertEquals(0, mServer.pageViews().size());
		// With the views deleted through id 2 and no batch pending, there is nothing to send, so
		// it finishes canceled.
		pvh.deleteThroughViewId(2);
		prefs().lastViewId(0);
		ServerSessionActivity none = command(new Intent().putExtra("pageViews", "true"));
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
	}

	@Test
	public void logoutMenuClearsTheSession() {
		mDriver.start(intent(LoginActivity.class.getName()));
		ServerSessionActivity a = session();
		// The menu is created first so the logout item exists; selecting it finishes and clears
		// the token and the feed.
		assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.logoutMenu));
		assertTrue(a.isFinishing());
		assertNull(prefs().loginToken());
		assertNull(prefs().mediaFeed());
	}

	@Test
	public void statusChecksReadStatusFlashAndData() {
		// create() alone is enough here, since the status checks need the activity only to show
		// toasts.
		ServerSessionActivity a = Robolectric.buildActivity(ServerSessionActivity.class).create().get();
		// With status false the reason in data is toasted after phrase 418; a missing status
		// toasts 417. The static form returns null on success, the flash text on failure and
		// phrase 417 for text that is not JSON.
		assertTrue(a.check_overall_status("{\"status\":true,\"flash\":\"\",\"data\":[]}"));
		assertFalse(a.check_overall_status("{\"status\":false,\"flash\":\"\",\"data\":\"why\"}"));
		assertEquals(text(R.string._error_phrase_418) + " [why]", ShadowToast.getTextOfLatestToast());
		assertFalse(a.check_overall_status("{\"flash\":\"no status\"}"));
		assertEquals(text(R.string._error_phrase_417), ShadowToast.getTextOfLatestToast());
		assertNull(ServerSessionActivity.checkOverallStatus("{\"status\":true}"));
		assertEquals("bad", ServerSessionActivity.checkOverallStatus("{\"status\":false,\"flash\":\"bad\",\"data\":\"\"}"));
		assertEquals(text(R.string._error_phrase_417), ServerSessionActivity.checkOverallStatus("not json"));
	}

	/** Records what the message box tells its delegate */
	private static class BoxDelegate implements WelcomeScreenDelegate {
		int mCancels;
		public void onCancel() { mCancels++; }
		public void onLogin() { }
		public void onRegister() { }
	}

	@Test
	public void messageBoxesLoadTheirPageAndRouteTheirAlerts() {
		ServerSessionActivity a = Robolectric.buildActivity(ServerSessionActivity.class).create().get();
		WelcomeScreen welcome = new WelcomeScreen(a);
		BoxDelegate delegate = new BoxDelegate();
		welcome.setDelegate(delegate);
		welcome.showMessageBox();
		mDriver.settle();
		// The message box loads the nag page with the app id appended.
		assertEquals(text(R.string.nagMessage_00) + "?appid=" + PKG, shadowOf(welcome.mWebView).getLastLoadedUrl());
		welcome.showPromoBox(3);
		mDriver.settle();
		String promo = shadowOf(welcome.mWebView).getLastLoadedUrl();
		// The promo URL carries the count and platform 7, followed by further parameters.
		assertTrue(promo.startsWith(text(R.string.promoMessage_00) + "?count=3&platformId=7&"));
		// A result with a no-op callback, shared by the three alerts below.
		JsResult result = new JsResult(r -> { });
		// A Confirm alert from the promo page opens WebActivity with that URL; the same alert from
		// another host opens nothing.
		shadowOf(welcome.mWebView).getWebChromeClient().onJsAlert(welcome.mWebView, promo, "Confirm url:'http://127.0.0.1:8089/web/castle.html'", result);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(PKG + ".web.WebActivity", web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/web/castle.html", web.getStringExtra("URL"));
		shadowOf(welcome.mWebView).getWebChromeClient().onJsAlert(welcome.mWebView, "http://elsewhere.example/", "Confirm url:'http://elsewhere.example/x'", result);
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(welcome.mWebView).getWebChromeClient().onJsAlert(welcome.mWebView, promo, "cancel", result);
		// After the three alerts the delegate has seen two cancels, and the result was never
		// confirmed.
		assertEquals(2, delegate.mCancels);
		assertFalse(result.getResult());
	}

	@Test
	public void aMessagePageThatLoadsAtOnceStaysOpen() throws Exception {
		ServerSessionActivity a = Robolectric.buildActivity(ServerSessionActivity.class).create().get();
		WelcomeScreen welcome = new WelcomeScreen(a);
		BoxDelegate delegate = new BoxDelegate();
		welcome.setDelegate(delegate);
		welcome.showMessageBox();
		// Idling the main looper lets the load run before its URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(welcome.mWebView).getLastLoadedUrl();
		// Full progress and a finished page report a load that succeeded.
		shadowOf(welcome.mWebView).getWebChromeClient().onProgressChanged(welcome.mWebView, 100);
		shadowOf(welcome.mWebView).getWebViewClient().onPageFinished(welcome.mWebView, page);
		// past the failure timer's 6.5 seconds
		Thread.sleep(7000);
		shadowOf(Looper.getMainLooper()).idle();
		// No cancel: the failure timer did not close a page that had already loaded.
		assertEquals(0, delegate.mCancels);
	}
}
