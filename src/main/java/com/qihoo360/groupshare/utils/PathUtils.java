package com.qihoo360.groupshare.utils;

import android.content.Context;

import com.qihoo360.feichuan.business.media.model.cache.ImageCache;

import java.io.File;

/**
 * Folders of the group share program, each created if needed and ending with a separator (callers
 * join file names straight onto them). getThumbnailCacheDir is the group transfer program's,
 * inherited, the folder the shared ThumbnailUtils writes to.
 */
public class PathUtils extends com.qihoo360.feichuan.util.PathUtils {

	/** Received files: the "360FC" folder of the SD card. */
	public static String getFileReceiveDir(Context context) {
		return dir(new File(SDCardUtils.getSDCardRootDir(), "360FC"));
	}

	/** Files being received, moved to the receive folder when complete; hidden from the media scanner. */
	public static String getFileReceiveTmpDir(Context context) {
		return dir(new File(getFileReceiveDir(context), ".tmp"));
	}

	/** Where the web server copies the web page assets it serves; ends with "web/". */
	public static String getWebResourceDir(Context context) {
		return dir(ImageCache.getDiskCacheDir(context, "web"));
	}

	private static String dir(File dir) {
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
