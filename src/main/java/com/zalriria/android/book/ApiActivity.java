package com.zalriria.android.book;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Background task that GETs the URL given as the first parameter and hands the response body text
 * to the delegate on the UI thread.
 */
public class ApiActivity extends AsyncTask<Object, Void, String> {

	private static Boolean DEBUG = false;
	
	// Instance properties
	Context mContext = null;
	HttpResponse httpResponse = null;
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
	public void setDelegate(BookActivity aDelegate) {
		// Accepts only a BookActivity, which must implement ApiActivityDelegate for this
		// assignment to compile.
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
		    // The first parameter must be a String holding the URL; any other type throws a
		    // ClassCastException out of the task.
		    request.setURI(new URI((String) params[0]));
		    response = httpClient.execute(request);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// default
        String json_string = null;
		
		try {
	        // A failed request reaches here with response still null, so the NullPointerException
	        // branch below is what records it in mErrorMsg.
	        json_string = EntityUtils.toString(response.getEntity());

		} catch (ParseException e) {
			mErrorMsg = e.getMessage();
			e.printStackTrace();
			Log.e("Parse Exception", "" + e);
		} catch (IOException e2) {
			mErrorMsg = e2.getMessage();
			e2.printStackTrace();
			Log.e("IO Exception 2", "" + e2);
		} catch (NullPointerException e3) {
			mErrorMsg = e3.getMessage();
			e3.printStackTrace();
			Log.e("NullPointerException Exception 3", "" + e3);
		}
		
		return json_string;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String aResult) {
		super.onPostExecute(aResult);
				
		// Success or error is decided only by mErrorMsg, which is set only by the body-reading
		// catches above.
		if (mErrorMsg == null) {
			if (mDelegate != null) {
				mDelegate.onApiTaskSuccess(aResult);
			}
		} else {
			if (mDelegate != null) {
				// On this path json_string was never assigned, so the delegate receives null.
				mDelegate.onApiTaskError(aResult);
			}
		}
	}
	
}
