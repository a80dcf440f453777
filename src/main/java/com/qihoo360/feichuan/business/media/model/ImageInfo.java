package com.qihoo360.feichuan.business.media.model;

/**
 * An image of an album.
 */
public class ImageInfo extends FileBaseInfo {
	public String albumName;
	public boolean selected;
}
