package com.dalbemex.nio.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File helpers of the NIO engine.
 */
public class NioUtil {

	/** The SDK's folder on external storage, ending with "/". */
	public static String rootPath = Environment.getExternalStorageDirectory().getPath() + "/nearfield/";
	/** Where received thumbnails are kept, ending with "/". */
	public static String thumbnailPath = rootPath + "thumbnail/";

	/** Opens dir/name in the given RandomAccessFile mode, creating dir when missing. */
	public static RandomAccessFile openRandomAccessFile(String dir, String name, String mode) throws IOException {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return new RandomAccessFile(new File(folder, name), mode);
	}

	/**
	 * A name not yet taken in dir: name itself when free, else "base(n).ext" with the smallest
	 * free n, e.g. "a.mp4" -> "a(1).mp4".
	 */
	public static String checkSameFile(String dir, String name) {
		if (!new File(dir, name).exists()) {
			return name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 1;; n++) {
			String candidate = base + "(" + n + ")" + ext;
			if (!new File(dir, candidate).exists()) {
				return candidate;
			}
		}
	}

	/** The external storage root, or null when it is not mounted. */
	public static String getSDCardRootPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}
}
