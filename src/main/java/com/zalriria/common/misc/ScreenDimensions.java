/*
 * Reads the display's pixel width and height into static fields on construction, so every reader
 * sees the values from the latest instance made.
 */
package com.zalriria.common.misc;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels, read when constructed.
 */
public class ScreenDimensions {
	public static int mScreenWidth;
	public static int mScreenHeight;

	public ScreenDimensions(Context aContext) {
		DisplayMetrics metrics = aContext.getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
	}
}
