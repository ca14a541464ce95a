/*
 * Declares one no-argument callback, onFinishUpdate, for implementers to receive.
 */
package com.zalriria.android.princesses.playground;

public interface PagerAdapterDelegate {
	
	void onFinishUpdate();
	
}
