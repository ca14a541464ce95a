package android.zalriria;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.ClassUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Lets an HttpClient talk https: registers an "https" scheme on port 443 in the client's
 * connection manager, whose sockets come from a TLS context that accepts the server certificate
 * as it is.
 * The socket factory is written against the plain LayeredSocketFactory interface, because the
 * org.apache.http.conn.ssl.SSLSocketFactory class exists twice on the class path (the platform's
 * and httpclient's) with different constructors.
 */
public class SSLClient {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());

	/**
	 * Returns aClient with the https scheme registered; the client is returned unchanged when no
	 * TLS context can be had.
	 */
	public HttpClient convert(HttpClient aClient) {
		if (aClient == null) {
			return null;
		}
		try {
			X509TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] aChain, String aAuthType) {
				}
				public void checkServerTrusted(X509Certificate[] aChain, String aAuthType) {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, null);

			SchemeRegistry registry = aClient.getConnectionManager().getSchemeRegistry();
			registry.register(new Scheme("https", new TrustAllSocketFactory(sslContext.getSocketFactory()), 443));
		}
		catch (Exception e) {
			Log.e(TAG, "Could not set up https [" + e + "]");
		}
		return aClient;
	}

	/** Hands out TLS sockets of the given factory, connected as the client's parameters say */
	private static class TrustAllSocketFactory implements LayeredSocketFactory {

		private final SSLSocketFactory mFactory;

		TrustAllSocketFactory(SSLSocketFactory aFactory) {
			mFactory = aFactory;
		}

		public Socket createSocket() throws IOException {
			return mFactory.createSocket();
		}

		public Socket createSocket(Socket aSocket, String aHost, int aPort, boolean aAutoClose) throws IOException {
			return mFactory.createSocket(aSocket, aHost, aPort, aAutoClose);
		}

		public Socket connectSocket(Socket aSocket, String aHost, int aPort, InetAddress aLocalAddress,
				int aLocalPort, HttpParams aParams) throws IOException {
			Socket socket = (aSocket != null) ? aSocket : createSocket();
			if (aLocalAddress != null || aLocalPort > 0) {
				socket.bind(new InetSocketAddress(aLocalAddress, aLocalPort < 0 ? 0 : aLocalPort));
			}
			socket.connect(new InetSocketAddress(aHost, aPort), HttpConnectionParams.getConnectionTimeout(aParams));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(aParams));
			return socket;
		}

		public boolean isSecure(Socket aSocket) {
			return true;
		}
	}
}
