/*
 * Turns a book JSON object into fields and a list of Page objects. parse reads id, title, user_id,
 * all_words and pages when present, then builds a new PageVector. Each pages element is passed to
 * Page.parse as a string. The PageVector is static, so every parse replaces the list seen by all
 * instances.
 */
package com.zalriria.android.book;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class KidbookDataParser {

	// DEBUG flag
	private static final boolean DEBUG = false;

	// Private instance vars
	private final String TAG = "DEBUG -- ";
	public static final String apiKeyId = "id";
	public static final String apiKeyTitle = "title";
	public static final String apiKeyUserId = "user_id";
	public static final String apiKeyAllWords = "all_words";
	public static final String apiKeyPages = "pages";
	
	// Instance variables
	public int mId;
	public String mTitle;
	public int mUserId;
	public JSONObject mAllWords;
	/**
	 * Must be present in the JSON, because parse loops over it unconditionally. If it is missing,
	 * the NullPointerException is caught and logged, and mPageVector stays empty.
	 */
	public JSONArray mPages;

	// Static data vectors
	public static PageVector mPageVector;
	Context mContext;
	Drawable mDrawable;
	
	
	/**
	 * Constructor
	 */
	public KidbookDataParser() {
    }
	
	/**
	 * Parse json
	 * 
	 * @param aJson The json retrieved form the server
	 */
	public void parse(String aJson) {
        try {
        	if (aJson != null) {
	        	// Parse the json book data
	            JSONObject obj = new JSONObject(aJson);
	            // Parse the stuff
		        if (obj.has(apiKeyId)) {
		            // getInt accepts a number or a numeric string such as "42"; anything else
		            // throws JSONException and stops the parse at this key.
		            mId = obj.getInt(apiKeyId);
		        }
		        if (obj.has(apiKeyTitle)) {
		            mTitle = obj.getString(apiKeyTitle);
		        }
		        if (obj.has(apiKeyUserId)) {
		            mUserId = obj.getInt(apiKeyUserId);
		        }
		        if (obj.has(apiKeyAllWords)) {
		            mAllWords = obj.getJSONObject(apiKeyAllWords);
		        }
		        if (obj.has(apiKeyPages)) {
		            mPages = obj.getJSONArray(apiKeyPages);
		        }
		        mPageVector = new PageVector();
		        for (int i=0; i<mPages.length(); i++) {
		                Page mPage = new Page();
		                // For an object element, getString returns its JSON text, which Page.parse
		                // parses again.
		                mPage.parse(mPages.getString(i));
		                if (mPage != null) {
		                	mPageVector.add(mPage);
		                } else {
		                	Log.e("MainActivity", "Zoiks! Couldn't parse this media item");
		                }
		        }
		        // Logs only when Page's own DEBUG flag is set.
		        mPageVector.dump();
       	}
	    } catch (Exception e) {
	    	// Fields read before the failure keep their new values, and mPageVector holds the
	    	// pages parsed so far. Fields from an earlier parse are not cleared.
	    	Log.e(TAG, "Trouble parsing the json");
	    }
    }
	
	// Dump to the log
	public void dump() {
		if (DEBUG) {
			Log.i(TAG, "\n\n--- Kidbook Data ---");
			Log.i(TAG, "---\n" +
					"\tId            [" + mId + "]\n" +
					"\tUserId        [" + mUserId + "]\n" +
					"\tTitle         [" + mTitle + "]\n" +
					"\tAllWords      [" + mAllWords + "]\n" +
					"\tPages         [" + mPages + "]\n");
		}
	}
}
