package com.qihoo360.xysdk.httpd.client;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Base of one HTTP download task: the URL, the byte offset to resume from and where the body goes. */
public abstract class HttpClientUtil implements Runnable {
	protected String mUrl;
	protected long mRange;
	protected OutputStream mResponseOutputStream;

	/** "http://ip:port/module?k=v&..." from "k=v" strings; values are URL-encoded (file paths hold spaces and CJK). */
	public static String generateURL(String ip, String logicModuleName, String[] params, int port) {
		StringBuilder sb = new StringBuilder("http://").append(ip).append(':').append(port).append('/')
				.append(logicModuleName);
		for (int i = 0; params != null && i < params.length; i++) {
			int eq = params[i].indexOf('=');
			sb.append(i == 0 ? '?' : '&');
			try {
				sb.append(eq < 0 ? URLEncoder.encode(params[i], "UTF-8")
						: params[i].substring(0, eq + 1) + URLEncoder.encode(params[i].substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
