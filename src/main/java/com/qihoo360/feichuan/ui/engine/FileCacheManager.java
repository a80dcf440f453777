package com.qihoo360.feichuan.ui.engine;

import android.graphics.Bitmap;

/**
 * The icon, thumbnail and other-file disk cache, as FileCacheManagerImpl and the file operators offer it.
 */
public interface FileCacheManager {
	boolean saveIconToFile(String key, Bitmap bitmap);

	boolean saveThumbnailToFile(String key, Bitmap bitmap);

	Boolean saveOtherFileContentToFile(String key, String content);

	Bitmap readAppItemIcon(String key);

	String readOtherFileContent(String key);

	Bitmap readThumbnailBitmap(String key);

	Bitmap readScaledThumbnailBitmap(String key, int scaleFactor);

	boolean clearAllFile();

	boolean existsIconBitmap(String key);

	void checkClearFile(boolean isIconFile);
}
