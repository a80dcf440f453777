package com.qihoo360.filebrowser.netdisk.bitmaputil;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads a file's image into a list row. Local images go through Universal Image Loader, which
 * BaseListViewAdapter sets up; this app has no netdisk server client, so server images
 * (source 0) are not loaded and the row keeps its default icon.
 */
public class ImageFetcher {

	private int mImageSource;

	/** 0 server, 1 local. */
	public void setImageSource(int source) {
		mImageSource = source;
	}

	public void loadImage(String url, String path, ImageView imageView) {
		if (mImageSource == 1) {
			ImageLoader.getInstance().displayImage("file://" + path, imageView);
		}
	}
}
