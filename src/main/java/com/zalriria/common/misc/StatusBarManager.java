package com.zalriria.common.misc;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Hides the status bar while a screen of the playground shows.
 */
public class StatusBarManager {
	Context mContext;

	public StatusBarManager(Context aContext) {
		mContext = aContext;
	}

	public void disable() {
		if (mContext instanceof Activity) {
			((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
