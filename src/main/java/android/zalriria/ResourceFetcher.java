/*
 * Turns a raw resource into a Drawable: the resource stream is decoded into a Bitmap with the
 * requested sample size and wrapped in a BitmapDrawable. If that bitmap is found already recycled,
 * a garbage collection is requested and the resource is decoded once more. Each failure this class
 * checks for along the way gives a null result. The three constructors differ only in their
 * argument type, and each stores it as the context whose resources are read.
 */
package android.zalriria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalriria.android.princesses.playground.PlaygroundActivity;
import com.zalriria.android.princesses.server.ServerSessionActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Loads raw resources as drawables.
 */
public class ResourceFetcher {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	/**
	 * Context whose Resources supply the raw streams; all decoding depends on it being set by a
	 * constructor.
	 */
	Context mContext = null;
	
	public ResourceFetcher(Context aContext) {
		mContext = aContext;
	}
	
	public ResourceFetcher(PlaygroundActivity aContext) {
		mContext = aContext;
	}
	
	public ResourceFetcher(ServerSessionActivity aContext) {
		Log.i(TAG, "Creating ResourceFetcher");
		mContext = aContext;
	}
	
	public Drawable getResourceDrawable(int id) {
		// A sample factor of 1 decodes the resource at full resolution.
		return getResourceDrawable(id, 1);
	}
	
	public Drawable getResourceDrawable(int id, int sampleFactor) {
		Drawable drawable = null;
		InputStream is = mContext.getResources().openRawResource(id);
		if(is == null) {
			Log.d(TAG, "PASS 0 -- Cannot open an input stream for the resource [" + id + "]");
			drawable = null;
		}
		else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = true;
			opts.inPurgeable = true;
			// A factor of 4 decodes a 1000x800 image as roughly 250x200, a sixteenth of the
			// pixels; the decoder rounds factors down to a power of two.
			opts.inSampleSize = sampleFactor; //the higher the scalar the more low resolution
			Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
			if (bm == null) {
				Log.e(TAG, "PASS 1 -- Serious trouble, load error icon cannot be read in!");
				IOUtils.closeQuietly(is);
				drawable = null;
			}
			else {
				try {
					is.close();
				}
				catch (IOException e) {
				}
				if (bm == null) {
					Log.e(TAG, "Serious trouble, cannot wrap load error icon in BitmapDrawable!");
				}
				else {
					// This wrapper is built without Resources, unlike the one in the retry below,
					// so no screen density is applied to it.
					drawable = new BitmapDrawable(bm);
					if (drawable == null) {
						Log.e(TAG, "Serious trouble, cannot load in the load error icon!");
						drawable = null;
					}
					else {
						if (bm.isRecycled()) {
							// try once more after a garbage collection
							Log.w(TAG, " PASS 2 -- Error Loading Icon is recycled, trying to re-read it in");
							System.gc();
							is = mContext.getResources().openRawResource(id);
							// The retry decodes without the options above, so it yields the
							// full-size image whatever sample factor was asked for.
							bm = BitmapFactory.decodeStream(is);
							if (bm == null) {
								Log.e(TAG, "PASS 2 -- Serious trouble, load error icon cannot be read in!");
								IOUtils.closeQuietly(is);
								drawable = null;
							}
							else {
								try {
									is.close();
								}
								catch (IOException e) {
								}
								if (bm.isRecycled()) {
									Log.e(TAG, "PASS 2 -- Error Loading Icon is recycled, giving up!");
									drawable = null;
								}
								else {
									drawable = new BitmapDrawable(mContext.getResources(), bm);
									if (drawable == null) {
										Log.e(TAG, "PASS 2 -- Serious trouble, cannot wrap load error icon in BitmapDrawable!");
										drawable = null;
									}
									else {
										Log.w(TAG,"PASS 2 -- Success re-reading the icon");
									}
								}
							}
						}
					}
				}
			}
		}
		return drawable;
	}
}
