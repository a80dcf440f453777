package com.qihoo360.feichuan.model;

import java.util.List;

/**
 * One transfer (a batch of files sent at once) as kept in the history table (group_info).
 */
public class History_GroupInfo {
	public String groupId;
	public String md5;
	/** "send" or "recv" */
	public String type;
	public String fromUserId;
	public String toUserId;
	public long time;
	public List<History_FileInfo> fileInfos;
}
