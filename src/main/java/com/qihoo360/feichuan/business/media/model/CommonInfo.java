package com.qihoo360.feichuan.business.media.model;

/**
 * Holder of the media kinds that thumbnails are made for.
 */
public class CommonInfo {
	public enum Category {
		IMAGE, VIDEO, AUDIO, APP, OTHER
	}
}
