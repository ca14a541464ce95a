/*
 * Keeps link navigation inside the same WebView: each URL the view would hand off is loaded into
 * that view and true is returned, with optional debug logging.
 */
package com.zalriria.android.princesses.web;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang.ClassUtils;

class CustomWebViewClient extends WebViewClient {
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public static boolean DEBUG = false;
	
	 	@Override
	 	public boolean shouldOverrideUrlLoading(WebView view, String url) {
     	if (DEBUG)
     		Log.d( TAG, "WebClient loading [" + url + "]" );
     	
	    	view.loadUrl(url);
	    	return true;
	 	}
}
