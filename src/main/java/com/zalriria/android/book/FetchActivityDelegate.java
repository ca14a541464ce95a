/*
 * Main-thread callbacks from FetchActivity, each given the finished task and its drawable, null on
 * error.
 */
package com.zalriria.android.book;

import android.graphics.drawable.Drawable;

public abstract interface FetchActivityDelegate {

	// Public interface
	public void onFetchActivitySuccess(FetchActivity aFetch, Drawable aResult);
	public void onFetchActivityError(FetchActivity aFetch, Drawable aResult);

}
