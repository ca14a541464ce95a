/*
 * Holds one page of a book parsed from JSON: its ids, order, background URL and raw paragraphs
 * array, plus a ParagraphVector built from that array. parse sets each field only when its key is
 * present, then creates a new ParagraphVector. Each paragraphs element is passed to
 * Paragraphs.parse as JSON text. dump writes the fields to the log when DEBUG is on.
 */
package com.zalriria.android.book;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page {

	// DEBUG flag
	private static final boolean DEBUG = false;

	// Private instance vars
	private final String TAG = "DEBUG -- ";
	public static final String apiKeyAttachmentId = "attachment_id";
	public static final String apiKeyBookId = "book_id";
	public static final String apiKeyId = "id";
	public static final String apiKeyOrder = "order";
	public static final String apiKeyBgUrl = "bg_url";
	public static final String apiKeyParagraphs = "paragraphs";
	
	// Instance variables
	public String mAttachmentId;
	public String mBookId;
	public String mId;
	public String mOrder;
	public String mBgUrl;
	public JSONArray mParagraphs;
	

	// Paragraph vector
	Context mContext;
	Drawable mDrawable;
	/**
	 * Null until a parse gets past the JSON constructor and key checks; each later parse replaces
	 * it.
	 */
	public ParagraphVector mParagraphVector;
	
	
	/**
	 * Constructor
	 */
	public Page() {
    }
	
	/**
	 * Parse json
	 * 
	 * @param aJson The json retrieved form the server
	 */
	public void parse(String aJson) {
        try {
        	if (aJson != null) {
	        	// Parse the json page data
	            JSONObject obj = new JSONObject(aJson);
	            // Parse the stuff
		        if (obj.has(apiKeyAttachmentId)) {
		            // getString also turns numbers into text, e.g. 7 becomes "7", so ids stay
		            // strings here, unlike the ints in KidbookDataParser.
		            mAttachmentId = obj.getString(apiKeyAttachmentId);
		        }
		        if (obj.has(apiKeyBookId)) {
		            mBookId = obj.getString(apiKeyBookId);
		        }
		        if (obj.has(apiKeyId)) {
		            mId = obj.getString(apiKeyId);
		        }
		        if (obj.has(apiKeyOrder)) {
		            mOrder = obj.getString(apiKeyOrder);
		        }
		        if (obj.has(apiKeyBgUrl)) {
		            mBgUrl = obj.getString(apiKeyBgUrl);
		        }
		        if (obj.has(apiKeyParagraphs)) {
		            mParagraphs = obj.getJSONArray(apiKeyParagraphs);
		        }
		        mParagraphVector = new ParagraphVector();
		        // The paragraphs key must be present. Without it, the loop throws
		        // NullPointerException, which the catch below logs, leaving mParagraphVector
		        // empty.
		        for (int i=0; i<mParagraphs.length(); i++) {
		                Paragraphs mParagraph = new Paragraphs();
		                // For an object element, getString returns its JSON text for
		                // Paragraphs.parse.
		                mParagraph.parse(mParagraphs.getString(i));
		                if (mParagraph != null) {
		                	mParagraphVector.add(mParagraph);
		                } else {
		                	Log.e("MainActivity", "Zoiks! Couldn't parse this media item");
		                }
		        }
		        mParagraphVector.dump();
       	}
	    } catch (Exception e) {
	    	// Fields read before the failure keep their values, and values from an earlier parse
	    	// are not cleared.
	    	Log.e(TAG, "Trouble parsing the json");
	    }
    }
	
	// Dump to the log
	public void dump() {
		// DEBUG is a compile-time false constant, so nothing is logged unless it is changed.
		if (DEBUG) {
			Log.i(TAG, "\n\n--- Page Game ---");
			Log.i(TAG, "---\n" +
					"\tId            [" + mId + "]\n" +
					"\tAttachmentId  [" + mAttachmentId + "]\n" +
					"\tBookId        [" + mBookId + "]\n" +
					"\tOrder         [" + mOrder + "]\n" +
					"\tBgUrl         [" + mBgUrl + "]\n" +
					"\tParagraphs    [" + mParagraphs + "]\n");
		}
	}
}
