package com.qihoo360.feichuan.business.media.model.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where image caches live on disk.
 */
public class ImageCache {

	/** A folder of the app's external cache when storage is mounted, else of its internal cache. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}
}
