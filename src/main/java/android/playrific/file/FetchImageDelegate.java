package android.playrific.file;

import android.graphics.drawable.Drawable;

/**
 * Told by FetchImageTask, on the main thread, how an image fetch ended. The task is passed so
 * that callers running several fetches can tell them apart.
 */
public interface FetchImageDelegate {

	/** The image arrived as aDrawable */
	public void onFetchImageSuccess(FetchImageTask aTask, Drawable aDrawable);

	/** The image could not be had; aDrawable is the error image to show instead */
	public void onFetchImageError(FetchImageTask aTask, Drawable aDrawable);
}
