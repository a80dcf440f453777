package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.qihoo360.feichuan.util.ImageUtil;

/**
 * Image helpers of the group share program. decodeBitmap(String, Options), rotate, recycleBitmap,
 * getImageThumbnail and saveThumbnailFileFromMiniCache are the group transfer program's, inherited
 * from ImageUtil. The thumbnail paths are "" when there is none: the history list makes a File of them.
 */
public class ImageUtils extends ImageUtil {

	/** The decoded drawable resource, or null when memory runs out. */
	public static Bitmap decodeBitmap(Resources res, int resId, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeResource(res, resId, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** The decoded bytes, or null when they can't be decoded or memory runs out. */
	public static Bitmap decodeBitmap(byte[] data, int offset, int length, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** The media store's mini thumbnail of the video with this id, or null. */
	public static Bitmap getVideoThumbnail(Context context, long id) {
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
				MediaStore.Video.Thumbnails.MINI_KIND, null);
	}

	/** The path of the media store's mini thumbnail of the image with this id, or "". */
	public static String getImageThumbnailPath(Context context, long id) {
		String path = ImageUtil.getImageThumbnailPath(context, id);
		return path == null ? "" : path;
	}

	/** The path of the media store's mini thumbnail of the video with this id, or "". */
	public static String getVideoThumbnailPath(Context context, long id) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Thumbnails.DATA }, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
				new String[] { String.valueOf(id) }, null);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}
}
