package com.zalriria.android.princesses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalriria.common.item.Item;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the system's part for the app under Robolectric: creates each activity the app starts
 * from its intent, hands results back when one finishes, runs the main looper while background
 * work goes on, and prints each screen it reaches.
 */
public class AppDriver {
	public final List<Activity> mStack = new ArrayList<Activity>();
	public final List<Intent> mStarted = new ArrayList<Intent>();
	public final List<String> mToasts = new ArrayList<String>();
	public String mEnded;
	public Dialog mDialog;
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private final List<Intent> mRequests = new ArrayList<Intent>();
	private final PrintStream mOut;
	private int mToastCount;
	private Activity mPrinted;
	private int mDepth;

	public AppDriver(PrintStream aOut) {
		mOut = aOut;
	}

	public Activity current() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	/** Start an activity as the system would, then follow the app until it rests */
	@SuppressWarnings("unchecked")
	public Activity start(Intent aIntent) {
		String name = aIntent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			mEnded = name;
			print("== next: " + name + " " + extras(aIntent) + " is not in the build; the run ends here");
			return null;
		}
		print("== start: " + cls.getSimpleName() + " " + extras(aIntent));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, aIntent);
		mControllers.add(controller);
		mStack.add(controller.get());
		mRequests.add(aIntent);
		mDepth++;
		controller.setup();
		if (!controller.get().isFinishing()) {
			mPrinted = controller.get();
			printScreen(mPrinted);
		}
		settle();
		mDepth--;
		return current();
	}

	/** Run the looper and background work until nothing moves, launching and finishing as asked */
	public void settle() {
		int quiet = 0;
		for (int round = 0; round < 400 && quiet < 8 && mEnded == null; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean moved = checkToasts() | checkDialog() | checkFinished() | checkStarted();
			if (moved || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			} else {
				// a request still running on the AsyncTask pool will post its answer later
				quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 ? 0 : quiet + 1;
				try { Thread.sleep(25); } catch (InterruptedException e) { return; }
			}
		}
		if (mDepth <= 1 && mEnded == null && current() != null && current() != mPrinted) {
			mPrinted = current();
			printScreen(current());
		}
	}

	private boolean checkStarted() {
		Activity top = current();
		if (top == null) {
			return false;
		}
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		if (next == null) {
			return false;
		}
		Intent intent = next.intent;
		mStarted.add(new Intent(intent));
		print("== " + top.getClass().getSimpleName() + " starts "
				+ (intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName())
				+ (next.requestCode >= 0 ? " for result " + next.requestCode : ""));
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
			start(intent);
		}
		return true;
	}

	private boolean checkFinished() {
		boolean moved = false;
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
			ActivityController<?> controller = mControllers.remove(i);
			if (i > 0) {
				Activity caller = mStack.get(i - 1);
				try {
					shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
				} catch (RuntimeException e) {
					// the caller did not start it for a result
				}
			}
			controller.pause().stop().destroy();
			moved = true;
		}
		return moved;
	}

	private boolean checkToasts() {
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
		View v = find(aId);
		print("== click " + aId);
		mPrinted = null;
		v.performClick();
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

	private static View findPoster(View aView, String aName) {
		if (aView.getTag() instanceof Item && aName.equals(((Item) aView.getTag()).name())) {
			return aView;
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				View found = findPoster(((ViewGroup) aView).getChildAt(i), aName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Pick entry aIndex of the list in the dialog that shows */
	public void pick(int aIndex) {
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
		a.onOptionsItemSelected(new RoboMenuItem(a.getResources().getIdentifier(aId, "id", a.getPackageName())));
		settle();
	}

	/** Swipe the pager on the screen to the next (+1) or previous (-1) page */
	public void swipe(int aStep) {
		ViewPager pager = findPager(current().getWindow().getDecorView());
		print("== swipe " + (aStep > 0 ? "next" : "previous"));
		mPrinted = null;
		pager.setCurrentItem(pager.getCurrentItem() + aStep);
		settle();
	}

	public static ViewPager findPager(View aView) {
		if (aView instanceof ViewPager) {
			return (ViewPager) aView;
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				ViewPager found = findPager(((ViewGroup) aView).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void back() {
		print("== back");
		mPrinted = null;
		current().onBackPressed();
		settle();
	}

	public View find(String aId) {
		Activity a = current();
		int id = a.getResources().getIdentifier(aId, "id", a.getPackageName());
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
	}

	private void printViews(View aView, String aIndent) {
		if (aView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (aView instanceof TextView) {
			String kind = aView instanceof Button ? "button" : aView instanceof EditText ? "field" : "text";
			String id = aView.getId() > 0 ? idName(aView) : "";
			print(aIndent + kind + " " + id + " \"" + ((TextView) aView).getText() + "\"");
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
			sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(b.get(key));
		}
		return sb.append('}').toString();
	}

	private void print(String aLine) {
		if (mOut != null) {
			mOut.println(aLine);
		}
	}
}
