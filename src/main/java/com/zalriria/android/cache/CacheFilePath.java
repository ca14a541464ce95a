package com.zalriria.android.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalriria.common.item.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Maps URLs, items and package names to files under the local data directory. It also tracks one
 * cached video at a time: mLocalFileName, mFullPath and mUrl are overwritten by each getFullPath,
 * size check, protect or unProtect.
 */
public class CacheFilePath {

	public static final String _feed = "_feed_";
	public static final String _app = "_app_";
	public static final String _item = "_item_";
	public static final String _protect = "_nodelete_";

	private final String _prefix = "_cache_";
	private static boolean DEBUG = false;
	
	// Context shared by all instances; set by the constructor.
    public static Context mContext=null;
    private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	
	String mLocalFileName = null;
	public String mFullPath = null;
	URL mUrl = null;

	private boolean showAllDebugInfo = false;
	
	/**
	 * Each construction replaces the static context that localDir and the static path helpers
	 * depend on. Until one instance exists, localDir returns null.
	 */
	public CacheFilePath(Context aContext) {
		mContext = aContext;
	}

	// For a video, this routine will get a name to check if we have that file locally. This will not have a full path.
	public String getLocalMP4FileName() {
		return mLocalFileName;
	}

	// Given the original images file name, compute how it will look locally.
	public static String localImgFilename(final String url) {
		String prefix = "Img_";
		return localPrefixFilename(prefix, url);
	}

	// Given an item, compute where its json will be stored locally.
	public static String localItemFilename(final Item item) {
		String prefix = "Item_";
		final String filename = localDir() + "/zalriria/.data/" + prefix + item.id() + ".json";
		return filename;
	}

	/**
	 * Each book gets its own folder named by its id, e.g. book 42 gives .data/books/42/42.json.
	 */
	public static String localBookItemJson(final String bookID) {
		if (DEBUG) Log.d("DEBUG -- CacheFileTask", "Book JSON storage path" +localDir() + "/zalriria/.data/books/" + bookID + "/" +bookID +".json");
		return localDir() + "/zalriria/.data/books/" + bookID + "/" +bookID +".json";
	}

	// Given the a package name, compute how its icon will look locally.
	public static String localImgFilenameForApp(String pkg) {
		String prefix = "App_Img_";
		// Dots become underscores, e.g. com.example.app gives App_Img_com_example_app.png. No
		// directory is included.
		final String ret = prefix + pkg.replace('.', '_') + ".png";
		return ret;
	}

	// Make sure a .nomedia file exists in the data directory so its contents are hidden from media scans.
	public static void checkDirectoryPermissions() {
		final String fname = localDir() + "/zalriria/.data/.nomedia";
		final File fh = new File(fname);
		if (!fh.exists()) {
			try {
				fh.createNewFile();
			} catch (IOException e) {
				System.err.println("   --- Cannot touch .nomedia file to hide files");
			}
		}
	}

	// Local filename of the profile picture of a Facebook user, known by their Uid.
	public String localFbUidFilename(final String fbUid) {
		final String prefix = "Fb_Img_";
		return localDir() + "/zalriria/.data/" + prefix + fbUid + ".png";
	}

	// Given the original images file name, compute how it will look locally.
	public static String localPreformattedFilename(final String url) {
		String prefix = "Fmt_";
		return localPrefixFilename(prefix, url);
	}

	// Given the original images file name, compute how it will look locally for an application.
	public static String localPreformattedFilenameForApp(String pkg) {
		String prefix = "Fmt_";
		return localDir() + "/zalriria/.data/" + prefix + localImgFilenameForApp(pkg);
	}

	// Local filename for the json of a feed.
	public static String localFilenameForFeedJson(String id) {
		return localPathForFeedJson() + "/"+ _feed + id + ".json";
	}
	
	// The directory where feed json files are stored.
	public static String localPathForFeedJson() {
		return localDir() + "/zalriria/.data/feeds";
	}

