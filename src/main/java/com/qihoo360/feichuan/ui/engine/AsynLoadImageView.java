/*
 * Shows the image for a file path, loading it off the UI thread. setImageInfo first shows a
 * placeholder, which is either a mini thumbnail or a default resource. It then drops any queued
 * load from an earlier call and posts a Runnable to the shared ImageInfoModel pool. That Runnable
 * builds the bitmap through ImageUtils and sets it back with runOnUiThread. mLastImagePath is the
 * shared token, and each background step and the final update go ahead only while it still holds
 * the path of the latest call.
 */
package com.qihoo360.feichuan.ui.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qihoo360.feichuan.business.media.model.CommonInfo;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;

import java.io.File;

public class AsynLoadImageView extends ImageView{
	static final String TAG = "PCImageView";

	/**
	 * Compared with == by the pending work, so only the identical String object from the most
	 * recent setImageInfo call counts as current.
	 */
	String mLastImagePath;

	/**
	 * The most recently posted load, kept so the next call can take it out of the pool's queue
	 * before it starts.
	 */
	Runnable mLastRunnable;

	
	
	public AsynLoadImageView(Context context) {
		super(context);
	}

	public AsynLoadImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsynLoadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns null when dst is null or missing, or when decoding throws OutOfMemoryError twice.
	 * The second try runs after System.gc() with the same RGB_565 options, which use two bytes per
	 * pixel.
	 */
	public Bitmap getBitmapFromFile(File dst) {
		if (null != dst && dst.exists()) {
			BitmapFactory.Options opts = null;
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(dst.getPath(), opts);
			opts.inSampleSize = 1;
			opts.inJustDecodeBounds = false;
			opts.inInputShareable = true;
			opts.inPurgeable = true;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				return BitmapFactory.decodeFile(dst.getPath(), opts);
			} catch (OutOfMemoryError e1) {
				try {
					System.gc();
					opts.inSampleSize = 1;
					return BitmapFactory.decodeFile(dst.getPath(), opts);
				} catch (OutOfMemoryError e2) {
				}
			}

		}
		return null;
	}
	
	/**
	 * 
	 * @param imagePath               原始路径
	 * @param activity
	 * @param cat                     图片类别
	 * @param width
	 * @param height
	 * @param bThumbnail              是否需要缩略图
	 * @param defaultBackground       默认背景
	 */
	
	public void setImageInfo(final String imagePath, final Activity activity,
			final CommonInfo.Category cat , final int width , final int height ,final boolean bThumbnail ,final int defaultBackground) {
		
		if (null == imagePath)
			return;
		
		mLastImagePath = imagePath;
		
		// Cache key is the MD5 of path, width and height, for example of "/a.jpg_96X96", so the
		// same file at another size gets its own entry.
		final String path = Md5Util.md5(imagePath+"_"+width+"X"+height);

		final Bitmap loadBitmap = null;
		if (loadBitmap != null) {
			setImageBitmap(loadBitmap);
		} else {

			// Removing from the pool stops only a task that has not started yet; one already
			// running notices the newer path through checkCanceled.
			if (null != mLastRunnable) {
				ImageInfoModel.getInstance().cancelRunnable(mLastRunnable);
				mLastRunnable = null;
			}

			if (!bThumbnail) {
				try {
					Bitmap bmp = ImageUtils.getMiniThumbnail(path ,cat);
					if (null != bmp)
						setImageBitmap(bmp);
				} catch (OutOfMemoryError e) {
				}
			} else {
				// -1 means there is no default resource, so the view is cleared instead.
				if (defaultBackground == -1) {
					setImageDrawable(null);
				} else {
					setImageResource(defaultBackground);
				}

			}

			mLastRunnable = new Runnable() {

				// Throwing is the cancel path: the outer catch in run swallows it and the load
				// ends without touching the view.
				private void checkCanceled() throws Exception {
					if (imagePath != mLastImagePath)
						throw new Exception("canceled");
				}

				@Override
				public void run() {
					try {
						checkCanceled();
						
						Bitmap loadBitmap = null;
						if (bThumbnail) {
							try {
								loadBitmap = ImageUtils.createThumnailsFromMiniCache(activity , imagePath , path, width, height,
										cat);
							} catch (Throwable e) {
							}
						}
						checkCanceled();
						// The full decode runs when no thumbnail was asked for, or as a fallback
						// when the thumbnail attempt returned null or threw.
						if ((null == loadBitmap && bThumbnail) || (false == bThumbnail) ) {
							try {
								loadBitmap = ImageUtils.createFromFile(activity,
										imagePath, path, width, height);
							} catch (Throwable e) {
							}

						}
						if (null != loadBitmap) {
							checkCanceled();
							final Bitmap finalBitmap = loadBitmap;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// Checked again on the UI thread, since another setImageInfo
									// call may have run after the last background check.
									if (imagePath == mLastImagePath)
										setImageBitmap(finalBitmap);
								}
							});
						}

					} catch (Exception e) {
					}
				}
			};

			ImageInfoModel.getInstance().postRunnable(mLastRunnable);

		}
		
    }
}
