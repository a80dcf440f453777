package com.qihoo360.feichuan.activity.view;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * One page of the photo previews: the whole image fitted into the page.
 */
public class PhotoPreview extends ImageView {

	public PhotoPreview(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/** Loads the image at the given uri ("file://...") through the app's ImageLoader. */
	public void loadImage(String uri) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// SplashActivity sets the loader up; a preview opened without it sets up a default one.
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		}
		loader.displayImage(uri, this);
	}
}
