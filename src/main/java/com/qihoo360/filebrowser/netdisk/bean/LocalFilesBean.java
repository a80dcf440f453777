package com.qihoo360.filebrowser.netdisk.bean;

import android.content.ContentValues;

/**
 * One row of tbl_local_files (a local file known to the netdisk).
 */
public class LocalFilesBean {

	public String filePath;
	public String folderPath;
	public String fileName;
	public int fileType;
	public long size;
	public long clientCTime;
	public long clientMTime;
	public int modifyState;
	public String data1;
	public String data2;

	public String getFolderPath() {
		return folderPath;
	}

	/** Values keyed by the tbl_local_files columns, without _id. */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("file_path", filePath);
		values.put("folder_path", folderPath);
		values.put("file_name", fileName);
		values.put("file_type", fileType);
		values.put("size", size);
		values.put("client_ctime", clientCTime);
		values.put("client_mtime", clientMTime);
		values.put("modify_state", modifyState);
		values.put("data1", data1);
		values.put("data2", data2);
		return values;
	}
}
