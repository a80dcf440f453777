package com.qihoo360.feichuan.model;

/**
 * Running totals of the transfers with one peer.
 */
public class UserTotalProgress {
	public String ip;
	public String userid;
	public long currentDownloadSize;
	public long totalDownloadSize;
	public long createTaskTime;
	public long updateTaskTime;
	public long completeTaskTime;
}
