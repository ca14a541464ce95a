package com.zalriria.android.princesses.web;

import android.util.Log;
import android.webkit.WebView;

	class MyJavaScriptInterface {
		
		public static boolean DEBUG = false;
	    WebView mWebView;
	 
	    /** Instantiate the interface and keep the web view. */
	    public MyJavaScriptInterface(WebView aWebView) {
	        mWebView = aWebView;
	    }
	    
	    /**
	     * Log the page HTML in 500-character chunks when debugging.
	     */
	    public void showHTML(String html) {
	        if (html.length()>0) {
	        	int i;
	        	for (i=0; i+500<html.length(); i+=500) {
	        		if(DEBUG) Log.d("DEBUG -- MJSInterface", html.substring(i,i+500));
	        	}
        		if(DEBUG) Log.d("DEBUG -- MJSInterface", html.substring(i));
	        }
	    }
	}
