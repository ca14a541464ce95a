package com.zalriria.android.book;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONObject;

public class Paragraphs{
	private final String TAG = "DEBUG -- Paragraphs";

    Context mContext;
    Drawable mDrawable;

	public String mBackgroundColor;
	public String mColor;
	public String mFontFamily;
	public int mFontSize;
	public String mFormat;
	public int mHeight;
	public int mId;
	public int mLeft;
	public int mLineHeight;
	public int mOrder;
	public int mPageId;
	public int mSentenceId;
	public int mTop;
	public int mWidth;

	// Sentence are a sub field
	public JSONObject mSentence;	// current sentence being processed
	public String mAbstext;			// abbreviated text shown
	public int mSId;				// id of the current sentence
	public String mText;			// text of the sentence
	public String mSndUrl;			// sound url of the sentence

	public int mAttachmentId;
	
	// identifers used to process the paragraph json
	public final static String apiKeyBackgroundColor = "background_color";
	public final static String apiKeyColor = "color";
	public final static String apiKeyFontFamily = "font_family";
	public final static String apiKeyFontSize = "font_size";
	public final static String apiKeyFormat = "format";
	public final static String apiKeyHeight = "height";
	public final static String apiKeyId = "id";
	public final static String apiKeyLeft = "left";
	public final static String apiKeyLineHeight = "line_height";
	public final static String apiKeyOrder = "order";
	public final static String apiKeyPageId = "page_id";	
	public final static String apiKeySentenceId = "sentence_id";
	public final static String apiKeyTop = "top";
	public final static String apiKeyWidth = "width";

	// identifers used to process the "sentences" sub json
	public final static String apiKeySentence = "sentence";
	/**
	 * Same key text as apiKeyId, but it is looked up in the nested sentence object, not the
	 * paragraph.
	 */
	public final static String apiKeySId = "id";
	public final static String apiKeySText = "text";
	public final static String apiKeySAbstext = "abstext";
	public final static String apiKeySSndUrl = "snd_url";
	public final static String apiKeySAttachmentId = "attachment_id";

    private static final boolean DEBUG =false;

    /**
     * Fills fields from one paragraph JSON object. A missing key leaves that field's current value
     * in place, so parsing twice merges values instead of resetting them. A null string does
     * nothing.
     */
    public void parse (final String aJson) {
        if (aJson != null) {
            try {
                JSONObject pageObj = new JSONObject(aJson);

                if (pageObj.has(apiKeyBackgroundColor))
                    mBackgroundColor = pageObj.getString(apiKeyBackgroundColor);
                if (pageObj.has(apiKeyColor))
                    mColor = pageObj.getString(apiKeyColor);
                if (pageObj.has(apiKeyFontFamily))
                    mFontFamily = pageObj.getString(apiKeyFontFamily);
                if (pageObj.has(apiKeyFontSize))
                    mFontSize = pageObj.getInt(apiKeyFontSize);
                if (pageObj.has(apiKeyFormat))
                    mFormat = pageObj.getString(apiKeyFormat);
                if (pageObj.has(apiKeyHeight))
                    mHeight = pageObj.getInt(apiKeyHeight);
                if (pageObj.has(apiKeyId))
                    mId = pageObj.getInt(apiKeyId);
                if (pageObj.has(apiKeyLeft))
                    mLeft = pageObj.getInt(apiKeyLeft);
                if (pageObj.has(apiKeyLineHeight))
                    mLineHeight = pageObj.getInt(apiKeyLineHeight);
                if (pageObj.has(apiKeyOrder))
                    mOrder = pageObj.getInt(apiKeyOrder);
                if (pageObj.has(apiKeyPageId))
                    mPageId = pageObj.getInt(apiKeyPageId);
                if (pageObj.has(apiKeySentenceId))
                    mSentenceId = pageObj.getInt(apiKeySentenceId);
                if (pageObj.has(apiKeyTop))
                    mTop = pageObj.getInt(apiKeyTop);
                if (pageObj.has(apiKeyWidth))
                    mWidth = pageObj.getInt(apiKeyWidth);

                // mSentence is replaced only when the key is present. Otherwise the sentence from
                // an earlier parse is kept, and the block below reads its fields again.
                if (pageObj.has(apiKeySentence)) {
                    mSentence = pageObj.getJSONObject(apiKeySentence);
                }
                if (mSentence != null) {
                    if (mSentence.has(apiKeySAbstext))
                        mAbstext = mSentence.getString(apiKeySAbstext);
                    if (mSentence.has(apiKeySId))
                        mSId = mSentence.getInt(apiKeySId);
                    if (mSentence.has(apiKeySText))
                        mText = mSentence.getString(apiKeySText);
                    if (mSentence.has(apiKeySSndUrl))
                        mSndUrl = mSentence.getString(apiKeySSndUrl);
                    if (mSentence.has(apiKeySAttachmentId))
                        mAttachmentId = mSentence.getInt(apiKeySAttachmentId);
                }
            } catch (Exception e) {
                // Any JSON or type error stops parsing at the failing key. Fields read before it
                // keep their new values, and later ones keep their old values.
                Log.e(TAG,"Trouble parsing the json" + e);
            }
        }
    }

    public void dump () { }
}
