/*
 * Drives the book reader through AppDriver against the stub server, checking what each page shows,
 * which sound files play, and what is saved under the local books folder. Turning the book host on
 * port 80 off and on shows how the reader falls back to its saved copy, and the last test feeds
 * JSON straight to KidbookDataParser, including the server's answer for an unknown book.
 */
package com.zalriria.android.princesses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.zalriria.android.book.BookActivity;
import com.zalriria.android.book.KidbookDataParser;
import com.zalriria.android.book.Page;
import com.zalriria.android.book.Paragraphs;
import com.zalriria.android.cache.CacheFilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The book reader: fetch, pages, word sounds, the saved copy, a missing id, the book JSON. */
public class BookReaderTest extends ServerTestCase {
	private static final String PAGE_1 = "[Once upon a time a little princess lived in a castle.]";

	/**
	 * Robolectric reads this property to choose how its media player reacts to a call made in the
	 * wrong state.
	 */
	private static final String PLAYER_STATES = "robolectric.shadowMediaPlayer.invalidStateBehavior";

	@After
	public void playerStatesUnchecked() {
		// Cleared after every test so the state checks set by one test do not carry into the next.
		System.clearProperty(PLAYER_STATES);
	}

	/** Taps the book's poster on the playground, launching the app first */
	private void openBook() {
		// The launcher runs only when nothing is on the stack, so a second call taps the poster on
		// the playground already shown.
		if (mDriver.mStack.isEmpty()) {
			mDriver.start(intent(PKG + ".launch.LauncherActivity"));
		}
		mDriver.poster("The Little Princess");
	}

	private String texts() {
		List<String> texts = new ArrayList<String>();
		AppDriver.findView(mDriver.current().getWindow().getDecorView(), v -> v instanceof TextView && !(v instanceof Button)
				&& v.isShown() && texts.add(((TextView) v).getText().toString()) && false);
		return texts.toString();
	}

	@Test
	public void aBookIsFetchedShownTurnedAndSaysTappedWords() {
		openBook();
		assertTrue(mDriver.current() instanceof BookActivity);
		// The book's id travels in the URI extra the playground passes to the reader.
		assertTrue(mDriver.current().getIntent().getStringExtra("URI").contains("book_id=7&"));
		String book = CacheFilePath.localDir() + "/zalriria/.data/books/7";
		assertTrue(new File(book + "/7.json").isFile());
		assertTrue(new File(book + "/backgrounds/page_2/bg_2.png").isFile());
		assertTrue(new File(book + "/pages/page_1/paragraph_1/sound_1.mp3").isFile());
		assertEquals(PAGE_1, texts());
		mDriver.click("rightButton");
		assertEquals("[She loved to read books., Her cat loved naps.]", texts());
		mDriver.word("cat");
		// Tapping a word plays its file from the AllWords folder, named after the word.
		assertEquals(book + "/AllWords/cat/cat.wav", mDriver.mSounds.get(mDriver.mSounds.size() - 1));
		mDriver.click("leftButton");
		assertEquals(PAGE_1, texts());
	}

	@Test
	public void withTheBookHostDownTheSavedCopyIsRead() {
		// With the book host down before any copy exists, the reader gets no book and the app
		// stays off the reader.
		mServer.stop(80);
		openBook();
		assertEquals("[Please check network connection]", mDriver.mToasts.get(mDriver.mToasts.size() - 1));
		assertFalse(mDriver.current() instanceof BookActivity);
		mServer.start(80);
		openBook();
		// Leaving the reader after a fetch that worked keeps its copy for the next, offline,
		// opening.
		mDriver.backButton();
		mServer.stop(80);
		openBook();
		assertEquals(PAGE_1, texts());
	}

	@Test
	public void aUriWithoutABookIdToastsAndFinishes() {
		mDriver.start(intent(BookActivity.class.getName()).putExtra("URI", "http://books.example/reader/index?title=none"));
		assertEquals(Arrays.asList("[Error reading book id]"), mDriver.mToasts);
		assertTrue(mDriver.mStack.isEmpty());
	}

	@Test
	public void theSavedCopyKeepsItsTextAndPagesAndWordsWithoutSoundsStillShow() {
		// the media player throws on a call in the wrong state, as a device's does
		System.setProperty(PLAYER_STATES, "EMULATE");
		Intent book = intent(BookActivity.class.getName()).putExtra("URI", "http://books.example/reader/index?book_id=8");
		mDriver.start(book);
		mDriver.backButton();
		String dir = CacheFilePath.localDir() + "/zalriria/.data/books/8";
		// a page sound and a word sound whose download failed
		assertTrue(new File(dir + "/pages/page_1/paragraph_0/sound_0.mp3").delete());
		assertTrue(new File(dir + "/AllWords/friends/friends.wav").delete());
		mServer.stop(80);
		mDriver.start(book);
		mDriver.click("rightButton");
		assertEquals("[They became good friends at the café.]", texts());
		mDriver.word("friends");
		// The latest sound is still page 0's, so neither the turned page with its sound deleted
		// nor the word without a wav added a sound, and the text still showed.
		assertEquals(dir + "/pages/page_0/paragraph_0/sound_0.mp3", mDriver.mSounds.get(mDriver.mSounds.size() - 1));
	}

	@Test
	public void anUnknownBookIsNotSavedFromTheServersErrorAnswer() {
		mDriver.start(intent(BookActivity.class.getName()).putExtra("URI", "http://books.example/reader/index?book_id=99&"));
		assertEquals(Arrays.asList("[Please check network connection]"), mDriver.mToasts);
		// The error answer's toast appears and no JSON file is written for book 99.
		assertFalse(new File(CacheFilePath.localBookItemJson("99")).exists());
	}

	@Test
	public void bookJsonParsesIntoPagesParagraphsAndWordSounds() {
		KidbookDataParser parser = new KidbookDataParser();
		parser.parse("{\"id\":7,\"title\":\"T\",\"user_id\":10,\"all_words\":{\"Once\":\"http://h/w.wav\"},\"pages\":["
				+ "{\"id\":701,\"order\":0,\"bg_url\":\"http://h/bg0.png\",\"paragraphs\":[{\"font_size\":20,\"left\":10,"
				+ "\"sentence\":{\"text\":\"Once upon\",\"snd_url\":\"http://h/s.mp3\"}}]},{\"id\":702,\"order\":1,\"paragraphs\":[]}]}");
		assertEquals(7, parser.mId);
		assertEquals("http://h/w.wav", parser.mAllWords.optString("Once"));
		// mPageVector is static, so it reflects whichever parse ran last.
		assertEquals(2, KidbookDataParser.mPageVector.size());
		Page first = KidbookDataParser.mPageVector.get(0);
		assertEquals("0", first.mOrder);
		assertEquals("http://h/bg0.png", first.mBgUrl);
		Paragraphs p = first.mParagraphVector.get(0);
		assertEquals("Once upon", p.mText);
		assertEquals("http://h/s.mp3", p.mSndUrl);
		assertEquals(20, p.mFontSize);
		assertEquals(0, KidbookDataParser.mPageVector.get(1).mParagraphVector.size());
		// the server's answer for an unknown book has no pages: nothing to show
		parser = new KidbookDataParser();
		parser.parse("{\"status\":false,\"flash\":\"No such book 99\",\"data\":\"No such book 99\"}");
		assertNull(parser.mPages);
		// Parsing the error answer leaves the static page list empty, not holding the pages of the
		// earlier parse.
		assertEquals(0, KidbookDataParser.mPageVector.size());
	}
}
