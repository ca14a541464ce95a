/*
 * Runs an HTTP GET off the main thread and reports the response body or an error text to a
 * delegate. doInBackground takes the URI string as params[0], executes the request, reads the
 * whole entity as a string, and records any failure or non-200 status in mErrorMsg. onPostExecute
 * then runs on the main thread and reads that shared field: null calls onApiTaskSuccess with the
 * body, otherwise onApiTaskError gets the message. Either callback fires only if setDelegate was
 * called before the task finished.
 */
package com.zalriria.android.book;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApiActivity extends AsyncTask<Object, Void, String> {

	private static Boolean DEBUG = false;
	
	// Instance properties
	Context mContext = null;
	HttpResponse httpResponse = null;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute; non-null means the
	 * run failed. AsyncTask allows one execute per instance, so it is never reset.
	 */
	String mErrorMsg = null;
	
	// Delegate
	ApiActivityDelegate mDelegate;

	//get the classname
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	// Constructor
	public ApiActivity(Context aContext) {
		this.mContext = aContext;
	}
	
	/**
	 * Set the delegate
	 * @param aDelegate The delegate that will receive the callback
	 */
	public void setDelegate(ApiActivityDelegate aDelegate) {
		this.mDelegate = aDelegate;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(Object... params) {
		HttpResponse response = null; 

		try {
			HttpClient httpClient = new DefaultHttpClient();
		    HttpGet request = new HttpGet();
		    request.setURI(new URI((String) params[0]));
		    // Network failures surface as IOException; ClientProtocolException is a subclass, so
		    // it must be caught before IOException.
		    response = httpClient.execute(request);
		} catch (URISyntaxException e) {
			mErrorMsg = "" + e;
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			mErrorMsg = "" + e;
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMsg = "" + e;
			e.printStackTrace();
			return null;
		}

		// default
        String json_string = null;
		
		try {
	        json_string = EntityUtils.toString(response.getEntity());
	        // An error status such as 404 or 500 is a failure, whatever its body
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	// Stores the status line text, e.g. "HTTP/1.1 404 Not Found". The body read above
	        	// is still returned, but onPostExecute sends only this message to the delegate.
	        	mErrorMsg = "" + response.getStatusLine();
	        }

		} catch (ParseException e) {
			mErrorMsg = "" + e;
			e.printStackTrace();
			Log.e("Parse Exception", "" + e);
		} catch (IOException e2) {
			mErrorMsg = "" + e2;
			e2.printStackTrace();
			Log.e("IO Exception 2", "" + e2);
		} catch (NullPointerException e3) {
			mErrorMsg = "" + e3;
			e3.printStackTrace();
			Log.e("NullPointerException Exception 3", "" + e3);
		}
		
		// Null when reading failed; it can be a non-null body even when mErrorMsg is set.
		return json_string;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String aResult) {
		super.onPostExecute(aResult);
				
		// Success or error is decided only by mErrorMsg, which is set by any failure above.
		if (mErrorMsg == null) {
			if (mDelegate != null) {
				mDelegate.onApiTaskSuccess(aResult);
			}
		} else {
			if (mDelegate != null) {
				mDelegate.onApiTaskError(mErrorMsg);
			}
		}
	}
	
}
