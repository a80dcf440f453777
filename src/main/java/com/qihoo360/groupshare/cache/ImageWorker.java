package com.qihoo360.groupshare.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.qihoo360.feichuan.business.media.model.CacheInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread: a memory-cache hit is shown at once,
 * otherwise processBitmap (or processBigBitmap) runs on a background executor and the result is
 * cached and set on the view, unless the view has been given other data meanwhile.
 */
public abstract class ImageWorker {

	private static final int FADE_IN_TIME = 200;

	protected Resources mResources;
	protected final Context mContext;
	protected ImageCache mImageCache;
	private ImageCache mBigImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;
	/** The latest request of each view (touched on the main thread only). */
	private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	protected ImageWorker(Context context) {
		mContext = context.getApplicationContext();
		mResources = context.getResources();
	}

	/** The cache lives as long as this worker, so the FragmentManager is not needed to keep it. */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/** The cache of the big images made by processBigBitmap. */
	public void addBigImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mBigImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = drawableToBitmap(mResources, resId, 255);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** While set, queued loads are dropped instead of run (e.g. while the screen is paused). */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void loadImage(Object data, ImageView imageView) {
		load(data, imageView, mLoadingBitmap, false);
	}

	public void loadImage(Object data, ImageView imageView, Bitmap loadingBitmap) {
		load(data, imageView, loadingBitmap, false);
	}

	/** Loads processBigBitmap's image, showing the small one meanwhile if it is cached. */
	public void loadBigImage(Object data, ImageView imageView) {
		Bitmap small = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(keyOf(data));
		load(data, imageView, small != null ? small : mLoadingBitmap, true);
	}

	protected abstract Bitmap processBitmap(Object data);

	protected abstract Bitmap processBigBitmap(Object data);

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
		if (mBigImageCache != null) {
			mBigImageCache.clearCache();
		}
	}

	/** Nothing to write out: the caches are in memory only. */
	public void flushCache() {
	}

	/** Drops the caches; loads are not cached until a cache is added again. */
	public void closeCustomCache() {
		clearCache();
		mImageCache = null;
		mBigImageCache = null;
	}

	/** Forgets the view's pending load, so its result is not shown there. */
	protected void cancelWork(ImageView imageView) {
		LoadTask task = mTasks.remove(imageView);
		if (task != null) {
			task.cancel(false);
		}
	}

	private static String keyOf(Object data) {
		String key = data instanceof CacheInfo ? ((CacheInfo) data).getCacheKey() : null;
		return key != null ? key : String.valueOf(data);
	}

	private void load(Object data, ImageView imageView, Bitmap loadingBitmap, boolean big) {
		if (data == null || imageView == null) {
			return;
		}
		String key = keyOf(data);
		ImageCache cache = big ? mBigImageCache : mImageCache;
		Bitmap bitmap = cache == null ? null : cache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		LoadTask old = mTasks.get(imageView);
		if (old != null && old.mBig == big && key.equals(old.mKey)) {
			return; // this image is already on its way to this view
		}
		cancelWork(imageView);
		LoadTask task = new LoadTask(data, key, imageView, big);
		mTasks.put(imageView, task);
		if (loadingBitmap != null) {
			imageView.setImageBitmap(loadingBitmap);
		}
		task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** The drawable resource drawn at its own size with the given alpha (0..255), or null. */
	static Bitmap drawableToBitmap(Resources res, int resId, int alpha) {
		Drawable d = res.getDrawable(resId).mutate();
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.setAlpha(alpha);
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		final Object mData;
		final String mKey;
		final boolean mBig;
		final WeakReference<ImageView> mViewRef;

		LoadTask(Object data, String key, ImageView imageView, boolean big) {
			mData = data;
			mKey = key;
			mBig = big;
			mViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (isCancelled() || mExitTasksEarly || mViewRef.get() == null) {
				return null;
			}
			Bitmap bitmap = mBig ? processBigBitmap(mData) : processBitmap(mData);
			ImageCache cache = mBig ? mBigImageCache : mImageCache;
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(mKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mViewRef.get();
			if (imageView == null || mTasks.get(imageView) != this) {
				return;
			}
			mTasks.remove(imageView);
			if (bitmap != null) {
				setImageBitmap(imageView, bitmap);
			}
		}
	}
}
