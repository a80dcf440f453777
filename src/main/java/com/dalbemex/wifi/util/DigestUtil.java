/*
 * Hashes bytes with MD5 and returns the digest as lower-case hex via SecretKeyTools.encodeHex.
 */
package com.dalbemex.wifi.util;

import com.dalbemex.util.encrypt.SecretKeyTools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

	/** MD5 of data as 32 lower-case hex digits. */
	public static String md5Hex(byte[] data) {
		try {
			return SecretKeyTools.encodeHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown unchecked
			// rather than passed to callers.
			throw new IllegalStateException(e);
		}
	}
}
