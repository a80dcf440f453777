package com.qihoo360.feichuan.business.media.model;

import android.graphics.Bitmap;

/**
 * A video of the media store.
 */
public class VideoInfo extends FileBaseInfo {
	public Bitmap thumbnail;
	/** thumbnail file, "-1" when it could not be made */
	public String thumbpath;
	public boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
