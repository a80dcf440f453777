/*
 * Queries the media store's external image table for file path and bucket name, sorted by date
 * added ascending, through one private query helper. getAlbums counts existing files per bucket,
 * and getImagesByAlbum builds one ImageInfo per existing file of one bucket. Both close their
 * cursor in a finally block and return an empty list when there is no cursor.
 */
package com.qihoo360.feichuan.business.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the images of the media store, grouped into albums by their bucket display name.
 */
public class ImageAccessor {

	/**
	 * Order matters: both readers fetch by position, index 0 being the path and index 1 the bucket
	 * name.
	 */
	private static final String[] COLUMNS = { MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	private final Context mContext;

	public ImageAccessor(Context context) {
		mContext = context;
	}

	/** One AlbumInfo per bucket with its image count, in the order the buckets first appear. Rows whose file is gone are skipped. */
	public List<AlbumInfo> getAlbums() {
		// LinkedHashMap keeps buckets in first-seen order, so albums follow their oldest image;
		// rows a(Camera), b(Shots), c(Camera) give Camera with picNum 2, then Shots with 1.
		Map<String, AlbumInfo> albums = new LinkedHashMap<String, AlbumInfo>();
		Cursor cursor = query(null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					String bucket = cursor.getString(1);
					if (path == null || bucket == null || !new File(path).isFile()) {
						continue;
					}
					AlbumInfo album = albums.get(bucket);
					if (album == null) {
						album = new AlbumInfo();
						album.disPlayName = bucket;
						albums.put(bucket, album);
					}
					album.picNum++;
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<AlbumInfo>(albums.values());
	}

	/** The images of one album, oldest first. */
	public List<ImageInfo> getImagesByAlbum(String albumDisplayName) {
		List<ImageInfo> images = new ArrayList<ImageInfo>();
		Cursor cursor = query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { albumDisplayName });
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// String.valueOf turns a null path into the text "null", so the File
					// constructor does not throw before the null check below.
					File file = new File(String.valueOf(path));
					if (path == null || !file.isFile()) {
						continue;
					}
					ImageInfo image = new ImageInfo();
					image.filePath = path;
					image.fileName = file.getName();
					image.fileDisplayName = file.getName();
					image.fileSize = file.length();
					image.albumName = albumDisplayName;
					images.add(image);
				}
			} finally {
				cursor.close();
			}
		}
		return images;
	}

	private Cursor query(String selection, String[] args) {
		return mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMNS, selection,
				args, MediaStore.Images.Media.DATE_ADDED + " ASC");
	}
}
