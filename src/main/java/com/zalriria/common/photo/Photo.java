/*
 * Holds the fields of one photo or media item. It is filled by one of two field constructors, or
 * by parse, which copies each known key of a JSON object string into the matching public field.
 * The apiKey constants are the key names parse looks for; fields with no constant, such as media
 * type, user id and dates, are set only by the longer constructor. dump logs a few fields behind a
 * static debug switch, and setDelegate stores a PhotoDelegate in a package-visible field.
 */
package com.zalriria.common.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONObject;

public class Photo {
	//NOTE: All macros here should be named with the "api" prefix.
	public static final String apiKeyMediaId = "media_item_id";
	public static final String apiKeyState = "state";
	public static final String apiKeyName = "name";
	public static final String apiKeyRating = "rating";
	public static final String apiKeyHeight = "height";
	public static final String apiKeyWidth = "width";
	public static final String apiKeyFilesize = "filesize";
	public static final String apiKeyRequiredMemory = "requiredMemory";
	public static final String apiKeyNewFlag = "new_flag";
	public static final String apiKeyFolder = "folder";
	public static final String apiKeyFile = "file";
	public static final String apiKeyFilename = "filename";
	public static final String apiKeyUrl = "url";
	public static final String apiKeySource = "source";
	public static final String apiKeyAttribution = "attribution";
	
	// Create an instance so we can tag our messages
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	// Turn on/off debugging.
	private static final boolean showAllPhotoDebug = false;
	/**
	 * Public and read or written directly by callers. A field that parse or the chosen constructor
	 * does not set keeps its earlier value, null for a new instance.
	 */
	public String mMediaItemId;
	public String mState;
	public String mName;
	public Integer mRating;
	public Integer mHeight;
	public Integer mWidth;
	public Integer mFilesize;
	public Integer mRequiredMemory;
	public Boolean mNewFlag;
	public String mFolder;
	public String mFile;
	public String mFilename;
	public String mUrl;
	public String mSource;
	public String mAttribution;
	public String mMediaType;
	public String mUserId;
	public String mMimeType;
	public String mCreatedAt;
	public String mModifiedAt;
	public String mFbUid;	
	public Integer mIntegrity;
	/**
	 * Set only by the two field constructors; null after the no-argument one.
	 */
	Context mContext = null;
	PhotoDelegate mDelegate = null;
	Drawable mDrawable = null;
	
	/**
	 * Leaves every field null, so the object is filled later through parse or direct assignment.
	 */
	public Photo() {
	}
	
	
	/**
	 * Constructor from individual field values
	 * 
	 * @param mediaItemId
	 * @param state
	 * @param requiredMemory
	 * @param folder
	 * @param file
	 * @param filename
	 * @param url
	 * @param rating
	 */
	public Photo(Context aContext, String mediaItemId, String state, String requiredMemory, String folder, String file,
				String filename, String url, Integer rating, Boolean newFlag, Integer integrity ) {
		
				mContext = aContext;
				mMediaItemId = mediaItemId;
				mState = state;
				// requiredMemory arrives as text and is parsed here: "512" gives 512, while
				// "512KB" or null throws NumberFormatException out of the constructor. Name,
				// height, width, filesize, source and attribution stay null.
				mRequiredMemory = new Integer(requiredMemory);
				mFolder = folder;
				mFile = file;
				mFilename = filename;
				mUrl = url;
				mRating = rating;
				mNewFlag =newFlag;
				mIntegrity = integrity;
	}


	/**
	 * Constructor from individual field values
	 * 
	 * @param mediaItemId
	 * @param mediaType
	 * @param userId
	 * @param url
	 * @param filename
	 * @param mimeType
	 * @param state
	 * @param requiredMemory
	 * @param created
	 * @param modified
	 * @param fbUid
	 */

