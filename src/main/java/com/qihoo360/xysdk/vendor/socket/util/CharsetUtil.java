package com.qihoo360.xysdk.vendor.socket.util;

import java.nio.charset.Charset;

/** Text to bytes and back in a named charset. */
public class CharsetUtil {
	public static byte[] stringToData(String string, String charsetName) {
		return string == null ? null : string.getBytes(Charset.forName(charsetName));
	}

	public static String dataToString(byte[] data, String charsetName) {
		return data == null ? null : new String(data, Charset.forName(charsetName));
	}
}
