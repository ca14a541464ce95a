package android.playrific.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zalriria.android.bitmaps.BitmapManager;
import com.zalriria.android.princesses.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Fetches one image, such as a child's avatar, in the background and hands it to the delegate as
 * a drawable on the main thread. The URL is given to the constructor; execute may name it again.
 * When the image cannot be had the delegate gets the load_error drawable instead.
 */
public class FetchImageTask extends AsyncTask<String, Void, Drawable> {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private Context mContext = null;
	private String mUrl = null;
	private FetchImageDelegate mDelegate = null;

	public FetchImageTask(Context aContext, String aUrl) {
		super();
		mContext = aContext;
		mUrl = aUrl;
	}

	public void setDelegate(FetchImageDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	@Override
	protected Drawable doInBackground(String... aUrls) {
		Thread.currentThread().setName("FetchImageTask");

		// A URL given to execute wins over the one given to the constructor
		String url = (aUrls != null && aUrls.length > 0 && aUrls[0] != null) ? aUrls[0] : mUrl;
		if (url == null) {
			Log.e(TAG, "No image URL to fetch");
			return null;
		}

		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			if (DEBUG) Log.d(TAG, "Fetching image [" + url + "]");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered [" + code + "]");
			}

			in = connection.getInputStream();
			byte[] data = IOUtils.toByteArray(in);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				throw new IOException("Not an image");
			}

			BitmapManager.registerBitmap(url, bitmap);
			return new BitmapDrawable(mContext.getResources(), bitmap);
		} catch (Exception e) {
			Log.e(TAG, "Cannot fetch image [" + url + "] [" + e + "]");
			return null;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of memory fetching image [" + url + "]");
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Drawable aDrawable) {
		super.onPostExecute(aDrawable);

		if (mDelegate == null) {
			return;
		}

		if (aDrawable != null) {
			mDelegate.onFetchImageSuccess(this, aDrawable);
		} else {
			mDelegate.onFetchImageError(this, mContext.getResources().getDrawable(R.drawable.load_error));
		}
	}
}
