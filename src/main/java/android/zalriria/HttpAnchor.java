package android.zalriria;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Anchors a single shared Apache HttpClient, with its connection manager and
 * cookie store, so that all API requests stay on the same session.
 * The client is set up on a separate anchor thread.
 */
public class HttpAnchor {
	
	private static			boolean			DEBUG = false;
	private final		 	String			TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	// Set last, once the scheme and the cookie context are in place
	public static volatile HttpClient		httpClient;
	public static CookieStore				mCookieStore;
	public static BasicHttpContext			mHttpContext;
	public static ThreadSafeClientConnManager mManager;
	public static BasicHttpParams 			mParams;
	public static SchemeRegistry 			mRegistry;
	
	private class APIAnchorThread extends Thread {
		
		public APIAnchorThread() {
			super(); 
		}
		
		@Override
		public void run() {
			Thread.currentThread().setName("API-Anchor");
			if(DEBUG) Log.i(TAG, "Started API Anchor, httpClient is ["+ httpClient+"]");
			mParams = new BasicHttpParams();
			mRegistry = new SchemeRegistry();
			
			if(DEBUG) Log.i(TAG, "Starting API Anchor Thread");
			
			// shut down a previous connection manager before setting up again
			if (mManager != null) {
				mManager.shutdown();
			}
			mManager = new ThreadSafeClientConnManager(mParams, mRegistry);
			
			HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mParams, "utf-8");
			mParams.setBooleanParameter("http.protocol.expect-continue", false);
			mRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// Create the http context and initialize the cookie store
			initCookies();
			httpClient = new DefaultHttpClient(mManager, mParams);
		}
	}
	
	public void start() {
		APIAnchorThread apiAnchor = new APIAnchorThread();
		if(DEBUG) Log.d(TAG, "Starting Anchor Thread Parent [" + Thread.currentThread().getId() + "]  Child [" + apiAnchor.getId() + "]");
		apiAnchor.start();
	}

	public void initCookies() {
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);

		// The cookie handler is JVM-wide
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}
}
