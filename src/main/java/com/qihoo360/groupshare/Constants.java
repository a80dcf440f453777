/*
 * Holds compile-time SDK settings: message result codes, feature switches, the channel number,
 * avatar and user-name resource tables, the release label and a default download address.
 */
package com.qihoo360.groupshare;

/**
 * SDK常量
 * 
 */
public class Constants {

	/**
	 * Result codes for messages that report success or failure.
	 */
	public static final int MSG_OK = 1001;
	public static final int MSG_ERROR = 1002;

	/**
	 * 是否需要使用360用户许可协议，默认需要
	 */
	public static final boolean NEED_USER_LICENSE = true;
	/**
	 * 是否需要使用360升级，默认需要
	 */
	public static final boolean NEED_UPGRADE = true;
	/**
	 * 是否需要使用统计
	 */
	public static final boolean NEED_STAT = true;
	
	/**
	 * 飞传核心服务进程是否打开
	 */
	public static final boolean ENABLE_SHARE_SERVICE = true;

	/**
	 * 渠道编号
	 */
	public static final String CHANNEL_NAME = "100109";

	/**
	 * Ten avatar drawables, while USER_NAME_RESOURCE_ID has eight entries, so code that indexes
	 * either array must stay within that array's own length.
	 */
	public static final int[] USER_HEAD_RESOURCE_ID = new int[] {
			R.drawable.qihoo_fc_head_0, R.drawable.qihoo_fc_head_1,
			R.drawable.qihoo_fc_head_2, R.drawable.qihoo_fc_head_3,
			R.drawable.qihoo_fc_head_4, R.drawable.qihoo_fc_head_5,
			R.drawable.qihoo_fc_head_6, R.drawable.qihoo_fc_head_7,
			R.drawable.qihoo_fc_head_8, R.drawable.qihoo_fc_head_9 };

	public static final int[] USER_NAME_RESOURCE_ID = new int[] {
			R.string.qihoo_fc_user_name_0, R.string.qihoo_fc_user_name_1,
			R.string.qihoo_fc_user_name_2, R.string.qihoo_fc_user_name_3,
			R.string.qihoo_fc_user_name_4, R.string.qihoo_fc_user_name_5,
			R.string.qihoo_fc_user_name_6, R.string.qihoo_fc_user_name_7 };
	
	/**
	 * SDK版本
	 */
	public static final String RELEASE_VERSION = "v1.2.0";

	/**
	 * 下载App的网址，仅供参考
	 */
	public static final String DEFAULT_DOWNLOAD_URL = "download.example/f";

}
