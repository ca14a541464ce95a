/*
 * Drives WebActivity through the shared AppDriver against the stub server that ServerTestCase
 * starts fresh before every test. It checks three things: a launcher poster opens its page and
 * back returns result code 1003, links are accepted or refused by the page's domain, and a
 * colorbook drawing is saved to the photos.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.zalriria.android.princesses.web.WebActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** Web pages: the page opened, its domain lock, the colorbook photo and back. */
public class WebPagesTest extends ServerTestCase {

	/**
	 * Looks through the decor view of the driver's current activity, so after open or a poster tap
	 * it gives the web view of the page now shown.
	 */
	private WebView web() {
		return (WebView) AppDriver.findView(mDriver.current().getWindow().getDecorView(), v -> v instanceof WebView);
	}

	private void open(String aUrl) {
		mDriver.start(intent(WebActivity.class.getName()).putExtra("URL", aUrl));
	}

	/** Follows a link in the page; true when the web view loads it, false when it is refused with toast 603 */
	private boolean follows(String aUrl) {
		// Counting the toasts before the link lets the refusal check look only at a toast this
		// link added. A refused link must add exactly one toast, whose text is error phrase 603.
		int toasts = mDriver.mToasts.size();
		mDriver.link(aUrl);
		if (aUrl.equals(shadowOf(web()).getLastLoadedUrl())) {
			return true;
		}
		assertEquals(toasts + 1, mDriver.mToasts.size());
		assertEquals(mDriver.current().getString(R.string._error_phrase_603), mDriver.mToasts.get(toasts));
		return false;
	}

	@Test
	public void aWebPosterOpensItsPageAndTheBackButtonReturns1003SoTheNextTapLaunches() {
		mDriver.start(intent(PKG + ".launch.LauncherActivity"));
		mDriver.poster("Castle Puzzle");
		Activity page = mDriver.current();
		assertTrue(page instanceof WebActivity);
		// Port 8089 is the stub server's, and it serves /web/ paths from its files directory.
		assertEquals("http://127.0.0.1:8089/web/castle.html", shadowOf(web()).getLastLoadedUrl());
		mDriver.backButton();
		assertTrue(page.isFinishing());
		// The page must hand back 1003 on back; the second poster tap then proves the launcher
		// opens a page again.
		assertEquals(1003, shadowOf(page).getResultCode());
		mDriver.poster("Castle Puzzle");
		assertTrue(mDriver.current() instanceof WebActivity);
	}

	@Test
	public void linksStayOnTheDomainOfThePage() {
		open("http://www.castle.example/games/index.html");
		assertTrue(follows("http://www.castle.example/games/2.html"));
		assertFalse(follows("http://castle.example/about.html"));
		assertFalse(follows("http://games.castle.example/"));
		assertFalse(follows("http://other.example/castle.example"));
		assertFalse(follows("not a url"));
		// starfall.com is followed from this page even though it is another domain.
		assertTrue(follows("http://www.starfall.com/n/index.htm"));
		// a subdomain of the page's own domain passes
		open("http://castle.example/index.html");
		assertTrue(follows("http://games.castle.example/"));
		// a page fetched through the proxy keeps to the domain it fetched; the proxy itself passes
		open("http://examplesoft.example/fetch_page?url=http://game.example/play.html");
		assertTrue(follows("http://game.example/level2.html"));
		assertTrue(follows("http://examplesoft.example/fetch_page?url=http://else.example/"));
		// else.example was reached only through the proxy, so following it directly is refused.
		assertFalse(follows("http://else.example/"));
		open("http://brickout.example/play.html");
		// kodogames.com is followed from the brickout page even though it is another domain.
		assertTrue(follows("http://kodogames.com/brickout.html"));
	}

	@Test
	public void aColorbookDrawingIsSavedToThePhotosOnYes() {
		open("http://127.0.0.1:8089/web/castle.html");
		// A 'Camera Pressed' alert shows no dialog; only the 'canvas' alert asks to save.
		mDriver.alert("Camera Pressed");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		mDriver.alert("canvas");
		assertEquals("Save Photo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// button1 is the dialog's positive button, the Yes that saves.
		mDriver.click("android:id/button1");
		assertEquals("Screenshot successfully saved in Photo Gallery", mDriver.mToasts.get(mDriver.mToasts.size() - 1));
		assertTrue(mDriver.mSounds.get(0).endsWith("/" + R.raw.cameraclick));
		// The drawing is written to external storage under a name of eight digits, an underscore,
		// six digits and .png, and exactly one such file must exist.
		File[] saved = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("\\d{8}_\\d{6}\\.png"));
		assertEquals(1, saved.length);
		assertEquals(16, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		ShadowContentResolver photos = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// The same file must also be inserted into the media store, as Robolectric's shadow
		// content resolver records it, with its file name as the display name.
		assertEquals(saved[0].getName(), photos.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
	}
}
