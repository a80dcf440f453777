package com.qihoo360.feichuan.business.media.model;

/**
 * A file the user can pick for sending. Subclasses add what their list shows.
 */
public class FileBaseInfo {
	public String fileId;
	public String fileName;
	public String filePath;
	public String fileDisplayName;
	/** APP, ALBUM, IMAGE, VIDEO, MUSIC, OTHER */
	public String fileType;
	/** extra text sent along (an album's picture count) */
	public String fileData;
	public long fileSize;
}
