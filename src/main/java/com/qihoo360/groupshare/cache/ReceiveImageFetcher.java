package com.qihoo360.groupshare.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.core.ShareItem;

import java.io.File;

/**
 * Icons of the receive list: the file's thumbnail once it has arrived, else the type icon.
 */
public class ReceiveImageFetcher extends ImageWorker {

	public ReceiveImageFetcher(Context context) {
		super(context);
	}

	/** Adds the memory cache unless one is there (again after closeCustomCache). */
	public void initImageCache(Context context) {
		if (mImageCache == null) {
			ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "receive_thumbs");
			params.setMemCacheSizePercent(0.1f);
			addImageCache(null, params);
		}
	}

	/** The bitmap shown while a thumbnail decodes; the resource's own image if bitmap is null. */
	public void setLoadingImage(int resId, Bitmap bitmap) {
		if (bitmap != null) {
			setLoadingImage(bitmap);
		} else {
			setLoadingImage(resId);
		}
	}

	/** The resource drawn at about 55% opacity. */
	public static Bitmap getAlphaBitmap(Resources res, int resId) {
		return drawableToBitmap(res, resId, 140);
	}

	public void loadImage(ShareItem item, ImageView imageView, int defaultRes) {
		String thumb = thumbnailOf(item);
		if (thumb != null && new File(thumb).exists()) {
			loadImage(item, imageView);
		} else {
			cancelWork(imageView);
			imageView.setImageResource(defaultRes);
		}
	}

	private static String thumbnailOf(ShareItem item) {
		return item.mType == ShareItem.TYPE_SEND ? item.mFileInfo.sendFileThumbnail
				: item.mFileInfo.receiveFileThumbnail;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return ThumbnailInfo.createImageThumbnail(thumbnailOf((ShareItem) data));
	}

	@Override
	protected Bitmap processBigBitmap(Object data) {
		return processBitmap(data);
	}
}
