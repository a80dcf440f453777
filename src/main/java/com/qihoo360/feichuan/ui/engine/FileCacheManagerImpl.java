/*
 * Lazy singleton that implements FileCacheManager by passing each call to the file operator that
 * FileOperatorContext currently holds. The operator is fetched again on every call, so a switch
 * made by updateFileOperateStrategy applies to later calls without rebuilding this object. Each
 * method catches any Exception, prints its stack trace and returns false or null; checkClearFile
 * returns nothing. Callers therefore see failures only through these return values.
 */
package com.qihoo360.feichuan.ui.engine;

import android.graphics.Bitmap;

public class FileCacheManagerImpl implements FileCacheManager {
	public static String tag = "FileCacheManagerImpl";

	private static FileCacheManagerImpl instance;
	private FileOperatorContext mFileOperatorContext;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized FileCacheManagerImpl getInstance() {

		if (instance == null) {
			instance = new FileCacheManagerImpl();
		}
		return instance;
	}

	/**
	 * Keeps the context singleton; getting it here for the first time also picks the first file
	 * operator.
	 */
	private FileCacheManagerImpl() {
		mFileOperatorContext = FileOperatorContext.getInstance();
	}

	@Override
	public boolean saveIconToFile(String key, Bitmap bitmap) {
		boolean result = false;
		try {
			result = mFileOperatorContext.getFileOperator().saveIconToFile(key,
					bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean saveThumbnailToFile(String key, Bitmap bitmap) {
		boolean result = false;
		try {
			result = mFileOperatorContext.getFileOperator()
					.saveThumbnailToFile(key, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Bitmap readAppItemIcon(String key) {
		Bitmap result = null;
		try {
			result = mFileOperatorContext.getFileOperator().readAppItemIcon(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String readOtherFileContent(String key) {
		String result = null;
		try {
			result = mFileOperatorContext.getFileOperator().readOtherFileContent(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Bitmap readThumbnailBitmap(String key) {
		Bitmap result = null;
		try {
			result = mFileOperatorContext.getFileOperator().readThumbnailBitmap(
					key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Bitmap readScaledThumbnailBitmap(String key, int desireSize) {
		Bitmap result = null;
		try {
			result = mFileOperatorContext.getFileOperator().readScaledThumbnailBitmap(
					key, desireSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean clearAllFile() {
		boolean result = false;
		try {
			result = mFileOperatorContext.getFileOperator().clearAllFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean existsIconBitmap(String key) {
		boolean result = false;
		try {
			result = mFileOperatorContext.getFileOperator().existsIconBitmap(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns nothing, so an exception thrown here shows up only in the printed stack trace.
	 */
	@Override
	public void checkClearFile(boolean isIconFile) {
		try {
			mFileOperatorContext.getFileOperator().checkClearFile(isIconFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a boxed Boolean: false on exception, otherwise whatever the operator returns.
	 */
	@Override
	public Boolean saveOtherFileContentToFile(String key, String jsonString) {
		Boolean result = false;
		try {
			result = mFileOperatorContext.getFileOperator().saveOtherFileContentToFile(
					key, jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
