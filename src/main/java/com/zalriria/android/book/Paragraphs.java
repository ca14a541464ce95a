/*
 * Holds one paragraph's layout and styling values plus its nested sentence, filled from a JSON
 * string by parse. parse reads the top-level object through the apiKey constants, then reads the
 * "sentence" sub-object into the fields for its abbreviated text, id, text, sound URL and
 * attachment id. Only keys present in the JSON are assigned, so an absent key leaves its field
 * with whatever value it already held: the Java default or the value from an earlier parse.
 */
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

	/**
	 * Read from the sentence sub-object, not from the paragraph's top level.
	 */
	public int mAttachmentId;
	
	// identifers used to process the paragraph json
	public final static String apiKeyBackgroundColor = "background_color";
	public final static String apiKeyColor = "color";
	public final static String apiKeyFontFamily = "font_family";
	public final static String apiKeyFontSize = "font_size";
	public final static String apiKeyFormat = "format";
	public final static String apiKeyHeight = "height";
	/**
	 * Both this and apiKeySId are "id", but they are looked up in different objects, so the
	 * paragraph id and the sentence id do not collide.
	 */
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
	public final static String apiKeySId = "id";
	public final static String apiKeySText = "text";
	public final static String apiKeySAbstext = "abstext";
	public final static String apiKeySSndUrl = "snd_url";
	public final static String apiKeySAttachmentId = "attachment_id";

    private static final boolean DEBUG =false;

    /**
     * A null argument changes nothing, and the method can be called again on the same instance to
     * overwrite fields.
     */
    public void parse (final String aJson) {
        if (aJson != null) {
            try {
                // Malformed text throws here, before any field is assigned.
                JSONObject paragraphObj = new JSONObject(aJson);

                // Each key is tested with has() first, so a missing key is skipped instead of
                // throwing.
                if (paragraphObj.has(apiKeyBackgroundColor))
                    mBackgroundColor = paragraphObj.getString(apiKeyBackgroundColor);
                if (paragraphObj.has(apiKeyColor))
                    mColor = paragraphObj.getString(apiKeyColor);
                if (paragraphObj.has(apiKeyFontFamily))
                    mFontFamily = paragraphObj.getString(apiKeyFontFamily);
                // A present value that getInt cannot turn into an int throws, which ends parsing,
                // leaving the fields already assigned in place and the later ones untouched.
                if (paragraphObj.has(apiKeyFontSize))
                    mFontSize = paragraphObj.getInt(apiKeyFontSize);
                if (paragraphObj.has(apiKeyFormat))
                    mFormat = paragraphObj.getString(apiKeyFormat);
                if (paragraphObj.has(apiKeyHeight))
                    mHeight = paragraphObj.getInt(apiKeyHeight);
                if (paragraphObj.has(apiKeyId))
                    mId = paragraphObj.getInt(apiKeyId);
                if (paragraphObj.has(apiKeyLeft))
                    mLeft = paragraphObj.getInt(apiKeyLeft);
                if (paragraphObj.has(apiKeyLineHeight))
                    mLineHeight = paragraphObj.getInt(apiKeyLineHeight);
                if (paragraphObj.has(apiKeyOrder))
                    mOrder = paragraphObj.getInt(apiKeyOrder);
                if (paragraphObj.has(apiKeyPageId))
                    mPageId = paragraphObj.getInt(apiKeyPageId);
                if (paragraphObj.has(apiKeySentenceId))
                    mSentenceId = paragraphObj.getInt(apiKeySentenceId);
                if (paragraphObj.has(apiKeyTop))
                    mTop = paragraphObj.getInt(apiKeyTop);
                if (paragraphObj.has(apiKeyWidth))
                    mWidth = paragraphObj.getInt(apiKeyWidth);

                // Throws if "sentence" exists but is not a JSON object.
                if (paragraphObj.has(apiKeySentence)) {
                    mSentence = paragraphObj.getJSONObject(apiKeySentence);
                }
                // This tests the field, not the current JSON, so a sentence kept from an earlier
                // parse is read again when the new JSON has no "sentence" key.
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
                // Any failure is only logged, and the instance keeps whatever fields were set
                // before the failing key.
                Log.e(TAG,"Trouble parsing the json" + e);
            }
        }
    }

    public void dump () { }
}
