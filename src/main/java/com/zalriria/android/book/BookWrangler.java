package com.zalriria.android.book;

import android.content.Context;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.common.item.Item;
import com.zalriria.common.playground.Playground;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;

/**
 * Builds, once at construction, the list of readable cached items whose media type id is "13".
 */
public class BookWrangler {

	// Logging tag
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	// Instance vars
	Context mContext = null;
    // Get this callers playground
	Playground mCurrentPlayground = null;
    // Vector of book items
    Vector<Item> mBookVector = null;
    private boolean showAllDebugInfo = false;
    int mButtonWidth;
    int mButtonHeight;
    
    public BookWrangler(Context aContext) {
			this.mContext = aContext;
            // The context must be a PlaygroundActivity; any other Context throws a
            // ClassCastException here.
            mButtonWidth = ((PlaygroundActivity) mContext).mButtonWidth;
            mButtonHeight = ((PlaygroundActivity) mContext).mButtonHeight;
            // Takes the static playground as it is now; a later reassignment of that field is not
            // seen here.
            mCurrentPlayground = PlaygroundActivity.mCurrentPlayground;
            // This is the only load, so injectBooks returns only the items found at construction.
            loadBookListWorker();
	}
    
    /**
     * Return the vector of book items
     * 
     * @return Vector of book items (null if not built yet or empty)
     */
    public Vector<Item> injectBooks(Playground aCurrentPlayground) {
    	// Default
    	Vector<Item> mReturnVector = null;

		// An empty list is returned as null, so callers must check for null rather than size.
		if ((mBookVector != null) && (mBookVector.size() > 0)) {
			if (showAllDebugInfo) Log.i(TAG, "Returning video vector, size [" + mBookVector.size() + "]");
			// The internal vector itself is returned, so changes made by a caller show up in later
			// calls.
			mReturnVector = mBookVector;
		}
		
		return mReturnVector;
	}
    
	/**
	 * This is the guts for the loading the list of items.  It reads every cached
	 * item file and keeps the readable ones with media type 13.
	 * 
	 * @return <code>true</code> is the file list was loaded, <code>false</code> if not
	 */
	private boolean loadBookListWorker() {
    	
        boolean mReturnValue = false;
        
    	try {
    		if (showAllDebugInfo) Log.i(TAG, "Loading local books");

            // Do we have a context?
            if (mContext == null) {
                    // Houston, we have a problem
                    Log.e(TAG, "Context is null, cannot proceed");
            } else {
                // Do we have any books ?
                List<String> mFnameList = CacheFilePath.getVideoFilenames();
                // Created before the loop, so a failure partway through keeps the items added so
                // far.
                mBookVector = new Vector<Item>();
                new CacheFilePath(mContext);
                if (showAllDebugInfo) Log.i(TAG, "Book Filename List size is [" + mFnameList.size() + "]");
                // Loop through the list
                for (int i=0; i<mFnameList.size(); i++) {
                	// Have a book filename
                	File f = new File(mFnameList.get(i));
                	// If it is not found, skip it
                    if (f.exists() && f.canRead()) {
                    	if (showAllDebugInfo) Log.i(TAG, "Book Filename is [" + mFnameList.get(i) + "]");
                    	// Get next book item
                    	Item mItem = new Item();
                    	// Skip if we cannot read it
                    	if (mItem.readLocal(mFnameList.get(i))) {
                    		if (showAllDebugInfo) Log.i(TAG, "mItem is [" + mItem + "]");
                    		if (showAllDebugInfo) Log.i(TAG, "Video mediaURL is [" + mItem.mediaUrl() + "]");
                            // Only add items with media type 13
                            if ((mItem.mediaTypeId()).equals("13")) {
                                mBookVector.add(mItem);
                            }
                        }
                    }
				} // end of looping through file list
                // All is well
                mReturnValue = true;
            	
            }
    	} catch (Exception e) {
    		// Any exception, including one from getVideoFilenames, is logged and turned into a
    		// false return.
    		Log.e(TAG, "Trouble loading Video list [" + e + "]");
    		mReturnValue = false;
    	}
    	
    	return mReturnValue;
    }

}
