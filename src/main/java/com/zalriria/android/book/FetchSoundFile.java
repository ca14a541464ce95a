package com.zalriria.android.book;

import android.content.Context;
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

/**
 * Downloads the file at params[0] fully into memory, then writes it byte for byte to mFileName. No
 * value is returned.
 */
public class FetchSoundFile extends AsyncTask<String, Void, Void> {

	private static boolean DEBUG = false;
		
	// Instance properties
	String mErrorMsg = null;
	Context mContext;
	File mFileName;
	
	// Delegate
	FetchSoundFileDelegate mDelegate;

	//get the classname
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// Constructor
	public FetchSoundFile(Context aContext, File aFileName) {
		this.mContext = aContext;
		this.mFileName = aFileName;
	}
	
	/**
	 * Set the delegate
	 * @param aDelegate The delegate that will receive the callback
	 */
	public void setDelegate(FetchSoundFileDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(String... params) {

		try {
			 Thread.currentThread().setName("FetchSoundFile");

				try {
					// Get local memory sizes
					File path = Environment.getDataDirectory();
					StatFs stat = new StatFs(path.getPath());
					@SuppressWarnings("deprecation")
					long blockSize = stat.getBlockSize();
					// This uses the same size rule as FetchActivity: a reported length times 550
					// must stay below the free bytes on the data partition. The long cast prevents
					// int overflow.
					@SuppressWarnings("deprecation")
					long free = stat.getAvailableBlocks() * blockSize;
					// Get URL
					URL mFetchUrl = new URL(params[0]);
					if (DEBUG) Log.d(TAG, "[Fetching from URL [" + mFetchUrl + "]]");
					URLConnection mUrlConnection = mFetchUrl.openConnection();
					// Get content type
					String contentType = mUrlConnection.getContentType();
					if (DEBUG) Log.d(TAG, "[Content Type [" + contentType + "]]");
					// Get size of file
					int contentLength = mUrlConnection.getContentLength();
					// Do we have enuf realMemory?
					if (((long) contentLength * 550) >= free) {
						// Force garbage collection
						System.gc();
						if (DEBUG) Log.d(TAG, "[Image is larger than the available memory]");
						throw new IOException("URL [" + params[0] + "] is larger than the available memory.");
					}
					// How about a content type?
					if (params[0].contains(".wav")) {
						// Allow it to go through
					} else {
						// Have to have a content type
						if (contentType == null) {
							// Reached only when the URL does not contain ".wav" anywhere. In that
							// case a missing type is an error, and only audio/ or text/html types
							// are accepted.
							Log.e(TAG, "[URL [" + params[0] + "] not reporting contentType]");
							throw new IOException("URL [" + params[0] + "] not reporting content type.");
						} else if (contentType.startsWith("audio/") || contentType.startsWith("text/html")) {
							// Have an audio?
							if (contentLength == -1) {
								// Non-".wav" URLs with length -1 are refused here, while ".wav"
								// URLs reach the same refusal after the stream is opened.
								Log.e(TAG, "[URL [" + params[0] + "] contains no content ["
										+ contentLength + "]]");
								throw new IOException("URL [" + params[0] + "] contains no content.");
							}
						} else {
							// Bad, not an audio file
							Log.e(TAG, "[URL [" + params[0] + "] is not an audio file [" + contentType + "]]");
							throw new IOException("URL [" + params[0] + "] is not an audio file.");
						}
					}
					// Open input stream
					InputStream is = mUrlConnection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					// Create new buffer
					if (contentLength < 0) {
						// This covers every path, including ".wav" URLs. Without it, a length of
						// -1 would make the array allocation below throw.
						Log.e(TAG, "[URL [" + params[0] + "] contains no content ["
								+ contentLength + "]]");
						throw new IOException("URL [" + params[0] + "] contains no content.");
					}
					// The buffer is sized by the reported length, so a longer body is cut off at
					// that length.
					byte[] data = new byte[contentLength];
				    int bytesRead = 0;
				    int offset = 0;
			        while (offset < contentLength) {
			            // read may return fewer bytes than asked for, so the loop repeats until
			            // the buffer is full or the stream ends.
			            bytesRead = bis.read(data, offset, data.length - offset);
			            if (bytesRead == -1) {
			                break;
			            }
			            offset += bytesRead;
			        }
			        // Did we get the whole thing?
			        if (offset != contentLength) {
			            // A stream that ends early goes to onFetchSoundFileError, and no file is
			            // written.
			            throw new IOException("URL [" + params[0] + "] content was truncated.");
			        }
			        // Cache sound file
			        FileOutputStream mFos = null;
			        if (true) {
			            try {
			                mFos = new FileOutputStream(mFileName);
			                mFos.write(data);
			                // Flush it to the file system
			                mFos.flush();
			                
			            } catch (Exception e) {
			                // A failed write goes to onFetchSoundFileError.
			                mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
			                e.printStackTrace();
			            } finally {
			                try {
			                    mFos.close();
			                } catch (Throwable ignore) {
			                }
			            }
			        }
					// Close the input stream
					bis.close();

					return null;
				} catch (OutOfMemoryError e) {
					// The file is simply too large to fit into memory
					// This is an unrecoverable error, so log it and then bail
					Log.e(TAG, "There was a out of memory error retrieving [" + params[0] + "]");
					mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
                    return null;
				} catch (FileNotFoundException e) {
					// A missing resource goes to onFetchSoundFileError too
					mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
					return null;
				}

		} catch (Exception e) {
			// Exceptions reaching here route to onFetchSoundFileError.
			mErrorMsg = e.getMessage() + "\nFile [" + mFileName + "]";
			Log.e(TAG, "Exception [" + mErrorMsg + "] [" + e.getClass() + "]");
			e.printStackTrace();
			return null;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void aResult) {
		super.onPostExecute(aResult);

		// Debugging?
		if (DEBUG) Log.d(TAG, "onPostExecute[" + mErrorMsg + "] [" + mDelegate + "]");
		
		if (mErrorMsg == null) {
			if (mDelegate != null) {
				if (DEBUG) Log.d(TAG, "Returning to delegate (success) [" + aResult + "]");
				mDelegate.onFetchSoundFileSuccess(FetchSoundFile.this);
			}
		} else {
			if (mDelegate != null) {
				Log.e(TAG, "Returning to delegate (error) [" + mErrorMsg + "]");
				mDelegate.onFetchSoundFileError(FetchSoundFile.this);
			}
		}
	}

}
