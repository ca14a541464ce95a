/*
 * Callbacks ApiActivity invokes on the main thread with body or error.
 */
package com.zalriria.android.book;

public abstract interface ApiActivityDelegate {

	// Public interface
	public void onApiTaskSuccess(String aResult);
	public void onApiTaskError(String aErrorMsg);

}
