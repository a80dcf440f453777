package com.qihoo360.feichuan.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding, rotating and saving of images and of the media store's image thumbnails.
 */
public class ImageUtil {

	/** The rotation an image's EXIF orientation asks for: 0, 90, 180 or 270. */
	public static int getDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The decoded file, or null when it can't be decoded or memory runs out. */
	public static Bitmap decodeBitmap(String path, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** The bitmap turned by degree; the input is recycled when a new bitmap is made. */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.setRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		if (rotated != bitmap) {
			recycleBitmap(bitmap);
		}
		return rotated;
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/** The path of the media store's mini thumbnail of the image with this id, or null. */
	public static String getImageThumbnailPath(Context context, long id) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.DATA }, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
				new String[] { String.valueOf(id) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The thumbnail at thumbPath when that file exists, else the media store's mini thumbnail. */
	public static Bitmap getImageThumbnail(Context context, long id, String thumbPath) {
		if (thumbPath != null && new File(thumbPath).isFile()) {
			return decodeBitmap(thumbPath, null);
		}
		return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
				MediaStore.Images.Thumbnails.MINI_KIND, null);
	}

	/** Saves the bitmap as JPEG; returns the file's path, or null when nothing could be saved. */
	public static String saveThumbnailFileFromMiniCache(File file, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file.getAbsolutePath() : null;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
