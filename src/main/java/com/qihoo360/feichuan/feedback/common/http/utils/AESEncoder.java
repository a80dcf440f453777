/*
 * Encrypts and decrypts byte arrays with AES in CFB mode without padding. The 16-byte AES key is
 * the MD5 digest of the UTF-8 bytes of a string key, and both directions use the same fixed IV, so
 * bytes from encrypt come back unchanged through decrypt with the same key string. The static
 * block looks up the cipher and MD5 once when the class loads and only logs failures, so a missing
 * provider shows in the log early. encrypt and decrypt build a fresh MessageDigest and Cipher on
 * each call, so they share no mutable state.
 */
package com.qihoo360.feichuan.feedback.common.http.utils;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncoder {
    private static final String TAG = "AESEncoder";
    /**
     * CFB works as a stream mode, so with NoPadding the output is exactly as long as the input;
     * for example, 5 plaintext bytes give 5 ciphertext bytes.
     */
    private static final String MODE = "AES/CFB/NoPadding";
    /**
     * Sixteen bytes, the AES block size that the IvParameterSpec must match for this mode; decrypt
     * has to reuse the same IV to reverse encrypt.
     */
    private static final byte[] IV =
            {0x30, 0x31, 0x30, 0x32, 0x30, 0x33, 0x30, 0x34, 0x30, 0x35, 0x30, 0x36, 0x30, 0x37, 0x30, 0x38};

    static {
        try {
            // The returned Cipher is discarded; the call only resolves the transformation at class
            // load so that a failure is logged there.
            Cipher.getInstance(MODE);
        } catch (NoSuchAlgorithmException e) {
            HttpLOG.e(TAG, "preload " + MODE + " failed(NoSuchAlgorithmException)", e);
        } catch (NoSuchPaddingException e) {
            HttpLOG.e(TAG, "preload " + MODE + " failed(NoSuchPaddingException)", e);
        } catch (Throwable t) {
            HttpLOG.e(TAG, "preload " + MODE + " failed(Throwable)", t);
        }
        try {
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            HttpLOG.e(TAG, "preload MD5 failed(NoSuchAlgorithmException)", e);
        } catch (Throwable t) {
            HttpLOG.e(TAG, "preload MD5 failed(Throwable)", t);
        }
    }

    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(byte[] plain, String key) throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, so any key string, whatever its length, becomes an
            // AES-128 key. A null key throws NullPointerException here, which no catch below
            // handles, so it escapes unwrapped.
            byte[] kb = md.digest(key.getBytes("UTF-8"));
            IvParameterSpec iv = new IvParameterSpec(IV);
            SecretKeySpec spec = new SecretKeySpec(kb, "AES");

            Cipher cipher = Cipher.getInstance(MODE);
            // Cipher objects hold per-operation state, so each call creates its own instead of
            // sharing one across threads.
            cipher.init(Cipher.ENCRYPT_MODE, spec, iv);

            return cipher.doFinal(plain);
        } catch (NoSuchAlgorithmException e) {
            // Each checked failure is rethrown as a plain Exception whose message names the
            // failure type, and the original is kept as the cause.
            throw new Exception("[" + key + "] encrypt failed(NoSuchAlgorithmException)", e);
        } catch (NoSuchPaddingException e) {
            throw new Exception("[" + key + "] encrypt failed(NoSuchPaddingException)", e);
        } catch (InvalidKeyException e) {
            throw new Exception("[" + key + "] encrypt failed(InvalidKeyException)", e);
        } catch (IllegalBlockSizeException e) {
            throw new Exception("[" + key + "] encrypt failed(IllegalBlockSizeException)", e);
        } catch (BadPaddingException e) {
            throw new Exception("[" + key + "] encrypt failed(BadPaddingException)", e);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("[" + key + "] encrypt failed(UnsupportedEncodingException)", e);
        } catch (NumberFormatException e) {
            throw new Exception("[" + key + "] encrypt failed(NumberFormatException)", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new Exception("[" + key + "] encrypt failed(InvalidAlgorithmParameterException)", e);
        }
    }

    public static byte[] decrypt(byte[] cipherText, String key) throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] kb = md.digest(key.getBytes("UTF-8"));
            IvParameterSpec iv = new IvParameterSpec(IV);
            SecretKeySpec spec = new SecretKeySpec(kb, "AES");

            Cipher cipher = Cipher.getInstance(MODE);
            cipher.init(Cipher.DECRYPT_MODE, spec, iv);

            // CFB without padding has no integrity check, so a wrong key does not throw here; it
            // returns bytes of the same length that are not the original plaintext.
            return cipher.doFinal(cipherText);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("[" + key + "] decrypt failed(NoSuchAlgorithmException)", e);
        } catch (NoSuchPaddingException e) {
            throw new Exception("[" + key + "] decrypt failed(NoSuchPaddingException)", e);
        } catch (InvalidKeyException e) {
            throw new Exception("[" + key + "] decrypt failed(InvalidKeyException)", e);
        } catch (IllegalBlockSizeException e) {
            throw new Exception("[" + key + "] decrypt failed(IllegalBlockSizeException)", e);
        } catch (BadPaddingException e) {
            throw new Exception("[" + key + "] decrypt failed(BadPaddingException)", e);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("[" + key + "] decrypt failed(UnsupportedEncodingException)", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new Exception("[" + key + "] decrypt failed(InvalidAlgorithmParameterException)", e);
        }
    }
}
