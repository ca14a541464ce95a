/*
 * Shows one picture book, whose id comes from the launch intent's URI extra, as full-screen pages
 * of a background image with positioned text. onCreate builds the book's cache folders and asks
 * ApiActivity for the book JSON. onApiTaskSuccess then saves or reloads that JSON, parses it with
 * KidbookDataParser into the shared static mPageVector, and starts downloads of backgrounds,
 * paragraph sounds and word sounds. Once the dCount countdown of backgrounds reaches zero,
 * displayCurrentPage draws the page at currentPage, making every word a tappable span that plays
 * its own sound. playSound then chains the paragraph sounds through MediaPlayer callbacks, using
 * the soundPlaying and spanPlaying flags to take turns with the moving text highlight.
 */
package com.zalriria.android.book;

import static com.zalriria.android.book.KidbookDataParser.mPageVector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.zalriria.SDKConfig;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;
import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.princesses.R;
import com.zalriria.android.princesses.playground.PlaygroundActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

/**
 * @description A View taking a JSON feed of Kids Book and displaying it 
 * in a paged layout.
 */
public class BookActivity extends Activity implements BackButtonDelegate,
		FetchActivityDelegate, ApiActivityDelegate, FetchSoundFileDelegate {

	public static final String TAG = "DEBUG -- BookActivity";
	/**
	 * When false, every debug log and debug toast guarded by it is skipped.
	 */
	private static boolean DEBUG = false;
	/**
	 * Static, so it is shared by all instances; onCreate resets it to zero and onApiTaskSuccess
	 * adds one per page it walks.
	 */
	public static int count = 0;

	// Download BG Image
	public static FetchActivity bgImg;
	// Download Sound
	public static FetchSoundFile bgSound;
	/**
	 * These static fields only hold the most recently started download task; each new download
	 * overwrites the reference.
	 */
	public static FetchSoundFile wrdSound;
	/**
	 * Assigned only in onApiTaskSuccess after a successful parse; displayCurrentPage and
	 * playWordSound read its mId and mAllWords, so neither may run before that.
	 */
	public KidbookDataParser mKDP;
	public Context mContext;

	// Layout
	public int screenWidth;
	public int screenHeight;
	/**
	 * The tag of the inflated page_size layout, so its value follows whichever variant of that
	 * layout the resource system picks for this device; displayCurrentPage matches it by
	 * substring.
	 */
	public String screenSize;

	public RelativeLayout mLayout;
	/**
	 * Inflated once and re-added to mLayout by addLRArrows on every page draw, after the
	 * page-change handlers have emptied mLayout.
	 */
	public RelativeLayout mLRArrows;
	// Back Image
	ImageView imgBack;
	/**
	 * Parent of the per-paragraph text holders; it is emptied on page change so the next page's
	 * paragraphs start from nothing.
	 */
	RelativeLayout backImgLayout;
	private BackButton mBackButton = null;
	public String id = null;
	/**
	 * One underline span shared by every word tap; each click removes it from the tapped paragraph
	 * before setting it again, so within a paragraph only the last tapped word keeps the
	 * underline.
	 */
	final UnderlineSpan spanUnderline = new UnderlineSpan();

	// Scaling
	public int scaleWidth;
	/**
	 * Integer screen-to-bitmap ratio plus one, recomputed per paragraph; for example a 1280 wide
	 * screen over a 1024 wide bitmap gives 1270 / 1024 + 1 = 2.
	 */
	public int scaleHeight;

	// Progress Dialog
	ProgressDialog progress;
	/**
	 * Number of background images still missing: set to the page count, lowered once for each file
	 * already on disk or fetched, and the first page is drawn when it reaches zero.
	 */
	int dCount = 0;

	public VideoView mVideoView;
	public MediaPlayer mediaPlayer;
	/**
	 * A new player is made for each tapped word and released in its completion callback.
	 */
	public MediaPlayer mWordPlayer;

	/**
	 * Serves as the index into mPageVector for the arrows and playSound, as the mOrder value that
	 * displayCurrentPage matches, and as the number in the page_N folder names.
	 */
	int currentPage = 0;
	/**
	 * Index of the paragraph whose sound plays next on the current page; it also indexes spa in
	 * startSpan.
	 */
	int currentSound = 0;
	/**
	 * soundPlaying is true from a paragraph sound's prepare until its completion, and spanPlaying
	 * is true while a highlight run is active; each chain step checks the other flag before it
	 * starts the next step.
	 */
	public Boolean soundPlaying = false;
	public Boolean spanPlaying = false;
	/**
	 * Reassigned for every paragraph, so after a page draw it holds the page's last paragraph
	 * view; calculateHighlight, startSpan and the page-change handlers use it.
	 */
	public TextView tv;

	/**
	 * Colour components of the last paragraph parsed, kept as strings so startSpan can restore
	 * paragraph colours after a highlight.
	 */
	public String[] txtColors;
	public String[] bgColors;
	/**
	 * The highlight step currently posted on tv; page changes and the back button remove it so
	 * that no step runs against a discarded page.
	 */
	public Runnable action;
	/**
	 * One Spannable per paragraph of the displayed page, in paragraph order, so the index in spa
	 * equals the paragraph's currentSound index.
	 */
	public ArrayList<Spannable> spa = new ArrayList<Spannable>();
	/**
	 * Start offset of the four-character highlight window in startSpan; reset on every page
	 * change.
	 */
	public int start = 0;

	public ProgressBar mCircle = null;
	public Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so that the nested listeners and displayCurrentPage can create views and inflaters
		// with this activity's context.
		mContext = this;
		// the book's folders are under CacheFilePath.localDir(), also when no other screen came first
		new CacheFilePath(this);

		if (DEBUG)
			Log.d(TAG, "Launching Book.....");

		// The counter is static, so without this reset it would carry over from an earlier book.
		count = 0; // reset counter
		// Create the progress dialog
		setProgressDialog();

	
		// instantiate layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; it becomes the content view only when displayCurrentPage
		// calls setContentView.
		mLayout = (RelativeLayout) inflater.inflate(R.layout.activity_book,
				null);

		// init image background
		imgBack = (ImageView) mLayout.findViewById(R.id.backImg);
		backImgLayout = (RelativeLayout) mLayout
				.findViewById(R.id.imgBackLayout);
		mLRArrows = (RelativeLayout) inflater.inflate(R.layout.pg_lr_arrows,
				null);

		// get screen description
		RelativeLayout sizer = (RelativeLayout) inflater.inflate(
				R.layout.page_size, null);
		// getTag() must be set in every variant of page_size, otherwise toString() is called on
		// null here.
		screenSize = sizer.getTag().toString();
		Log.d(TAG, "Screen form-factor [" + screenSize + "]");

		// read the startup parameters
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			String uri = extras.getString("URI");

			if (DEBUG)
				Log.d(TAG, "URI [" + uri + "]");

			// The id runs from 8 characters past "book_id", skipping "book_id=", up to the first
			// "&" or the end; for example "x?book_id=42&lang=en" gives the substring
			// "book_id=42&lang=en" and the id "42".
			if (uri != null && uri.contains("book_id")) {
				// init the id
				String bookIDsubString = uri.substring(uri.indexOf("book_id"));
				if (DEBUG)
					Log.d(TAG, "[bookIDsubString [" + bookIDsubString + "]]");
				id = bookIDsubString.substring(
				bookIDsubString.indexOf("book_id") + 8,
				bookIDsubString.contains("&") ? bookIDsubString.indexOf("&")
						: bookIDsubString.length());
			} else {
				// error reading book id
				Log.e(TAG, "Error reading id..exiting");
				// Without an id no paths or URL can be built, so the activity closes; the return
				// keeps the folder setup and download from running.
				Toast.makeText(this, "[Error reading book id]",
				Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			if (DEBUG)
				Log.d(TAG,
				"ID [" + id + "]");

		} else {
			// id is null- cannot proceed
			Log.e(TAG, "Error reading id..exiting");
			Toast.makeText(this, "[Error reading book id]", Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		if (DEBUG)
			Log.d(TAG, "Local root dir [" + CacheFilePath.localDir() + "]");

		// Lays out the book's cache tree under CacheFilePath.localDir(): backgrounds, AllWords and
		// pages below the book id folder; mkdirs also creates missing parents, and its results are
		// not checked.
		File dir_book = new File(CacheFilePath.localDir()
				+ "/zalriria/.data/books/");
		File fh_book = new File(CacheFilePath.localDir()
				+ "/zalriria/.data/books/" + id);
		File fh_background = new File(CacheFilePath.localDir()
				+ "/zalriria/.data/books/" + id + "/backgrounds");
		File fh_all_words = new File(CacheFilePath.localDir()
				+ "/zalriria/.data/books/" + id + "/AllWords");
		File fh_pages = new File(CacheFilePath.localDir()
				+ "/zalriria/.data/books/" + id + "/pages");

		// create the books subdirectory if it doesn't exist
		if (!dir_book.exists()) {
			dir_book.mkdirs();

			if (DEBUG)
				Log.d(TAG, "Created books directory [" + dir_book + "]");

		}

		// create the book subdirectory if it doesn't exist
		if (!fh_book.exists()) {
			fh_book.mkdirs();

			if (DEBUG)
				Log.d(TAG, "Created book directory [" + fh_book + "]");
		}

		// create the backgroud subdirectory if it doesn't exist
		if (!fh_background.exists()) {
			fh_background.mkdirs();

			if (DEBUG)
				Log.d(TAG, "Created background directory [" + fh_background + "]");
		}

		// create the all words subdirectory if it doesn't exist
		if (!fh_all_words.exists()) {
			fh_all_words.mkdirs();

			if (DEBUG)
				Log.d(TAG, "Created all words directory [" + fh_all_words + "]");
		}

		// create the pages subdirectory if it doesn't exist
		if (!fh_pages.exists()) {
			fh_pages.mkdirs();

			if (DEBUG)
				Log.d(TAG, "Created pages directory [" + fh_pages + "]");
		}

		if (DEBUG)
			Log.d(TAG, "Directories created..");
		// Call REST API
		startDownloadActivity();
	}

	/**
	 * @description Create a progress dialog
	 */
	private void setProgressDialog() {
		// Shown at once in onCreate, and dismissed at the end of displayCurrentPage or in onPause,
		// whichever comes first.
		progress = new ProgressDialog(this);
		progress.setMessage("Loading...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

	}

	/**
	 * @description Dismiss the progress dialog
	 */
	private void dismissProgressDialog() {
		// progress is set to null in onPause, so this guard also covers a draw that comes after a
		// pause.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * @description Add the left-right arrow UI to move between pages
	 */
	private void addLRArrows() {

		if (DEBUG)
			Log.d(TAG, "[Adding LR Arrows]");

		// The screen size read here is also stored for displayCurrentPage, which scales text
		// positions with it; the page is always drawn after this method runs.
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		// getSize is added in Honeycomb(API LEVEL 11)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			// Before Honeycomb only the deprecated getWidth and getHeight exist, which is why the
			// size is read field by field here.
			size.x = display.getWidth();
			size.y = display.getHeight();
		} else
			display.getSize(size);

		// record for later usage
		screenWidth = size.x;
		screenHeight = size.y;
		// Square buttons at 0.86 of 22% of a third of the screen width, with integer division
		// first; for 1280 pixels wide, 1280 / 3 = 426, times 0.22 = 93.72, times 0.86 = 80.6,
		// which is cut to 80.
		int buttonWidth = (int) (0.86 * ((screenWidth / 3) * 0.22));
		int buttonHeight = buttonWidth;

		// MATCH_PARENT makes the arrow layer cover the whole page, so the buttons' positions come
		// from pg_lr_arrows itself.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// size the arrow buttons
		ImageButton ibl = (ImageButton) mLRArrows.findViewById(R.id.leftButton);
		ImageButton ibr = (ImageButton) mLRArrows
				.findViewById(R.id.rightButton);
		// The sizes are written into the buttons' existing layout params before the layer is
		// attached, so the first layout pass already uses them.
		ibl.getLayoutParams().height=buttonHeight;
		ibl.getLayoutParams().width=buttonWidth;
		ibr.getLayoutParams().height=buttonHeight;
		ibr.getLayoutParams().width=buttonWidth;

		// mLRArrows must have no parent here; the page-change handlers clear mLayout before each
		// redraw that comes back to this method.
		mLayout.addView(mLRArrows, params);

		// Steps back one page; teardown happens only while the new index is still zero or more,
		// and displayCurrentPage then brings an index of -1 back to 0.
		ibl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (DEBUG)
					Log.d(TAG, "[Load previous page]");

				currentPage = currentPage - 1;

				if (currentPage > -1) {

					if (tv != null) {
						// Cancels any pending highlight step so it cannot touch the paragraph
						// spans that are about to be cleared.
						tv.removeCallbacks(action);
					}

					// Stops the running page sound; the player is not reused after this, because
					// playSound makes a new one for every paragraph.
					if (mediaPlayer != null)
						mediaPlayer.release();

					soundPlaying = false;
					currentSound = 0;
					start = 0;
					spa.clear();
					// Both layouts are emptied so that displayCurrentPage rebuilds the image,
					// arrows, back button and text from scratch.
					backImgLayout.removeAllViews();
					mLayout.removeAllViews();
				}
				// Runs even when the index left the book; if no background file exists for that
				// index, displayCurrentPage steps the index back and redraws nothing.
				displayCurrentPage();
			}
		});

		ibr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (DEBUG)
					Log.d(TAG, "[Load next page]");

				// Mirror of the left arrow: teardown only while the new index is below the page
				// count.
				currentPage = currentPage + 1;

				if (currentPage < mPageVector.size()) {
					if (tv != null) {
						tv.removeCallbacks(action);
					}
					if (mediaPlayer != null)
						mediaPlayer.release();

					soundPlaying = false;
					currentSound = 0;
					start = 0;
					spa.clear();
					backImgLayout.removeAllViews();
					mLayout.removeAllViews();
				}
				displayCurrentPage();
			}
		});

		// disable arrows depending on location
		if (mPageVector.size() == currentPage + 1) {
			ibr.setVisibility(View.INVISIBLE);
		} else {
			ibr.setVisibility(View.VISIBLE);
		}
		if (currentPage == 0) {
			ibl.setVisibility(View.INVISIBLE);
		} else {
			ibl.setVisibility(View.VISIBLE);
		}
	}

	private void startDownloadActivity() {

		if (DEBUG)
			Log.d(TAG, "[Executing JSON Download ApiActivity]");

		// ApiActivity reports back through this activity's onApiTaskSuccess or onApiTaskError, so
		// everything after the download continues from those callbacks.
		ApiActivity apiTask = new ApiActivity(this);

		// The feed address is built from the id parsed in onCreate.
		String bookUrl = "http://books.example/reader/book_data/" + id
				+ ".json";

		if (DEBUG)
			Log.d(TAG, "[Parsing book ID [" + id + "]bookUrl [" + bookUrl + "]]");

		apiTask.setDelegate(this);
		apiTask.execute(bookUrl);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a player that is playing is stopped and released here; one still preparing is
		// released in onDestroy.
		if (mediaPlayer != null) {

			try {
				// A player already released by its completion listener is still referenced by the
				// field, and isPlaying on a released MediaPlayer throws IllegalStateException,
				// which the catch absorbs.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
				}
			} catch (IllegalStateException e) {
				// Log warning
				Log.e(TAG, "[Woops, tried to re-reset the Media Player]");
			}

		}
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (IllegalArgumentException ie) {
			Log.e(TAG, "IllegalArgumentException [ " + ie.getMessage() + "]");
		} catch (Exception ez) {
			Log.e(TAG, "Exception [ " + ez.getMessage() + "]");
		} finally {
			// Cleared in every case, so later calls to dismissProgressDialog do nothing.
			progress = null;
		}
	}

	/**
	 * @description Back button from the UI pressed
	 */
	@Override
	public void onBackButton() {

		if (DEBUG)
			Log.d(TAG, "[BackButton Pressed]");

		// Same teardown as a page change, then the activity closes.
		if (tv != null) {
			tv.removeCallbacks(action);
		}
		if (mediaPlayer != null)
			mediaPlayer.release();

		soundPlaying = false;
		currentSound = 0;
		start = 0;
		spa.clear();
		mLayout.removeAllViews();
		finish();

	}

	/**
	 * @ description Downloading background image from server
	 */
	@Override
	public void onFetchActivitySuccess(FetchActivity aTask,
			Drawable aDrawable) {

		if (DEBUG)
			Log.d(TAG, "[BG Image fetched successfully]");

		// The drawable itself is not used; the image file is what displayCurrentPage reads later.
		// For example, with 3 pages and one background already on disk, the loop brings dCount to
		// 2 and the two fetches bring it to 0.
		dCount--;
		if (dCount == 0) {
			allBackFilesDownloaded();
		}
	}

	// Once all the files have been successfully downloaded to the revelant
	// folder;
	// Figure out the current page
	// Once that is drawn, display page_lr_arrows
	/**
	 * @description All the files from server are successfully downloaded
	 */
	private void allBackFilesDownloaded() {

		// Called once, when dCount reaches zero, either from the download loop in onApiTaskSuccess
		// or from a fetch callback.
		if (DEBUG)
			Log.d(TAG, "[All background files successfully downloaded]");

		// Draw
		displayCurrentPage();
	}

	/**
	 * @description Displays the current page
	 */
	private void displayCurrentPage() {

		if (DEBUG) {
			Log.d(TAG, "[Displaying Current Page]");
			Log.d(TAG,
					"[Environment.getExternalStorageDirectory().getPath()]"
							+ Environment.getExternalStorageDirectory()
									.getPath());
			Log.d(TAG, "[mKDP.mId]" + mKDP.mId);
			Log.d(TAG, "[currentPage]" + currentPage);
		}

		// The background is looked up under the external storage path in folder page_<currentPage>
		// as bg_<currentPage>.png.
		File imgFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/zalriria/.data/books/"
				+ mKDP.mId
				+ "/backgrounds/"
				+ "page_"
				+ currentPage
				+ "/bg_"
				+ currentPage
				+ ".png");

		// A missing file is also how an index that left the book is detected; the two else
		// branches below put the index back in range.
		if (imgFile.exists()) {

			if (DEBUG)
				Log.d(TAG, "Imagefile to draw [" + imgFile.getAbsolutePath() + "]");
			Bitmap myBitmap = BitmapFactory
					.decodeFile(imgFile.getAbsolutePath());
			@SuppressWarnings("deprecation")
			Drawable pageDrawable = new BitmapDrawable(getResources(),
					myBitmap);

			// Set the background drawable
			if (SDKConfig.sdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				// Removing and re-adding imgBack makes it the last child at this point, so the
				// arrows, back button and text added afterwards draw above it.
				imgBack.setImageDrawable(pageDrawable);
				mLayout.removeView(imgBack);
				mLayout.addView(imgBack);
			} else {
				imgBack.setImageDrawable(pageDrawable);
				mLayout.removeView(imgBack);
				mLayout.addView(imgBack);
			}

			// Add LR Arrows
			addLRArrows();

			// Add backbutton
			addBackButton();

			// Draw the Text on the Relative Layout

			if (DEBUG) {
				Log.d(TAG, "[Current Page [" + currentPage + "]]");
				Log.d(TAG, "[mPageVector size [" + mPageVector.size() + "]]");
				Log.d(TAG, "[mParagraphVector size ["+ mPageVector.elementAt(currentPage).mParagraphVector.size()+ "]]");
			}
			// Finds the entry whose mOrder parses to currentPage; the last match wins and 0 is
			// kept if none match. For example, orders "1", "0", "2" with currentPage 0 give vecEle
			// 1. A non-numeric mOrder makes Integer.valueOf throw.
			int vecEle = 0;

			for (int eleCheck = 0; eleCheck < mPageVector.size(); eleCheck++) {
				if (Integer
						.valueOf(mPageVector.elementAt(eleCheck).mOrder) == currentPage)
					vecEle = eleCheck;

			}

			// One TextView in its own holder per paragraph of the matched page.
			for (int i = 0; i < mPageVector.elementAt(vecEle).mParagraphVector
					.size(); i++) {

				if (DEBUG)
					Log.d(TAG, "[Setting text [" + mPageVector
										.elementAt(currentPage).mParagraphVector.elementAt(i).mText + "]]");

				tv = new TextView(mContext);

				// Drops a 5-character prefix and the last character, then splits on commas; for
				// example "rgba(10, 20, 30, 40)" becomes "10, 20, 30, 40" and four parts, whose
				// fourth part startSpan later uses as alpha.
				String bgColor = (mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mBackgroundColor)
						.substring(
								5,
								mPageVector
										.elementAt(vecEle).mParagraphVector
										.elementAt(i).mBackgroundColor
										.length() - 1);
				bgColors = bgColor.split(",");

				// Same trimming with a 4-character prefix; for example "rgb(10, 20, 30)" gives the
				// parts "10", " 20" and " 30".
				String txtColor = (mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mColor)
						.substring(4, mPageVector
								.elementAt(vecEle).mParagraphVector
								.elementAt(i).mColor.length() - 1);
				txtColors = txtColor.split(",");

				if (DEBUG) {
					Log.v(TAG, "[BG: " + bgColor + "]");
					Log.v(TAG, "[BG: " + txtColor + "]");
				}
				// trim() is needed because splitting on commas leaves the leading spaces in place,
				// and parseInt rejects them.
				tv.setTextColor(Color.rgb(
						Integer.parseInt(txtColors[0].trim()),
						Integer.parseInt(txtColors[1].trim()),
						Integer.parseInt(txtColors[2].trim())));

				// Without a movement method, the ClickableSpan word spans would not receive taps.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				// The SPANNABLE buffer type is what makes the cast to Spannable on the next line
				// valid, and lets spans be changed later without resetting the text.
				tv.setText(
						mPageVector.elementAt(vecEle).mParagraphVector.elementAt(i).mText, TextView.BufferType.SPANNABLE);

				Spannable spans = (Spannable) tv.getText();
				// Added in paragraph order, so spa lines up with currentSound during playback.
				spa.add(spans);

				// Word boundaries split text into words, spaces and punctuation; only segments
				// that begin with a letter or digit get a span. For example, "Hi, Ann" yields
				// "Hi", ",", " " and "Ann", and only "Hi" and "Ann" become clickable.
				BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
				iterator.setText(
						mPageVector.elementAt(vecEle).mParagraphVector.elementAt(i).mText);
				// This local start is separate from the field start that startSpan moves.
				int start = iterator.first();

				for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {

					String possibleWord = mPageVector
							.elementAt(vecEle).mParagraphVector.elementAt(i).mText
							.substring(start, end);
					if (Character.isLetterOrDigit(possibleWord.charAt(0))) {

						if (DEBUG)
							Log.d(TAG, "[Possiblu [" + possibleWord + "]]");

						ClickableSpan clickSpan = getClickableSpan(possibleWord);
						spans.setSpan(clickSpan, start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				// The single-argument setTextSize takes scaled pixels, so the feed's font size is
				// treated as sp.
				tv.setTextSize(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontSize);

				// Set gravity
				if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFormat,
						"center")) {

					if (DEBUG)
						Log.d(TAG, "Center aligned");

					tv.setGravity(Gravity.CENTER);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFormat,
						"right")) {

					if (DEBUG)
						Log.d(TAG, "Right aligned");

					tv.setGravity(Gravity.RIGHT);
				} else {

					if (DEBUG)
						Log.d(TAG, "Left aligned");

					tv.setGravity(Gravity.LEFT);
				}

				// Each family name is compared ignoring case against the literal shown; any other
				// value, null included, loads fonts/tinos.ttf.
				if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"garamand")) {

					if (DEBUG)
						Log.d(TAG, "garamond");

					// The typeface is loaded from assets again for every paragraph that names this
					// family.
					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/garamond.otf");
					tv.setTypeface(tf);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"courier")) {

					if (DEBUG)
						Log.d(TAG, "courier");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/courier.ttf");
					tv.setTypeface(tf);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"georgia")) {

					if (DEBUG)
						Log.d(TAG, "georgia");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/georgia.otf");
					tv.setTypeface(tf);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
										.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"times new roman")) {

					if (DEBUG)
						Log.d(TAG, "times new roman");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/timesnewroman.ttf");
					tv.setTypeface(tf);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"arial")) {

					if (DEBUG)
						Log.d(TAG, "arial");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/arial.ttf");
					tv.setTypeface(tf);
				} else if (StringUtils.equalsIgnoreCase(mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mFontFamily,
						"verdana")) {

					if (DEBUG)
						Log.d(TAG, "verdana");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/verdana.ttf");
					tv.setTypeface(tf);
				} else {

					if (DEBUG)
						Log.d(TAG, "Default-garamond");

					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/tinos.ttf");
					tv.setTypeface(tf);
				}

				// Get size of device.
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated again for each paragraph, but its tag is only logged here.
				RelativeLayout sizer = (RelativeLayout) inflater.inflate(
						R.layout.page_size, null);
				String sizeStr = sizer.getTag().toString();
				if (DEBUG)
					Log.v(TAG, "Size string [" + sizeStr + "]");

				// Scaling Bitmap drawable
				scaleWidth = ((screenWidth - 10) / myBitmap.getWidth()) + 1;
				scaleHeight = ((screenHeight - 10) / myBitmap.getHeight()) + 1;

				RelativeLayout textHolder = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				if (DEBUG) {
					Log.d(TAG, "[screenWidth [" + screenWidth + "]]");
					Log.d(TAG, "[screenHeight [" + screenHeight + "]]");

					Log.d(TAG, "[BitmapWidth [" + myBitmap.getWidth() + "]]");
					Log.d(TAG, "[BitmapHeight [" + myBitmap.getHeight() + "]]");

					Log.d(TAG, "[scaleWidth [" + scaleWidth + "]]");
					Log.d(TAG, "[scaleHeight [" + scaleHeight + "]]");

					Log.d(TAG, "[Left Margin ["
							+ mPageVector
									.elementAt(vecEle).mParagraphVector
									.elementAt(i).mLeft + "]]");
					Log.d(TAG, "[Top Margin ["
							+ mPageVector
									.elementAt(vecEle).mParagraphVector
									.elementAt(i).mTop + "]]");
					Log.d(TAG, "[TextView Width ["
							+ mPageVector
									.elementAt(vecEle).mParagraphVector
									.elementAt(i).mWidth + "]]");
					Log.d(TAG, "[TextView Heigh ["
							+ mPageVector
									.elementAt(vecEle).mParagraphVector
									.elementAt(i).mHeight + "]]");
				}

				// Converts a position in background-bitmap pixels to screen pixels, multiplying
				// before dividing to keep integer precision; for example mTop 100 with an 800
				// pixel screen height and a 600 pixel bitmap height gives 100 * 800 / 600 = 133.
				int topMargin = mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mTop
						* screenHeight / myBitmap.getHeight();

				int leftMargin = mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mLeft
						* screenWidth / myBitmap.getWidth();

				// Every branch of this chain and the one in the else sets the same two margins;
				// the branches differ only in what they log.
				if (PlaygroundActivity.mPrefs != null && PlaygroundActivity.mPrefs.deviceKey() != null) {
					if (PlaygroundActivity.mPrefs.deviceKey()
							.equalsIgnoreCase("hottcorp")) {
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else if (StringUtils.containsIgnoreCase(screenSize,
							"normal-land-xhdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else if (StringUtils.containsIgnoreCase(screenSize,
							"large-land-hdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
					
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;

						if (DEBUG) {
							Log.e(TAG,
									"Top margin [" + params.topMargin + "]");
							Log.e(TAG,
									"Left margin [" + params.leftMargin + "]");
						}
					} else if (StringUtils.containsIgnoreCase(screenSize,
							"large-land-mdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					}
				} else {
					// Wild conditional statement. Brace yourself.
					if (StringUtils.containsIgnoreCase(screenSize,
							"normal-land-xhdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else if (StringUtils.containsIgnoreCase(screenSize,
							"large-land-hdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else if (StringUtils.containsIgnoreCase(screenSize,
							"large-land-mdpi")) {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					} else {
						Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
						
						params.topMargin = topMargin;
						params.leftMargin = leftMargin;
					}
				}

				// Set width and height for text area
				int textWidth = mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mWidth
						* screenWidth / myBitmap.getWidth();
				int textHeight = mPageVector
						.elementAt(vecEle).mParagraphVector.elementAt(i).mHeight
						* screenHeight / myBitmap.getHeight();

				// As with the margins, all four branches assign the same width and height.
				if (StringUtils.containsIgnoreCase(screenSize,
						"normal-land-xhdpi")) {
					Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
					
					params.width = textWidth;
					params.height = textHeight;
				} else if (StringUtils.containsIgnoreCase(screenSize,
						"large-land-hdpi")) {
					Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
					
					params.width = textWidth;
					params.height = textHeight;

					if (DEBUG) {
						Log.e(TAG, "Text Width [" + textWidth + "]");
						Log.e(TAG, "Text Height [" + textHeight + "]");
					}
				} else if (StringUtils.containsIgnoreCase(screenSize,
						"large-land-mdpi")) {
					Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
					
					params.width = textWidth ;
					params.height = textHeight;
				} else {
					Log.d(TAG, "Optimizing for screen [" + screenSize + "]");
					
					params.width = textWidth ;
					params.height = textHeight;
				}

				// Position relative to center
				textHolder.setGravity(Gravity.CENTER);

				textHolder.setLayoutParams(params);
				textHolder.addView(tv);
				backImgLayout.addView(textHolder);

				// Moving backImgLayout to the end again after each paragraph keeps the text above
				// imgBack.
				mLayout.removeView(backImgLayout);
				mLayout.addView(backImgLayout);
			}

			// Play Sound
			playSound();

		} else if (currentPage == -1) {

			// Reached from the left arrow on the first page: the index is set back to 0 and
			// nothing is redrawn.
			currentPage = currentPage + 1;

			if (DEBUG)
				Toast.makeText(this,
						"Start of book. Current Page [" + currentPage + "]",
						Toast.LENGTH_LONG).show();

		} else {
			// Reached from the right arrow past the last page: the index steps back to the last
			// valid value.
			currentPage = currentPage - 1;

			if (DEBUG)
				Toast.makeText(this,
						"End of book. Current Page [" + currentPage + "]",
						Toast.LENGTH_LONG).show();

		}

		// setContentView runs on every call, including the out-of-range branches, which re-set the
		// layout without changing it.
		dismissProgressDialog();
		setContentView(mLayout);

	}

	/**
	 * Each span captures its own word, so one handler can serve every word on the page.
	 */
	private ClickableSpan getClickableSpan(final String word) {
		return new ClickableSpan() {
			final String mWord;
			{
				mWord = word;
			}

			@Override
			public void onClick(View widget) {

				if (DEBUG)
					Log.d(TAG, "[tapped on: " + mWord + "]");

				String spanText = ((TextView) widget).getText().toString();
				// indexOf finds the first occurrence of the word in the paragraph, so a word that
				// appears twice is highlighted at its first place.
				int start = spanText.indexOf(mWord);
				int end = start + mWord.length();

				if (DEBUG) {
					Log.d("Start index is: ", Integer.toString(start));
					Log.d("End index is: ", Integer.toString(end));
				}
				Spannable spannable = (Spannable) ((TextView) widget).getText();
				// Lays a transparent background and black text over the whole paragraph to cover
				// the last tap's colours, then marks this word in white on black; the new spans
				// are added on every tap.
				spannable.setSpan(new BackgroundColorSpan(0), 0,
						((TextView) widget).getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(
						android.graphics.Color.BLACK), 0, ((TextView) widget)
						.getText().toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Because the underline span is one shared object, removing and setting it again
				// moves it to the new word instead of adding a second underline.
				spannable.removeSpan(spanUnderline);

				spannable.setSpan(spanUnderline, start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				spannable.setSpan(new BackgroundColorSpan(
						android.graphics.Color.BLACK), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(
						android.graphics.Color.WHITE), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (DEBUG)
					Toast.makeText(widget.getContext(), mWord,
							Toast.LENGTH_SHORT).show();

				playWordSound(mWord);
			}

			// Left empty so that ClickableSpan's default link look, underline and link colour, is
			// not applied to every word.
			@Override
			public void updateDrawState(TextPaint ds) {
			}
		};
	}

	/**
	 * Looks the word up in mAllWords, then the word with a trailing dot; for example a tap on
	 * "dog" with only "dog." in the map uses "dog." as both folder and file name, following the
	 * AllWords/<key>/<key>.<ext> naming that onApiTaskSuccess uses when downloading.
	 */
	protected void playWordSound(String aWordClicked) {

		try {
			if (DEBUG)
				Log.d(TAG, "[Word clicked sound  ["
						+ mKDP.mAllWords.has(aWordClicked) + "]]");

			String wordUrl = null;
			Object linkObj = null;
			String link = null;
			String wordClickedWithDot = aWordClicked + ".";
			if (mKDP.mAllWords.has(aWordClicked)) {
				linkObj = mKDP.mAllWords.get(aWordClicked);
			} 
			else if (mKDP.mAllWords.has(wordClickedWithDot)) {
				Log.d(TAG, "[Checking for sound for aWordClicked with dot]");
				linkObj = mKDP.mAllWords.get(wordClickedWithDot);
				aWordClicked = wordClickedWithDot;
			}
			else
			{
				Log.e(TAG, "[No sound file available for [" + aWordClicked + "]");
			}
			
			if( linkObj != null)
			{
				link = linkObj.toString();
			}
			if (link != null) {
				// The extension comes from whether the stored link contains ".wav", matching the
				// choice made when the file was downloaded.
				if (link.contains(".wav"))
					wordUrl = Environment.getExternalStorageDirectory().getPath()

							+ "/zalriria/.data/books/"
							+ id
							+ "/AllWords/"
							+ aWordClicked
							+ "/" + aWordClicked + ".wav";
				else
					wordUrl = Environment.getExternalStorageDirectory().getPath()

							+ "/zalriria/.data/books/"
							+ id
							+ "/AllWords/"
							+ aWordClicked
							+ "/" + aWordClicked + ".mp3";
				startWordSound(wordUrl);
			}

			if (DEBUG) {
				Log.d(TAG, "[ Link: " + link + "]");
				Log.d(TAG, "[ wordUrl: " + wordUrl + "]");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Exception [" + e.getMessage() + "]");
			e.printStackTrace();
		}

	}

	/**
	 * @description Start playing a sound on the word clicked
	 * @param aWordURL
	 */
	private void startWordSound(String aWordURL) {

		if (DEBUG)
			Log.d(TAG, "[Playing Sound [ " + aWordURL + "]]");

		// A fresh player for each tap; it is not stored anywhere that a page change would release.
		mWordPlayer = new MediaPlayer();
		mWordPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mWordPlayer.setDataSource(aWordURL);
			// Preparation is asynchronous, and playback begins only in onPrepared.
			mWordPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mWordPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {

						if (DEBUG)
							Log.d(TAG, "[Sound file length ["
									+ mp.getDuration() + "]]");

						mp.start();

					}
				});

		mWordPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				// Returning false makes MediaPlayer call the completion listener after an error,
				// so the player is released below in that case too.
				return false;

			}
		});
		mWordPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						// Release the media player after one use
						if (mp != null) {
							// Released after one play; the mWordPlayer field still refers to this
							// instance after that.
							mp.release();
						}

					}
				});
	}

	/**
	 * @description Adds a back button on the pages
	 */
	private void addBackButton() {

		if (DEBUG)
			Log.d(TAG, "[Adding backbutton...]");

		// Add back button
		mBackButton = new BackButton(this);
		mBackButton.setDelegate(this);
		mBackButton.apply(mLayout);

	}

	/**
	 * @description Plays the sound
	 */
	private void playSound() {

		if (DEBUG)
			Log.d(TAG, "[CurrentSound [" + currentSound + "]]");

		// Indexes mPageVector by currentPage directly, not by the mOrder match used in
		// displayCurrentPage; once currentSound passes the last paragraph, it is reset to 0 and
		// the chain ends.
		if (currentSound < mPageVector.elementAt(currentPage).mParagraphVector
				.size()) {

			if (DEBUG)
				Log.d(TAG, "[Sentence Sound ["
					+ mPageVector
							.elementAt(currentPage).mParagraphVector
							.elementAt(currentSound).mSndUrl + "]]");
			
			// The file is read from page_<currentPage>/paragraph_<n>/sound_<n>.mp3 under external
			// storage, with n the paragraph index.
			String url = Environment.getExternalStorageDirectory().getPath()
					+ "/zalriria/.data/books/" + id + "/pages/"
					+ "page_"
					+ currentPage
					+ "/paragraph_"
					+ currentSound
					+ "/sound_"
					+ currentSound
					+ ".mp3";

			if (DEBUG)
				Log.d(TAG,
					"[Opening soundfile ["
							+ Environment.getExternalStorageDirectory()
									.getPath() + "/zalriria/.data/books/" + id
							+ "/pages/" + "page_" + currentPage
							+ "/paragraph_" + currentSound + "/sound_"
							+ currentSound + ".mp3" + "]]");
			
			// Each paragraph gets a new player stored in mediaPlayer, which is the instance
			// onPause, onDestroy and the page-change handlers release.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {

							// Set only once preparation succeeds, so checkSound will not start the
							// next paragraph while this one plays.
							soundPlaying = true;

							if (DEBUG)
								Log.d(TAG, "[Sound file length ["
										+ mp.getDuration() + "]]");
							
							calculateHighlight(mp.getDuration());

							mp.start();

						}
					});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					// Returning false sends an error on to the completion listener, which releases
					// the player and moves on to the next paragraph.
					return false;

				}
			});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							// Release the media player after one use
							if (mp != null) {
								mp.release();
							}

							// Moves the chain on: the next paragraph starts through checkSpan,
							// unless a highlight run is still active, in which case endSpan starts
							// it later.
							soundPlaying = false;
							currentSound = currentSound + 1;
							
							checkSpan();
						}
					});

		} else {
			currentSound = 0;
		}

	}

	/**
	 * Starts the next paragraph sound only when no highlight is running; otherwise endSpan does it
	 * through checkSound.
	 */
	protected void checkSpan() {

		if(spanPlaying==false)
		{
			playSound();
		}
		
	}

	/**
	 * Gives milliseconds per character from the duration and tv's text, counting each space and
	 * dash twice; for example "a big-dog" has length 9, one space and one dash, so the divisor is
	 * 11, and 2200 ms gives 200. Empty text makes the divisor zero and the division throws.
	 */
	protected int calculateHighlight(int soundDuration) {

		if (DEBUG)
			Log.d(TAG, "[Sound file duration [" + soundDuration + "]]");

		if (DEBUG) {

			Log.d(TAG, "[Text [" + tv.getText() + "]]");

			Log.d(TAG, "[Text length [" + tv.length() + "]]");
			Log.d(TAG,
					"[Number of spaces ["
							+ (tv.getText().toString().length() - (tv.getText()
									.toString().replace(" ", "")).length())
							+ "]]");
			Log.d(TAG,
					"[Number of dash ["
							+ (tv.getText().toString().length() - (tv.getText()
									.toString().replace("-", "")).length())
							+ "]]");

		}
		
		int numberOfLettersSpace = tv.getText().length()-(tv.getText().toString().replace(" ", "")).length();
		int numberOfLettersDash = tv.getText().length()-(tv.getText().toString().replace("-", "")).length();
		int numberOfLettersSpaceDash = numberOfLettersSpace+numberOfLettersDash;
		
		if(DEBUG)
		{
			Log.d(TAG,"[SpaceDash ["+numberOfLettersSpaceDash+"]]");
			Log.d(TAG,"[Sound/character ["+soundDuration/(tv.length()+numberOfLettersSpaceDash)+"]]");
		}
		return (soundDuration / (tv.length() + numberOfLettersSpaceDash));
	}

	/**
	 * Moves a four-character window of white on black across paragraph currentSound, one character
	 * every charDelay ms; currentSound must be a valid index into spa.
	 */
	protected void startSpan(final int charDelay) {
	
		start=0;
		spanPlaying=true;
		// Setting the same span objects again on each step moves them, so only one window is ever
		// highlighted.
		final Spannable sp = spa.get(currentSound);

		final BackgroundColorSpan span = new BackgroundColorSpan(
				android.graphics.Color.BLACK);
		final ForegroundColorSpan spanFore = new ForegroundColorSpan(
				android.graphics.Color.WHITE);

		
		action = new Runnable() {

			@Override
			public void run() {
			
				if (DEBUG)
					Log.d(TAG, "[Running runnable on TextView ["
							+ String.valueOf(sp) + "]]");

				// Texts of four characters or fewer get a single window from start to the
				// next-to-last character.
				if (sp.length() <= 4) {

					sp.setSpan(span, start, sp.length() - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sp.setSpan(spanFore, start, sp.length() - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {

					sp.setSpan(span, start, start + 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sp.setSpan(spanFore, start, start + 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				start = start + 1;
				// For example, with 10 characters the windows run [0,4) up to [6,10); after the
				// step at 6, start becomes 7, which fails 7 <= 6, so the last window is repainted
				// in the paragraph colours.
				if (start <= sp.length() - 4) {
					
					if (DEBUG)
						Log.d(TAG,
								"[if statement inside run]");
					
					tv.postDelayed(this, charDelay);
				} else {
					
					if (DEBUG)
						Log.d(TAG,
								"[else statement inside run]");
					
					// bgColors is stored as r, g, b, a while Color.argb takes alpha first, hence
					// the order 3, 0, 1, 2.
					BackgroundColorSpan spanBack = new BackgroundColorSpan(
							Color.argb(
									Integer.parseInt(bgColors[3].trim()),
									Integer.parseInt(bgColors[0].trim()),
									Integer.parseInt(bgColors[1].trim()),
									Integer.parseInt(bgColors[2].trim())));

					ForegroundColorSpan spanForeBack = new ForegroundColorSpan(
							Color.rgb(
									Integer.parseInt(txtColors[0].trim()),
									Integer.parseInt(txtColors[1].trim()),
									Integer.parseInt(txtColors[2].trim())));

					if (sp.length() <= 4) {
						sp.setSpan(spanBack, start - 1, sp.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sp.setSpan(spanForeBack, start - 1, sp.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						sp.setSpan(spanBack, start - 1, start - 1 + 4,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sp.setSpan(spanForeBack, start - 1, start - 1 + 4,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// Ends the run and lets checkSound start the next paragraph sound if none is
					// playing.
					endSpan();
				}

			}
		};
		
		// A zero delay queues the first step on the view's message queue instead of running it
		// inline.
		tv.postDelayed(action, 0);
		
	}

	protected void endSpan() {
		
		spanPlaying=false;
		
		// Ends the highlight hand-off; at this point soundPlaying decides whether the next
		// paragraph starts here.
		checkSound();
		
	}

	private void checkSound() {
		
		if(soundPlaying==false)
		{
			playSound();
			
		}
		
	}


	@Override
	public void onFetchActivityError(FetchActivity aTask, Drawable aDrawable) {
		// Any failed background closes the book, because dCount could never reach zero and nothing
		// would be drawn.
		Log.e(TAG, "Error in fetching BG image");
		this.finish();

	}

	@Override
	public void onApiTaskSuccess(String result) {

		if (DEBUG)
			Log.d(TAG, "[Successfully retrieved JSON book feed result [" + result
				+ "]]");

		// A null result, either passed by the API task or sent by onApiTaskError, falls back to
		// the copy saved by an earlier successful run.
		if (result == null) {
			// No results retrieved from the server, if there's a copy on local
			// disk, use
			// that

			result = getSaveJSON(CacheFilePath.localBookItemJson(id));

			if (DEBUG)
				Log.d(TAG,
					"Retriving stored JSON  for offline display [ " + result
							+ "]");
		} else {
			// Save the result in local disk

			putSaveJSON(result);
		}

		// Parse the JSON result
		if (result != null && result.length() > 0) {

			// Any parsing exception ends the activity; mKDP is then partly set up and is not used.
			try {
				mKDP = new KidbookDataParser();
				mKDP.parse(result);
				mKDP.dump();
			} catch (Exception e) {
				Log.e("MainActivity", "Trouble parsing media feed [" + e + "]");
				Toast.makeText(this, "[Error reading book data]",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			if (mKDP.mPages != null
					&& mKDP.mPages.length() > 0) {
				// The page is drawn only after as many backgrounds as mPages has entries have been
				// found on disk or fetched.
				dCount = mKDP.mPages.length();

				if (DEBUG) {
					Log.d(TAG, "[Number of pages ["+ dCount + "]]");
					Log.d(TAG, "[Successfully parsed result]");
					Log.d(TAG, "[Starting Download activity]");
					Log.d(TAG, "[Downloading BG Images....]");
				}
				
				File bgDir = new File(CacheFilePath.localDir()
						+ "/zalriria/.data/books/" + mKDP.mId
						+ "/backgrounds/");

				if (!bgDir.exists()) {
					// Creating BG directory
					bgDir.mkdir();
				}
				
				// Walks the shared mPageVector, naming each page's folders by its mOrder value, so
				// these names match displayCurrentPage's page_<currentPage> when mOrder counts
				// from 0.
				for (int i = 0; i < mPageVector.size(); i++) {
					
					if (DEBUG)
						Log.d(TAG, "[BG url for Page [" + i + "] ["
							+ mPageVector.elementAt(i).mBgUrl + "]]");
					
					if(DEBUG)
						Log.d(TAG, "BG Page number [" + mPageVector.elementAt(i).mOrder + "]");

					File pagename = new File(CacheFilePath.localDir()
							+ "/zalriria/.data/books/" + mKDP.mId
							+ "/backgrounds/" + "page_"
							+ mPageVector.elementAt(i).mOrder);

					if (!pagename.exists()) {
						pagename.mkdir();
					}
					
					String bgName = "bg_" + mPageVector.elementAt(i).mOrder + ".png";
					count = count + 1;
					File bg = new File(pagename.getAbsolutePath(), bgName);
					if (DEBUG)
					Log.d(TAG, "[Filename [" + bg.getAbsolutePath() + "]]");
					// A background already on disk counts down at once; if it is the last one, the
					// page is drawn here in the middle of this loop, before the remaining sound
					// downloads are started.
					if (bg.exists()) {
						
						if (DEBUG)
						Log.d(TAG, "[Background file [" + bg.getAbsolutePath()
								+ "] already downloaded]");

						dCount--;
						if (dCount == 0) {
							allBackFilesDownloaded();
						}

					} else {
						// The fetch writes into bg and reports through onFetchActivitySuccess or
						// onFetchActivityError.
						bgImg = new FetchActivity(this, bg);
						bgImg.setDelegate(this);
						bgImg.execute(
								mPageVector.elementAt(i).mBgUrl);
					}
					
					// Begin downloading the sounds files; split into Folders
					File pageSound = new File(CacheFilePath.localDir()
							+ "/zalriria/.data" + "/books/" + id + "/pages/"
							+ "page_" + mPageVector.elementAt(i).mOrder);

					if (!pageSound.exists()) {
						pageSound.mkdir();
					}

					for (int j = 0; j < mPageVector.elementAt(i).mParagraphVector
							.size(); j++) {

						File pageSoundParagraph = new File(
								CacheFilePath.localDir() + "/zalriria/.data"
										+ "/books/" + id + "/pages/"
										+ "page_" + mPageVector.elementAt(i).mOrder
										+ "/" + "paragraph_" + j);

						if (!pageSoundParagraph.exists()) {
							pageSoundParagraph.mkdir();
						}
						// Paragraph sounds are always saved with the .mp3 name that playSound
						// opens, whatever format the source has.
						String pgSoundName = "sound_" + j + ".mp3";
						File pgSound = new File(pageSoundParagraph.getAbsolutePath(), pgSoundName);
						
						if (DEBUG)
					
						Log.d(TAG, "[Filename [" + pgSound.getAbsolutePath()
								+ "]]");

						// Files already on disk are not fetched again, so a book opened a second
						// time only downloads what is missing.
						if (pgSound.exists()) {

							if (DEBUG)
							Log.d(TAG,
								"SoundFile file ["
										+ pgSound.getAbsolutePath()
										+ "] already downloaded!!");
						} else {

							if (DEBUG)
								Log.d(TAG, "[Executing sound download activity]");

							bgSound = new FetchSoundFile(this, pgSound);
							bgSound.setDelegate(this);
							bgSound.execute(mPageVector
							.elementAt(i).mParagraphVector.elementAt(j).mSndUrl);
						}
					}
				}
				
				// Now look at the words in all words
				File wordsDir = new File(CacheFilePath.localDir()
						+ "/zalriria/.data/books/" + id + "/AllWords");

				if (!wordsDir.exists()) {
					// Creating words directory
					wordsDir.mkdir();
				}

				// JSONObject.keys() returns a raw Iterator, which is why the unchecked cast is
				// suppressed.
				@SuppressWarnings("unchecked")
				Iterator<String> keys = mKDP.mAllWords.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					String value = null;

					File wordSound = new File(CacheFilePath.localDir()
							+ "/zalriria/.data"
							+ "/books/" + id + "/AllWords/"
							+ key);

					// A key is used as a folder name, so keys that would resolve outside AllWords,
					// such as one starting with "../", are skipped.
					if (!isInsideDir(wordsDir, wordSound)) {
						Log.e(TAG, "[Skipping word [" + key
								+ "] outside of words directory]");
						continue;
					}

					if (!wordSound.exists()) {
						wordSound.mkdir();
					}
					try {
						// The stored value is both the download URL and the source of the
						// extension test.
						value = mKDP.mAllWords.getString(key);
						String soundName;
						if (value.contains(".wav"))
							soundName = key + ".wav";
						else
							soundName = key + ".mp3";

						File wdSound = new File(wordSound.getAbsolutePath(), soundName);

						// The file name is checked again, since the key appears in it a second
						// time.
						if (!isInsideDir(wordsDir, wdSound)) {
							Log.e(TAG, "[Skipping word sound [" + key
									+ "] outside of words directory]");
							continue;
						}
								
							if (DEBUG)
							Log.d(TAG, "[Filename [" + wdSound.getAbsolutePath()
									+ "]]");
						if (wdSound.exists()) {

							if (DEBUG)
							Log.d(TAG,
									"[Word SoundFile file ["
											+ wdSound.getAbsolutePath()
											+ "] already downloaded]");
						} else {

							// Word sound results go to onFetchSoundFileSuccess and
							// onFetchSoundFileError, and neither changes the page.
							wrdSound = new FetchSoundFile(this, wdSound);
							wrdSound.setDelegate(this);
							wrdSound.execute(value);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (DEBUG)
					Log.d(TAG, "[Key [" + key + "] Value [" + value
							+ "]]");
				}

				if (DEBUG)
					Log.d(TAG, "[Downloading BG Images....Done]");

			}

			else {
				// The feed parsed but listed no pages, so there is nothing to show.
				Log.e(TAG, "[Unable to parse JSON]");
				Toast.makeText(this, "[Error reading book data]",
						Toast.LENGTH_LONG).show();
				finish();
			}

		} else {

			// Neither the server nor a saved copy gave any JSON.
			Log.e("MainActivity",
					"[Trouble parsing media feed. Please check network connection]");
			Toast.makeText(this, "[Please check network connection]",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}

	/**
	 * @return true if file resolves to a location below dir
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling folder that only shares the prefix from
			// passing; for example "/b/AllWordsX/a" does not start with "/b/AllWords/". dir itself
			// is not counted as inside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param aResult
	 *            Save the result after a successful download of JSON book
	 */
	private boolean putSaveJSON(String aResult) {
		// Returns true only when the whole string is written; the old file is deleted first and
		// missing parent folders are created.
		boolean result = false;
		String fName = CacheFilePath.localBookItemJson(id);
		Log.d(TAG, "[putSaveJSON fName = " + fName + "]");

		File fh = new File(fName);
		if (fh.exists() == true) {
			boolean removed = fh.delete();
			if (removed == false) {
				Log.e(TAG, "Unable to delete file from storage [" + fName
						+ "] cannot write out new file");
				return (result);
			}
		}

		// Handle when the directory does not yet exist.
		String parent = fh.getParent();
		if (parent != null) {
			File fhParent = new File(parent);
			if (fhParent != null && fhParent.exists() == false) {
				boolean created = fhParent.mkdirs();
				if (created == false) {
					Log.e(TAG, "Could not create directory or directories for file ["
							+ parent + "]");
					return (result);
				}
			}
		}

		// Written as UTF-8, the charset getSaveJSON uses when it reads the file back.
		byte[] buf = aResult.getBytes(StandardCharsets.UTF_8);

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(fName);
			outStream.write(buf);
			result = true;
		} catch (FileNotFoundException e1) {
			Log.e(TAG, "Cannot open file [" + fName + "] for writing [" + e1
					+ "]");
			e1.printStackTrace();
		} catch (IOException e2) {
			Log.e(TAG, "Cannot write to file [" + fName + "] [" + e2 + "]");
			e2.printStackTrace();
		} finally {
			// The stream is closed on every path, and errors from close are dropped.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e2) {
					// Ignored
				}
			}
		}

		return (result);
	}

	/**
	 * @param aFileName
	 * @return Retrieve saved JSON from storage for offline display
	 */
	private String getSaveJSON(String aFileName) {
		// Returns null for a null name, a missing or unreadable file, or a read error, and
		// onApiTaskSuccess treats null as no data.
		String content = null;

		if (aFileName == null) {

			Log.e(TAG, "Filename is null, cannot read from storage");
			return (content);
		}

		File fh = new File(aFileName);
		if (fh.exists() == false) {

			Log.e(TAG, "File [" + aFileName + "] not found");
			return (content);
		}

		if (fh.canRead() == false) {
			Log.e(TAG, "Unable to read file from storage [" + aFileName + "]");
			return (content);
		}

		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(aFileName);
			// The buffer is sized from the file length, and a single read call fills it.
			byte[] buf = new byte[(int) fh.length()];
			inStream.read(buf);

			content = new String(buf, StandardCharsets.UTF_8);
		} catch (FileNotFoundException e1) {
			Log.e(TAG, "File [" + aFileName + "] not found [" + e1 + "]");
			e1.printStackTrace();
		} catch (IOException e2) {
			Log.e(TAG, "Cannot read from file [" + aFileName + "] [" + e2 + "]");
			e2.printStackTrace();
		} catch (Exception exc) {
			Log.e(TAG, "Malformed JSON in file [" + aFileName + "] [" + exc + "]");
			exc.printStackTrace();
		} finally {

			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e3) {
					// Ignored
				}
			}
		}

		return (content);
	}

	@Override
	public void onApiTaskError(String aErrorMsg) {
		// Routes failures into the same path as a null success, so a saved copy can still open the
		// book offline.
		Log.d(TAG, "Error in getting data.. [" + aErrorMsg + "]");
		// fall back to the saved copy
		onApiTaskSuccess(null);
	}

	@Override
	public void onDestroy() {
		// Releases the page player that onPause skipped while it was preparing.
		super.onDestroy();
		// a page sound still preparing at pause is not released there
		if (mediaPlayer != null)
			mediaPlayer.release();

		System.gc();

		finish();
	}

	@Override
	public void onFetchSoundFileSuccess(FetchSoundFile fetchSoundFileTask) {
		// Nothing waits for sound downloads; a sound that is not yet on disk simply fails to play.
		if (DEBUG)
		Log.d(TAG, "[Sound file successfully fetched]");

	}

	@Override
	public void onFetchSoundFileError(FetchSoundFile fetchSoundFileTask) {

		// Unlike a background failure, a failed sound only logs and the book stays open.
		Log.e(TAG, "[Error in fetching sound file]");

	}  

}
