package com.zalriria.android.bitmaps;

import android.graphics.Bitmap;

/**
 * Tells how much memory a bitmap holds.
 */
public class BitmapSizer {
	public static int getSizeInBytes(Bitmap aBitmap) {
		if (aBitmap == null || aBitmap.isRecycled()) {
			return 0;
		}
		return aBitmap.getRowBytes() * aBitmap.getHeight();
	}
}