	public Photo(Context aContext, String mediaItemId, String mediaType, String userId, String url, String filename,
				String mimeType, String state,String requiredMemory, String created, String modified,
				String fbUid, Integer rating, Boolean newFlag, Integer integrity) {
		
				mContext = aContext;
				mMediaItemId = mediaItemId;
				mMediaType = mediaType;
				mUserId = userId;
				mUrl = url;
				mFilename = filename;
				mMimeType = mimeType ;
				mState = state;
			
				// As in the shorter constructor, a null or non-integer requiredMemory throws
				// NumberFormatException; folder, file, name, sizes, source and attribution stay
				// null.
				mRequiredMemory = new Integer(requiredMemory);
				mCreatedAt = created ;
				mModifiedAt = modified;
				mFbUid = fbUid;
				mRating = rating;
				mNewFlag =newFlag;
				mIntegrity = integrity;
	}


	/**
	 * Returns false when the json is null or a field cannot be read; the photo is then only
	 * partly filled.
	 */
	public boolean parse(String aJson) {

		// Error Check
		if (aJson == null) {
			return false;
		}

		// Parse the Json String
		try {
			// Text that is not a JSON object throws JSONException, caught below, before any field
			// is changed.
			final JSONObject photoObj = new JSONObject(aJson);

			// Each key is applied only if present, so absent keys leave the field's current value
			// and parse can update an existing photo.
			if (photoObj.has(apiKeyMediaId)) {
				mMediaItemId = photoObj.getString(apiKeyMediaId);
			}

			if (photoObj.has(apiKeyState)) {
				mState = photoObj.getString(apiKeyState);
			}

			if (photoObj.has(apiKeyName)) {
				mName = photoObj.getString(apiKeyName);
			}

			if (photoObj.has(apiKeyRating)) {
				// Numeric fields are read with getString and then parsed, so a value such as "4.5"
				// throws NumberFormatException. It is caught below, and fields assigned earlier in
				// this sequence stay changed.
				mRating = new Integer(photoObj.getString(apiKeyRating));
			}

			if (photoObj.has(apiKeyHeight)) {
				mHeight = new Integer(photoObj.getString(apiKeyHeight));
			}

			if (photoObj.has(apiKeyWidth)) {
				mWidth = new Integer(photoObj.getString(apiKeyWidth));
			}

			if (photoObj.has(apiKeyFilesize)) {
				mFilesize = new Integer(photoObj.getString(apiKeyFilesize));
			}

			if (photoObj.has(apiKeyRequiredMemory)) {
				mRequiredMemory = new Integer(photoObj.getString(apiKeyRequiredMemory));
			}

			if (photoObj.has(apiKeyNewFlag)) {
				// Boolean(String) gives true only for "true" in any letter case, so "1" or "yes"
				// gives false rather than failing.
				mNewFlag = new Boolean(photoObj.getString(apiKeyNewFlag));
			}

			if (photoObj.has(apiKeyFolder)) {
				mFolder = photoObj.getString(apiKeyFolder);
			}

			if (photoObj.has(apiKeyFile)) {
				mFile = photoObj.getString(apiKeyFile);
			}

			if (photoObj.has(apiKeyFilename)) {
				mFilename = photoObj.getString(apiKeyFilename);
			}

			if (photoObj.has(apiKeyUrl)) {
				mUrl = photoObj.getString(apiKeyUrl);
			}

			if (photoObj.has(apiKeySource)) {
				mSource = photoObj.getString(apiKeySource);
			}

			if (photoObj.has(apiKeyAttribution)) {
				mAttribution = photoObj.getString(apiKeyAttribution);
			}
			
		} catch (final Exception ex) {
			// Any exception stops parsing at that key and returns false, keeping the assignments
			// already made.
			Log.e(TAG, "Trouble parsing the json [" + ex + "]");
			return false;
		}
		return true;
	}

	public void setDelegate(PhotoDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	public void dump() {

		// showAllPhotoDebug is a static final constant set to false, so this block logs nothing
		// unless that constant is changed.
		if (Photo.showAllPhotoDebug) {
			Log.d(TAG, "mediaItemId" + " - " + this.mMediaItemId);
			Log.d(TAG, "state" + " - " + this.mState);
			Log.d(TAG, "requiredMemory" + " - " + this.mRequiredMemory);
			Log.d(TAG, "file" + " - " + this.mFile);
			Log.d(TAG, "url" + " - " + this.mUrl);
			
			// Name is logged only when set, since neither constructor assigns it and parse sets it
			// only when the key is present.
			if (this.mName != null) {
				Log.d(TAG, "name" + " - " + this.mName);
			}
		}
	}
}
