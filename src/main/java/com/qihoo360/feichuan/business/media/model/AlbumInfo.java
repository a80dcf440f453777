package com.qihoo360.feichuan.business.media.model;

/**
 * An image album (a media bucket).
 */
public class AlbumInfo extends FileBaseInfo {
	public String disPlayName;
	/** path of the newest image, the cover */
	public String recent;
	public int picNum;
	public boolean selected;
}
