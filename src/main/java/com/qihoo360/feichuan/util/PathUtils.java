package com.qihoo360.feichuan.util;

import android.content.Context;

import com.qihoo360.feichuan.business.media.model.cache.ImageCache;

import java.io.File;

/**
 * Folders of the app's own files.
 */
public class PathUtils {

	/** The thumbnail (app icon) cache folder, created if needed; ends with a separator. */
	public static String getThumbnailCacheDir(Context context) {
		File dir = ImageCache.getDiskCacheDir(context, "thumbnail");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
