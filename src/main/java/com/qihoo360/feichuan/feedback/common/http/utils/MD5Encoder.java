/*
 * Computes lowercase hex MD5 strings for files and byte arrays through one shared MessageDigest
 * created at class load. Files up to 64 KiB are hashed whole. Larger files are sampled as four 16
 * KiB blocks, so the work stays the same for any size. Both public methods are synchronized
 * because they share the digest, and each ends with digest(), which resets it for the next call.
 */
package com.qihoo360.feichuan.feedback.common.http.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MD5Encoder {
    private static final String TAG = "MD5Encoder";
    private static final int BLOCK_SIZE = 16384;
    private static final int MAX_FILE_SIZE = 65536;

    /**
     * Stays null if MD5 is unavailable. The file overload checks for this, but the byte-array
     * overload calls it directly, so there a null digest surfaces as NullPointerException.
     */
    private static MessageDigest digest = null;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            HttpLOG.e(TAG, "get MD5 instance failed(NoSuchAlgorithmException): " + e.getMessage());
        }

        if (null == digest) {
            HttpLOG.e(TAG, "get MD5 instance failed");
        }
    }

    public static synchronized String getMD5String(File file) throws Exception {
        if (null == digest) {
            throw new Exception("failed because illegal digest");
        }

        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            long fileSize = in.length();

            if (fileSize > MAX_FILE_SIZE) {
                // 对大于64K的文件只取开头、1/4处、3/4处之前和末尾各16K（共64K）计算md5摘要
                long start_25 = (long) Math.floor(1L * fileSize / 4L);
                long start_75 = (long) Math.floor(3L * fileSize / 4L);

                // Sample layout, traced for a 100000-byte file: start_25 is 25000 and start_75 is
                // 75000, so the blocks are read at offsets 0, 25000, 58616 (75000 − 16384) and
                // 83616 (100000 − 16384).
                byte[] total = new byte[MAX_FILE_SIZE];
                int num = 0;

                // read may return fewer bytes than asked, or -1 at end of file. num sums the
                // returns, and the check below rejects any total other than 65536.
                num += in.read(total, 0, BLOCK_SIZE);

                in.seek(start_25);
                num += in.read(total, BLOCK_SIZE, BLOCK_SIZE);

                // Backing off by one block makes this block end exactly at the three-quarter point
                // rather than start there.
                in.seek(start_75 - BLOCK_SIZE);
                num += in.read(total, 2 * BLOCK_SIZE, BLOCK_SIZE);

                in.seek(fileSize - BLOCK_SIZE);
                num += in.read(total, 3 * BLOCK_SIZE, BLOCK_SIZE);

                if (num != MAX_FILE_SIZE) {
                    throw new Exception("failed becaust read(" + num + "bytes not " + MAX_FILE_SIZE + "bytes)");
                }

                // The digest is only updated after the full read check passes, so a failed read
                // leaves it untouched for the next caller.
                digest.update(total);
            } else {
                // 对不大于64K的文件计算整个文件的md5摘要

                byte total[] = new byte[(int) fileSize];
                // fileSize is at most 65536 here, so the int casts are exact. An empty file reads
                // 0 bytes, passes the check and gives the MD5 of empty input.
                int num = in.read(total, 0, (int) fileSize);

                if (num != fileSize) {
                    throw new Exception("failed becaust read(" + num + "bytes not file size(" + MAX_FILE_SIZE + "bytes))");
                }

                digest.update(total, 0, (int) fileSize);
            }
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    HttpLOG.e(TAG, "close random access file failed(Exception): " + e.getMessage());
                }
            }
        }

        // digest() both returns the 16-byte result and resets the shared digest.
        byte[] buffer = digest.digest();
        return bufferToHex(buffer, 0, buffer.length);
    }

    public static synchronized String getMD5String(byte[] plain) {
        String md5;

        digest.update(plain);
        byte[] buffer = digest.digest();

        md5 = bufferToHex(buffer, 0, buffer.length);

        return md5;
    }

    private static String bufferToHex(byte[] b, int m, int n) {
        String md5 = "";

        // Clamps the end index to the array length, so an n that runs past the end only converts
        // the bytes that exist.
        int k = m + n;
        if (k > b.length) {
            k = (int) b.length;
        }

        for (int i = m; i < k; i++) {
          // & binds tighter than |, so the byte's low eight bits are ORed into 0xffffff00, giving
          // eight hex digits. substring(6) keeps the last two, so the byte 0x0a becomes "0a" with
          // its leading zero kept.
          md5 = md5 + Integer.toHexString(b[i] & 0xff|0xffffff00).substring(6);
        }

        return md5.toLowerCase(Locale.getDefault());
    }
}
