package com.zalriria.android.princesses.vimeo;

import android.net.Uri;
import android.util.Log;

/**
 * Takes URLs apart. extractDomain gives the host of a URL, e.g. "127.0.0.1" for
 * "http://127.0.0.1:8089/api".
 */
public class VimeoURLExtractor {

	private static final String TAG = "DEBUG -- VimeoURLExtractor";

	/**
	 * The host part of aUrl, without scheme, port or path; null when aUrl is null or names no host.
	 */
	public static String extractDomain(String aUrl) {
		if (aUrl == null) {
			Log.e(TAG, "Cannot extract the domain of a null URL");
			return null;
		}

		String host = Uri.parse(aUrl.trim()).getHost();
		if (host == null) {
			Log.e(TAG, "No domain in [" + aUrl + "]");
		}
		return host;
	}
}
