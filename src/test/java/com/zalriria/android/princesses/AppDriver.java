/*
 * Plays the system's part for app activities under Robolectric, keeping a stack of live activities
 * and, at the same index in four parallel lists, each one's controller, starting intent, request
 * code and starter. Each action (start, click, swipe, back and the others) ends in settle, which
 * idles the main looper in steps and polls for new billing log lines, toasts, dialogs, started and
 * finished activities and sounds until a number of quiet rounds pass. Started activities of the
 * app's own package are built and set up in turn, and results go back to their starters.
 * Everything seen is printed to the given stream, and a screen is printed again only when the top
 * activity or its texts changed.
 */
package com.zalriria.android.princesses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalriria.android.initialization.WorkerActivityLauncher;
import com.zalriria.common.item.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric: creates each activity the app starts
 * from its intent, hands results back when one finishes, runs the main looper while background
 * work goes on, and prints each screen it reaches.
 */
public class AppDriver {
	private static final String PKG = "com.zalriria.android.princesses";
	/**
	 * Live activities, bottom first; mControllers, mRequests, mRequestCodes and mStarters must
	 * keep the same length and order, so every add or remove here is done on all five lists
	 * together.
	 */
	public final List<Activity> mStack = new ArrayList<Activity>();
	/**
	 * Every activity built, kept after it finishes, so tests can look at activities that are gone.
	 */
	public final List<Activity> mCreated = new ArrayList<Activity>();
	public final List<Intent> mStarted = new ArrayList<Intent>();
	public final List<String> mToasts = new ArrayList<String>();
	public final List<String> mSounds = new ArrayList<String>();
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Number of background tasks queued or running; settle does not count a round as quiet while
	 * it is above zero.
	 */
	private final AtomicInteger mBusy = new AtomicInteger();
	/**
	 * Class name of an activity that could not be loaded; once set, settle stops and the steps
	 * end.
	 */
	public String mEnded;
	public Dialog mDialog;
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private final List<Intent> mRequests = new ArrayList<Intent>();
	private final List<Integer> mRequestCodes = new ArrayList<Integer>();
	private final List<Activity> mStarters = new ArrayList<Activity>();
	private final PrintStream mOut;
	/**
	 * Toasts already seen, compared with the shadow's count to spot a new one.
	 */
	private int mToastCount;
	/**
	 * Billing log requests already printed; the next one printed is the one at this index.
	 */
	private int mStoreRequests;
	/**
	 * The activity whose screen was last printed; actions set it to null so the screen after them
	 * is printed even if unchanged.
	 */
	private Activity mPrinted;
	private String mShown;
	/**
	 * While not null, print appends here instead of writing out, which is how shown captures the
	 * screen's text.
	 */
	private StringBuilder mBuffer;
	/**
	 * How many start calls are nested; a start made from settle's checkStarted runs at depth 2, so
	 * only the outermost settle prints the final screen.
	 */
	private int mDepth;

