package com.qihoo360.launcher.stat;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and hashing of stat fields. encodeData is AES-128/CBC/PKCS5Padding with the key
 * MD5("com.qihoo360.launcher.stat") and an all-zero IV, then Base64 (no wrap), so it is
 * deterministic: the same tag always gives the same stored key. Whoever holds the key decrypts it.
 */
final class EncryptionUtil {
	private static final String KEY_TEXT = "com.qihoo360.launcher.stat";
	private static final byte[] IV = new byte[16];

	private EncryptionUtil() {
	}

	/** The encrypted text as Base64; null for null. */
	static String encodeData(String data) {
		if (data == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest("MD5", KEY_TEXT), "AES"), new IvParameterSpec(IV));
			return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One-way hash for device identifiers: SHA-1 as lower-case hex. */
	static String hashData(String data) {
		return hex(digest("SHA-1", data));
	}

	/** MD5 as lower-case hex. */
	static String md5(String data) {
		return hex(digest("MD5", data));
	}

	private static byte[] digest(String algorithm, String data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
