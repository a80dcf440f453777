package com.qihoo360.xysdk.httpd.server;

import java.net.URLConnection;

/** MIME type of a served file, from its name. */
public class HttpServerMIMEUtil {
	public static String getMimeTypeForFile(String fileName) {
		String mime = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
		return mime != null ? mime : "application/octet-stream";
	}
}
