package com.dalbemex.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES helpers for the shared-key codec. Everything is fixed by the inputs (no random IV), so two
 * phones given the same inputs produce the same bytes.
 */
public final class SecretKeyTools {

	/**
	 * DES/CBC/PKCS5Padding of data's UTF-8 bytes; the key is the 8-char key, the IV the first 8
	 * chars of ivSource.
	 */
	public static byte[] encryptMode(String key, String ivSource, String data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"),
					new IvParameterSpec(ivSource.getBytes(StandardCharsets.UTF_8), 0, 8));
			return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex, two digits a byte. */
	public static String encodeHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
