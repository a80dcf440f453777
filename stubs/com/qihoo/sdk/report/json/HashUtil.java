/*
 * Plain stand-in for an internal of the 360 stat SDK (com.qihoo.sdk.report), which is not served
 * anywhere. The first-commit json package (CommonUtil, ReportJsonBuilder) calls it; the SDK is not
 * rebuilt, so only those members are here, giving empty defaults or the value last stored.
 */
package com.qihoo.sdk.report.json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	/** MD5 of the UTF-8 text, as lower-case hex; null for null. */
	public static String hash(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
