package com.qihoo360.groupshare.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.feichuan.util.ImageUtil;
import com.qihoo360.groupshare.history.HistoryInfo;

import java.io.File;

/**
 * Icons of the history list: the type icon, replaced by the file's thumbnail when one exists.
 */
public class HistoryImageFetcher extends ImageWorker {

	public HistoryImageFetcher(Context context) {
		super(context);
	}

	public void loadImage(HistoryInfo info, ImageView imageView, int defaultRes) {
		String thumb = info.getProrityThumbPath();
		imageView.setImageResource(defaultRes);
		if (!TextUtils.isEmpty(thumb) && new File(thumb).exists()) {
			loadImage(info, imageView);
		} else {
			cancelWork(imageView);
		}
	}

	/** The media store's thumbnails are stored unturned; the app's own ones are upright. */
	@Override
	protected Bitmap processBitmap(Object data) {
		HistoryInfo info = (HistoryInfo) data;
		String thumb = info.getProrityThumbPath();
		Bitmap bitmap = ThumbnailInfo.createImageThumbnail(thumb);
		if (thumb != null && thumb.equals(info.mSystemThumbPath) && info.mFileType == 302) {
			bitmap = ImageUtil.rotate(bitmap, ImageUtil.getDegree(info.mPath));
		}
		return bitmap;
	}

	@Override
	protected Bitmap processBigBitmap(Object data) {
		return processBitmap(data);
	}
}
