package com.qihoo360.feichuan.model;

import java.util.List;

/**
 * One file of a transfer as kept in the history table (file_info) and sent to peers in a FILE_LIST (Gson).
 * state: 0 waiting, 1 running, 2 done, 3 failed, 4 deleted, 5 missing.
 */
public class History_FileInfo {
	public String fileId;
	public String md5;
	public String parentMd5;
	public String groupMd5;
	public String fileName;
	public String filePath;
	public String fileDisplayName;
	/** APP, ALBUM, IMAGE, VIDEO, MUSIC, OTHER */
	public String fileType;
	public String fileThumbUrl;
	public String savePath;
	public String sendPath;
	/** "send" or "recv" */
	public String type;
	public String subDownCount;
	public String subTotalCount;
	public String ownerIp;
	public String ownerPort;
	public String fromUserId;
	public String toUserId;
	public long fileSize;
	public long downloadSize;
	public long createTime;
	public long speed;
	public long downloadId;
	public int state;
	public boolean isDel;
	public boolean selected;
	public List<History_FileInfo> subFileInfos;
}
