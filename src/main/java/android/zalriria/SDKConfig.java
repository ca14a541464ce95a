package android.zalriria;

import android.content.Context;
import android.os.Build;

/**
 * The platform version the application runs on.
 */
public class SDKConfig {
	Context mContext;

	public SDKConfig(Context aContext) {
		mContext = aContext;
	}

	public static int sdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
