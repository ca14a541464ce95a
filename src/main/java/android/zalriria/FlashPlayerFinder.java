/*
 * Reports whether the Flash Player package is installed: the package manager's lookup of its info
 * succeeds when present and throws NameNotFoundException when absent.
 */
package android.zalriria;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the Flash Player application is installed.
 */
public class FlashPlayerFinder {
	private static final String FLASH_PACKAGE = "com.adobe.flashplayer";
	Context mContext;

	public FlashPlayerFinder(Context aContext) {
		mContext = aContext;
	}

	public boolean isFlashInstalled() {
		try {
			mContext.getPackageManager().getPackageInfo(FLASH_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
