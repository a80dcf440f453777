/*
 * Record of one found document: display name, absolute path, length in bytes, last-modified time
 * and icon resource id, all set once by the constructor and read through getters.
 */
package com.qihoo360.groupshare.fragment.file;

public class FileItem {
	private String name; //文件名
	private String path; //路径
	private long length; //文件长度
	private long time; //文件修改时间
	private int resId; //文件类型图标

	public FileItem(String name, String path, long length, long time, int resId) {
		this.name = name;
		this.path = path;
		this.length = length;
		this.time = time;
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getLength() {
		return length;
	}

	public long getTime() {
		return time;
	}

	public int getResId() {
		return resId;
	}
}
