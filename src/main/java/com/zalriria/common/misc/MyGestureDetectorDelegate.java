package com.zalriria.common.misc;

import android.view.View;

/**
 * Told by a MyGestureDetector which way the user flung.
 */
public interface MyGestureDetectorDelegate {

	/** Fling to the left: show the next page */
	public void onShowNext(View aView);

	/** Fling to the right: show the previous page */
	public void onShowPrevious(View aView);

	/** Fling upwards */
	public void onShowUp(View aView);

	/** Fling downwards */
	public void onShowDown(View aView);
}
