package com.qihoo360.filebrowser.netdisk.bean;

/**
 * One image of a MediaStore bucket.
 */
public class ImageInfoBean {

	/** MediaStore _data path. */
	public String localPath;
	/** MediaStore date_added, in seconds. */
	public long addedDate;
}
