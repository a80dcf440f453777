/*
 * Returns cached image drawables for file paths, reading every bitmap from the shared
 * BitmapCacheManager LRU cache. Each load method only looks up a key: a hit is wrapped in a new
 * BitmapDrawable, while a miss, a null path or an empty path gives null. Nothing is decoded or
 * queued here. The handler and the LoadImage holder classes route a finished result to its
 * callback by message type, and lock, unlock and setLoadLimit hold the pause state and the range
 * state.
 */
package com.qihoo360.feichuan.ui.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.feichuan.business.media.model.CommonInfo;
import com.qihoo360.feichuan.util.Md5Util;

public class AsyncImageLoader {
	@SuppressWarnings("unused")
	public static final String TAG = "AsyncImageLoader";
	private Context cxt;
	/**
	 * Monitor that unlock notifies, so any thread waiting on it wakes when loading is allowed
	 * again.
	 */
	private Object lock = new Object();
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;

	final static int LOAD_IMAGE_URL = 1;
	final static int LOAD_IMAGE_ID = 2;
	final static int LOAD_IMAGE_PATH = 3;

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * loader. Construct the loader on a thread that has a Looper, such as the UI thread, and
	 * callbacks run there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// message.obj must be the holder class that matches what; for example LOAD_IMAGE_PATH
			// expects a LoadImagePath, and any other type makes the cast fail.
			switch (message.what) {
			case LOAD_IMAGE_ID:
				LoadImageID objectID = (LoadImageID) message.obj;
				objectID.callback.imageLoaded(objectID.drawable, objectID.id);
				break;
			case LOAD_IMAGE_URL:
				LoadImageURL object = (LoadImageURL) message.obj;
				object.callback.imageLoaded(object.drawable, object.url,
						object.index);
				break;
			case LOAD_IMAGE_PATH:
				LoadImagePath objectPath = (LoadImagePath) message.obj;
				objectPath.callback.imageLoaded(objectPath.drawable,
						objectPath.path);
				break;
			default:
				break;
			}
		}
	};

	public interface LoadImageIDCallback {
		public void imageLoaded(Drawable imageDrawable, int id);
	}

	public interface LoadImagePathCallback {
		public void imageLoaded(Drawable imageDrawable, String uri);
	}

	public AsyncImageLoader(Context cxt) {
		this.cxt = cxt;
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	/**
	 * firstL replaces firstLoad, which lock() always clears. notifyAll is called inside
	 * synchronized(lock), because Java throws IllegalMonitorStateException otherwise.
	 */
	public void unlock(boolean firstL) {
		mAllowLoad = true;
		firstLoad = firstL;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * A start greater than stop is ignored and the old range stays. Otherwise stop is widened by
	 * two, so (10, 20) stores 10 and 22.
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		if (startLoadLimit > stopLoadLimit)
			return;
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit + 2;
	}
	
	/**
	 * Same cache lookup as loadDrawable, but passes maxSize 1 instead of the default 3.
	 */
	public Drawable loadMiniDrawable(int index, final String path, final LoadImagePathCallback loadImagePathCallback) {
		return loadDrawable(index, path, 1, loadImagePathCallback);
	}
	
	/**
	 * support custom size 
	 * @param index
	 * @param path
	 * @param cx  width
	 * @param cy  height
	 * @param loadImagePathCallback
	 * @return
	 */
	public Drawable loadDrawableCustomSize(int index , final String path ,int cx , int cy ,CommonInfo.Category cat,
			final LoadImagePathCallback loadImagePathCallback) 
	{
		BitmapDrawable d = null;
		if (TextUtils.isEmpty(path)) {
			
		} else {
			// Same key scheme as AsynLoadImageView.setImageInfo, the MD5 of, for example,
			// "/a.jpg_96X96", so a size stored under that key is found here.
			String cacheKey = Md5Util.md5(path+"_"+cx+"X"+cy);
			final Bitmap cacheBitmap = BitmapCacheManager.lruCache().get(cacheKey);
			if (cacheBitmap != null) {
				d = new BitmapDrawable(cacheBitmap);
			}
		}
		return d;
	}

	public Drawable loadDrawable(int index, final String path,
			final LoadImagePathCallback loadImagePathCallback) {
		return loadDrawable(index, path, 3, loadImagePathCallback);
	}

	public Drawable loadDrawable(final String path,
			final LoadImagePathCallback loadImagePathCallback) {
		return loadDrawable(path, 3, loadImagePathCallback);
	}

	public Drawable loadDrawable(int index, final String path, int maxSize,
			final LoadImagePathCallback loadImagePathCallback) {
		BitmapDrawable d = null;
		if (TextUtils.isEmpty(path)) {
			
		} else {
			// Looked up by the raw path, so entries stored under a size-specific key by
			// loadDrawableCustomSize are not found here.
			final Bitmap cacheBitmap = BitmapCacheManager.lruCache().get(path);
			if (cacheBitmap != null) {
				d = new BitmapDrawable(cacheBitmap);
			}
		}
		return d;
	}

	public Drawable loadDrawable(final String path, int maxSize,
			final LoadImagePathCallback loadImagePathCallback) {
		BitmapDrawable d = null;
		if (TextUtils.isEmpty(path)) {
			
		} else {
			final Bitmap cacheBitmap = BitmapCacheManager.lruCache().get(path);
			if (cacheBitmap != null) {
				d = new BitmapDrawable(cacheBitmap);
			}
		}
		return d;
	}
	/**
	 * Does nothing when the path has no entry.
	 */
	public void removeBitmap(String path){
		if(BitmapCacheManager.lruCache().get(path) != null)
		{
			BitmapCacheManager.lruCache().remove(path);
		}
	}
	public Drawable loadImageDrawable(int index, final String path, int maxSize,
			final LoadImagePathCallback loadImagePathCallback) {
		BitmapDrawable d = null;
		if (TextUtils.isEmpty(path)) {
			
		} else {
			final Bitmap cacheBitmap = BitmapCacheManager.lruCache().get(path);
			if (cacheBitmap != null) {
				d = new BitmapDrawable(cacheBitmap);
			}
		}
		return d;
	}

	public static class LoadImageURL {
		public LoadImageURL(Drawable drawable, int index, String url,
				LoadImageURLCallback callback) {
			this.drawable = drawable;
			this.index = index;
			this.url = url;
			this.callback = callback;
		}

		public int index;
		public Drawable drawable;
		public String url = "";
		public LoadImageURLCallback callback;
	}

	public static class LoadImagePath {
		public LoadImagePath(Drawable drawable, String path,
				LoadImagePathCallback callback) {
			this.drawable = drawable;
			this.path = path;
			this.callback = callback;
		}

		public Drawable drawable;
		public String path;
		public LoadImagePathCallback callback;
	}

	public static class LoadImageID {
		public LoadImageID(Drawable drawable, int id, LoadImageIDCallback callback) {
			this.drawable = drawable;
			this.id = id;
			this.callback = callback;
		}
		public Drawable drawable;
		public int id;
		public LoadImageIDCallback callback;
	}

	public interface LoadImageURLCallback {
		public void imageLoaded(Drawable imageDrawable, String url, int index);
	}
}
