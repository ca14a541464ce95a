/*
 * Main-thread callbacks from FetchSoundFile, given only the finished task.
 */
package com.zalriria.android.book;

public abstract interface FetchSoundFileDelegate {

	// Public interface
	public void onFetchSoundFileSuccess(FetchSoundFile aFetch);
	public void onFetchSoundFileError(FetchSoundFile aFetch);

}
