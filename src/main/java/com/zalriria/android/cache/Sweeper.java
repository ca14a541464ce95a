package com.zalriria.android.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Tidies the cache directory. A hidden (protected) copy of a cached file carries the suffix "-pr";
 * unhiding gives it back its plain name.
 */
public class Sweeper {
	private static final String TAG = "DEBUG -- Sweeper";
	private static final String HIDDEN_SUFFIX = "-pr";
	Context mContext;

	public Sweeper(Context aContext) {
		mContext = aContext;
	}

	/** Rename the hidden file to its plain name; false when there is nothing to unhide */
	public boolean unhideOneFile(String aHiddenPath) {
		if (aHiddenPath == null || !aHiddenPath.endsWith(HIDDEN_SUFFIX)) {
			return false;
		}
		File hidden = new File(aHiddenPath);
		File plain = new File(aHiddenPath.substring(0, aHiddenPath.length() - HIDDEN_SUFFIX.length()));
		boolean ok = hidden.exists() && hidden.renameTo(plain);
		Log.d(TAG, "Unhide [" + aHiddenPath + "] [" + ok + "]");
		return ok;
	}
}
