/*
 * Stand-in for android.net.http.AndroidHttpClient, which the served android-all jar lacks. Only
 * what the stat uploader (launcher.stat.HttpGetHelper/HttpPostHelper) calls is here; requests go
 * through the served Apache httpclient 4.5.14. Settings a caller puts in the request's HttpParams
 * (e.g. ConnRouteParams' proxy) are honoured by that client. Like Android's, it follows no redirects.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;

public final class AndroidHttpClient {
	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Plain http only: under Robolectric, android-all's old org.apache.http.conn.ssl classes shadow
		// httpclient's, so its default TLS setup can't load.
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).disableRedirectHandling()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/** Closes the client and its connections. */
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
