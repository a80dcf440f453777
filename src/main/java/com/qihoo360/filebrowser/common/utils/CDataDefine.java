package com.qihoo360.filebrowser.common.utils;

import android.content.Context;

import java.io.File;

/**
 * Storage locations of the file browser.
 */
public final class CDataDefine {

	/**
	 * Image cache folder, ending with "/": "image/" under the app's external cache folder, or
	 * under its internal cache folder when no external storage is mounted.
	 */
	public static String getExternalImageCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath() + "/image/";
	}
}
