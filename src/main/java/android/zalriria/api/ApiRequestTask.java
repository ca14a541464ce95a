/*
 * Sends one HTTP request off the UI thread and hands the response body, or null, to a delegate.
 * doInBackground builds either a POST with a JSON body or a form body, or a GET with query
 * parameters, adding format=json to the form or the query. It then executes the request with the
 * client shared by HttpAnchor, which must already have been built or the task returns null.
 * processResponse turns a 200 response into its body text, and onPostExecute passes that text to
 * the delegate set through setDelegate.
 */
package android.zalriria.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.zalriria.HttpAnchor;
import android.zalriria.SSLClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs an API request in the background. The parameters are the URL, the
 * HTTP verb (GET or POST) and then either "JSON" followed by the JSON body,
 * or name/value pairs passed as consecutive arguments.
 */
public class ApiRequestTask extends AsyncTask<Object, Void, String> {
	
	private	final String		TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	public	static boolean			DEBUG = false;
	Context					mContext = null;
	/**
	 * Kept as a field so that processResponse, which takes no arguments, can read the response of
	 * the last execute.
	 */
	HttpResponse			httpResponse = null;
	ApiRequestDelegate		mDelegate;
	
	public ApiRequestTask(Context aContext) {
		super();
		mContext = aContext;
	}
	
	public void setDelegate(ApiRequestDelegate aDelegate) {
		mDelegate = aDelegate;
	}
	
	@Override
	public String doInBackground(Object... aParams) {
		Thread.currentThread().setName("ServerAPI");
		try {
			String httpUrl = aParams[0].toString();
			String httpVerb = aParams[1].toString();
			HttpUriRequest request = null;
			
			if (httpVerb.equalsIgnoreCase("POST")) {
				request = new HttpPost(httpUrl);
				
			    HttpEntity bodyEntity = null;
			    if (aParams[2].toString().equalsIgnoreCase("JSON")) {
			    	bodyEntity = new StringEntity(aParams[3].toString(), "UTF-8");
			        ((StringEntity) bodyEntity).setContentType("application/json");
			    }
			    else {
			    	// This is only an initial capacity; the list grows as pairs are added.
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(aParams.length/2 - 1);
			    	
			    	nameValuePairs.add(new BasicNameValuePair("format", "json"));
			    	// Arguments from index 2 on are taken in pairs, and an unpaired last one is
			    	// dropped: for [url, POST, a, 1, b] only i = 2 runs, giving the body
			    	// format=json&a=1.
			    	for (int i = 2; i < aParams.length - 1; i+=2) {
			    		String paramName = "NULL";
			    		String paramValue = "NULL";
			    		if (aParams[i] == null) {
			    			paramName = "NULL";}
			    		else {
			    			paramName = aParams[i].toString();}
			    		
			    		if (aParams[i+1] == null) {
			    			paramValue = "NULL";
			    		}
			    		else {
			    			paramValue = aParams[i+1].toString();
			    		}
			    		if (DEBUG) { 
			    			Log.d(TAG, "PARAM = [" + paramName + "] ::: [" + paramValue + "]");}					/*DEBUG*/
			    		
			    		// Unlike the logged strings, a null name or value is passed on as null,
			    		// not as the text NULL.
			    		nameValuePairs.add(new BasicNameValuePair(
		    				aParams[i] == null ? null : aParams[i].toString(),
		    			    aParams[i+1] == null ? null : aParams[i+1].toString()));
			    	}
			    	bodyEntity = new UrlEncodedFormEntity(nameValuePairs);
			    }
			    ((HttpPost) request).setEntity(bodyEntity);
			}
			if (httpVerb.equalsIgnoreCase("GET")) {
				//Build our URL with the URI Builder's
				Uri.Builder builder = Uri.parse(httpUrl).buildUpon();
				builder.appendQueryParameter("format", "json");
				for (int i = 2; i < aParams.length - 1; i+=2) {
					if (DEBUG) {
						Log.d(TAG, "PARAM = " + aParams[i] + " ::: " + aParams[i+1]); }					/*DEBUG*/
					// Each pair is URL-encoded by the builder and appended after format=json.
					builder.appendQueryParameter(aParams[i].toString(), aParams[i+1].toString());
				}
				// Now add them on the URL
				httpUrl = builder.build().toString();
				if (DEBUG) {
					Log.d(TAG, "URL = [" + httpUrl +"]");}												/*DEBUG*/
				request = new HttpGet(httpUrl);
			}
			// Read once into a local, since HttpAnchor sets this volatile field from its own
			// thread and it stays null until that setup finishes.
			HttpClient client = HttpAnchor.httpClient;
			if (httpUrl != null) {
				if (client != null && request.getURI().getScheme().equalsIgnoreCase("https")) {
					Log.d(TAG, "~~~~~~~ Using SSL");
					SSLClient sslClient = new SSLClient();
					client  = sslClient.convert(HttpAnchor.httpClient);
				}
				if (client != null ) {
					// Passing the shared context makes the request use HttpAnchor's cookie store,
					// so cookies from earlier responses go out with it.
					if ( HttpAnchor.mHttpContext != null) {
						// use the shared context so the session cookies are kept
						httpResponse = client.execute(request, HttpAnchor.mHttpContext);
					}
					else {
						httpResponse = client.execute(request);
					}
					return processResponse();
				}
				else {
					Log.e(TAG, "Could not get an HTTP or HTTPS socket");
					return null;
				}
			}
			else {
				Log.e(TAG, "URL for request is null");
				return null;
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (SSLPeerUnverifiedException ex) {
			Log.v(TAG, "~~~~~~~ SSLPeerUnverified");
			// Works on whatever httpResponse holds at this point; for a task whose execute never
			// returned a response, that is null, and null is returned.
			return processResponse();
		}
		catch (IOException e) {
			Log.d(TAG,"IOException " + e.toString()); 
			e.printStackTrace();
		}
		Log.e(TAG, "~~~~~~~~~~~~  API Task is returning NULL");
		return null;
	}
	
	private String processResponse() {
    	String responseJSON = null;
		if (httpResponse != null) {
			StatusLine statusLine = httpResponse.getStatusLine();
			// Only status 200 yields a body; any other status, including other 2xx codes, gives
			// null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try {
					httpResponse.getEntity().writeTo(output);
				}
				catch (IOException e) {
					// A body cut off while it is read is no result
					return null;
				}
				finally {
					try {
						output.close();
					}
					catch (IOException e) {
					}
				}
				// The bytes are turned into text with the platform default charset.
				responseJSON = output.toString();
			}
			else {
				// Close the connection.
				try {
					httpResponse.getEntity().getContent().close();
				Log.e(TAG, "Server Comm Error ["+statusLine.getReasonPhrase()+"]");
				// The exception is caught just below, so a status other than OK only logs its
				// reason and the method returns null.
				throw new IOException(statusLine.getReasonPhrase());
				} catch (IOException e) {
				}
			}
		}
		return responseJSON;
	}

	@Override
	protected void onPostExecute(String aResult) {
		if (DEBUG) { Log.v(TAG, "PostExecute ... [" + aResult + "]"); } /*DEBUG*/
		try {
				if(mDelegate != null) {
					// This runs on the UI thread; an exception from the delegate is printed here
					// instead of propagating.
					mDelegate.onApiRequestResult(this, aResult);
				}
		}
		catch(Exception e) {
			 e.printStackTrace();
		}
		super.onPostExecute(aResult);
	}
}
