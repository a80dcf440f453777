package com.qihoo360.groupshare.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded bitmaps, sized as a share of the heap.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;
	private final Bitmap.CompressFormat mCompressFormat;

	public ImageCache(ImageCacheParams params) {
		mCompressFormat = params.compressFormat;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// in kilobytes, like memCacheSize
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/** The format thumbnails made through this cache are written in. */
	public Bitmap.CompressFormat getCompressFormat() {
		return mCompressFormat;
	}

	/**
	 * Settings of one cache. The callers name each cache (as a folder name); this cache keeps
	 * bitmaps in memory only, so the name is not used.
	 */
	public static class ImageCacheParams {
		/** Memory cache size in kilobytes; 5 MB unless setMemCacheSizePercent is called. */
		public int memCacheSize = 5 * 1024;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/** Sizes the memory cache as a share (0.01 to 0.8) of the VM's maximum heap. */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
