package com.qihoo360.feichuan.business.media.model;

/**
 * An installed app; filePath is its apk.
 */
public class AppInfo extends FileBaseInfo {
	public String pkgName;
	public String thumbnail_path;
	/** pinyin initial of the name, for sorting */
	public String index;
	public boolean indexHanzi;
	public boolean selected;
}
