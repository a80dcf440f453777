package com.qihoo360.feichuan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.qihoo360.feichuan.business.media.model.CommonInfo;

import java.io.File;

/**
 * The thumbnail cache: files named by a key (an md5) in <sd>/.dir_com.qihoo360.feichuan/dir_thumbnail,
 * the folder VideoFragment also reads. Peers fetch these files through NanoHTTPServer.
 */
public class ImageUtils {

	private static File getThumbDir() {
		File dir = new File(new File(SDCardUtils.getSDCardRootDir(), ".dir_com.qihoo360.feichuan"), "dir_thumbnail");
		dir.mkdirs();
		return dir;
	}

	public static File getFileFromThumb(String key) {
		return new File(getThumbDir(), key);
	}

	public static String getFileFromThumbPath(String key) {
		return getFileFromThumb(key).getAbsolutePath();
	}

	/** The cached thumbnail of the key, or null when there is none yet. */
	public static Bitmap getMiniThumbnail(String key, CommonInfo.Category cat) {
		File file = getFileFromThumb(key);
		return file.isFile() ? ImageUtil.decodeBitmap(file.getAbsolutePath(), null) : null;
	}

	/** The cached thumbnail of the key; for a video one is made from the video when missing. */
	public static Bitmap createThumnailsFromMiniCache(Context context, String path, String key, int width, int height,
			CommonInfo.Category cat) {
		Bitmap bitmap = getMiniThumbnail(key, cat);
		if (bitmap == null && cat == CommonInfo.Category.VIDEO) {
			bitmap = createVideoBitmap(path, key);
		}
		return bitmap;
	}

	/**
	 * The image at path scaled down to about width x height and turned upright, cached under key
	 * (read from the cache when already there).
	 */
	public static Bitmap createFromFile(Context context, String path, String key, int width, int height) {
		Bitmap cached = getMiniThumbnail(key, CommonInfo.Category.IMAGE);
		if (cached != null) {
			return cached;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = ImageUtil.decodeBitmap(path, opts);
		if (bitmap == null) {
			return null;
		}
		bitmap = ImageUtil.rotate(ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT), ImageUtil.getDegree(path));
		ImageUtil.saveThumbnailFileFromMiniCache(getFileFromThumb(key), bitmap);
		return bitmap;
	}

	/** A frame of the video at path, cached under key (read from the cache when already there). */
	public static Bitmap createVideoBitmap(String path, String key) {
		Bitmap bitmap = getMiniThumbnail(key, CommonInfo.Category.VIDEO);
		if (bitmap == null) {
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			ImageUtil.saveThumbnailFileFromMiniCache(getFileFromThumb(key), bitmap);
		}
		return bitmap;
	}
}
