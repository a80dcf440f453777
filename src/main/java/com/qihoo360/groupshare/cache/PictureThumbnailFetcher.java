package com.qihoo360.groupshare.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.feichuan.business.media.model.cache.Utils;
import com.qihoo360.feichuan.util.ImageUtil;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails (and full-screen images) of the pictures and videos of the choose screen, and the
 * thumbnail files of the items picked for sending.
 */
public class PictureThumbnailFetcher extends ImageWorker {

	/** Thumbnail files written for picked items; deleted by clearCache while cleaning is allowed. */
	private final List<String> mSavedThumbnails = new ArrayList<String>();
	private volatile boolean mCanCleanCache = true;

	public PictureThumbnailFetcher(Context context) {
		super(context);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return ((ThumbnailInfo) data).createThumnailsFromMiniCache(mContext);
	}

	/** The picture itself, sampled down to about the screen's pixel count and turned upright. */
	@Override
	protected Bitmap processBigBitmap(Object data) {
		ThumbnailInfo info = (ThumbnailInfo) data;
		if (info.getType() == ThumbnailInfo.VIDEO) {
			return processBitmap(data);
		}
		DisplayMetrics dm = mResources.getDisplayMetrics();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(info.getPath(), opts);
		opts.inSampleSize = ThumbnailInfo.computeSampleSize(opts, -1, dm.widthPixels * dm.heightPixels);
		opts.inJustDecodeBounds = false;
		return ImageUtil.rotate(ImageUtil.decodeBitmap(info.getPath(), opts), ImageUtil.getDegree(info.getPath()));
	}

	/**
	 * Gives the picked item a thumbnail file to send: the media store's one when it exists (the
	 * receiver turns it by the info's degree), else one written in the background from the
	 * thumbnail bitmap (already upright; the degree is 0 then).
	 */
	public void saveThumbnailFile(final ThumbnailInfo info, final SendItem item) {
		String thumbPath = info.getThumbPath();
		if (thumbPath != null && new File(thumbPath).exists()) {
			item.setThumbPath(thumbPath);
			return;
		}
		final ImageCache cache = mImageCache;
		AsyncTask.DUAL_THREAD_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = cache == null ? null : cache.getBitmapFromMemCache(info.getCacheKey());
				if (bitmap == null) {
					bitmap = processBitmap(info);
				}
				if (bitmap == null) {
					return;
				}
				String path = PathUtils.getThumbnailCacheDir(mContext) + Utils.hashKeyForDisk(info.getPath());
				Bitmap.CompressFormat format = cache == null ? Bitmap.CompressFormat.PNG : cache.getCompressFormat();
				try (OutputStream out = new FileOutputStream(path)) {
					if (bitmap.compress(format, 100, out)) {
						synchronized (mSavedThumbnails) {
							mSavedThumbnails.add(path);
						}
						item.setThumbPath(path);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** The thumbnail files written so far now belong to the items being sent: forget them. */
	public void clearQueryThumbnailInfo() {
		synchronized (mSavedThumbnails) {
			mSavedThumbnails.clear();
		}
	}

	/** Whether clearCache may delete the written thumbnail files (only while nothing is picked). */
	public void setCanCleanCache(boolean canCleanCache) {
		mCanCleanCache = canCleanCache;
	}

	@Override
	public void clearCache() {
		super.clearCache();
		if (mCanCleanCache) {
			synchronized (mSavedThumbnails) {
				for (String path : mSavedThumbnails) {
					new File(path).delete();
				}
				mSavedThumbnails.clear();
			}
		}
	}
}
