package com.zalriria.common.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.playrific.file.FetchFileTask;
import android.playrific.file.FetchFileTaskDelegate;
import android.util.Log;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.cache.CacheFilePath;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The poster of a playground item: fetched from the URL the feed gives, kept in the data
 * directory, shown on the item's button, and a preformatted copy saved when the page lets it go.
 */
public class PlaygroundPoster implements FetchFileTaskDelegate {
	private static final String TAG = "DEBUG -- PlaygroundPoster";
	private final Item mItem;
	private boolean mLoadIsFinal = false;

	PlaygroundPoster(Item aItem) {
		mItem = aItem;
	}

	public boolean loadIsFinal() { return mLoadIsFinal; }
	public void loadIsFinal(boolean aFinal) { mLoadIsFinal = aFinal; }

	/** Tell the progress delegate that this poster is done */
	public void incrementProgress() {
		mLoadIsFinal = true;
		if (mItem.mProgDelegate != null) {
			mItem.mProgDelegate.incrementProgress(mItem);
		}
	}

	/** The kept poster when there is one; otherwise start fetching it and show aLoading */
	Drawable fetch(Drawable aLoading) {
		Drawable poster = checkAndLoadDrawableSynchronous();
		if (poster != null) {
			incrementProgress();
			return poster;
		}
		if (mItem.iconUrl() == null) {
			return null;
		}
		new FetchFileTask(mItem.getContext()).fetchUri(Uri.parse(mItem.iconUrl()), this);
		return aLoading;
	}

	/** Save the shown poster as the preformatted copy unless one is kept already */
	public void checkAndSaveDrawable(BitmapDrawable aDrawable) {
		if (mItem.iconUrl() == null || aDrawable.getBitmap() == null || aDrawable.getBitmap().isRecycled()) {
			return;
		}
		File file = new File(CacheFilePath.localPreformattedFilename(mItem.iconUrl()));
		if (file.exists()) {
			return;
		}
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			aDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Cannot save the poster of [" + mItem.id() + "] [" + e.getMessage() + "]");
		}
	}

	/** The preformatted poster, else the fetched one, else null */
	public Drawable checkAndLoadDrawableSynchronous() {
		Drawable preformatted = getPreformattedFile();
		return preformatted != null ? preformatted : load(mItem.iconFilenameFull());
	}

	public Drawable getPreformattedFile() {
		return mItem.iconUrl() == null ? null : load(CacheFilePath.localPreformattedFilename(mItem.iconUrl()));
	}

	private Drawable load(String aPath) {
		if (aPath == null || !new File(aPath).exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(aPath);
		if (bitmap == null) {
			return null;
		}
		BitmapManager.registerBitmap("Item" + mItem.id() + "_Poster", bitmap);
		return new BitmapDrawable(mItem.getContext().getResources(), bitmap);
	}

	@Override
	public void onFetchFileTaskSuccess(String aPath) {
		Drawable poster = load(aPath);
		if (poster != null && mItem.getButton() != null) {
			mItem.getButton().setBackgroundDrawable(poster);
		}
		mItem.updateCacheStatus();
		incrementProgress();
	}

	@Override
	public void onFetchFileTaskError(String aErrorMsg) {
		Log.e(TAG, "Cannot fetch the poster of [" + mItem.id() + "] [" + aErrorMsg + "]");
		incrementProgress();
	}
}
