package com.zalriria.common.photo;

import android.content.Context;

import java.util.Vector;

/**
 * The photos of a bucket, in order. dump logs each non-null photo.
 */
public class PhotoVector extends Vector<Photo> {

	private static final long serialVersionUID = 100001L;

	Context mContext;

	public PhotoVector(Context aContext) {
		super();
		mContext = aContext;
	}

	// Dump every photo in the vector
	public void dump() {
		for (int i = 0; i < size(); i++) {
			Photo photo = get(i);
			if (photo != null) {
				photo.dump();
			}
		}
	}
}
