/*
 * Downloads the URL given as params[0] off the main thread, decodes it as a Drawable, caches it as
 * a PNG in mFileName and hands the result to a FetchActivityDelegate. doInBackground first
 * compares free space on the data partition with the reported content length. It then requires a
 * content type starting with image/, text/html or audio/ and a known length before decoding.
 * Failures set mErrorMsg, which onPostExecute reads on the main thread to choose
 * onFetchActivitySuccess or onFetchActivityError. Both callbacks receive the task itself, and the
 * drawable is null on the error path.
 */
package com.zalriria.android.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.ClassUtils;

public class FetchActivity extends AsyncTask<String, Void, Drawable> {

	private static boolean DEBUG = false;
		
	// Instance properties
	String mErrorMsg = null;
	Context mContext;
	/**
	 * Destination of the PNG cache; opening a FileOutputStream on it truncates any earlier copy.
	 */
	File mFileName;
	
	// Delegate
	FetchActivityDelegate mDelegate;

	//get the classname
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// Constructor
	public FetchActivity(Context aContext, File aFileName) {
		this.mContext = aContext;
		this.mFileName = aFileName;
	}
	
	/**
	 * Set the delegate
	 * @param aDelegate The delegate that will receive the callback
	 */
	public void setDelegate(FetchActivityDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Drawable doInBackground(String... params) {
		// Stays null until a drawable is decoded and the cache step has run, so every error path
		// returns null.
		Drawable mReturnDrawable = null;
		try {
			 // Renames the pooled worker thread so it can be told apart in traces; the name stays
			 // after the task ends.
			 Thread.currentThread().setName("FetchActivity");

				try {
					// Get local memory sizes
					File path = Environment.getDataDirectory();
					// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096
					// bytes gives 4,096,000.
					StatFs stat = new StatFs(path.getPath());
					@SuppressWarnings("deprecation")
					long blockSize = stat.getBlockSize();
					@SuppressWarnings("deprecation")
					long free = stat.getAvailableBlocks() * blockSize;
					// Get URL
					URL mFetchUrl = new URL(params[0]);
					if (DEBUG) Log.d(TAG, "Fetching from URL [" + mFetchUrl + "]");
					// Reading the content type or length connects and fetches the headers, so
					// network errors can surface there as IOException.
					URLConnection mUrlConnection = mFetchUrl.openConnection();
					// Get content type
					String contentType = mUrlConnection.getContentType();
					// The reported length is multiplied by 550 and compared with free, e.g. 8,000
					// bytes gives 4,400,000, which fails if fewer bytes are free. A length of -1
					// (unknown) gives a negative product and always passes this check, leaving it
					// to the -1 check below.
					if (DEBUG) Log.d(TAG, "Content Type [" + contentType + "]");
					// Get size of file
					int contentLength = mUrlConnection.getContentLength();
					// Do we have enuf realMemory?
					if (((long) contentLength * 550) >= free) {
						// Force garbage collection
						System.gc();
						Log.e(TAG, "Image is larger than the available memory");
						// Caught by the outer catch (Exception), which turns it into mErrorMsg.
						throw new IOException("URL [" + params[0] + "] is larger than the available memory.");
					}
					// How about a content type?
					if (contentType == null) {
						Log.e(TAG, "URL [" + params[0] + "] not reporting contentType");
						// Without this check, a null contentType would throw NullPointerException
						// in the startsWith calls below.
						throw new IOException("URL [" + params[0] + "] not reporting content type.");
					}
					// text/html and audio/ pass this gate too, but createFromStream returns a
					// drawable only for decodable image data; for anything else d is null and the
					// cast below fails.
					if (contentType.startsWith("image/") || contentType.startsWith("text/html") || contentType.startsWith("audio/")) {
						// Have an image
						if (contentLength == -1) {
							Log.e(TAG, "URL [" + params[0] + "] contains no content ["
									+ contentLength + "]");
							// -1 means the server sent no Content-Length, e.g. a chunked response,
							// and that is treated as no content.
							throw new IOException("URL [" + params[0] + "] contains no content.");
						}
						// Open input stream
						InputStream is = mUrlConnection.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						// Create appropriate drawable
						Drawable d = Drawable.createFromStream(bis, "");
						// Close the input stream
						bis.close();
						if (DEBUG) Log.d(TAG, "Decoding input stream [" + bis + "]");
						if (DEBUG) Log.d(TAG, "Local file name ::: " + mFileName);
						if (DEBUG) Log.d(TAG, "Fetching from URL [" + mFetchUrl + "]");
						if (true) {
							// Cache the image
							FileOutputStream mFos = null;
							// Only a BitmapDrawable can be cached. A null d or another drawable
							// type throws here, outside the inner try, and is reported through the
							// outer catch as an error.
							Bitmap mBm = ((BitmapDrawable) d).getBitmap();
							try {
								// The PNG format ignores the quality argument 90, so the cached
								// copy is lossless.
								mFos = new FileOutputStream(mFileName);
								mBm.compress(Bitmap.CompressFormat.PNG, 90, mFos);
								// Flush it to the file system
								mFos.flush();
			                    
							} catch (Exception e) {
								// A failed cache write is only printed: mErrorMsg stays null, so
								// the drawable is still returned and reported as a success.
								e.printStackTrace();
							} finally {
								try {
									// mFos is null if the FileOutputStream constructor failed; the
									// resulting NullPointerException is swallowed by the Throwable
									// catch.
									mFos.close();
								} catch (Throwable ignore) {
								}
							}
						}
						if (DEBUG) Log.d(TAG, "[Returning Drawable [" + d + "]]");
						mReturnDrawable = d;
						return mReturnDrawable;
	
					} else {
						Log.e(TAG, "URL [" + params[0] + "] is not an image [" + contentType + "]");
						// Any other content type, such as application/json, is rejected here.
						throw new IOException("URL [" + params[0] + "] is not an image.");
					}
				} catch (OutOfMemoryError e) {
					// The image is simply too large to fit into memory
					// This is an unrecoverable error, so log it and then bail
					Log.e(TAG, "There was a out of memory error retrieving [" + params[0] + "]");
					// OutOfMemoryError is an Error, not an Exception, so the outer catch would not
					// see it. getMessage may be null, which makes the text start with "null".
					mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
					return mReturnDrawable;
				} catch (FileNotFoundException e) {
					// HttpURLConnection.getInputStream throws FileNotFoundException for a 404
					// response, for example.
					mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
					return mReturnDrawable;
				}

		} catch (Exception e) {
			// Exceptions reaching here set mErrorMsg and route to onFetchActivityError.
			mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
			Log.e(TAG, "Exception [" + mErrorMsg + "] [" + e.getClass() + "]");
			e.printStackTrace();
		}
		
		// Reached only after the outer catch, because the try block always returns or throws, so
		// the value here is always null.
		return mReturnDrawable;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Drawable aResult) {
		super.onPostExecute(aResult);

		// Debugging?
		if (DEBUG) Log.d(TAG, "[onPostExecute[" + mErrorMsg + "] [" + mDelegate + "]]");
		
		// mErrorMsg alone picks the callback; on the error branch aResult is always null.
		if (mErrorMsg == null) {
			if (mDelegate != null) {
				if (DEBUG) Log.d(TAG, "Returning to delegate (success) [" + aResult + "]");
				// Passing FetchActivity.this lets one delegate that serves several tasks see which
				// one finished.
				mDelegate.onFetchActivitySuccess(FetchActivity.this, aResult);
			}
		} else {
			if (mDelegate != null) {
				Log.e(TAG, "Returning to delegate (error) [" + mErrorMsg + "]");
				mDelegate.onFetchActivityError(FetchActivity.this, aResult);
			}
		}
	}

}
