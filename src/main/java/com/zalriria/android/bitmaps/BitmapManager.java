package com.zalriria.android.bitmaps;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps a register of the bitmaps the screens decode, by name, so that they can be recycled
 * together when a screen lets them go. A protected bitmap is never recycled until unprotected.
 */
public class BitmapManager {
	private static final String TAG = "DEBUG -- BitmapManager";

	private static class Entry {
		String mName;
		Bitmap mBitmap;
		Entry(String aName, Bitmap aBitmap) { mName = aName; mBitmap = aBitmap; }
	}

	private static final List<Entry> mEntries = new ArrayList<Entry>();
	private static final Set<Bitmap> mProtected = new HashSet<Bitmap>();

	public static synchronized void registerBitmap(String aName, Bitmap aBitmap) {
		registerBitmap(aName, aBitmap, false);
	}

	/** Register a bitmap under a name; aProtect keeps it from being recycled */
	public static synchronized void registerBitmap(String aName, Bitmap aBitmap, boolean aProtect) {
		if (aBitmap == null) {
			return;
		}
		mEntries.add(new Entry(aName, aBitmap));
		if (aProtect) {
			protectBitmap(aBitmap);
		}
	}

	/** Register a bitmap, replacing whatever the name held before */
	public static synchronized void registerOrUpdateByName(String aName, Bitmap aBitmap) {
		for (Entry entry : mEntries) {
			if (entry.mName != null && entry.mName.equals(aName)) {
				entry.mBitmap = aBitmap;
				return;
			}
		}
		registerBitmap(aName, aBitmap);
	}

	public static synchronized void protectBitmap(Bitmap aBitmap) {
		if (aBitmap != null) {
			mProtected.add(aBitmap);
		}
	}

	public static synchronized void unProtectBitmap(Bitmap aBitmap) {
		mProtected.remove(aBitmap);
	}

	/** Recycle one bitmap unless it is protected, and drop it from the register */
	public static synchronized void recycleBitmap(Bitmap aBitmap) {
		if (aBitmap == null || mProtected.contains(aBitmap)) {
			return;
		}
		for (Iterator<Entry> it = mEntries.iterator(); it.hasNext();) {
			if (it.next().mBitmap == aBitmap) {
				it.remove();
				break;
			}
		}
		if (!aBitmap.isRecycled()) {
			aBitmap.recycle();
		}
	}

	/** Recycle a bitmap and drop every registration of it */
	public static synchronized void recycleBitmapAllCopies(Bitmap aBitmap) {
		if (aBitmap == null || mProtected.contains(aBitmap)) {
			return;
		}
		for (Iterator<Entry> it = mEntries.iterator(); it.hasNext();) {
			if (it.next().mBitmap == aBitmap) {
				it.remove();
			}
		}
		if (!aBitmap.isRecycled()) {
			aBitmap.recycle();
		}
	}

	/** Recycle every bitmap registered under the name */
	public static synchronized void recycleByNameAllCopies(String aName) {
		List<Bitmap> named = new ArrayList<Bitmap>();
		for (Entry entry : mEntries) {
			if (entry.mName != null && entry.mName.equals(aName)) {
				named.add(entry.mBitmap);
			}
		}
		Log.v(TAG, "Recycling [" + named.size() + "] bitmaps named [" + aName + "]");
		for (Bitmap bitmap : named) {
			recycleBitmapAllCopies(bitmap);
		}
	}
}
