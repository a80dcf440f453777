package com.qihoo360.feichuan.update;

/**
 * An app version offered by the update server.
 */
public class SoftItem {
	public String appdownurl;
	public String versionCode;
	public String versionName;
	public String appMd5;
	public long fileSize;
	public String pkgname;
	public String title;
	public String flashIconUrl;
}
