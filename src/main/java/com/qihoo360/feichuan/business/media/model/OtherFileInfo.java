package com.qihoo360.feichuan.business.media.model;

/**
 * Any other file picked in the file browser.
 */
public class OtherFileInfo extends FileBaseInfo {
	public int otherType;
	/** icon drawable, -1 when none */
	public int resID = -1;
}
