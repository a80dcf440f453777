package com.qihoo360.feichuan.model;

import android.text.TextUtils;

/**
 * A user of the group: this phone or a peer. Sent to peers as JSON (Gson) and kept in the user table.
 */
public class User {
	public String userId;
	public String uuid;
	public String mac;
	public String imei;
	public String userName;
	/** "d0".."d7" or "c1" with userIconPath */
	public String userIcon;
	public String userIconPath;
	public String displayName;
	public String osType;
	public String osVersion;
	public String versionName;
	/** int as text; 200008 and above can resume transfers */
	public String versionCode;
	public String gender;
	public String signature;
	public String channel;
	public String type;
	public String ipAddr;
	public String httpPort;
	public long totalSendSize;
	public long totalRecvSize;
	public long lastUpdateTime;

	/** Same user when the userId is the same (a re-joining peer replaces its old entry). */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof User && TextUtils.equals(userId, ((User) o).userId);
	}

	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}

	@Override
	public String toString() {
		return "User{userId=" + userId + ", userName=" + userName + ", ipAddr=" + ipAddr + ", httpPort=" + httpPort
				+ ", versionCode=" + versionCode + "}";
	}
}
