package com.zalriria.common.photo;

import android.content.Context;
import android.net.Uri;
import android.playrific.file.FetchFileTask;
import android.playrific.file.FetchFileTaskDelegate;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;
import com.zalriria.android.preferences.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoBucket implements PhotoBucketFetchDelegate, FetchFileTaskDelegate {
	public static final String TAG = "DEBUG--PhotoBucket";

	public PhotoBucket(Context aContext)
	{
		mContext = aContext;

		// A null context is only logged; construction goes on with it.
		if (mContext == null)
		{
			Log.e(TAG, "Context is null");
		}

		mPrefs = new Preferences(mContext);

		mPhotoVector = new PhotoVector(mContext);
	}

	public void setDelegate(PhotoBucketFetchDelegate aDelegate)
	{
		mDelegate = aDelegate;
	}

	public boolean fetchPhotoBucket(int which) {
		// Without a network, fall back to the images in the local photo directory
		if ((null == mPrefs.networkSpeed()) || (mPrefs.networkSpeed().equalsIgnoreCase("none")))
		{
			// Need to load the files saved in the default directory
			int count = loadFromDirectory(CacheFilePath.localDir() + PHOTO_SUB_DIRECTORY);
			// Fails when the directory is missing or holds no image files.
			if (count < 1)
			{
				return false;
			}
		} else {
			// Load the cached feed json; missing images are fetched asynchronously below

			// befor loading the json, need to clear the default images list
			if (!removeDefaultImages())
			{
				Log.e(TAG, "Could not clear default images, continuing, but the default images may be mixed into the actual feed.");
			}

			// The bucket number is the json file id.
			String aJson = loadJson(String.valueOf(which));
			// With no cached json the vector keeps what it held before, and its photos are fetched
			// below.
			if ((null != aJson) && (aJson.length() > 0)) {
				try {
					JSONObject json = new JSONObject(aJson);
				
					JSONArray items = new JSONArray(json.getString("data"));
					mPhotoVector = new PhotoVector(mContext);

					// Got a nice array of data
					for (int i = 0; i < items.length(); i++)
					{
						Photo aPhoto = new Photo();

						if (aPhoto.parse(items.getString(i)))
						{
							// Drop any earlier photo with the same media item id
							for (int count = 0; count < mPhotoVector.size(); count++) {
								//	Contains does something else, so need to just compare manually.
								if (StringUtils.equalsIgnoreCase(mPhotoVector.elementAt(count).mMediaItemId, aPhoto.mMediaItemId)) {
									mPhotoVector.removeElementAt(count);
								}
								
							}

							mPhotoVector.add(aPhoto);							
						} else {
							Log.e(TAG, "Zoiks! Couldn't parse this media item");
						}
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Trouble parsing media feed [" + e + "]");
					return false;
				}
			}
		}

		// Every photo lowers this once: right away when it has no URL or is already cached,
		// otherwise from a fetch callback.
		mFetcherCountdown = mPhotoVector.size();
		// The starting count, used later to check that the vector still holds every photo.
		mNumberOfFilesExpected = mFetcherCountdown;

		//  Now if there are photos, get them
		for (int i = 0; i < mPhotoVector.size(); i++)
		{
			Photo p = mPhotoVector.get(i);
			if (p.mUrl == null)
			{
				mFetcherCountdown--;

			} else {
				File fh = new File(CacheFilePath.localImgFilename(p.mUrl));
				if (!fh.exists())
				{
					Uri uri = Uri.parse(p.mUrl);
					FetchFileTask task = new FetchFileTask(mContext);

					if (p.mUrl.startsWith("https") && mConvertToHTTPfromHTTPS)
					{
						// Concede, and start it with http
						String revised = "http" + p.mUrl.substring(5);
						uri = Uri.parse(revised);
					}

					task.fetchUri(uri, this);
				} else {
					// Decrement the fetcher countdown
					mFetcherCountdown--;
					// Cached images are copied too, so the first five photos seen, fetched or
					// already on disk, become the default set.
					pCount++;
					if (pCount < 6) {
					addToDefPhotos(CacheFilePath.localImgFilename(p.mUrl));
					}
				}
			}
		}

		// Hmm, not going to call back . . . call it manually
		if ((mFetcherCountdown == 0) && (null != mDelegate))
		{
			mDelegate.onBucketComplete();
		}

		return true;
	}
	
	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public void dump()
	{
		// Call through to the vector dump
		mPhotoVector.dump();
	}

	/**
	 * Returns Folder Objects 
	 * @return one PhotoBucket per folder in the base path, or null if there is none
	 */
	public ArrayList<PhotoBucket> listPbuckets() {
		//	Go to the base Pbucket folder
		CacheFilePath aCacheFilePath = new CacheFilePath(mContext);
		File pList = new File(aCacheFilePath.basePath(mContext));

		//	Get All the Pbuckets Names
		String[] pListNames = pList.list();

		// Stays null when the base path is not a readable directory.
		ArrayList<PhotoBucket> aPhotoBucketList = null;

		//	Check if the folder names are available
		if (pList != null && pListNames != null)
		{
			//	Create a ArrayList of the Type PhotoBucket.
			aPhotoBucketList = new ArrayList<PhotoBucket>();

			for (int i = 0; i < pListNames.length; i++)
			{
				PhotoBucket bucket = new PhotoBucket(mContext);
				aPhotoBucketList.add(bucket);

				// Each entry name in the base path becomes the path that load() reads.
				bucket.setPath(pListNames[i]);
			}
		} else {
			Log.e(TAG, "Base directory does not exist or there is no data in file");
		}

		return aPhotoBucketList;
	}

	/**
	 * The Function creates Photo Object and adds to PhotoVector
	 * @return true if the Photo object are 
	 * successfully added to the Vector
	 */
	public boolean load() {
		if (mPath == null)
		{
			Log.e(TAG, " Path is null");
			return false;
		}

		CacheFilePath aCacheFilePath = new CacheFilePath(mContext);

		// Entries found here are appended; the vector is not cleared first.
		File pList = new File(aCacheFilePath.basePath(mContext) + "/" + mPath + "/");

		File[] pbList = pList.listFiles();

		//	Check if the folder names are available
		if (pbList != null)
		{
			for (int i = 0; i < pbList.length; i++)
			{
				Photo aPhoto = new Photo();

				aPhoto.mUserId = "Jordan Blake";
				aPhoto.mFilename = pbList[i].getName();
				aPhoto.mUrl = pbList[i].getPath();
				aPhoto.mMimeType = "image/png";
				aPhoto.mMediaType = "Photo";
				aPhoto.mRating = 0;
				// Ids are 1-based positions in the directory listing, so they change when files
				// are added or removed.
				aPhoto.mMediaItemId = String.valueOf(i + 1);
				aPhoto.mState = "on";
				aPhoto.mRequiredMemory = (int) pbList[i].length();

				//the file date is stored as the created date
				Date lastModDate = new Date(pbList[i].lastModified());

				aPhoto.mCreatedAt = lastModDate.toString();
				aPhoto.mModifiedAt = lastModDate.toString();
				mPhotoVector.add(aPhoto);
			}

			// True even for an empty directory; false only when the folder cannot be listed.
			return true;
		} else {
			return false;
		}
	}

	public void onSuccess(String aJson)
	{
		// Hopefully won't be used.
	}

	public void onFailure(String msg)
	{
		// Hopefully won't be used.
	}

	public void onFetchFileTaskSuccess(String path)
	{
		pCount++;
		if (pCount < 6) {
		addToDefPhotos(path);
		}
		// The delegate is notified once this reaches zero: of a failure if any fetch failed, else
		// of completion.
		mFetcherCountdown --;
		if ((null != mDelegate) && (mFetcherCountdown == 0))
		{
			if (mFetchFailed)
				onBucketFailed();
			else
				onBucketComplete();
		}
	}

	public void onFetchFileTaskError(String errorMsg)
	{
		Log.e(TAG, "Failed retrieving file with drawable [" + errorMsg + "]");

		// A failed fetch is reported once, when the last fetch of the bucket has ended, so the
		// delegate hears of one failure and of no completion.
		mFetchFailed = true;
		mFetcherCountdown --;
		if (mFetcherCountdown == 0)
		{
			Log.e(TAG, "Bucket Complete (in failed) . . . ");

			// In this case, something has gone wrong.
			onBucketFailed();
		}

	}

	public void onBucketComplete()
	{
		if (null != mDelegate)
		{
			// Completion counts as success only when the vector size still matches the count taken
			// when fetching started.
			if (mPhotoVector.size() == mNumberOfFilesExpected)
			{
				mDelegate.onBucketComplete();
			} else {
				mDelegate.onBucketFailed();
			}
		}
	}

	public void onBucketFailed()
	{
		if (null != mDelegate)
		{
			mDelegate.onBucketFailed();
		}
	}

	public int loadFromDirectory(String dir)
	{
		int ret = 0;

		File fh = getDirectoryFileHandle(dir);

		if (null != fh)
		{
			// If the directory is empty, try to put some default images into this . . .
			String[] list = fh.list();
			if (list.length < 1)
			{
				if (setupDefaultImages())
				{
					// Use as basis of next computation
					fh = getDirectoryFileHandle(dir);
				} else {
					Log.e(TAG, "Could not stage default images");
					return ret;
				}
			}

			// Clear out the list
			mPhotoVector.clear();

			for (String filename : fh.list())
			{
				// Only image extensions are counted, but every file is still added to the vector.
				// The match is case-sensitive, so ".JPG" is not counted.
				ret += isImage(filename)?1:0;

				// Now insert it into the photo vector
				Photo photo = new Photo();

				photo.mFilename = filename;
				photo.mFile = filename;
				// A null URL is what makes the fetch loop count this photo as done without
				// downloading it.
				photo.mUrl = null;	// No URL equates to default image (default path is the directory)

				photo.mNewFlag = true;			// this is a fabrication

				photo.mState = "0";
				photo.mRating = 0;

				// Record the size of the file in the directory
				File file = new File(fh, filename);

				photo.mFilesize = (int) file.length();
				//	Add the Photo object to the Vector
				mPhotoVector.add(photo);
			}
		}

		return ret;
	}

	private File getDirectoryFileHandle(String dir)
	{
		File fh = new File(dir);
		File ret = fh;

		if ((!fh.exists()) || (!fh.isDirectory()))
		{
			Log.e(TAG, "[" + dir + "] is not a directory");
			ret = null;
		} 

		return ret;
	}

	public static boolean isImage(String fname)
	{
		// TODO:  add others like tiff, bmp, whatnot
		return ((null != fname) 
				&& (	(fname.endsWith(".jpg")) 
						||  (fname.endsWith(".png"))
						||  (fname.endsWith(".gif"))
						||  (fname.endsWith(".jpeg"))
		)
				);
	}

	public static boolean setupDefaultImages()
	{
		return true;
	}

	/**
	 * Always returns true; a file that cannot be deleted stays in place silently.
	 */
	public boolean removeDefaultImages()
	{
		// Be pragmatic and use indices
		int[] resList = { 0,1,2,3,4};

		for (int i : resList)
		{
			// The indices and name pattern must stay in step with addToDefPhotos.
			String local =  CacheFilePath.localDir() + PHOTO_SUB_DIRECTORY + "/_def_photo_" + i + ".jpg";
			File fh = new File(local);
			if (fh.exists())
			{
				fh.delete();
			}
		}
		// The next photos seen make the default set again
		pCount = 0;

		return true;
	}

	//  Save the json under a specific filename . . . 
	public boolean saveJson(String id, String aJson) {
		boolean result = true;

		// Null or empty id or json is refused and returns false.
		if ((id != null) && (id.length() >= 1) && (aJson != null) && (aJson.length() >= 1))
		{
			// Find the file name for the json and make sure the directory is in place
			String fname = CacheFilePath.localFilenameForFeedJson(id);
			if ((fname != null) && (fname.length() >= 1))
			{
				// Get a handle to make sure the directory is in place
				File fh = new File(CacheFilePath.localPathForFeedJson());
				// Creates the feed json directory when missing before writing into it.
				fh.mkdirs();

				// Write it out
				File file = new File(fname);
				try
				{
					FileUtils.writeStringToFile(file, aJson, "utf-8");
				}
				catch (IOException e)
				{
					// In this case, couldn't write it, may be bad bacon.
					Log.e(TAG, "Trouble saving the json file [" + fname + "] [" + e + "]" );
					result = false;
				}
			} else {
				Log.e(TAG, "Cannot convert to local filename, null");
				result = false;
			}
		} else {
			Log.e(TAG, "Cannot save null");
			result = false;
		}

		return result;
	}

	//  Load the json . . .
	public String loadJson(String id) {
		String data = null;

		String fname = CacheFilePath.localFilenameForFeedJson(id);
		if ((fname != null) && (fname.length() >= 1))
		{
			File fh = new File(fname);

			if ((!fh.exists()) || (!fh.canRead()))
			{
				// Only logged; the read below still runs and reports its own error
				Log.e(TAG, "File [" + fname + "] [" + "cannot read]");
			}

			try
			{
				data = FileUtils.readFileToString(fh);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error reading from file [" + fname + "]  [" + e + "]");
				data = null;
			}

			// An empty file is only logged and returned as an empty string, which callers treat
			// like no json.
			if ((data != null) && (data.length() < 1))
			{
				Log.e(TAG, "Got back no data from the file [" + fname + "]");
			}

		} else {
			Log.e(TAG, "Cannot convert to local filename, null");
			data = null;
		}

		return data;
	}



	public boolean addToDefPhotos(String path)
	{
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			in = new FileInputStream(path);
			byte[] buff = new byte[1024];
			int read = 0;
			// pCount 1 through 5 maps to _def_photo_0.jpg through _def_photo_4.jpg, the same
			// indices removeDefaultImages deletes.
			String fname = CacheFilePath.localDir() + PHOTO_SUB_DIRECTORY + "/_def_photo_" + (pCount - 1) + ".jpg";
			out = new FileOutputStream(fname);
			while((read = in.read(buff))>0)
			{
				out.write(buff,0,read);
			}
			in.close();
			out.close();
			return true;
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "File does not exist [" + e + "]");
		}
		catch (IOException e)
		{
			Log.e(TAG, "IO Exception writing file [" + e + "]");
		}
		finally
		{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		return false;
	}

	public static final String KEY_API_PHOTO_FEED = "fetchPhotoFeed";
	public static final String KEY_API_PHOTO_FEED_ID = "fetchPhotoFeedId";
	public static final String PHOTO_SUB_DIRECTORY = "/zalriria/.data/photos";

	/**
	 * Static, so each new bucket replaces the context used by all instances.
	 */
	public static Context mContext = null;

	//	Photo Vector to store the mediaItems in the Pbucket
	public PhotoVector mPhotoVector = null;

	//	Name of the PhotoBucket Folder
	String mPath = null;

	//	Preferences object will be used to fetch the network speed
	Preferences mPrefs = null;

	private ExecutorService mImagePipelineTask = null;
	private FetchFileTask mFetchFileTask = null;

	// Fetching delegate
	private PhotoBucketFetchDelegate mDelegate = null;

	// Fetcher countdown
	private int mFetcherCountdown = 0;

	// Set when a fetch of this bucket failed
	private boolean mFetchFailed = false;

	// Needed for additional verification, the number of files expected.
	private int mNumberOfFilesExpected = 0;

	public static final int RESULT_SUCCESS = 1001;
	private static final boolean showAllPhotoBucketDebug = false;

	// When set, rewrite https image URLs to http before fetching
	private boolean mConvertToHTTPfromHTTPS = false;

	/**
	 * Static; counts the photos seen since the default copies were last removed, so at most five
	 * default copies are made.
	 */
	public static int pCount = 0;
}