	public AppDriver(PrintStream aOut) {
		mOut = aOut;
		// The device: free storage, a media player that opens the sound files that exist, and
		// background tasks run one after another as AsyncTask.execute does, counted while they run
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// A path that is not an existing file gets no media info, so a missing sound file does not
		// act as playable; other sources are given one second of media at once.
		ShadowMediaPlayer.setMediaInfoProvider(s -> source(s).startsWith("/") && !new File(source(s)).isFile()
				? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		// AsyncTask work goes through the serial executor, one task at a time, and mBusy is raised
		// before queueing and lowered in finally, so a task that throws still counts as done.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			mBusy.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try { r.run(); } finally { mBusy.decrementAndGet(); }
			});
		});
	}

	private static String source(Object aDataSource) {
		// Robolectric's DataSource keeps its text in a private field, read here by reflection to
		// get the path or URL.
		return ReflectionHelpers.getField(aDataSource, "dataSource");
	}

	public Activity current() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	/** Start an activity as the system would, then follow the app until it rests */
	public Activity start(Intent aIntent) {
		return start(aIntent, null, -1);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent aIntent, Activity aStarter, int aRequestCode) {
		// An intent without a component throws here; checkStarted only passes intents whose
		// component is in the app's package.
		String name = aIntent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Setting mEnded stops every settle loop, so nothing runs after an activity that is
			// not in the build.
			mEnded = name;
			print("== next: " + name + " " + extras(aIntent) + " is not in the build; the run ends here");
			return null;
		}
		print("== start: " + cls.getSimpleName() + " " + extras(aIntent));
		if ((aIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// the new task replaces every activity there was
			while (!mStack.isEmpty()) {
				print("== " + mStack.get(0).getClass().getSimpleName() + " is cleared from the task");
				mStack.remove(0);
				mRequests.remove(0);
				mRequestCodes.remove(0);
				mStarters.remove(0);
				mControllers.remove(0).pause().stop().destroy();
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, aIntent);
		mControllers.add(controller);
		mStack.add(controller.get());
		mCreated.add(controller.get());
		mRequests.add(aIntent);
		mRequestCodes.add(aRequestCode);
		mStarters.add(aStarter);
		mDepth++;
		// setup takes the activity through create, start, post-create, resume and visible;
		// anything it starts is found by the settle below.
		controller.setup();
		// An activity that finishes during setup, such as one that toasts an error and closes,
		// gets no screen printed.
		if (!controller.get().isFinishing()) {
			mPrinted = controller.get();
			printScreen(mPrinted);
		}
		settle();
		mDepth--;
		// The top after settling, which may be another activity or null if everything finished.
		return current();
	}

	/** Run the looper and background work until nothing moves, launching and finishing as asked */
	public void settle() {
		int quiet = 0;
		// Stops after 400 rounds (at most 20 seconds of looper time at 50 ms each), after 8 quiet
		// rounds in a row, or once a run has ended.
		for (int round = 0; round < 400 && quiet < 8 && mEnded == null; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The single | makes every check run each round, so a toast and a started activity in
			// the same round are both handled.
			boolean moved = checkStore() | checkToasts() | checkDialog() | checkStarted() | checkFinished() | checkSounds();
			if (moved || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			} else {
				// a background task still running will post its answer later
				quiet = mBusy.get() > 0 ? 0 : quiet + 1;
				// The real sleep gives the background executor time to run, since idling the
				// looper does not.
				try { Thread.sleep(25); } catch (InterruptedException e) { return; }
			}
		}
		// Example: a click that only changes a label keeps the same top activity, but shown
		// returns different text from mShown, so the screen is printed again.
		if (mDepth <= 1 && mEnded == null && current() != null && (current() != mPrinted || !shown(current()).equals(mShown))) {
			mPrinted = current();
			printScreen(current());
		}
	}

	private boolean checkStarted() {
		Activity top = current();
		if (top == null) {
			return false;
		}
		// Taking the next started intent removes it from the shadow's queue, so each start is
		// handled once.
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		if (next == null) {
			return false;
		}
		Intent intent = next.intent;
		mStarted.add(new Intent(intent));
		print("== " + top.getClass().getSimpleName() + " starts "
				+ (intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName())
				+ (next.requestCode >= 0 ? " for result " + next.requestCode : ""));
		// Intents for other packages or without a component are recorded and printed but no
		// activity is built for them.
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
			start(intent, top, next.requestCode);
		}
		return true;
	}

	private boolean checkFinished() {
		boolean moved = false;
		// Walks from the top down so removing index i does not shift entries not yet visited.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Activity a = mStack.get(i);
			if (!a.isFinishing()) {
				continue;
			}
			ShadowActivity shadow = shadowOf(a);
			print("== " + a.getClass().getSimpleName() + " finishes, result " + shadow.getResultCode()
					+ (shadow.getResultIntent() != null ? " " + extras(shadow.getResultIntent()) : ""));
			mStack.remove(i);
			Intent request = mRequests.remove(i);
			int requestCode = mRequestCodes.remove(i);
			Activity starter = mStarters.remove(i);
			ActivityController<?> controller = mControllers.remove(i);
			// the result goes to the activity that started it for one, while that one is there
			if (requestCode >= 0 && mStack.contains(starter)) {
				shadowOf(starter).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
			}
			controller.pause().stop().destroy();
			moved = true;
		}
		return moved;
	}

	private boolean checkSounds() {
		// At most one sound per call; returning right after the remove keeps the loop from going
		// on over the changed list, and settle's next round picks up any other.
		for (ShadowMediaPlayer player : mPlayers) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				mPlayers.remove(player);
				mSounds.add(source(player.getDataSource()));
				print("== sound plays: " + source(player.getDataSource()));
				return true;
			}
		}
		return false;
	}

	/** The requests the app makes of the billing stand-in, as it logs them */
	private boolean checkStore() {
		List<ShadowLog.LogItem> requests = new ArrayList<ShadowLog.LogItem>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEBUG -- PurchasingManager")) {
			if (item.msg.contains("request")) {
				requests.add(item);
			}
		}
		if (requests.size() <= mStoreRequests) {
			return false;
		}
		print("== billing stand-in: " + requests.get(mStoreRequests++).msg);
		return true;
	}

	private boolean checkToasts() {
		// If several toasts appear between two checks, only the latest one's text is recorded.
		if (ShadowToast.shownToastCount() == mToastCount) {
			return false;
		}
		mToastCount = ShadowToast.shownToastCount();
		String text = ShadowToast.getTextOfLatestToast();
		mToasts.add(text);
		print("== toast: " + text);
		return true;
	}

	private boolean checkDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing and not yet seen counts, so the same dialog is printed
		// once.
		if (dialog == null || dialog == mDialog || !dialog.isShowing()) {
			return false;
		}
		mDialog = dialog;
		print("== dialog:");
		printViews(dialog.getWindow().getDecorView(), "   ");
		return true;
	}

	/** Click the view with the given id name on the current screen */
	public void click(String aId) {
		click(find(aId), aId);
	}

	public void click(View aView, String aLabel) {
		print("== click " + aLabel);
		// Clearing mPrinted makes settle print the screen after the click even when it looks the
		// same.
		mPrinted = null;
		aView.performClick();
		settle();
	}

	/** Type text into the field with the given id name */
	public void type(String aId, String aText) {
		((EditText) find(aId)).setText(aText);
	}

	/** Tap the poster of the item with the given name */
	public void poster(String aName) {
		View v = findPoster(current().getWindow().getDecorView(), aName);
		if (v == null) {
			throw new IllegalStateException("No poster [" + aName + "] on " + current().getClass().getSimpleName());
		}
		print("== tap poster " + aName);
		mPrinted = null;
		v.performClick();
		settle();
	}

	public static View findPoster(View aView, String aName) {
		// A poster is any view whose tag is an Item with that name; the first one found
		// depth-first is used.
		return findView(aView, v -> v.getTag() instanceof Item && aName.equals(((Item) v.getTag()).name()));
	}

	/** Pick entry aIndex of the list in the dialog that shows */
	public void pick(int aIndex) {
		// Requires the dialog last seen by checkDialog to be an AlertDialog with a list; the
		// entry's position is also passed as its id.
		ListView list = ((AlertDialog) mDialog).getListView();
		print("== pick " + aIndex + " \"" + list.getAdapter().getItem(aIndex) + "\"");
		mPrinted = null;
		list.performItemClick(list.getChildAt(aIndex), aIndex, aIndex);
		settle();
	}

	/** Choose the menu item with the given id name */
	public void menu(String aId) {
		Activity a = current();
		print("== menu " + aId);
		mPrinted = null;
		// Calls the handler directly with a menu item carrying the resource id of that name,
		// without any menu being shown.
		a.onOptionsItemSelected(new RoboMenuItem(a.getResources().getIdentifier(aId, "id", a.getPackageName())));
		settle();
	}

	/** Swipe the pager on the screen to the next (+1) or previous (-1) page */
	public void swipe(int aStep) {
		ViewPager pager = findPager(current().getWindow().getDecorView());
		print("== swipe " + (aStep > 0 ? "next" : "previous"));
		mPrinted = null;
		// The pager's index moves by aStep; what happens past either end is left to the pager and
		// its adapter.
		pager.setCurrentItem(pager.getCurrentItem() + aStep);
		settle();
	}

	public static ViewPager findPager(View aView) {
		return (ViewPager) findView(aView, v -> v instanceof ViewPager);
	}

	/** Select entry aIndex of the spinner or list with the given id name */
	public void select(String aId, int aIndex) {
		AdapterView<?> v = (AdapterView<?>) find(aId);
		print("== select " + aId + " " + aIndex + " \"" + v.getItemAtPosition(aIndex) + "\"");
		mPrinted = null;
		// A list reacts to an item click, while a spinner or other adapter view changes only
		// through its selection.
		if (v instanceof ListView) {
			v.performItemClick(v.getChildAt(aIndex), aIndex, v.getItemIdAtPosition(aIndex));
		} else {
			v.setSelection(aIndex);
		}
		settle();
	}

	/** Go to app state aState from the current screen, as the app's WorkerActivityLauncher does */
	public void state(int aState) {
		print("== state " + aState);
		mPrinted = null;
		// Uses the app's own launcher from the current activity, so the next activity is started
		// as the app would start it.
		new WorkerActivityLauncher(current()).resumeWorkerActivity(aState);
		settle();
	}

	/** The system makes the current activity again, as after a rotation */
	public void rotate() {
		print("== rotate");
		mPrinted = null;
		// recreate keeps the same controller but gives a new activity, which replaces the top of
		// the stack; the parallel lists stay as they were.
		mStack.set(mStack.size() - 1, mControllers.get(mControllers.size() - 1).recreate().get());
		settle();
	}

	public void back() {
		print("== back");
		mPrinted = null;
		current().onBackPressed();
		settle();
	}

	/** Tap the app's own back button (BackButton) on the screen */
	public void backButton() {
		View v = findView(current().getWindow().getDecorView(), x -> x instanceof Button && shadowOf(x).getOnClickListener() != null
				&& shadowOf(x).getOnClickListener().getClass().getName().startsWith("com.zalriria.android.backbutton.BackButton"));
		print("== tap back button");
		mPrinted = null;
		v.performClick();
		settle();
	}

	/** The user follows a link to aUrl in the page the web view shows */
	public void link(String aUrl) {
		WebView web = (WebView) findView(current().getWindow().getDecorView(), x -> x instanceof WebView);
		print("== follow link " + aUrl);
		// Asks the app's WebViewClient directly whether it takes over the URL, then prints what
		// the web view last loaded.
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, aUrl);
		print("   handled by the app: " + handled + ", web view shows " + shadowOf(web).getLastLoadedUrl());
		settle();
	}

	/**
	 * The page shows a JavaScript alert, the page of the dialog that shows if there is one; "canvas"
	 * alerts a drawing as a PNG data URL, as canvas.toDataURL() gives it
	 */
	public void alert(String aMessage) {
		// A showing dialog's web view takes the alert before the screen's own.
		View screen = mDialog != null && mDialog.isShowing() ? mDialog.getWindow().getDecorView() : current().getWindow().getDecorView();
		WebView web = (WebView) findView(screen, x -> x instanceof WebView);
		if (aMessage.equals("canvas")) {
			Bitmap drawing = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			drawing.eraseColor(0xffcc3366);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			drawing.compress(Bitmap.CompressFormat.PNG, 100, png);
			// Example: the 16 by 16 drawing is compressed to PNG and sent as
			// "data:image/png;base64," followed by its Base64 text, with no line breaks.
			aMessage = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		}
		print("== page alerts " + StringUtils.abbreviate(aMessage, 40));
		mPrinted = null;
		// The JsResult's receiver does nothing, so confirming or cancelling the alert has no
		// effect here.
		shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), aMessage, new JsResult(r -> { }));
		settle();
	}

	/** Tap the word aWord in the text on the screen */
	public void word(String aWord) {
		TextView text = (TextView) findView(current().getWindow().getDecorView(),
				x -> x instanceof TextView && ((TextView) x).getText().toString().contains(aWord));
		int at = text.getText().toString().indexOf(aWord);
		print("== tap word " + aWord);
		mPrinted = null;
		((Spanned) text.getText()).getSpans(at, at + aWord.length(), ClickableSpan.class)[0].onClick(text);
		settle();
	}

	/**
	 * Depth-first, parent before children; returns the first view that passes, or null if none
	 * does.
	 */
	public static View findView(View aView, Predicate<View> aTest) {
		if (aTest.test(aView)) {
			return aView;
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				View found = findView(((ViewGroup) aView).getChildAt(i), aTest);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public View find(String aId) {
		Activity a = current();
		int id = a.getResources().getIdentifier(aId, "id", a.getPackageName());
		// A showing dialog is searched before the activity, so an id present in both resolves to
		// the dialog's view.
		View v = (mDialog != null && mDialog.isShowing()) ? mDialog.findViewById(id) : null;
		if (v == null) {
			v = a.findViewById(id);
		}
		if (v == null) {
			throw new IllegalStateException("No view [" + aId + "] on " + a.getClass().getSimpleName());
		}
		return v;
	}

	/** Print the activity and its visible texts and buttons */
	public void printScreen(Activity aActivity) {
		print("== screen: " + aActivity.getClass().getSimpleName());
		printViews(aActivity.getWindow().getDecorView(), "   ");
		// Kept so settle can tell later whether the screen's text has changed.
		mShown = shown(aActivity);
	}

	/** The texts printScreen would print, to tell when a screen changed */
	private String shown(Activity aActivity) {
		mBuffer = new StringBuilder();
		// The same walk as printScreen with no indent, so two captures of an unchanged screen
		// compare equal.
		printViews(aActivity.getWindow().getDecorView(), "");
		String shown = mBuffer.toString();
		mBuffer = null;
		return shown;
	}

	private void printViews(View aView, String aIndent) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (aView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (aView instanceof TextView) {
			// Button and EditText are both TextView subclasses, so they are checked first to name
			// the kind.
			String kind = aView instanceof Button ? "button" : aView instanceof EditText ? "field" : "text";
			String id = aView.getId() > 0 ? idName(aView) : "";
			CharSequence error = ((TextView) aView).getError();
			// The shadow remembers which resource a background came from; 0 means none is known.
			int art = aView.getBackground() == null ? 0 : shadowOf(aView.getBackground()).getCreatedFromResId();
			// The background's resource name is printed only for buttons whose background is a
			// resource of the app's own package.
			print(aIndent + kind + " " + id + " \"" + ((TextView) aView).getText() + "\"" + (error != null ? " error \"" + error + "\"" : "")
					+ (art > 0 && aView instanceof Button && aView.getResources().getResourcePackageName(art).equals(PKG)
					? " shows " + aView.getResources().getResourceEntryName(art) : ""));
		} else if (aView instanceof ImageButton && aView.getId() > 0) {
			print(aIndent + "image button " + idName(aView));
		} else if (aView instanceof ImageView && aView.getContentDescription() != null) {
			print(aIndent + "image " + idName(aView) + " \"" + aView.getContentDescription() + "\"");
		} else if (aView instanceof WebView) {
			print(aIndent + "web page " + shadowOf((WebView) aView).getLastLoadedUrl());
		}
		if (aView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) aView;
			for (int i = 0; i < group.getChildCount(); i++) {
				printViews(group.getChildAt(i), aIndent);
			}
		}
	}

	private static String idName(View aView) {
		try {
			return aView.getResources().getResourceEntryName(aView.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String extras(Intent aIntent) {
		Bundle b = aIntent.getExtras();
		if (b == null) {
			return "{}";
		}
		StringBuilder sb = new StringBuilder("{");
		for (String key : b.keySet()) {
			// Example: extras a=1 and b=x give "{a=1, b=x}"; the comma is added only once the
			// builder holds more than the opening brace.
			sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(b.get(key));
		}
		return sb.append('}').toString();
	}

	private void print(String aLine) {
		// Capturing for shown takes priority; with no buffer and a null stream nothing is written.
		if (mBuffer != null) {
			mBuffer.append(aLine).append('\n');
		} else if (mOut != null) {
			mOut.println(aLine);
		}
	}
}
