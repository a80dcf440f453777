package com.dalbemex.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text codec keyed by a seed: the key is the MD5 of the seed, so it is the same on every
 * phone. Cipher text travels as lower-case hex.
 */
public final class SimpleCrypto {

	/** The first n chars of s (all of s when shorter). */
	public static String subString(String s, int n) {
		return s.length() > n ? s.substring(0, n) : s;
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		return SecretKeyTools.encodeHex(cipher(Cipher.ENCRYPT_MODE, seed)
				.doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = new byte[encrypted.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(data), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String seed) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
