package com.zalriria.common.misc;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.apache.commons.lang.ClassUtils;

/**
 * Turns flings into page moves for its delegate: a fling to the left shows the next page, to the
 * right the previous one, upwards and downwards call onShowUp and onShowDown. Short or slow
 * movements are left alone. The detector sees only motion events, so the delegate gets no view
 * (null).
 */
public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private static final boolean DEBUG = false;

	/** Shortest movement, in pixels, that counts as a fling */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/** Slowest speed, in pixels per second, that counts as a fling */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private MyGestureDetectorDelegate mDelegate = null;

	public MyGestureDetector(MyGestureDetectorDelegate aDelegate) {
		mDelegate = aDelegate;
	}

	@Override
	public boolean onFling(MotionEvent aStart, MotionEvent aEnd, float aVelocityX, float aVelocityY) {
		if (aStart == null || aEnd == null || mDelegate == null) {
			return false;
		}
		float dx = aStart.getX() - aEnd.getX();
		float dy = aStart.getY() - aEnd.getY();
		if (DEBUG) Log.d(TAG, "Fling dx [" + dx + "] dy [" + dy + "] vx [" + aVelocityX + "] vy [" + aVelocityY + "]");

		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(aVelocityX) < SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}
			if (dx > 0) {
				mDelegate.onShowNext(null);
			} else {
				mDelegate.onShowPrevious(null);
			}
		} else {
			if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(aVelocityY) < SWIPE_THRESHOLD_VELOCITY) {
				return false;
			}
			if (dy > 0) {
				mDelegate.onShowUp(null);
			} else {
				mDelegate.onShowDown(null);
			}
		}
		return true;
	}
}
