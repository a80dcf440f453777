package com.qihoo360.feichuan.business.media.model.cache;

import android.graphics.Bitmap;

import com.qihoo360.feichuan.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers of the thumbnail disk cache.
 */
public class Utils {

	/** A file name for the key: its MD5 in hex. */
	public static String hashKeyForDisk(String key) {
		return Md5Util.md5(String.valueOf(key));
	}

	/** Writes the bitmap as PNG, creating the parent folder. */
	public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("cannot encode " + file);
			}
		} finally {
			out.close();
		}
	}
}
