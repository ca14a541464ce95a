package com.zalriria.common.item;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.zalriria.api.ApiRequestDelegate;
import android.zalriria.api.ApiRequestTask;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.preferences.Preferences;
import com.zalriria.android.princesses.playground.PlaygroundPosterImageProgressDelegate;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

/**
 * One entry of a child's media feed: what it is, where its media and poster are, and the views
 * that show it on a playground page. Each item is saved as Item_<id>.json in the data directory.
 */
public class Item implements Cloneable, ApiRequestDelegate {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	private JSONObject mJson = new JSONObject();
	private Context mContext = null;
	private ItemDelegate mDelegate = null;
	PlaygroundPosterImageProgressDelegate mProgDelegate = null;
	private Button mButton = null;
	private View mCacheMarker = null;
	private View mLockMarker = null;
	private PlaygroundPoster mPoster = new PlaygroundPoster(this);

	public Item() {
	}

	/** An item of the media feed; it is saved where CacheFilePath.localItemFilename says */
	public Item(Context aContext, JSONObject aJson) {
		mContext = aContext;
		mJson = aJson;
		new CacheFilePath(aContext);
		try {
			FileUtils.writeStringToFile(new File(CacheFilePath.localItemFilename(this)), mJson.toString(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Cannot save item [" + id() + "] [" + e.getMessage() + "]");
		}
	}

	/** Read an item saved by an earlier feed; false when the file cannot be read */
	public boolean readLocal(String aPath) {
		try {
			mJson = new JSONObject(FileUtils.readFileToString(new File(aPath), "UTF-8"));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot read item [" + aPath + "] [" + e.getMessage() + "]");
			return false;
		}
	}

	@Override
	public Object clone() {
		Item copy = new Item();
		copy.mContext = mContext;
		copy.mJson = mJson;
		copy.mDelegate = mDelegate;
		copy.mProgDelegate = mProgDelegate;
		return copy;
	}

	public String id() { return mJson.optString("id", null); }
	public String name() { return mJson.optString("name", null); }
	public String type() { return mJson.optString("type", null); }
	public void type(String aType) { put("type", aType); }
	public String mediaTypeId() { return mJson.optString("mediaTypeId", ""); }
	public String mediaUrl() { return mJson.optString("mediaUrl", null); }
	public String mediaCategory() { return mJson.optString("mediaCategory", null); }
	public void mediaCategory(String aCategory) { put("mediaCategory", aCategory); }
	public String pkg() { return mJson.optString("pkg", null); }
	public String iconUrl() { return mJson.optString("iconUrl", null); }
	public boolean locked() { return mJson.optBoolean("locked", false); }
	/** The feed entry the item was read from */
	public JSONObject json() { return mJson; }

	public boolean isFolder() { return "folder".equalsIgnoreCase(type()); }
	public boolean isGallery() { return "gallery".equalsIgnoreCase(type()); }
	public boolean isPhotoFeed() { return "feed".equalsIgnoreCase(type()); }
	public boolean isApplication() { return "application".equalsIgnoreCase(type()); }

	private void put(String aKey, String aValue) {
		try {
			mJson.put(aKey, aValue);
		} catch (Exception e) {
			Log.e(TAG, "Cannot set [" + aKey + "]");
		}
	}

	public void setContext(Context aContext, String aCaller) {
		mContext = aContext;
	}

	public Context getContext() { return mContext; }
	public void setDelegate(ItemDelegate aDelegate) { mDelegate = aDelegate; }
	public void setProgDelegate(PlaygroundPosterImageProgressDelegate aDelegate) { mProgDelegate = aDelegate; }
	public void setButton(Button aButton) { mButton = aButton; }
	public Button getButton() { return mButton; }
	public void setCacheMarker(View aMarker) { mCacheMarker = aMarker; }
	public void setLockMarker(View aMarker) { mLockMarker = aMarker; }
	public PlaygroundPoster getPlaygroundPoster() { return mPoster; }

	/** Where the poster image is kept once fetched; null without a poster */
	public String iconFilenameFull() {
		return iconUrl() == null ? null : CacheFilePath.localImgFilename(iconUrl());
	}

	/** True when the poster has been fetched and kept */
	public boolean detectCached() {
		return iconFilenameFull() != null && new File(iconFilenameFull()).exists();
	}

	public boolean preformattedFileExists() {
		return iconUrl() != null && new File(CacheFilePath.localPreformattedFilename(iconUrl())).exists();
	}

	public void updateCacheStatus() {
		if (mCacheMarker != null) {
			mCacheMarker.setVisibility(detectCached() ? View.VISIBLE : View.GONE);
		}
	}

	public void updateLockStatus() {
		if (mLockMarker != null) {
			mLockMarker.setVisibility(locked() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The poster to show now: the kept one, or aLoading while it is fetched */
	public android.graphics.drawable.Drawable fetchPoster(android.graphics.drawable.Drawable aLoading) {
		return mPoster.fetch(aLoading);
	}

	/** Show this item's poster on another page's button too */
	public void requestBackgroundImageCopy(Button aButton) {
		android.graphics.drawable.Drawable poster = mPoster.checkAndLoadDrawableSynchronous();
		if (poster != null) {
			aButton.setBackgroundDrawable(poster);
		}
	}

	/** Ask the server for this item's media at the given size; the delegate gets the answer */
	public void requestMedia(String aChildId, int aWidth, int aHeight) {
		Preferences prefs = new Preferences(mContext);
		ApiRequestTask task = new ApiRequestTask(mContext);
		task.setDelegate(this);
		task.execute(prefs.activeBaseUrl() + "/media_item", "GET", "hash", prefs.loginToken(), "childId", aChildId,
				"mediaItemId", id(), "width", aWidth, "height", aHeight);
	}

	@Override
	public void onApiRequestResult(ApiRequestTask aTask, String aJson) {
		try {
			JSONObject answer = new JSONObject(aJson);
			if (!answer.getBoolean("status")) {
				onApiErrorResult(aTask, answer.optString("flash"));
				return;
			}
			JSONObject media = answer.getJSONObject("data");
			mJson.put("mediaUrl", media.getString("mediaUrl"));
			if (mDelegate != null) {
				mDelegate.onMediaReady(this);
			}
		} catch (Exception e) {
			onApiErrorResult(aTask, "Cannot read the media of [" + id() + "]");
		}
	}

	@Override
	public void onApiErrorResult(ApiRequestTask aTask, String aMessage) {
		Log.e(TAG, "Media request failed [" + aMessage + "]");
		if (mDelegate != null) {
			mDelegate.onMediaFailed(this, aMessage);
		}
	}

	public String toString() { return "Item [" + id() + "] [" + name() + "]"; }
}
