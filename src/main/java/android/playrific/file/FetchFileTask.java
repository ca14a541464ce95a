package android.playrific.file;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalriria.android.cache.CacheFilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Downloads one URL in the background into the local file CacheFilePath.localImgFilename names
 * for it, then tells the delegate on the main thread: the path on success, a message otherwise.
 * The file is written under a temporary name first, so a broken download never looks cached.
 */
public class FetchFileTask extends AsyncTask<Uri, Void, String> {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private Context mContext = null;
	private FetchFileTaskDelegate mDelegate = null;
	private String mErrorMsg = null;

	public FetchFileTask(Context aContext) {
		super();
		mContext = aContext;

		// The cache paths need a context; set one if no CacheFilePath was made yet
		if (CacheFilePath.mContext == null && mContext != null) {
			new CacheFilePath(mContext);
		}
	}

	/**
	 * Starts the download of aUri; aDelegate hears how it ended.
	 */
	public void fetchUri(Uri aUri, FetchFileTaskDelegate aDelegate) {
		mDelegate = aDelegate;
		execute(aUri);
	}

	@Override
	protected String doInBackground(Uri... aUris) {
		Thread.currentThread().setName("FetchFileTask");

		if (aUris == null || aUris.length < 1 || aUris[0] == null) {
			mErrorMsg = "No URL to fetch";
			return null;
		}

		String url = aUris[0].toString();
		String path = CacheFilePath.localImgFilename(url);
		if (path == null) {
			mErrorMsg = "No local file name for [" + url + "]";
			return null;
		}

		File file = new File(path);
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}

			if (DEBUG) Log.d(TAG, "Fetching [" + url + "] into [" + path + "]");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered [" + code + "] for [" + url + "]");
			}

			in = connection.getInputStream();
			out = new FileOutputStream(part);
			IOUtils.copy(in, out);
			out.close();
			out = null;

			if (file.exists()) {
				file.delete();
			}
			if (!part.renameTo(file)) {
				throw new IOException("Cannot move the download to [" + path + "]");
			}
			return path;
		} catch (Exception e) {
			mErrorMsg = "Cannot fetch [" + url + "] [" + e + "]";
			Log.e(TAG, mErrorMsg);
			part.delete();
			return null;
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String aPath) {
		super.onPostExecute(aPath);

		if (mDelegate == null) {
			return;
		}

		if (aPath != null) {
			mDelegate.onFetchFileTaskSuccess(aPath);
		} else {
			mDelegate.onFetchFileTaskError(mErrorMsg);
		}
	}
}
