/*
 * Plain stand-in for the 360 stat SDK (com.qihoo.sdk.report), which is not served anywhere. The
 * analytics SDK is not rebuilt: only the members the first-commit proxies call are here; they do
 * nothing, except that a value a setter stores is what the matching getter returns.
 */
package com.qihoo.sdk.report.social;

/** A user's data on a social platform; nothing in the app builds one. */
public class PlatformData {
	/** No constants: nothing in the app names one. */
	public enum Platform {
	}

	/** No constants: nothing in the app names one. */
	public enum Gender {
	}

	private long time;
	private Platform platform;
	private String userId;
	private String weiboId;
	private String name;
	private Gender gender;

	public long getTime() {
		return time;
	}

	public Platform getPlatform() {
		return platform;
	}

	public String getUserId() {
		return userId;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public String getName() {
		return name;
	}

	public Gender getGender() {
		return gender;
	}
}