	/**
	 * Patterns are tried in this order and the first match decides the subfolder. For the first
	 * four, the name is everything after the pattern, so deeper segments survive:
	 * .../images/media/a/b.jpg with Img_ gives .data/Img_a/b.jpg. The last two keep only the final
	 * segment.
	 */
	public static String localPrefixFilename(final String prefix, final String url) {
		String ret;
		
		String patt1 = "/images/media/";
		String patt2 = "/homev2/folders/"; 
		String patt3 = "/images/folders/";
		String patt4 = "/assets/homev2/";
		String patt5 = "/photo/cache/";
		String patt6 = "/public/media/photo/";

		if (url.contains(patt1)) {
			final int start = url.indexOf(patt1) + patt1.length();
			final String name = url.substring(start);
			ret= localDir() + "/zalriria/.data/" + prefix + name;
		}
		else if (url.contains(patt2)) {
			final int start = url.indexOf(patt2) + patt2.length();
			final String name = url.substring(start);
			ret = localDir() + "/zalriria/.data/folders/" + prefix + name;
		}
		
		else if (url.contains(patt3)) {
			final int start = url.indexOf(patt3) + patt3.length();
			final String name = url.substring(start);
			ret= localDir() + "/zalriria/.data/folders/" + prefix + name;
		}
		else if (url.contains(patt4)) {
			final int start = url.indexOf(patt4) + patt4.length();
			final String name = url.substring(start);
			Log.w("DEBUG -- FetchFileTask","      Name [" + localDir() + "/zalriria/.data/hv2_" + prefix + name +"]" );
			ret= localDir() + "/zalriria/.data/hv2_" + prefix + name;
		}
		
		else if (url.contains(patt5)) {
			int start = url.lastIndexOf("/");
			String name = url.substring(start +1 );
			ret = localDir() + "/zalriria/.data/photos/" + prefix + name;
		}
		else if (url.contains(patt6)) {
			int start = url.lastIndexOf("/");
			String name = url.substring(start +1 );
			ret = localDir() + "/zalriria/.data/photos/" + prefix + name;
		}
		else {
			try {
				// Unmatched URLs are encoded whole, so slashes and colons become %2F and %3A and
				// cannot create subdirectories.
				ret = localDir() + "/zalriria/.data/odd_" + URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	public void unhide(URL aUrl) {
		final Sweeper sweep = new Sweeper(mContext);
		sweep.unhideOneFile(getLocalMP4FileNameHidden(aUrl));
	}
	
	public boolean hiddenVersionExists(URL aUrl) {
		final String hiddenName = getLocalMP4FileNameHidden(aUrl);
		final boolean ret;
		
		if (hiddenName == null || hiddenName.length() <=1 ) {
			ret = false;
		}
		else {
			final File fh = new File (hiddenName);
			ret = fh.exists();
		}
		
		return ret;
	}
	
	/**
	 * The hidden copy is the same bare name with -pr appended, e.g. _cache_Q61572847.mp4-pr.
	 */
	public String getLocalMP4FileNameHidden(URL aUrl) {
		String realPath = getLocalMP4FileName(aUrl);
		
		if (realPath == null || realPath.length() <=1 ) {
			return null;
		}
		else {
			return realPath + "-pr";
		}
	}

	// If a url came in, attempt to create the local video name if we know the video provider.
	private String getLocalMP4FileName(URL aUrl) {
		String path;
		String ret = null;

		if (aUrl == null) {
			Log.e(TAG, "URL is NULL");
		}
		else {
			path  = aUrl.getHost();
			if (path.contains("vimeo")) {
				final String data = parseVimeo(aUrl);
				if (data != null) {
					ret = formatLocalMP4(data);
				}
			}
			else {
				Log.e(TAG, "Uknown video provider [" + path + "]");
			}
		}
		return ret;
	}
	
	
	
	
	// === Lets start up methods which work on path provided
	public void unhide(final String path) {
		final Sweeper sweep = new Sweeper(mContext);
		sweep.unhideOneFile(path);
	}

	public boolean hiddenVersionExistsAbs(final String path) {
		final String hiddenName = path + "-pr";
		final boolean ret;
		
		if (hiddenName == null || hiddenName.length() <=1 ) {
			ret = false;
		}
		else {
			final File fh = new File (hiddenName);
			ret = fh.exists();
		}
		
		return ret;
	}

	// If path provided, attempt to create the local video name if we know the video provider.
	private String getLocalMP4FileName(final String path) {
		String ret = null;
		if (path == null) {
			Log.e(TAG, "Path is NULL");
		}
		else {
			if (path.contains("vimeo")) {
				final String data = parseVideoId(path);
				if (data != null) {
					ret = formatLocalMP4(data);
				}
			}
		}
		return ret;
	}

	
	
	
	
	/**
	 * The video id becomes the cache name, e.g. 61572847 gives _cache_Q61572847.mp4. The _cache_
	 * prefix is where protect and checkForProtectedPath insert _nodelete_.
	 */
	private String formatLocalMP4(final String data) {
		mLocalFileName = _prefix + "Q" + data + ".mp4";
		return mLocalFileName;
	}
	
	private String parseVimeo(URL aUrl){
		final String storageFilename;
		final String path = aUrl.getPath();
		storageFilename = parseVideoId(path);
		return storageFilename;
	}

	// String path "/video/61572847"
	private String parseVideoId(final String path){
		String ret = null;
		final StringTokenizer st = new StringTokenizer(path, "/");
		if (st.countTokens() < 2) {
			Log.e(TAG, "Do not recognize path format [" + path + "]");
			ret = null;
		}
		else {
			while (st.hasMoreTokens()) {
				ret = st.nextToken();
			}
		}
		return ret;
	}

	public String getFullPath()	{
		return mFullPath;
	}
	
	// Given A url, see if a local video exists that would match.
	public String getFullPath(URL aUrl) {
		String ret;
		mLocalFileName = getLocalMP4FileName(aUrl);
		if (mLocalFileName == null) {
			ret = null;
		}
		else {
			mUrl = aUrl;
			ret = findStorage(mLocalFileName);
		}		
		return ret;
	}

	public String getFullPath(String path) {
		String ret;
		mLocalFileName = getLocalMP4FileName(path);
		if (mLocalFileName == null) {
			ret = null;
		}
		else {
			ret = findStorage(mLocalFileName);
		}
		return ret;
	}
	
	// Find where on sdcard or internal flash this file will live
	public static String localDir() {
		
		File path = Environment.getExternalStorageDirectory();
		
		String ret;
		
		if (mContext == null) {
			Log.e("DEBUG--CacheFilePAth", "Cannot get local directory. Context is null");
			ret = null;
		}
		else {
			if (path == null || path.canWrite() == false) {
				path = mContext.getFilesDir();
			}
			
			if (path == null || path.canWrite() == false) {
				path = mContext.getCacheDir();
			}
			
			ret = path.getAbsolutePath();
		}
		
		return ret;		
	}
	
	
	// Find where on sdcard or internal flash this file will live
	private String findStorage(String storagefilename) {
		
		String tPath ;
		File sdCard = null;
		try {
			//Find the storage path
			sdCard = Environment.getExternalStorageDirectory();
			if (sdCard == null) {
				mFullPath = mContext.getFilesDir()+ "/" + storagefilename;
			}
			else {
				tPath = localDir() + "/zalriria/.data/";
				mFullPath = tPath + storagefilename;

				File dir = new File(tPath);
				if (dir.exists() == false ) {
					dir.mkdirs();
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception " + e + "]");
			return null;
		}

		// Must run after mFullPath is assigned, because it may swap in the _nodelete_ variant.
		checkForProtectedPath(mFullPath);
		
		return mFullPath;
	}

	
	//Navigate to where the data should live on the SD card.
	public static String basePath(Context aContext) {
		String ret = null;
		try {
			//Find the storage path
			final File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard == null) {
				ret = aContext.getFilesDir().toString();
			}
			else {
				ret = sdCard.getAbsolutePath() + "/zalriria/.data";
			}
		}
		catch (Exception e) {		
		}
		return ret;
	}
	
	

	public URL getUrl() {
		return mUrl;
	}
	
	public boolean exists(URL aUrl) {
		if ( getFullPath(aUrl) == null) {
			return false;
		}
		else {
			return existsP();
		}
	}

	public boolean exists(final String path) {
		if ( getFullPath(path) == null) {
			return false;
		}
		else {
			return existsP();
		}
	}

	public boolean exists(final String path, boolean check) {
		if (getFullPath(path) == null) {
			return false;
		}
		else {
			return existsP(check);
		}
	}
	
	// Determine if the hidden version of the file exists locally and can be read.
	private boolean existsP(boolean check) {
		final File fh = new File(getFullPath());
		final File fhn = new File(fh.getPath() + "-pr");
			
		if (showAllDebugInfo ) Log.v(TAG, "  Checking existence of ["
				+ getFullPath() +"]"
				+ "  exists [" + fh.exists() + "]"
				+ "  canRead [" + fh.canRead() + "]");
		
		return (fhn.exists() && fhn.canRead());
	}
	
	// Determine if the file exists locally and can be read.
	private boolean existsP() {
		final File fh = new File(getFullPath());
			
		if (showAllDebugInfo ) Log.v(TAG, "  Checking existence of ["
				+ getFullPath() +"]"
				+ "  exists [" + fh.exists() + "]"
				+ "  canRead [" + fh.canRead() + "]");
		
		return (fh.exists() && fh.canRead());
	}
	
	// This is provided for code to ask what is the size filename for the cached item
	public String getSizeFullPath() {
		return (mFullPath == null)?null:convertToSizeFilePath(mFullPath);
	}

	// This method is provided to get the size filename for any local name that we want to check.
	public static String convertToSizeFilePath(final String path) {
		String ret = null;

		if (path != null) {
			if (path.endsWith(".mp4")) {
				ret = path.replace(".mp4", ".size");
			}
			else if (path.endsWith(".mp4-pr")) {
				ret = path.replace(".mp4-pr", ".size");
			}
		}
		return ret;
	}
	
	public boolean correctSize(URL aUrl) {
		if (showAllDebugInfo ) Log.w(TAG, "Checking on file SIZE for URL [" + ((aUrl== null)?null:aUrl.getFile()) + "]");
		if (aUrl == null || getFullPath(aUrl) == null) {
			return false;
		}
		else {
			final String absPath = getFullPath(aUrl);
			if (showAllDebugInfo ) Log.d(TAG, "~~~ Absolute Path for ["+aUrl+"]  is [" +absPath + "]");
			return correctSizeAbsPath(absPath);
		}
	}

	public boolean correctSize(final String path) {
		if (showAllDebugInfo ) Log.i(TAG, "Checking on file SIZE for PATH [" + path + "]");
		if (path == null || getFullPath(path) == null) {
			return false;
		}
		else {
			final String absPath = getFullPath(path);
			if (showAllDebugInfo ) Log.d(TAG, "~~~ Absolute Path for ["+path+"]  is [" +absPath + "]");
			return correctSizeAbsPath(absPath);
		}
	}
	
	/**
	 * Falls back to the hidden -pr copy only for .mp4 paths. When the check runs, mFullPath is
	 * left pointing at the file that was actually examined.
	 */
	public boolean correctSizeAbsPath(String path) {
		boolean ret = false;
		if (showAllDebugInfo ) Log.i(TAG, "Checking on file SIZE for Abs PATH [" + path + "]");
		if (path != null) {
			File fh = new File(path);
			if (fh.canRead() == true) {
				mFullPath = path;
				ret = correctSizeP();
			}
			else {
				// If the file was bad, it could have been hidden. So check to look for the hidden version and set the path
				if (showAllDebugInfo) Log.i(TAG, "Checking for hidden version of the file [" + path + "] which is [" + path + "-pr]");
				if (path.endsWith(".mp4")) {
					if (hiddenVersionExistsAbs(path)) {
						mFullPath = path + "-pr";
						ret = correctSizeP();
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The size file holds four big-endian bytes, as written by storeContentSize. For example, 00
	 * 20 00 00 decodes to 2097152. A missing or unreadable size file returns false.
	 */
	private boolean correctSizeP() {
		boolean ret = false;
		String szfile = getSizeFullPath();
		if (szfile == null) {
			Log.e(TAG, "Could not find size file name for [" + mFullPath + "]");
		}
		else {
			int contentSize = 0;
			int b = 0;
			if (showAllDebugInfo ) Log.i(TAG, "Opening size file [" + szfile + "]");
			FileInputStream in = null;
			try {
				in = new FileInputStream(szfile);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not open size file [" + szfile + "]  [" + e + "]");
				return ret;
			}

			if (showAllDebugInfo ) Log.i(TAG, "Reading from size file [" + szfile + "]");
			if (in != null) {
				// Starts zeroed, so a short read leaves the unread low bytes as zero.
				final byte[] contents = ByteBuffer.allocate(4).putInt(0).array();
				try {
					b = in.read(contents);
				} catch (IOException e) {
					Log.e(TAG, "Could not read from size file [" + szfile + "]  [" + e + "]");
					return ret;
				}
				finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				// The byte count from read is discarded and b is reused to accumulate the decoded
				// size.
				b = 0;
				for (int i=0; i<4;i++) {
					final int shift = (4-1-i) *8;
					b += (contents[i] & 0x000000FF) << shift;
				}
				if (showAllDebugInfo ) Log.w(TAG, " =======>  Size of content on server is [" + b + "]");
				contentSize = b; // we may not know what this is yet.
			}
			// Now that we know the size from the content on server, let's compare.
			File fh = new File(getFullPath());
			
			// If the plain .mp4 is gone but a -pr copy exists, the hidden copy's length is
			// compared instead.
			if (fh.exists()== false && getFullPath().endsWith(".mp4")) {
				if (hiddenVersionExistsAbs(getFullPath())) {
					Log.i(TAG, "Checking for hidden version of the file [" + getFullPath() + "-pr]");
					fh = new File(getFullPath() + "-pr");
				}				
			}
			if (showAllDebugInfo ) Log.w(TAG, " =======>  Local file size is           [" + fh.length() + "]");

			if (contentSize == 0) {
				// We never got a real content size, so fall back to a minimum file size of 2 MB
				ret = fh.length() >= 2097152L;
			}
			else {
				// A local file longer than the recorded size still passes; only a shorter one
				// fails.
				ret = fh.length() >= contentSize;
			}
		}
		return ret;
	}

	/**
	 * Overwrites the .size sibling of the path with four big-endian bytes, e.g. 2097152 is written
	 * as 00 20 00 00. Paths not ending in .mp4 or .mp4-pr write nothing. Errors are only logged.
	 */
	public static void storeContentSize(int size, String fullPath) {
		String TAG = "DEBUG -- CacheFilePath";
    	new CacheFilePath(mContext);

    	String fname = convertToSizeFilePath(fullPath);
		if (fname != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fname, false);
				final byte[] bytes = new byte[4];
				bytes[3] = (byte) (size & 0xff);
				bytes[2] = (byte) ((size >> 8) & 0xff);
				bytes[1] = (byte) ((size >> 16) & 0xff);
				bytes[0] = (byte) ((size >> 24) & 0xff);
				
				out.write(bytes);
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "Cannot create size file for [" + fullPath + "]  [" + e + "]");
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}

	
	/**
	 * Moves the file so that _nodelete_ follows _cache_, e.g. _cache_Q1.mp4 becomes
	 * _cache__nodelete_Q1.mp4. Any file already at the target is deleted first. Returns true if
	 * the file was already protected. Returns false if the new file is missing or the old one
	 * still exists.
	 */
	public boolean protect(final File fh) {
		boolean ret = true;
		if (fh == null) {
			ret = false;
		}
		else {
		    String name = fh.getPath();
		    if (name.contains(_protect)) {
		    	// its already protected.. leave alone
		    }
		    else {
		    	final int insertPoint = name.indexOf(_prefix) + _prefix.length();
		    	final String meat = name.substring(insertPoint);
		    	final String newPath = name.substring(0, insertPoint) + _protect + meat;
		    	mFullPath = newPath;
		    	mLocalFileName =_prefix + _protect + meat;
		    	
		    	// delete it just in case
		    	final File ret1 = new File(newPath);
		    	if (ret1.exists()) {
		    		ret1.delete();
		    	}

		    	fh.renameTo(ret1);
		    	final File chk = new File(name);
		    	if (ret1.exists() == false || chk.exists() == true) {
		    		ret = false;
		    	}
		    }
		}
		return ret;
	}
	
	/**
	 * Reverses protect by removing the first _nodelete_ and renaming, replacing any file already
	 * there. A path without the marker is left as is and returns true.
	 */
	public boolean unProtect(final File fh) {
		boolean ret = true;
		if (fh == null) {
			ret = false;
		}
		else {		
			final String name = fh.getPath();
		    if (name.contains(_protect)) {
		    	final int deletePoint = name.indexOf(_protect) + _protect.length();
		    	final String meat = name.substring(deletePoint);
		    	final String newPath = name.substring(0, name.indexOf(_protect) ) + meat;
		    	mFullPath = newPath;
		    	mLocalFileName =_prefix + meat;
		    	
		    	// delete it just in case
		    	final File ret1 = new File(newPath);
		    	if (ret1.exists()) {
		    		ret1.delete();
		    	}

		    	fh.renameTo(ret1);

		    	final File chk = new File(name);
		    	if (chk.exists() == true || ret1.exists() ==false) {
		    		ret = false;
		    	}
		    }
		}
	    
	    return ret;
	}
	
	// If a local path is provide, check the local path to see if it has protection. If it does return the protected version.
	public void checkForProtectedPath(final String path) {
		if (path != null) {
			if (!path.contains(_protect)) {
		    	final int insertPoint = path.indexOf(_prefix) + _prefix.length();
		    	final String meat = path.substring(insertPoint);
		    	final String newPath = path.substring(0, insertPoint) + _protect + meat;

		    	final File ret1 = new File(newPath);
		    	if (ret1.canRead() == true) {
		    		mFullPath = newPath;
		    		mLocalFileName =_prefix +_protect + meat;
		    	}
		    }
		}
	}

	/**
	 * Collects full paths of files in the data directory whose names start with Item_. A missing
	 * or unlistable directory gives an empty list.
	 */
	public static List<String> getVideoFilenames() {
		String prefix = "Item_";

		List<String> paths = new ArrayList<String>();
		final File file = new File(localDir() + "/zalriria/.data/");
		final File[] files = file.listFiles();
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].getName().startsWith(prefix)) {
					paths.add(files[i].getPath());
				}
			}
		}
		return paths;
	}
}
