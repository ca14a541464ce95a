package com.zalriria.android.book;

import android.content.Context;

import java.util.Vector;

/**
 * A vector of pages whose dump logs each non-null page in order.
 */
public class PageVector extends Vector<Page> {

	public static final long serialVersionUID = 100001L;

	// Logging tag
	public final String TAG = "DEBUG--";
	Context mContext;

	//Turn on DEBUG logging?
	private static final boolean DEBUG = false;

	// Dump every page in the vector
	public void dump() {

		for (int i=0; i<this.size(); i++) {
			Page mPage = this.get(i);
			if (mPage != null) {
				mPage.dump();
			}
		}
	}
	
}
