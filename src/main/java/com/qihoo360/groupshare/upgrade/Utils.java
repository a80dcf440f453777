package com.qihoo360.groupshare.upgrade;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

/**
 * HTTP helpers of the upgrade check (Apache HttpClient).
 */
public class Utils {

	private static final int TIMEOUT_MS = 15000;

	/** The url with name=value (value URL-encoded) added to its query. */
	public static String appendUrlParameter(String url, String name, String value) {
		try {
			return url + (url.indexOf('?') < 0 ? "?" : "&") + name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static HttpClient createHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
				.build();
		// Plain http only (the upgrade URL is http): under Robolectric, android-all's old
		// org.apache.http.conn.ssl classes shadow httpclient's, so its default TLS setup can't load.
		return HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}

	/** A GET (else POST) request for the url, asking for a gzip-compressed answer when gzip is set. */
	public static HttpRequestBase createHttpRequest(Context context, String url, boolean get, boolean gzip) {
		HttpRequestBase request = get ? new HttpGet(url) : new HttpPost(url);
		if (gzip) {
			request.addHeader("Accept-Encoding", "gzip");
		}
		return request;
	}

	/** The body of the response, unpacked when it came gzip-compressed. */
	public static InputStream getResponseStream(HttpResponse response) throws IOException {
		InputStream in = response.getEntity().getContent();
		Header encoding = response.getFirstHeader("Content-Encoding");
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
			in = new GZIPInputStream(in);
		}
		return in;
	}
}
